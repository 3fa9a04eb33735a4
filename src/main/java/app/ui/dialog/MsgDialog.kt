/*
 * Shows a message dialog with an optional title, a message and up to three buttons, all set
 * through Builder. The Builder collects texts, click handlers and flags, then creates the dialog.
 * The dialog inflates its layout at construction and fills it in on a posted call. Each button
 * runs its handler and then, when autoDismiss is set, closes the dialog. Empty texts hide the
 * matching views.
 */
package app.ui.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import app.util.Logger
import com.mirorix.R
import java.lang.ref.WeakReference

/**
 * The dialog keeps a reference to the Builder and reads its fields when it fills in the views, not
 * at construction.
 */
class MsgDialog(context: Context, build: Builder) : Dialog(context, R.style.CustomDialog) {
    val builder: Builder = build
    private lateinit var rootView: View

    init {
        Logger.error("MsgMirorixDialog", "init方法")
        // message dialog layout
        rootView = LayoutInflater.from(context).inflate(R.layout.dialog_msg, null, false)
        setContentView(rootView)
        // populateViews is posted rather than called directly, so the text, visibility and
        // cancelable settings are applied on a later main-thread pass.
        rootView.post {
            populateViews()
        }
    }

    fun populateViews() {
        // Defaults to false, so back and outside touches leave the dialog open unless
        // Builder.setCancelable(true) was called.
        setCancelable(builder.cancelable)

        // The title, message and centre button are hidden when their text is empty. A dialog with
        // only setMessage called therefore shows just the message and the cancel button.
        if (builder.title.isEmpty()) {
            rootView.findViewById<TextView>(R.id.tv_title).visibility = View.GONE
        } else {
            rootView.findViewById<TextView>(R.id.tv_title).visibility = View.VISIBLE
            rootView.findViewById<TextView>(R.id.tv_title).text = builder.title

        }
        if (builder.message.isEmpty()) {
            rootView.findViewById<TextView>(R.id.tv_message).visibility = View.GONE

        } else {
            rootView.findViewById<TextView>(R.id.tv_message).visibility = View.VISIBLE
            rootView.findViewById<TextView>(R.id.tv_message).text = builder.message
        }
        if (builder.centerText.isEmpty()) {
            rootView.findViewById<TextView>(R.id.tv_center).visibility = View.GONE

        } else {
            rootView.findViewById<TextView>(R.id.tv_center).visibility = View.VISIBLE
            rootView.findViewById<TextView>(R.id.tv_center).text = builder.centerText
        }
        // Both button texts are set first and then hidden if empty. Cancel keeps its default text
        // unless cancelText is cleared, while yes stays hidden until setYes is called.
        rootView.findViewById<TextView>(R.id.tv_yes).text = builder.yesText
        rootView.findViewById<TextView>(R.id.tv_cancel).text = builder.cancelText
        rootView.findViewById<TextView>(R.id.tv_center).text = builder.centerText
        if (builder.yesText.isEmpty()) {
            rootView.findViewById<TextView>(R.id.tv_yes).visibility = View.GONE

        }
        if (builder.cancelText.isEmpty()) {
            rootView.findViewById<TextView>(R.id.tv_cancel).visibility = View.GONE

        }
        if (builder.centerText.isEmpty()) {
            rootView.findViewById<TextView>(R.id.tv_center).visibility = View.GONE

        }


        // Each handler receives this dialog and runs before any dismissal. Cancel calls dismiss
        // and then cancel, so an on-cancel listener attached to the Dialog also fires.
        rootView.findViewById<TextView>(R.id.tv_cancel).setOnClickListener {
            builder.cancelListener?.invoke(this)
            if (builder.autoDismiss) {
                dismiss()
                cancel()
            }

        }
        // With autoDismiss false, a button only runs its handler and the dialog stays open.
        rootView.findViewById<TextView>(R.id.tv_yes).setOnClickListener {
            builder.yesListener?.invoke(this)
            if (builder.autoDismiss) {
                dismiss()
            }
        }
        rootView.findViewById<TextView>(R.id.tv_center).setOnClickListener {
            builder.centerListener?.invoke(this)
            if (builder.autoDismiss) {
                dismiss()
            }
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Logger.error("MsgMirorixDialog", "onCreate方法")
    }


    /**
     * The context is held weakly, so create and show return null once it has been collected.
     */
    class Builder(context: Context) {
        private val mcontext = WeakReference<Context>(context)
        internal var title: String = ""
        internal var message: String = ""
        /**
         * Cancel defaults to a visible label, while centre and yes default to empty text, which
         * keeps those buttons hidden.
         */
        internal var cancelText: String = "取消"
        internal var centerText: String = ""
        internal var yesText: String = ""
        internal var yesListener: ((MsgDialog) -> Unit)? = null
        internal var centerListener: ((MsgDialog) -> Unit)? = null
        internal var cancelListener: ((MsgDialog) -> Unit)? = null
        internal var cancelable: Boolean = false
        /**
         * No setter is shown for autoDismiss, so it stays true unless code in the same module
         * assigns it.
         */
        internal var autoDismiss: Boolean = true

        fun setMessage(messageText: String): Builder {
            this.message = messageText
            return this
        }

        fun setTitle(title: String): Builder {
            this.title = title
            return this
        }

        /**
         * The text parameter has a default, so passing only a lambda still gives the button a
         * non-empty, visible label.
         */
        fun setCancel(cancelText: String = "取消", cancelListener: (MsgDialog) -> Unit): Builder {
            this.cancelText = cancelText
            this.cancelListener = cancelListener
            return this
        }

        fun setCenter(centerText: String = "确定", centerListener: (MsgDialog) -> Unit): Builder {
            this.centerText = centerText
            this.centerListener = centerListener
            return this
        }

        /**
         * The default "确定" text makes the yes button visible as soon as a handler is given.
         */
        fun setYes(yestext: String = "确定", yesListener: (MsgDialog) -> Unit): Builder {
            this.yesText = yestext
            this.yesListener = yesListener
            return this
        }

        fun setCancelable(cancelable: Boolean): Builder {
            this.cancelable = cancelable
            return this
        }

        /**
         * This returns null when the weak reference no longer holds a context.
         */
        fun create(): MsgDialog? {
            return if (mcontext.get() != null) {
                MsgDialog(mcontext.get()!!, this)
            } else {
                null
            }
        }


        /**
         * If no dialog could be created, show does nothing and returns null.
         */
        fun show(): MsgDialog? {
            val dialog = create()
            dialog?.show()
            return dialog
        }
    }


}
