/*
 * Wraps one response: flag reports success, res holds the receipt, and msg and code default to
 * empty.
 */
package com.garvorix.max_library.bank_receipt

data class DataBean(
        /**
         * 请求是否成功
         */
        val flag: Boolean,
        /**
         * 返回值
         */
        val res: BankResBean,
        /**
         * 错误信息
         */
        val msg: String = "",
        /**
         * 错误代码
         */
        val code: String = ""
)
