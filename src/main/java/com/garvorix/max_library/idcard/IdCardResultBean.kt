/*
 * Response envelope pairing a success flag and message texts with the parsed card data.
 */
package com.garvorix.max_library.idcard

class IdCardResultBean(
        var success: Boolean,
        var data: DataBean,
        var outside_no: String,
        var msg: String,
        var message: String
)
