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
 * Three-choice popup. Each tap optionally calls a() and then its own listener; unset listeners are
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
     * When false, taps only reach the listeners and a() is never called from here.
     */
    var autoDismiss =true


    override fun j(): View {
        val popView = LayoutInflater.from(b()).inflate(R.layout.dialog_camera_type,null)
        tv_sing = popView.findViewById(R.id.tv_sing)
        tv_multipt = popView.findViewById(R.id.tv_multiple)
        tv_cancel = popView.findViewById(R.id.tv_cancel)
        tv_sing.setOnClickListener {
            if(autoDismiss)a()
            singListener?.invoke()
        }
        tv_multipt.setOnClickListener {
            if(autoDismiss)a()
            multipleListener?.invoke()
        }
        tv_cancel.setOnClickListener {
            if(autoDismiss)a()
            cancelListener?.invoke()
        }
        return popView
    }

    /**
     * k() and m() load the bottom-out and bottom-in animations.
     */
    override fun k(): Animation {
        return AnimationUtils.loadAnimation(b(), R.anim.dialog_out_bottom)
    }

    override fun m(): Animation {
        return AnimationUtils.loadAnimation(b(), R.anim.dialog_in_bottom)
    }
}
