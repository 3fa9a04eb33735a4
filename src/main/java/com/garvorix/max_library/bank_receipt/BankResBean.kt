/*
 * Holds one recognized receipt as nine read-only strings plus imgPath. imgPath defaults to empty
 * and is filled by deliverResult, so the JSON sent to the listener also names the saved image.
 */
package com.garvorix.max_library.bank_receipt

data class BankResBean(
        /**
         * 日期
         */
        val D: String,
        /**
         * 金额
         */
        val M: String,
        /**
         * 订单号
         */
        val N: String,
        /**
         * 付款人账号
         */
        val PA: String,
        /**
         * 付款人银行
         */
        val PB: String,

        /**
         * 付款人名称
         */
        val PN: String,
        /**
         * 收款人账号
         */
        val RA: String,
        /**
         * 收款人银行
         */
        val RB: String,
        /**
         * 收款人名称
         */
        val RN: String,

        /**
         * ocr图片
         */
        var imgPath: String = ""
)
