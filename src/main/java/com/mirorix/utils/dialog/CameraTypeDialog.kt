package com.mirorix.utils.dialog

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.TextView
import com.mirorix.R
import razerdp.basepopup.BasePopupWindow

/**
 * Three-choice popup. Each tap optionally calls dismiss() and then its own listener; unset listeners are
 * skipped.
 */
class CameraTypeDialog (context: Context):BasePopupWindow(context) {

    var singListener:(()->Unit)? =null
    var multipleListener:(()->Unit)? =null
    var cancelListener:(()->Unit)? =null
    lateinit var tv_sing: TextView
    lateinit var tv_multipt: TextView
    lateinit var tv_cancel: TextView
    /**
     * When false, taps only reach the listeners and dismiss() is never called from here.
     */
    var autoDismiss =true

    init {
        setContentView(onCreateContentView())
    }


    private fun onCreateContentView(): View {
        val popView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_camera_type,null)
        tv_sing = popView.findViewById(R.id.tv_sing)
        tv_multipt = popView.findViewById(R.id.tv_multiple)
        tv_cancel = popView.findViewById(R.id.tv_cancel)
        tv_sing.setOnClickListener {
            if(autoDismiss)dismiss()
            singListener?.invoke()
        }
        tv_multipt.setOnClickListener {
            if(autoDismiss)dismiss()
            multipleListener?.invoke()
        }
        tv_cancel.setOnClickListener {
            if(autoDismiss)dismiss()
            cancelListener?.invoke()
        }
        return popView
    }

    /**
     * The dismiss and show animations are the bottom-out and bottom-in ones.
     */
    override fun onCreateDismissAnimation(): Animation {
        return AnimationUtils.loadAnimation(getContext(), R.anim.dialog_out_bottom)
    }

    override fun onCreateShowAnimation(): Animation {
        return AnimationUtils.loadAnimation(getContext(), R.anim.dialog_in_bottom)
    }
}
