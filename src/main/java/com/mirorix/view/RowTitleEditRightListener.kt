/*
 * A form row for one invoice field, built from an InvoiceDetialsAddBean that decides the layout,
 * the label, the shown value, the separator line and whether the value can be tapped. Tapping the
 * value opens an editor chosen by the bean's input type: a date or time wheel picker, a fixed list
 * of invoice types, or a text input dialog. Each editor writes the chosen text back into the bean,
 * shows it in the value view and passes the bean key and new value to valueListener. The
 * ChainBuilder members read from the bean and the views, and the setters return this so calls can
 * be chained; the bean must come from the two-argument constructor before any of them is used.
 */
package com.mirorix.view

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import app.builder.ChainBuilder
import app.util.InvoiceRowBuilder
import app.util.Logger
import app.util.ToastUtils
import com.bigkoo.pickerview.builder.OptionsPickerBuilder
import com.bigkoo.pickerview.builder.TimePickerBuilder
import com.bigkoo.pickerview.listener.OnOptionsSelectListener
import com.bigkoo.pickerview.listener.OnTimeSelectListener
import com.bigkoo.pickerview.view.TimePickerView
import com.mirorix.R
import com.mirorix.bean.InvoiceDetialsAddBean
import com.mirorix.bean.InvoiceTypeSelectDialogBean
import com.mirorix.utils.dialog.InputDialog
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date

class RowTitleEditRightListener : FrameLayout, ChainBuilder {


    /**
     * Built on the first date or time tap and kept, so later taps show the same picker instance
     * rather than building a new one.
     */
    var pvTime: TimePickerView? = null

    /**
     * Called with the bean key and the new value after each edit; while null, edits only update
     * the bean and the label.
     */
    var valueListener: ((String, String) -> Unit)? = null


    lateinit var invoiceDetialsAddBean: InvoiceDetialsAddBean

    /**
     * The bean is stored first because initView reads it to pick the layout and fill the views.
     */
    constructor(context: Context, pInvoiceDetialsAddBean:InvoiceDetialsAddBean) : super(context, null) {
        invoiceDetialsAddBean = pInvoiceDetialsAddBean
        initView()
    }
    constructor(context: Context) : super(context) {

    }

    override val data: InvoiceDetialsAddBean
        get() = invoiceDetialsAddBean

    override val key: String
        get() = invoiceDetialsAddBean.key

    /**
     * Reads the label, not the bean: after picking index 1 in the type list the label shows
     * 增值税普通发票 while the bean keeps "04".
     */
    override val value: String
        get() = tvValue.text.toString()


    lateinit var tvKey: TextView
    lateinit var tvValue: TextView
    lateinit var viewLine: View

    /**
     * 弹出发票类型的选择框.
     */
    private fun showInvoiceTypeDialog() {
        // Display names paired with the codes stored in the bean; list order is wheel order, so
        // the selected index options1 maps straight into this list.
        val options1Items = ArrayList<InvoiceTypeSelectDialogBean>()
        options1Items.add(InvoiceTypeSelectDialogBean("增值税专用发票", "01"))
        options1Items.add(InvoiceTypeSelectDialogBean("增值税普通发票", "04"))
        options1Items.add(InvoiceTypeSelectDialogBean("增值税普通发票(电子)", "10"))
        options1Items.add(InvoiceTypeSelectDialogBean("增值税普通发票(卷式)", "11"))
        options1Items.add(InvoiceTypeSelectDialogBean("机动车统一销售发票", "031"))
        options1Items.add(InvoiceTypeSelectDialogBean("二手车统一销售发票", "032"))
        //条件选择器
        val pvOptions = OptionsPickerBuilder(context, OnOptionsSelectListener { options1, options2, options3, v ->
            val tx =options1Items.get(options1)
            // Only the first wheel is used; options2 and options3 are ignored. The label gets the
            // name, while the bean and the listener get the code.
            tvValue.text = tx.name
            invoiceDetialsAddBean.value = tx.value
            valueListener?.invoke(invoiceDetialsAddBean.key   , tx.value)
        }).setTitleText("选择票据类型")//标题
            .setTitleSize(20)
            .setCancelText("取消")//取消按钮文字
            .setSubmitText("确定")//确认按钮文字
            .setContentTextSize(20)
            .setLineSpacingMultiplier(1.8f)
            .setSelectOptions(0)
            .build<InvoiceTypeSelectDialogBean>()
        // The single-level item list is supplied after build, and the wheel starts on the first
        // entry because of setSelectOptions(0).
        pvOptions.setPicker( options1Items)
        pvOptions.show()

    }

    private fun initView() {
        // left_right puts the value beside the key; any other layout type uses the bottom layout.
        // The view is inflated unattached and added later by addView.
        val view = if (invoiceDetialsAddBean.rootViewLayoutType == InvoiceDetialsAddBean.RootViewLayoutType.left_right) {
            LayoutInflater.from(context).inflate(R.layout.view_row_single_right_view, this, false)
        }else{
            LayoutInflater.from(context).inflate(R.layout.view_row_single_bottom_view, this, false)
        }
        tvKey = view.findViewById(R.id.tv_key)
        tvValue = view.findViewById(R.id.tv_value)
        viewLine = view.findViewById(R.id.view_line)

        tvKey.text = invoiceDetialsAddBean.name
        viewLine.visibility = if (invoiceDetialsAddBean.isShowLine) {
            View.VISIBLE
        } else {
            View.GONE
        }
        // Type rows keep a code in the bean, so the label shows the name looked up by
        // InvoiceRowBuilder instead of the raw value.
        if ("type" == invoiceDetialsAddBean.key) {
            val invoiceType = InvoiceRowBuilder.getInvoiceTypeName(invoiceDetialsAddBean.value)
            tvValue.text = invoiceType
        } else {
            // Null or empty values show a dash placeholder; the bean value itself is left as it
            // is.
            if(invoiceDetialsAddBean.value.isNullOrEmpty()){
                tvValue.setText("——")
            }else{
                tvValue.setText(invoiceDetialsAddBean.value)
            }

        }
        // A disabled view does not fire its click listener, so isEditInput false makes the row
        // read-only until setEditInput changes it.
        tvValue.setEnabled(invoiceDetialsAddBean.isEditInput)
        addView(view)

        tvValue.setOnClickListener(OnClickListener {
            //弹出选择或者输入选择
            Logger.debug("控件的点击事件","控件为:${invoiceDetialsAddBean.name } 值为:${invoiceDetialsAddBean.value}" )
            // Input types are checked in order: date, time, date-time, invoice type. A null type
            // or any other type falls through to the text input dialog.
            if(invoiceDetialsAddBean.type!=null&&  invoiceDetialsAddBean.type  == InvoiceDetialsAddBean.InvoiceInputType.Type_Date){
                tvValue.isFocusable = false
                // The flags select the year, month, day, hour, minute and second wheels in that
                // order, so this shows year, month and day only.
                showDatePicker("yyyy年MM月dd日", booleanArrayOf(true, true, true, false, false, false) )
            }else if(invoiceDetialsAddBean.type!=null&&  invoiceDetialsAddBean.type  == InvoiceDetialsAddBean.InvoiceInputType.Type_time){
                tvValue.isFocusable = false
                showDatePicker("HH:mm", booleanArrayOf(false,false,false,true,true,false) )
            }else if(invoiceDetialsAddBean.type!=null&&  invoiceDetialsAddBean.type  == InvoiceDetialsAddBean. InvoiceInputType.Type_Date_Time){
                tvValue.isFocusable = false
                showDatePicker("yyyy年MM月dd日 HH:mm:ss", booleanArrayOf(true, true, true, true, true, true) )
            }else if(invoiceDetialsAddBean.type!=null&&  invoiceDetialsAddBean.type  == InvoiceDetialsAddBean.InvoiceInputType.Type_InvoiceType){
                tvValue.isFocusable = false
                showInvoiceTypeDialog()
            }else{
                    // The dialog is opened with the bean's name as title, its input type and its
                    // current value as the starting text.
                    val inputDialog = InputDialog(context)
                    inputDialog.setTitle(invoiceDetialsAddBean.name)
                inputDialog.setInputType(invoiceDetialsAddBean.type)

                inputDialog.setContent(invoiceDetialsAddBean.value)
                // Empty input is rejected with a toast and leaves the bean, the label and the
                // listener untouched.
                inputDialog.setOnInputListener { input ->
                    if(input.length!=0){
                        invoiceDetialsAddBean.value =input
                        tvValue.setText(input)
                        valueListener?.invoke(invoiceDetialsAddBean.key, input)
                    }else{
                        ToastUtils.showToast("修改内容不能为空")
                    }
                }
                inputDialog.showPopupWindow()

            }

        })
    }


    //展示日期弹框
    //年月日时分秒 的显示与否
    private fun showDatePicker(
        pDateFormat: String,
        pType: BooleanArray
    )  {

        // The format and wheel flags passed on the building call are the ones the picker keeps;
        // later calls only show the existing picker.
        if(pvTime==null){
            val selectedDate = Calendar.getInstance()
            val endDate = Calendar.getInstance()
            // Setting only year, month and day keeps the time fields from getInstance, so the end
            // bound is the current moment; no start bound is passed.
            endDate.set(endDate.get(Calendar.YEAR), endDate.get(Calendar.MONTH), endDate.get(Calendar.DAY_OF_MONTH))
            val selectorBuilder = TimePickerBuilder(
                context, OnTimeSelectListener { date, view ->
                val dateFormat = SimpleDateFormat(pDateFormat)
                // The bean, the label and valueListener all receive the formatted date, as on the
                // other input paths.
                val formatDate = dateFormat.format(Date(date.time))
                invoiceDetialsAddBean.value = formatDate
                tvValue.text = formatDate
                valueListener?.invoke(invoiceDetialsAddBean.key, formatDate)
            })

            selectorBuilder. isCyclic(false)
            selectorBuilder.setLabel("年","月","日","时","分","秒")
            selectorBuilder. setRangDate(null, endDate)
            selectorBuilder. isCenterLabel(false)
            selectorBuilder. isDialog(false)
            selectorBuilder. setDividerColor(Color.parseColor("#999999"))
            selectorBuilder. setDate(selectedDate)
            selectorBuilder. setType(pType)
            pvTime = selectorBuilder.build()


        }
        pvTime?.show()


    }

    /**
     * 更新值变化的监听器
     */
    fun valueListener(f: ((t1: String, t2: String) -> Unit)?):ChainBuilder {
        // Replaces any earlier listener, and null clears it.
        this.valueListener = f
        return this
    }

     override fun setEditInput(flag: Boolean): ChainBuilder {
         // Updates the bean flag and the view's enabled state together so they stay in step.
         invoiceDetialsAddBean.isEditInput=flag
        tvValue.isEnabled=flag
        return this
    }

    //字体颜色
    override fun setValueColor(color: Int):ChainBuilder {
        // Changes only the value text colour; the key keeps the colour from its layout.
        tvValue.setTextColor(color)
        return this
    }

}
