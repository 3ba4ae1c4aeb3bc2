package com.syvonix.lib.applet.modules.report.model

/**
 * Extra data of a common report record; empty unless a report adds to it.
 */
class ExtendInfo
