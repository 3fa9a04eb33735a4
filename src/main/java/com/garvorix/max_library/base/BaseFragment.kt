/*
 * Base for MVP fragments with a loading dialog built on first use from the host activity, so the
 * first showLoading or stopLoading call needs the fragment to be attached.
 */
package com.garvorix.max_library.base

import app.ui.dialog.LoadingDialog
import app.mvp.Presenter
import jmvp.mvp.JFragment

abstract class BaseFragment<P : Presenter<*>> : JFragment<P>() {

    private val loadingDialog: LoadingDialog by lazy { LoadingDialog(this!!.activity!!) }
    fun stopLoading() {
        loadingDialog.dismiss()
    }

    fun showLoading(msg: String = "加载中...") {
        loadingDialog.setMessage(msg)
        loadingDialog.show()
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }
}
