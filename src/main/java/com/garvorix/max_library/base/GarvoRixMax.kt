package com.garvorix.max_library.base

import android.app.Application
import android.content.Intent
import com.garvorix.max_library.interfaces.BankLinstener
import com.garvorix.max_library.interfaces.ResultListener

/**
 * The library's entry point for a host app: the application context (set by GarvoRixFileProvider
 * at process start), the SDK parameters the presenters send (token, outsideNo, platformNo, from the
 * host's get_ocr_request_param reply) and one result listener per screen. The host starts a screen
 * by Intent after setting its listener.
 */
object GarvoRixMax {
    var app: Application? = null
        private set

    var token: String = ""
    var outsideNo: String = ""
    var platformNo: String = ""

    var receiptLinstener: ResultListener? = null
    var receiptBXLinstener: ResultListener? = null
    var receiptMultipleLinstener: ResultListener? = null
    var idcard: ResultListener? = null
    var bankCardLinstener: ResultListener? = null
    var cardLinstener: ResultListener? = null
    var liveListener: ResultListener? = null
    var authentication: ResultListener? = null
    var mVRC: ResultListener? = null
    var carVinLinstener: ResultListener? = null
    var carPlateLinstener: ResultListener? = null
    var carDriving: ResultListener? = null
    var carDriver: ResultListener? = null
    var carCertificateLinstener: ResultListener? = null
    var businessLicenseLinstener: ResultListener? = null
    var bankOcrLinstener: BankLinstener? = null

    fun init(application: Application) {
        app = application
    }

    fun setBankOcr(listener: BankLinstener?) {
        bankOcrLinstener = listener
    }

    /**
     * Starts identity verification (name and ID number input, then the live check) from the
     * application context.
     */
    fun startIdVerify() {
        val context = app ?: return
        val intent = Intent().setClassName(context, "com.garvorix.max_library.idverifyFromh5.IdInputInfoActivity")
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}
