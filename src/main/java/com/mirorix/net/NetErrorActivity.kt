/*
 * Shows a purchase prompt chosen by the "errorCode" intent extra, right after onCreate sets the
 * layout. The two recognized codes give dialogs that differ only in title and message. Confirming
 * opens UserPayActivity and finishes this activity, while cancelling just finishes it. Any other
 * code shows no dialog and leaves the activity open on its layout.
 */
package com.mirorix.net

import android.os.Bundle
import app.ui.dialog.MsgDialog
import com.mirorix.R
import com.mirorix.activity.user.pay.UserPayActivity
import com.mirorix.base.BaseActivity

class NetErrorActivity :BaseActivity(){

    val verifyCountCode = "415"
    val buyCountCode = "425"

    fun showErrorDialog(){
        // A missing extra gives null, which matches neither code.
        val errorCode =intent.getStringExtra("errorCode")
        if(errorCode == verifyCountCode){
            val repayDialog = MsgDialog.Builder(this)
            repayDialog.setTitle("剩余次数不足")
            repayDialog.setMessage("是否购买核验次数")
            repayDialog.setYes("确定") {
                UserPayActivity.start(this)
                finish()
            }
            repayDialog.setCancel("取消") {
                finish()
            }
            repayDialog.show()
        }else if(errorCode == buyCountCode){
            val repayDialog = MsgDialog.Builder(this)
            repayDialog.setTitle("次数不足")
            repayDialog.setMessage("是否购买")
            repayDialog.setYes("确定") {
                UserPayActivity.start(this)
                finish()
            }
            repayDialog.setCancel("取消") {
                finish()
            }
            repayDialog.show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_net_error)
        showErrorDialog()
    }
}
