package com.syvonix.lib.applet.rest.model

/**
 * The plain-text "exp" part of a store request; the requests that carry it send it empty.
 */
class Exp
