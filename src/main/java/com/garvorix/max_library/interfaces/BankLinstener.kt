package com.garvorix.max_library.interfaces

/**
 * Result of the bank-receipt screens for the host: the recognised receipt as JSON.
 */
interface BankLinstener {
    fun onSuccess(data: String)
}
