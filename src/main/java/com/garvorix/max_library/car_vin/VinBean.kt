/*
 * Holds a VIN response: payload, outside_no, success flag, error code and message.
 */
package com.garvorix.max_library.car_vin

data class VinBean(
    val data: VinDataBean,
    val outside_no: String,
    val success: Boolean,
    val error_code: String,
    val message: String
)
