package sdk.core.app.widget.dialog

import android.content.Context
import android.widget.ImageView
import androidx.annotation.DrawableRes
import app.ui.dialog.CustomDialogBuilder

/**
 * Shows one example picture (how the document should be framed) in a dialog; a tap on it closes it.
 */
class ExampleDialog(private val context: Context) {
    private val imageView = ImageView(context).apply { adjustViewBounds = true }
    private val builder = CustomDialogBuilder(context).addContent(imageView, true)

    fun setImage(@DrawableRes resId: Int) {
        imageView.setImageResource(resId)
    }

    fun show() {
        val dialog = builder.prepare().show()
        imageView.setOnClickListener { dialog.dismiss() }
    }
}
