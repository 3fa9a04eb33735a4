/*
 * Pairs an image path, empty by default, with a selection flag.
 */
package com.garvorix.max_library.bank_receipt

data class BankOcrReciptBean(
    var imgPath: String = "",
    var isSelect: Boolean

)
