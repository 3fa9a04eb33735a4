/*
 * Holds one response: the card data, outside_no, a success flag, a message and an error code.
 */
package com.garvorix.max_library.bank_card

data class BankCardBean(
    val `data`: BankCardDataBean,
    val outside_no: String,
    val success: Boolean,
    val message: String,
    val error_code: String
)
