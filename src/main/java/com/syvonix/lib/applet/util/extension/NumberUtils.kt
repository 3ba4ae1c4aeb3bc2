/*
 * Every Kotlin extension below forwards to a NumberUtils function. Each such function returns the
 * value, or the fallback when the value is null. @JvmStatic lets Java callers call the object's
 * functions directly.
 */
package com.syvonix.lib.applet.util.extension

/**
 * Null-safe number (and text) defaults. The extension forms below are the same functions under
 * the names their callers use.
 */
object NumberUtils {

    @JvmStatic
    fun orDefault(value: Int?, default: Int): Int = value ?: default

    @JvmStatic
    fun orDefault(value: Long?, default: Long): Long = value ?: default

    @JvmStatic
    fun orDefault(value: Float?, default: Float): Float = value ?: default

    @JvmStatic
    fun orDefault(value: Double?, default: Double): Double = value ?: default

    @JvmStatic
    fun orZero(value: Int?): Int = orDefault(value, 0)

    @JvmStatic
    fun orZero(value: Long?): Long = orDefault(value, 0L)

    @JvmStatic
    fun orZero(value: Float?): Float = orDefault(value, 0f)

    @JvmStatic
    fun orZero(value: Double?): Double = orDefault(value, 0.0)

    @JvmStatic
    fun ensureInt(value: Int?): Int = orZero(value)

    /**
     * This takes an already numeric Float? and only replaces null with 0f.
     */
    @JvmStatic
    fun parseFloat(value: Float?): Float = orZero(value)

    /**
     * Null counts as a match: isNullOrEqual(null, 5) and isNullOrEqual(5, 5) are true, while
     * isNullOrEqual(3, 5) is false.
     */
    @JvmStatic
    fun isNullOrEqual(value: Int?, other: Int): Boolean = value == null || value == other

    /**
     * A null or empty text gives [default].
     */
    @JvmStatic
    fun valueOrDefault(value: String?, default: String): String = if (value.isNullOrEmpty()) default else value
}

/**
 * With its default argument of 0, orDefault() gives the same result as orZero().
 */
fun Int?.orDefault(default: Int = 0): Int = NumberUtils.orDefault(this, default)

fun Long?.orDefault(default: Long = 0L): Long = NumberUtils.orDefault(this, default)

fun Float?.orDefault(default: Float = 0f): Float = NumberUtils.orDefault(this, default)

fun Int?.orZero(): Int = NumberUtils.orZero(this)

fun Long?.orZero(): Long = NumberUtils.orZero(this)

fun Float?.orZero(): Float = NumberUtils.orZero(this)

fun Double?.orZero(): Double = NumberUtils.orZero(this)

fun Int?.nullToZero(): Int = NumberUtils.orZero(this)

/**
 * Unlike the number helpers, an empty string also takes the default, so "".valueOrDefault("x")
 * gives "x".
 */
fun String?.valueOrDefault(default: String): String = NumberUtils.valueOrDefault(this, default)
