package com.garvorix.max_library.livecheck

/** The liveness charge reply: whether it passed, and the server's message when not. */
class DeductionResDataBean(var success: Boolean = false, var message: String = "")
