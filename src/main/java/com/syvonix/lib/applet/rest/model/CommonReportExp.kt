package com.syvonix.lib.applet.rest.model

/**
 * The plain-text "exp" part of a common report request; sent empty.
 */
class CommonReportExp
