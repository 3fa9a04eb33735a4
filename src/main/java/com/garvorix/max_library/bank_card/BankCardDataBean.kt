/*
 * Holds the card's validity date, number and bank name, plus a mutable image path.
 */
package com.garvorix.max_library.bank_card

data class BankCardDataBean(
    val valid_date: String,
    val card_no: String,
    val bank_name: String,
    var imgPath: String
)
