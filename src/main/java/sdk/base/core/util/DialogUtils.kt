package sdk.base.core.util

import android.app.Dialog
import android.content.Context
import app.ui.dialog.MsgDialog

/**
 * Message dialogs of the library screens, on the app's MsgDialog: each button reports to one method
 * of the callback and closes the dialog.
 */
object DialogUtils {

    interface DialogCallback {
        fun onConfirm() {}
        fun onCancel() {}
        fun onRetry() {}
        fun onClose() {}
        fun onDismiss() {}
    }

    /**
     * 确定 (onConfirm), 取消 (onCancel) and 重试 (onRetry).
     */
    fun showDialog(context: Context, title: String, message: String, callback: DialogCallback?): Dialog {
        val dialog = MsgDialog.Builder(context).setTitle(title).setMessage(message)
            .setYes("确定") { callback?.onConfirm() }
            .setCancel("取消") { callback?.onCancel() }
            .setCenter("重试") { callback?.onRetry() }
            .create()!!
        dialog.show()
        return dialog
    }

    /**
     * confirmText (onConfirm), 取消 (onCancel) and 关闭 (onClose, then onDismiss). The app's
     * message dialog has no icon, so icon is not shown.
     */
    fun showDialog(context: Context, icon: Int, title: String, message: String, confirmText: String, callback: DialogCallback?): Dialog {
        val dialog = MsgDialog.Builder(context).setTitle(title).setMessage(message)
            .setYes(confirmText) { callback?.onConfirm() }
            .setCancel("取消") { callback?.onCancel() }
            .setCenter("关闭") {
                callback?.onClose()
                callback?.onDismiss()
            }
            .create()!!
        dialog.show()
        return dialog
    }
}
