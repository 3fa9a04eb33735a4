/*
 * Shows a centered text-input popup that hands the typed text to a listener on confirm. The view
 * is inflated in the constructor, so setTitle, setContent, setInputType and setOnInputListener can
 * be chained afterwards, each returning the same dialog. setInputType picks a keyboard or
 * character filter for each InvoiceInputType. For money, it also attaches a watcher that rewrites
 * the text as it is typed. Both buttons dismiss first, and only confirm calls the listener.
 */
package com.mirorix.utils.dialog

import android.content.Context
import android.graphics.Color
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.text.method.DigitsKeyListener
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import app.util.ClickUtils
import com.mirorix.R
import com.mirorix.bean.InvoiceDetialsAddBean.InvoiceInputType
import razerdp.basepopup.BasePopupWindow

class InputDialog (context: Context):BasePopupWindow(context) {
    lateinit var cancelTextView:TextView
    lateinit var confirmTextView:TextView
    lateinit var contentEditText: EditText
    lateinit var  titleTextView: TextView
    /**
     * Set through setOnInputListener; while it is null, confirm just dismisses.
     */
    var inputListener:((String)->Unit)?=null

    init {
        setContentView(onCreateContentView())
    }


    fun setContent(content:String?):InputDialog{
        contentEditText.setText(content)
        return this
    }

    fun setInputType(inputType:InvoiceInputType?):InputDialog{
        // A null or unlisted type changes nothing.
        when(inputType){
            InvoiceInputType.Type_Number->{
                contentEditText.inputType =InputType.TYPE_CLASS_NUMBER
            }
            InvoiceInputType.Type_Money->{
                // Gives a keyboard with digits and a decimal point; the watcher below then trims
                // and normalizes what is typed.
                contentEditText.inputType =InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
                contentEditText.addTextChangedListener(object :TextWatcher{
                    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                    }
                    override fun onTextChanged(
                        s: CharSequence,
                        start: Int,
                        before: Int,
                        count: Int
                    ) {
                        var string = s
                        // 小数点后最多保留两位
                        if (string.toString().contains(".")) {
                            // Counts the characters after the first dot. For example, "12.345" has
                            // 3, so it is cut to indexOf(".") + 3 = 5 chars, "12.34", and the
                            // caret moves to the end. That setText runs this watcher again with
                            // the shorter text.
                            if (string.length - 1 - string.toString().indexOf(".") > 2) {
                                string =
                                    string.toString().subSequence(
                                        0,
                                        string.toString().indexOf(".") + 3
                                    )!!
                                contentEditText.setText(string)
                                contentEditText.setSelection(string.length)
                            }
                        }
                        // 以小数点开头时前面补0
                        if (string.toString().trim { it <= ' ' }.substring(0) == ".") {
                            string = "0$string"
                            contentEditText.setText(string)
                            contentEditText.setSelection(2)
                        }
                        // 0开头且后面不是小数点时只保留0
                        if (string.toString().startsWith("0")
                            && string.toString().trim { it <= ' ' }.length > 1
                        ) {
                            if (string.toString().substring(1,2) != ".") {
                                contentEditText.setText(string.subSequence(0, 1))
                                contentEditText.setSelection(1)
                                return
                            }
                        }
                    }
                    override fun afterTextChanged(s: Editable) {

                    }

                })
            }
            InvoiceInputType.Type_char_number->{
                // Restricts typed characters to ASCII letters and digits.
                contentEditText.keyListener = DigitsKeyListener.getInstance("0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ")
            }
            else->{

            }
        }
        return this
    }

    private fun onCreateContentView(): View {
        // A translucent black background is set again further down, after the views are found.
        setBackgroundColor(0)
        val view: View = getContext().getLayoutInflater().inflate(R.layout.dialog_input, null)
        cancelTextView = view.findViewById(R.id.cancelTextView)
        confirmTextView = view.findViewById(R.id.confirmTextView)
        contentEditText = view.findViewById(R.id.contentEditText)
        titleTextView = view.findViewById(R.id.titleTextView)
        setPopupGravity(Gravity.CENTER)
        setBackgroundColor(Color.parseColor("#44000000"))

        // Reads the text after dismiss(); the EditText still holds it at that point.
        ClickUtils.setSafeClickListener(confirmTextView) {
            dismiss()
            inputListener?.invoke(contentEditText.text.toString())
        }
        ClickUtils.setSafeClickListener(cancelTextView) {
            dismiss()
        }
        return view
    }

    fun setTitle(title:String?):InputDialog{
        titleTextView.text =title
        return this
    }

     fun setOnInputListener(listener:(String)->Unit):InputDialog{
        this.inputListener =listener
         return this
    }
}
