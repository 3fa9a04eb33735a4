package com.garvorix.max_library.card

/**
 * 名片
 */
data class CardBean(
    val data: CardDataBean,
    val outside_no: String,
    val success: Boolean,
    val message: String,
    val error_code: String
)
