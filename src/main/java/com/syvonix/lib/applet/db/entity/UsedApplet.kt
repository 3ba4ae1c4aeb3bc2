package com.syvonix.lib.applet.db.entity

/**
 * 已使用过的小程序
 * @param id 小程序ID
 * @param timeLastUsed 最后使用小程序的时间
 * @param numberUsed 使用小程序的总次数
 */
data class UsedApplet(
        val id: String,
        val timeLastUsed: Long,
        val numberUsed: Int
)
