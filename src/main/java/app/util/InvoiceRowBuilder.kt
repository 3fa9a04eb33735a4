/*
 * Turns an invoice type code and an invoice bean into rows of label/value views inside a
 * ViewGroup, and turns edited rows back into bean fields. For read-only display,
 * addRepeatDetailRows and addDetailRows each pick a fixed set of labels for the type code and take
 * the values from the bean or from its OCR result object. For editing, buildInvoiceDetailFields
 * builds an ordered list of field descriptors whose keys are Java field names and fills each value
 * by reflection from the data object; addEditableRows then puts one RowTitleEditRightListener per
 * descriptor into the parent. collectInvoiceData later walks those same rows and writes each value
 * back into the data object by key, so it must get the same type code and data instance that built
 * the rows. setRowsEditable switches input on ChainBuilder children, and the companion holds no
 * fields, so no state is kept between calls.
 */
package app.util

import android.view.ViewGroup
import app.builder.ChainBuilder
import com.google.gson.Gson
import com.mirorix.R
import com.mirorix.bean.InvoiceDetialsAddBean
import com.mirorix.bean.ReceipleBXDetailsBean
import com.mirorix.bean.ReceipleBXRepeatDetailsBean
import com.mirorix.bean.camear.InvoiceContentBean
import com.mirorix.view.ItemRowTitleListener
import com.mirorix.view.RowTitleEditRightListener
import com.mirorix.view.RowTitleListener

/**
 * Holds only a companion object, so every member is called as InvoiceRowBuilder.name without
 * creating an instance.
 */
class InvoiceRowBuilder {
    companion object {
        /**
         * Maps a type code to the Chinese label shown in the first row of the read-only views, and
         * never returns null. Both addRepeatDetailRows and addDetailRows call it once before they
         * branch, so a code added here still needs its own branch there to get any rows beyond the
         * fallback row.
         */
        fun getInvoiceTypeName(type: String?): String {
            // Matching is on the exact string. "10105" and "032" give the same label, "031" and
            // "10104" share another, and "10105a" is a code of its own. Null, the empty string and
            // any code not listed all give the same 未知类型 text, so a caller cannot tell an unknown
            // code from a missing one by the result.
            return when (type) {
                "01" -> "增值税专用发票"
                "04" -> "增值税普通发票"
                "10" -> "增值税普通发票(电子)"
                "11" -> " 增值税普通发票(卷式)"
                "10100" -> "增值税专用发票"
                "10101" -> "增值税普通发票"
                "10102" -> "增值税普通发票(电子)"
                "10103" -> "增值税普通发票(卷式)"
                "10107" -> "全电专票"
                "10108" -> "全电普票"
                "10200" -> "定额发票"
                "10400" -> "机打发票"
                "10500" -> "出租车发票"
                "10503" -> "火车票"
                "10505" -> "客运汽车"
                "10506" -> "航空运输电子客票行程单"
                "10507" -> "过路费发票"
                "10900" -> "其他发票"
                "10902" -> "完税证明"
                "20100" -> "国际小票"
                "20105" -> "滴滴出行行程单"
                "10105a" -> "船票"
                "032", "10105" -> "二手车统一销售发票"
                "031", "10104" -> "机动车销售统一发票"
                "", null -> "未知类型"
                else -> {
                    "未知类型"
                }
            }
        }

        /**
         * Appends read-only RowTitleListener rows that describe one ReceipleBXRepeatDetailsBean to
         * fatherView, in a fixed order chosen by bean.type. Nothing is removed first, so calling
         * it twice on the same parent shows every row twice. A null bean, a null or empty type,
         * and the codes "20100" and "20105" add nothing.
         */
        fun addRepeatDetailRows(fatherView: ViewGroup, bean: ReceipleBXRepeatDetailsBean?) {
            if (bean == null) return
            // Computed before the type check, so it also runs for a null or empty type. That
            // result is then thrown away by the early return below.
            val invoiceType = getInvoiceTypeName(bean.type)
            // Only the rows of the twelve-code branch below get this value colour. Rows in every
            // other branch keep RowTitleListener's own default.
            val color = fatherView.context.resources.getColor(R.color.touming)
            when (bean.type) {
                null, "" -> {
                    return
                }
                "01", "04", "10", "11", "10100", "10101", "10102", "10103", "10104", "10105", "10107", "10108" -> {
                    // These twelve codes read number, code, amount and date straight from the
                    // bean's own fields, not from ocrResult. Example: type "10102" gives five
                    // rows. The first shows 增值税普通发票(电子) from getInvoiceTypeName, and the next four
                    // show bean.no, bean.code, bean.totalPriceTax and bean.invoiceTime in that
                    // order.
                    fatherView.addView(
                        RowTitleListener(
                            fatherView.context,
                            "票据类型:",
                            invoiceType
                        ).apply { setValueColor(color) }
                    )
                    fatherView.addView(
                        RowTitleListener(
                            fatherView.context,
                            "发票号码:",
                            bean.no
                        ).apply { setValueColor(color) }
                    )
                    fatherView.addView(
                        RowTitleListener(
                            fatherView.context,
                            "发票代码:",
                            bean.code
                        ).apply { setValueColor(color) }
                    )
                    fatherView.addView(
                        RowTitleListener(fatherView.context, "发票金额:", bean.totalPriceTax).apply {
                            setValueColor(color)
                        }
                    )
                    fatherView.addView(
                        RowTitleListener(
                            fatherView.context,
                            "开票日期:",
                            bean.invoiceTime
                        ).apply { setValueColor(color) }
                    )
                }
                "10200" -> {
                    // From here on, the branches read the OCR object held in bean.ocrResult. Its
                    // members are used without a null check, so these branches need ocrResult to
                    // be set whenever the type is one of their codes.
                    val result = bean.ocrResult

                    fatherView.addView(RowTitleListener(fatherView.context, "票据类型:", invoiceType))
                    fatherView.addView(RowTitleListener(fatherView.context, "发票号码:", result.number))
                    fatherView.addView(RowTitleListener(fatherView.context, "发票代码:", result.code))
                    fatherView.addView(RowTitleListener(fatherView.context, "总金额:", result.total))
                }
                "10400" -> {
                    // Shows the same five labels as the "10500" branch below, including 乘车日期 taken
                    // from result.date.
                    val result = bean.ocrResult

                    fatherView.addView(RowTitleListener(fatherView.context, "票据类型:", invoiceType))
                    fatherView.addView(RowTitleListener(fatherView.context, "发票号码:", result.number))
                    fatherView.addView(RowTitleListener(fatherView.context, "发票代码:", result.code))
                    fatherView.addView(RowTitleListener(fatherView.context, "乘车日期:", result.date))
                    fatherView.addView(RowTitleListener(fatherView.context, "总金额:", result.total))
                }
                "10500" -> {
                    val result = bean.ocrResult
                    fatherView.addView(RowTitleListener(fatherView.context, "票据类型:", invoiceType))
                    fatherView.addView(RowTitleListener(fatherView.context, "发票号码:", result.number))
                    fatherView.addView(RowTitleListener(fatherView.context, "发票代码:", result.code))
                    fatherView.addView(RowTitleListener(fatherView.context, "乘车日期:", result.date))
                    fatherView.addView(RowTitleListener(fatherView.context, "总金额:", result.total))
                }
                "10503" -> {
                    // The only branch here that joins two OCR fields into one row, and the only
                    // one showing the departure station, arrival station and passenger name.
                    val result = bean.ocrResult

                    fatherView.addView(RowTitleListener(fatherView.context, "票据类型:", invoiceType))
                    fatherView.addView(RowTitleListener(fatherView.context, "发票号码:", result.number))
                    fatherView.addView(
                        RowTitleListener(
                            fatherView.context,
                            "出发车站:",
                            result.station_geton
                        )
                    )
                    fatherView.addView(
                        RowTitleListener(
                            fatherView.context,
                            "到达站:",
                            result.station_getoff
                        )
                    )
                    // Date and time are joined with a single space, so parts A and B show as "A
                    // B". With Kotlin string concatenation, a null part would appear as the text
                    // null instead of being dropped.
                    fatherView.addView(
                        RowTitleListener(
                            fatherView.context,
                            "乘车时间:",
                            result.date + " " + result.time
                        )
                    )
                    fatherView.addView(RowTitleListener(fatherView.context, "乘车人:", result.name))
                    fatherView.addView(RowTitleListener(fatherView.context, "价格:", result.total))
                }
                "10505" -> {
                    // Shows only the type row, with the label written out here rather than taken
                    // from invoiceType. No OCR fields are read, so ocrResult may be absent for
                    // this code.
                    fatherView.addView(RowTitleListener(fatherView.context, "票据类型:", "客运汽车"))
                }
                "10506" -> {
                    val result = bean.ocrResult
                    // Only the first flight is shown. A null or empty flights list leaves
                    // flightInfo null. The 出发站 and 到达站 rows then get a null value through the safe
                    // calls, while the other rows still appear.
                    val flightInfo =
                        if (result.flights != null && result.flights.size > 0) result.flights[0] else null
                    fatherView.addView(RowTitleListener(fatherView.context, "票据类型:", invoiceType))
                    fatherView.addView(RowTitleListener(fatherView.context, "电子客票号码:", result.number))
                    fatherView.addView(
                        RowTitleListener(
                            fatherView.context,
                            "乘机人姓名:",
                            result.user_name
                        )
                    )
                    fatherView.addView(RowTitleListener(fatherView.context, "日期:", result.date))
                    fatherView.addView(
                        RowTitleListener(
                            fatherView.context,
                            "出发站:",
                            flightInfo?.from
                        )
                    )
                    fatherView.addView(
                        RowTitleListener(
                            fatherView.context,
                            "到达站:",
                            flightInfo?.to
                        )
                    )
                    fatherView.addView(RowTitleListener(fatherView.context, "总金额:", result.total))
                }
                "10507" -> {
                    val result = bean.ocrResult
                    fatherView.addView(RowTitleListener(fatherView.context, "票据类型:", invoiceType))
                    fatherView.addView(RowTitleListener(fatherView.context, "发票号码:", result.number))
                    fatherView.addView(RowTitleListener(fatherView.context, "发票代码:", result.code))
                    fatherView.addView(RowTitleListener(fatherView.context, "日期:", result.date))
                    fatherView.addView(RowTitleListener(fatherView.context, "入口:", result.entrance))
                    fatherView.addView(RowTitleListener(fatherView.context, "出口:", result.exit))
                    fatherView.addView(RowTitleListener(fatherView.context, "总金额:", result.total))
                }
                "10900" -> {
                    // Like "10505", this is a single row with a literal label and no OCR access.
                    fatherView.addView(RowTitleListener(fatherView.context, "票据类型:", "其他发票"))
                }

                "10902" -> {
                    val result = bean.ocrResult
                    fatherView.addView(RowTitleListener(fatherView.context, "票据类型:", invoiceType))
                    fatherView.addView(RowTitleListener(fatherView.context, "发票号码:", result.number))
                    fatherView.addView(RowTitleListener(fatherView.context, "日期:", result.date))
                    fatherView.addView(RowTitleListener(fatherView.context, "总金额:", result.total))
                }
                "20100", "20105" -> {
                    // These two codes end the call with no rows, the same outcome as a null or
                    // empty type.
                    return
                }
                "10105a" -> {
                    // Only the type row is added. The detail fields for this code are not shown in
                    // this view.
                    fatherView.addView(RowTitleListener(fatherView.context, "票据类型:", invoiceType))
                }
                else -> {
                    // Any code not matched above, "031" and "032" among them, gets only this row
                    // with the fixed 未知类型 text. No bean fields are read.
                    fatherView.addView(RowTitleListener(fatherView.context, "票据类型:", "未知类型"))
                }
            }
        }

        /**
         * Appends read-only ItemRowTitleListener rows for one ReceipleBXDetailsBean. It follows
         * the same type dispatch as addRepeatDetailRows, but reads OCR values from bean.result
         * instead of bean.ocrResult and applies no value colour. Rows go after whatever fatherView
         * already holds. A null bean, a null or empty type, and "20100" or "20105" add nothing.
         */
        fun addDetailRows(fatherView: ViewGroup, bean: ReceipleBXDetailsBean?) {
            if (bean == null) return
            val invoiceType = getInvoiceTypeName(bean.type)
            when (bean.type) {
                null, "" -> {
                    return
                }
                "01", "04", "10", "11", "10100", "10101", "10102", "10103", "10104", "10105", "10107", "10108" -> {
                    fatherView.addView(ItemRowTitleListener(fatherView.context, "票据类型:", invoiceType))
                    fatherView.addView(ItemRowTitleListener(fatherView.context, "发票号码:", bean.no))
                    fatherView.addView(ItemRowTitleListener(fatherView.context, "发票代码:", bean.code))
                    // The amount is turned into text with toString() before it is passed. The
                    // repeat-detail view passes bean.totalPriceTax as it is.
                    fatherView.addView(
                        ItemRowTitleListener(
                            fatherView.context,
                            "发票金额:",
                            bean.totalPriceTax.toString()
                        )
                    )
                    fatherView.addView(ItemRowTitleListener(fatherView.context, "开票时间:", bean.invoiceTime))
                }
                "10200" -> {
                    // bean.result is used directly in this branch and in most later ones, so it
                    // needs to be set for these codes.
                    val result = bean.result

                    fatherView.addView(ItemRowTitleListener(fatherView.context, "票据类型:", invoiceType))
                    fatherView.addView(ItemRowTitleListener(fatherView.context, "发票号码:", result.number))
                    fatherView.addView(ItemRowTitleListener(fatherView.context, "发票代码:", result.code))
                    fatherView.addView(ItemRowTitleListener(fatherView.context, "总金额:", result.total))
                }
                "10400" -> {
                    val result = bean.result

                    fatherView.addView(ItemRowTitleListener(fatherView.context, "票据类型:", invoiceType))
                    fatherView.addView(ItemRowTitleListener(fatherView.context, "发票号码:", result.number))
                    fatherView.addView(ItemRowTitleListener(fatherView.context, "发票代码:", result.code))
                    fatherView.addView(ItemRowTitleListener(fatherView.context, "乘车日期:", result.date))
                    fatherView.addView(ItemRowTitleListener(fatherView.context, "总金额:", result.total))
                }
                "10500" -> {
                    val result = bean.result
                    fatherView.addView(ItemRowTitleListener(fatherView.context, "票据类型:", invoiceType))
                    fatherView.addView(ItemRowTitleListener(fatherView.context, "发票号码:", result.number))
                    fatherView.addView(ItemRowTitleListener(fatherView.context, "发票代码:", result.code))
                    fatherView.addView(ItemRowTitleListener(fatherView.context, "乘车日期:", result.date))
                    fatherView.addView(ItemRowTitleListener(fatherView.context, "总金额:", result.total))
                }
                "10503" -> {
                    val result = bean.result

                    fatherView.addView(ItemRowTitleListener(fatherView.context, "票据类型:", invoiceType))
                    fatherView.addView(ItemRowTitleListener(fatherView.context, "发票号码:", result.number))
                    fatherView.addView(
                        ItemRowTitleListener(
                            fatherView.context,
                            "出发车站:",
                            result.station_geton
                        )
                    )
                    fatherView.addView(
                        ItemRowTitleListener(
                            fatherView.context,
                            "到达车站:",
                            result.station_getoff
                        )
                    )
                    fatherView.addView(
                        ItemRowTitleListener(
                            fatherView.context,
                            "乘车时间:",
                            result.date + " " + result.time
                        )
                    )
                    fatherView.addView(ItemRowTitleListener(fatherView.context, "乘车人:", result.name))
                    fatherView.addView(ItemRowTitleListener(fatherView.context, "价格:", result.total))
                }
                "10505" -> {
                    // This branch, like "10105a" below, reads result through safe calls. When
                    // bean.result is null, the type row still appears and the seven detail rows
                    // get null values instead of the call failing.
                    val result = bean.result
                    fatherView.addView(ItemRowTitleListener(fatherView.context, "票据类型:", invoiceType))
                    fatherView.addView(ItemRowTitleListener(fatherView.context, "发票号码:", result?.number))
                    fatherView.addView(ItemRowTitleListener(fatherView.context, "发票代码:", result?.code))
                    fatherView.addView(ItemRowTitleListener(fatherView.context, "日期:", result?.date))
                    fatherView.addView(
                        ItemRowTitleListener(
                            fatherView.context,
                            "出发车站:",
                            result?.station_geton
                        )
                    )
                    fatherView.addView(
                        ItemRowTitleListener(
                            fatherView.context,
                            "到达车站:",
                            result?.station_getoff
                        )
                    )
                    fatherView.addView(ItemRowTitleListener(fatherView.context, "姓名:", result?.name))
                    fatherView.addView(ItemRowTitleListener(fatherView.context, "金额:", result?.total))
                }
                "10506" -> {

                    // Same first-flight rule as in the repeat-detail view: with no flights, the
                    // 出发站 and 到达站 values are null.
                    val result = bean.result
                    val flightInfo =
                        if (result.flights != null && result.flights.size > 0) result.flights[0] else null
                    fatherView.addView(ItemRowTitleListener(fatherView.context, "票据类型:", invoiceType))
                    fatherView.addView(
                        ItemRowTitleListener(
                            fatherView.context,
                            "电子客票号码:",
                            result.number
                        )
                    )
                    fatherView.addView(
                        ItemRowTitleListener(
                            fatherView.context,
                            "乘机人姓名:",
                            result.user_name
                        )
                    )
                    fatherView.addView(ItemRowTitleListener(fatherView.context, "日期:", result.date))
                    fatherView.addView(
                        ItemRowTitleListener(
                            fatherView.context,
                            "出发站:",
                            flightInfo?.from
                        )
                    )
                    fatherView.addView(
                        ItemRowTitleListener(
                            fatherView.context,
                            "到达站:",
                            flightInfo?.to
                        )
                    )
                    fatherView.addView(ItemRowTitleListener(fatherView.context, "总金额:", result.total))
                }
                "10507" -> {
                    val result = bean.result
                    fatherView.addView(ItemRowTitleListener(fatherView.context, "票据类型:", invoiceType))
                    fatherView.addView(ItemRowTitleListener(fatherView.context, "发票号码:", result.number))
                    fatherView.addView(ItemRowTitleListener(fatherView.context, "发票代码:", result.code))
                    fatherView.addView(ItemRowTitleListener(fatherView.context, "日期:", result.date))
                    fatherView.addView(ItemRowTitleListener(fatherView.context, "入口:", result.entrance))
                    fatherView.addView(ItemRowTitleListener(fatherView.context, "出口:", result.exit))
                    fatherView.addView(ItemRowTitleListener(fatherView.context, "总金额:", result.total))
                }
                "10900" -> {
                    // Unlike addRepeatDetailRows, the type label here comes from invoiceType. Both
                    // give the same text for "10900".
                    fatherView.addView(ItemRowTitleListener(fatherView.context, "票据类型:", invoiceType))
                }
                "10902" -> {
                    val result = bean.result
                    fatherView.addView(ItemRowTitleListener(fatherView.context, "票据类型:", invoiceType))
                    fatherView.addView(ItemRowTitleListener(fatherView.context, "发票号码:", result.number))
                    fatherView.addView(ItemRowTitleListener(fatherView.context, "日期:", result.date))
                    fatherView.addView(ItemRowTitleListener(fatherView.context, "总金额:", result.total))
                }
                "20100", "20105" -> {
                    return
                }
                "10105a" -> {
                    // Shows the type row plus seven fields, all read with safe calls. The
                    // repeat-detail view shows only the type row for this code.
                    val result = bean.result
                    fatherView.addView(ItemRowTitleListener(fatherView.context, "票据类型:", invoiceType))
                    fatherView.addView(ItemRowTitleListener(fatherView.context, "发票号码:", result?.number))
                    fatherView.addView(ItemRowTitleListener(fatherView.context, "发票代码:", result?.code))
                    fatherView.addView(ItemRowTitleListener(fatherView.context, "日期:", result?.date))
                    fatherView.addView(ItemRowTitleListener(fatherView.context, "出发车站:", result?.station_geton))
                    fatherView.addView(ItemRowTitleListener(fatherView.context, "到达车站:", result?.station_getoff))
                    fatherView.addView(ItemRowTitleListener(fatherView.context, "姓名:", result?.name))
                    fatherView.addView(ItemRowTitleListener(fatherView.context, "金额:", result?.total))
                }
                else -> {
                    // This fallback row is a RowTitleListener, the view type used by
                    // addRepeatDetailRows, not an ItemRowTitleListener like every other row this
                    // method adds.
                    fatherView.addView(RowTitleListener(fatherView.context, "票据类型:", "未知类型"))
                }
            }
        }

        /**
         * Returns the ordered, editable field descriptors for one type code, each holding a key, a
         * label and an input kind, with values already filled in from data. The keys double as
         * Java field names: once the list is built, each key is looked up by reflection on data's
         * class and, for "10506", partly on data's first flight. A null type returns an empty list
         * at once. A code with no branch below, such as "10900", "20100" or "031", also gives an
         * empty list.
         */
        fun buildInvoiceDetailFields(
            type: String?,
            data: Any
        ): MutableList<InvoiceDetialsAddBean> {
            if (type == null) {
                return mutableListOf()
            }
            val result = mutableListOf<InvoiceDetialsAddBean>()
            // Set only by the ten-code branch, so those codes share one block of fields that is
            // appended after the when. Every other branch fills result directly.
            var needAddCommonFields = false

            when (type) {
                "01", "04", "10", "11", "10100", "10101", "10102", "10103",
                "10107", "10108" -> {
                    // These ten codes add nothing inside the when. Their whole list comes from the
                    // shared block further down.
                    needAddCommonFields = true
                }

                "10104" -> {
                    // The order of the add calls is the order in which rows appear in
                    // addEditableRows, so moving a line here moves its row on screen. Each key
                    // must match a field name declared on data's class, or the reflective fill
                    // below leaves that entry's value as the constructor set it.
                    result.add(
                        InvoiceDetialsAddBean(
                            "pretax_amount",
                            "不含税价：",
                            InvoiceDetialsAddBean.InvoiceInputType.Type_Money,
                        )
                    )
                    result.add(
                        InvoiceDetialsAddBean(
                            "tax",
                            "税额：",
                            InvoiceDetialsAddBean.InvoiceInputType.Type_Money
                        )
                    )
                    result.add(
                        InvoiceDetialsAddBean(
                            "total",
                            "价税合计：",
                            InvoiceDetialsAddBean.InvoiceInputType.Type_Money
                        ).setShowLine(
                            true
                        )
                    )
                    result.add(
                        InvoiceDetialsAddBean(
                            "number",
                            "发票号码：",
                            InvoiceDetialsAddBean.InvoiceInputType.Type_char_number
                        )
                    )
                    result.add(
                        InvoiceDetialsAddBean(
                            "code",
                            "发票代码：",
                            InvoiceDetialsAddBean.InvoiceInputType.Type_char_number
                        )
                    )
                    result.add(
                        InvoiceDetialsAddBean(
                            "date",
                            "开票日期：",
                            InvoiceDetialsAddBean.InvoiceInputType.Type_Date
                        ).setShowLine(true)
                    )
                    result.add(InvoiceDetialsAddBean("buyer", "买方单位/个人："))
                    result.add(
                        InvoiceDetialsAddBean(
                            "buyer_id",
                            "买方单位代码/个人身份证号：",
                            InvoiceDetialsAddBean.InvoiceInputType.Type_char_number
                        ).setShowLine(true)
                    )
                    result.add(InvoiceDetialsAddBean("seller", "销售单位："))
                    result.add(
                        InvoiceDetialsAddBean(
                            "seller_tax_id",
                            "销售单位纳税人识别号：",
                            InvoiceDetialsAddBean.InvoiceInputType.Type_char_number
                        ).setShowLine(true)
                    )
                    result.add(InvoiceDetialsAddBean("tax_authorities", "主管税务机关："))
                    result.add(
                        InvoiceDetialsAddBean(
                            "tax_authorities_code",
                            "主管税务机关代码：",
                            InvoiceDetialsAddBean.InvoiceInputType.Type_char_number,
                        ).setShowLine(true)
                    )
                    result.add(
                        InvoiceDetialsAddBean(
                            "car_engine_code",
                            "发动机号码：",
                            InvoiceDetialsAddBean.InvoiceInputType.Type_char_number
                        )
                    )
                    result.add(InvoiceDetialsAddBean("car_model", "厂牌型号："))
                    result.add(
                        InvoiceDetialsAddBean(
                            "car_code",
                            "车架号/车辆识别代码：",
                            InvoiceDetialsAddBean.InvoiceInputType.Type_char_number
                        )
                    )
                    result.add(
                        InvoiceDetialsAddBean(
                            "certificate_number",
                            "合格证号：",
                            InvoiceDetialsAddBean.InvoiceInputType.Type_char_number
                        ).setShowLine(true)
                    )
                }

                "10105" -> {
                    // Built the same way as the "10104" list, but with seller_id, company_name,
                    // company_tax_id, license_plate and registration_number keys. Each is filled
                    // only if data's class declares a field of exactly that name.
                    result.add(
                        InvoiceDetialsAddBean(
                            "total",
                            "车价合计：",
                            InvoiceDetialsAddBean.InvoiceInputType.Type_Money
                        ).setShowLine(true)
                    )
                    result.add(
                        InvoiceDetialsAddBean(
                            "number",
                            "发票号码：",
                            InvoiceDetialsAddBean.InvoiceInputType.Type_char_number
                        )
                    )
                    result.add(
                        InvoiceDetialsAddBean(
                            "code",
                            "发票代码：",
                            InvoiceDetialsAddBean.InvoiceInputType.Type_char_number
                        )
                    )
                    result.add(
                        InvoiceDetialsAddBean(
                            "date",
                            "开票日期：",
                            InvoiceDetialsAddBean.InvoiceInputType.Type_Date
                        ).setShowLine(true)
                    )
                    result.add(InvoiceDetialsAddBean("buyer", "买方单位/个人："))
                    result.add(
                        InvoiceDetialsAddBean(
                            "buyer_id",
                            "买方单位代码/个人身份证号：",
                            InvoiceDetialsAddBean.InvoiceInputType.Type_char_number
                        ).setShowLine(true)
                    )
                    result.add(InvoiceDetialsAddBean("seller", "卖方单位/个人："))
                    result.add(
                        InvoiceDetialsAddBean(
                            "seller_id",
                            "卖方单位代码/个人身份证号：",
                            InvoiceDetialsAddBean.InvoiceInputType.Type_char_number
                        ).setShowLine(true)
                    )
                    result.add(InvoiceDetialsAddBean("company_name", "二手车市场："))
                    result.add(
                        InvoiceDetialsAddBean(
                            "company_tax_id",
                            "二手车市场纳税人识别号：",
                            InvoiceDetialsAddBean.InvoiceInputType.Type_char_number
                        ).setShowLine(true)
                    )
                    result.add(InvoiceDetialsAddBean("license_plate", "车牌号："))
                    result.add(
                        InvoiceDetialsAddBean(
                            "registration_number",
                            "登记证号：",
                            InvoiceDetialsAddBean.InvoiceInputType.Type_char_number
                        )
                    )
                    result.add(
                        InvoiceDetialsAddBean(
                            "car_code",
                            "车架号/车辆识别代码：",
                            InvoiceDetialsAddBean.InvoiceInputType.Type_char_number
                        )
                    )
                    result.add(
                        InvoiceDetialsAddBean("car_model", "厂牌型号：")
                            .setShowLine(true)
                    )
                }

                "10200" -> {
                    // Three entries. total comes first here, as in most single-type branches,
                    // while the ten shared codes start with pretax_amount.
                    result.add(
                        InvoiceDetialsAddBean(
                            "total",
                            "总金额：",
                            InvoiceDetialsAddBean.InvoiceInputType.Type_Money
                        ).setShowLine(true)
                    )
                    result.add(
                        InvoiceDetialsAddBean(
                            "number",
                            "发票号码：",
                            InvoiceDetialsAddBean.InvoiceInputType.Type_char_number
                        )
                    )
                    result.add(
                        InvoiceDetialsAddBean(
                            "code",
                            "发票代码：",
                            InvoiceDetialsAddBean.InvoiceInputType.Type_char_number
                        ).setShowLine(true)
                    )
                }

                "10400" -> {
                    // The only branch with a "type" entry. The fill loop overwrites its value with
                    // the type code passed in, whatever data holds.
                    result.add(
                        InvoiceDetialsAddBean(
                            "type",
                            "票据类型",
                            InvoiceDetialsAddBean.InvoiceInputType.Type_InvoiceType
                        )
                    )
                    result.add(InvoiceDetialsAddBean("number", "发票号码"))
                    result.add(InvoiceDetialsAddBean("code", "发票代码"))
                    result.add(
                        InvoiceDetialsAddBean(
                            "date",
                            "乘车日期",
                            InvoiceDetialsAddBean.InvoiceInputType.Type_Date
                        )
                    )
                    result.add(
                        InvoiceDetialsAddBean(
                            "total",
                            "总金额",
                            InvoiceDetialsAddBean.InvoiceInputType.Type_Money
                        )
                    )
                }

                "10500" -> {
                    // The two Type_time entries after the date are filled from fields named
                    // exactly time_geton and time_getoff.
                    result.add(
                        InvoiceDetialsAddBean(
                            "total",
                            "总金额：",
                            InvoiceDetialsAddBean.InvoiceInputType.Type_Money
                        ).setShowLine(true)
                    )
                    result.add(
                        InvoiceDetialsAddBean(
                            "number",
                            "发票号码：",
                            InvoiceDetialsAddBean.InvoiceInputType.Type_char_number
                        )
                    )
                    result.add(
                        InvoiceDetialsAddBean(
                            "code",
                            "发票代码：",
                            InvoiceDetialsAddBean.InvoiceInputType.Type_char_number
                        )
                    )
                    result.add(
                        InvoiceDetialsAddBean(
                            "date",
                            "乘车日期：",
                            InvoiceDetialsAddBean.InvoiceInputType.Type_Date
                        ).setShowLine(true)
                    )
                    result.add(
                        InvoiceDetialsAddBean(
                            "time_geton",
                            "上车时间：",
                            InvoiceDetialsAddBean.InvoiceInputType.Type_time
                        )
                    )
                    result.add(
                        InvoiceDetialsAddBean(
                            "time_getoff",
                            "下车时间：",
                            InvoiceDetialsAddBean.InvoiceInputType.Type_time
                        )
                    )
                    result.add(InvoiceDetialsAddBean("mileage", "里程："))
                    result.add(InvoiceDetialsAddBean("license_plate", "车牌号：").setShowLine(true))
                }

                "10503" -> {
                    result.add(
                        InvoiceDetialsAddBean(
                            "total",
                            "总金额：",
                            InvoiceDetialsAddBean.InvoiceInputType.Type_Money
                        )
                    )
                    result.add(InvoiceDetialsAddBean("number", "发票号码："))
                    result.add(
                        InvoiceDetialsAddBean(
                            "date",
                            "乘车日期：",
                            InvoiceDetialsAddBean.InvoiceInputType.Type_Date
                        ).setShowLine(true)
                    )
                    // serial_number through seat are built with the two-argument constructor, so
                    // they get no explicit input kind, unlike the money, date and ID entries
                    // around them.
                    result.add(InvoiceDetialsAddBean("serial_number", "序列号："))
                    result.add(InvoiceDetialsAddBean("station_geton", "上车车站："))
                    result.add(InvoiceDetialsAddBean("station_getoff", "下车车站："))
                    result.add(InvoiceDetialsAddBean("train_number", "车次："))
                    result.add(InvoiceDetialsAddBean("seat", "座位类型："))
                    result.add(InvoiceDetialsAddBean("name", "姓名："))
                    result.add(
                        InvoiceDetialsAddBean(
                            "user_id",
                            "身份证号：",
                            InvoiceDetialsAddBean.InvoiceInputType.Type_char_number
                        ).setShowLine(true)
                    )
                }

                "10505" -> {
                    result.add(
                        InvoiceDetialsAddBean(
                            "total",
                            "总金额：",
                            InvoiceDetialsAddBean.InvoiceInputType.Type_Money
                        ).setShowLine(true)
                    )
                    result.add(
                        InvoiceDetialsAddBean(
                            "number",
                            "发票号码：",
                            InvoiceDetialsAddBean.InvoiceInputType.Type_char_number
                        )
                    )
                    result.add(
                        InvoiceDetialsAddBean(
                            "code",
                            "发票代码：",
                            InvoiceDetialsAddBean.InvoiceInputType.Type_char_number
                        )
                    )
                    result.add(
                        InvoiceDetialsAddBean(
                            "date",
                            "乘车日期：",
                            InvoiceDetialsAddBean.InvoiceInputType.Type_Date
                        ).setShowLine(true)
                    )
                    result.add(InvoiceDetialsAddBean("station_geton", "出发车站："))
                    result.add(InvoiceDetialsAddBean("station_getoff", "到达车站："))
                    result.add(InvoiceDetialsAddBean("name", "姓名："))
                    result.add(
                        InvoiceDetialsAddBean(
                            "user_id",
                            "身份证号：",
                            InvoiceDetialsAddBean.InvoiceInputType.Type_char_number
                        ).setShowLine(true)
                    )
                }

                "10506" -> {
                    // This list mixes fields of data itself with flight fields: from, to,
                    // flight_number, the second date, time, seat, class_name and carrier. The fill
                    // loop replaces those flight fields from data's first flight. The six money
                    // entries come first.
                    result.add(
                        InvoiceDetialsAddBean(
                            "total",
                            "总金额：",
                            InvoiceDetialsAddBean.InvoiceInputType.Type_Money
                        )
                    )
                    result.add(
                        InvoiceDetialsAddBean(
                            "fare",
                            "票价：",
                            InvoiceDetialsAddBean.InvoiceInputType.Type_Money
                        )
                    )
                    result.add(
                        InvoiceDetialsAddBean(
                            "tax",
                            "税费：",
                            InvoiceDetialsAddBean.InvoiceInputType.Type_Money
                        )
                    )
                    result.add(
                        InvoiceDetialsAddBean(
                            "fuel_surcharge",
                            "燃油附加费：",
                            InvoiceDetialsAddBean.InvoiceInputType.Type_Money
                        )
                    )
                    result.add(
                        InvoiceDetialsAddBean(
                            "caac_development_fund",
                            "民航发展基金：",
                            InvoiceDetialsAddBean.InvoiceInputType.Type_Money
                        )
                    )
                    result.add(
                        InvoiceDetialsAddBean(
                            "insurance",
                            "保险费：",
                            InvoiceDetialsAddBean.InvoiceInputType.Type_Money
                        ).setShowLine(true)
                    )
                    result.add(
                        InvoiceDetialsAddBean(
                            "number",
                            "电子客票号码：",
                            InvoiceDetialsAddBean.InvoiceInputType.Type_char_number
                        )
                    )
                    // This "date" key appears twice in this list, here as 填开日期 and later as 乘机日期.
                    // 填开日期 is data's own date; only 乘机日期 is read from the first flight below.
                    result.add(
                        InvoiceDetialsAddBean(
                            "date",
                            "填开日期：",
                            InvoiceDetialsAddBean.InvoiceInputType.Type_Date
                        ).setShowLine(true)
                    )
                    result.add(
                        InvoiceDetialsAddBean(
                            "agentcode",
                            "销售单位代号：",
                            InvoiceDetialsAddBean.InvoiceInputType.Type_char_number
                        )
                    )
                    result.add(InvoiceDetialsAddBean("issue_by", "填开单位：").setShowLine(true))
                    result.add(InvoiceDetialsAddBean("user_name", "乘机人姓名："))
                    result.add(
                        InvoiceDetialsAddBean(
                            "user_id",
                            "身份证号：",
                            InvoiceDetialsAddBean.InvoiceInputType.Type_char_number
                        ).setShowLine(true)
                    )
                    result.add(InvoiceDetialsAddBean("from", "出发站："))
                    result.add(InvoiceDetialsAddBean("to", "到达站："))
                    result.add(
                        InvoiceDetialsAddBean(
                            "flight_number",
                            "航班号：",
                            InvoiceDetialsAddBean.InvoiceInputType.Type_char_number
                        )
                    )
                    result.add(
                        InvoiceDetialsAddBean(
                            "date",
                            "乘机日期：",
                            InvoiceDetialsAddBean.InvoiceInputType.Type_Date
                        )
                    )
                    result.add(
                        InvoiceDetialsAddBean(
                            "time",
                            "乘机时间：",
                            InvoiceDetialsAddBean.InvoiceInputType.Type_time
                        )
                    )
                    result.add(InvoiceDetialsAddBean("seat", "座位等级："))
                    result.add(InvoiceDetialsAddBean("class_name", "舱位等级："))
                    result.add(InvoiceDetialsAddBean("carrier", "承运人：").setShowLine(true))
                }

                "10507" -> {
                    result.add(
                        InvoiceDetialsAddBean(
                            "total",
                            "总金额：",
                            InvoiceDetialsAddBean.InvoiceInputType.Type_Money
                        ).setShowLine(true)
                    )
                    result.add(
                        InvoiceDetialsAddBean(
                            "number",
                            "发票号码：",
                            InvoiceDetialsAddBean.InvoiceInputType.Type_char_number
                        )
                    )
                    result.add(InvoiceDetialsAddBean("code", "发票代码："))
                    result.add(
                        InvoiceDetialsAddBean(
                            "date",
                            "日期：",
                            InvoiceDetialsAddBean.InvoiceInputType.Type_Date
                        )
                    )
                    result.add(InvoiceDetialsAddBean("entrance", "入口："))
                    result.add(InvoiceDetialsAddBean("exit", "出口："))
                    result.add(
                        InvoiceDetialsAddBean(
                            "time",
                            "时间：",
                            InvoiceDetialsAddBean.InvoiceInputType.Type_time
                        ).setShowLine(true)
                    )
                }

                "10902" -> {
                    result.add(
                        InvoiceDetialsAddBean(
                            "total",
                            "总金额：",
                            InvoiceDetialsAddBean.InvoiceInputType.Type_Money
                        ).setShowLine(true)
                    )
                    result.add(
                        InvoiceDetialsAddBean(
                            "number",
                            "发票号码：",
                            InvoiceDetialsAddBean.InvoiceInputType.Type_char_number
                        )
                    )
                    result.add(
                        InvoiceDetialsAddBean(
                            "date",
                            "日期：",
                            InvoiceDetialsAddBean.InvoiceInputType.Type_Date
                        ).setShowLine(true)
                    )
                    result.add(InvoiceDetialsAddBean("buyer", "购买方名称："))
                    result.add(
                        InvoiceDetialsAddBean(
                            "buyer_tax_id",
                            "购买方纳税人识别号：",
                            InvoiceDetialsAddBean.InvoiceInputType.Type_char_number
                        ).setShowLine(true)
                    )
                }

                "10105a" -> {
                    // The keys here are the same names that addDetailRows reads from bean.result
                    // for this code: number, code, date, station_geton, station_getoff, name and
                    // total.
                    result.add(
                        InvoiceDetialsAddBean(
                            "total",
                            "总金额：",
                            InvoiceDetialsAddBean.InvoiceInputType.Type_Money
                        ).setShowLine(true)
                    )
                    result.add(
                        InvoiceDetialsAddBean(
                            "number",
                            "发票号码：",
                            InvoiceDetialsAddBean.InvoiceInputType.Type_char_number
                        )
                    )
                    result.add(
                        InvoiceDetialsAddBean(
                            "code",
                            "发票代码：",
                            InvoiceDetialsAddBean.InvoiceInputType.Type_char_number
                        )
                    )
                    result.add(
                        InvoiceDetialsAddBean(
                            "date",
                            "日期：",
                            InvoiceDetialsAddBean.InvoiceInputType.Type_Date
                        ).setShowLine(true)
                    )
                    result.add(InvoiceDetialsAddBean("station_geton", "出发车站："))
                    result.add(InvoiceDetialsAddBean("station_getoff", "到达车站："))
                    result.add(InvoiceDetialsAddBean("name", "姓名：").setShowLine(true))
                }
            }

            // 增值税类发票的通用字段
            if (needAddCommonFields) {
                // Used by the ten codes that set needAddCommonFields. Those codes add no entries
                // of their own, so the list is exactly this block. Example: type "01" gives 13
                // entries, starting with pretax_amount and ending with remark.
                result.add(
                    InvoiceDetialsAddBean(
                        "pretax_amount",
                        "金额：",
                        InvoiceDetialsAddBean.InvoiceInputType.Type_Money
                    )
                )
                result.add(
                    InvoiceDetialsAddBean(
                        "tax",
                        "税额：",
                        InvoiceDetialsAddBean.InvoiceInputType.Type_Money
                    )
                )
                result.add(
                    InvoiceDetialsAddBean(
                        "total",
                        "价税合计：",
                        InvoiceDetialsAddBean.InvoiceInputType.Type_Money
                    ).setShowLine(true)
                )
                result.add(
                    InvoiceDetialsAddBean(
                        "number",
                        "发票号码：",
                        InvoiceDetialsAddBean.InvoiceInputType.Type_char_number
                    )
                )
                result.add(
                    InvoiceDetialsAddBean(
                        "code",
                        "发票代码：",
                        InvoiceDetialsAddBean.InvoiceInputType.Type_char_number
                    )
                )
                result.add(
                    InvoiceDetialsAddBean(
                        "date",
                        "开票日期：",
                        InvoiceDetialsAddBean.InvoiceInputType.Type_Date
                    )
                )
                result.add(InvoiceDetialsAddBean("check_code", "校验码：").setShowLine(true))
                result.add(InvoiceDetialsAddBean("buyer", "购买方："))
                result.add(
                    InvoiceDetialsAddBean(
                        "buyer_tax_id",
                        "纳税人识别号：",
                        InvoiceDetialsAddBean.InvoiceInputType.Type_char_number
                    ).setShowLine(true)
                )
                result.add(InvoiceDetialsAddBean("seller", "销售方："))
                result.add(
                    InvoiceDetialsAddBean(
                        "seller_tax_id",
                        "纳税人识别号：",
                        InvoiceDetialsAddBean.InvoiceInputType.Type_char_number
                    ).setShowLine(true)
                )
                // item_names and remark are the only entries in this method that set the
                // top_bottom root layout type.
                result.add(
                    InvoiceDetialsAddBean(
                        "item_names",
                        "货物或应税劳务、服务名称：",
                    )
                        .setShowLine(true)
                        .setRootViewLayoutType(InvoiceDetialsAddBean.RootViewLayoutType.top_bottom)
                )
                result.add(
                    InvoiceDetialsAddBean(
                        "remark",
                        "备注：",

                        ).setShowLine(true)
                        .setRootViewLayoutType(InvoiceDetialsAddBean.RootViewLayoutType.top_bottom)
                )
            }
            // Fills every entry in place. The same objects are returned, so the filled values
            // travel with the list to addEditableRows.
            result.forEach {
                // Any reflection failure is swallowed here, most often a key with no matching
                // field (NoSuchFieldException). That entry then keeps its constructor value and
                // the loop goes on.
                try {
                    // getDeclaredField finds only fields declared on data's own class, not
                    // inherited ones. Example: key "total" with a declared total of 12.5 sets
                    // value to "12.5". A declared field holding null gives the text "null",
                    // because Kotlin's toString on a null reference returns that.
                    data?.let { it2 ->
                        val field = it2.javaClass.getDeclaredField(it.key)
                        field.isAccessible = true
                        val ret = field[it2].toString()
                        it.value = ret
                    }

                } catch (e: Exception) {

                }
                // Runs after the reflective read, so for "10400" the "type" entry always shows the
                // code passed in, e.g. "10400", even if data has its own type field.
                if (it.key.equals("type")) {
                    it.value = type
                }
                // For "10506" these keys are read again from the first flight, replacing any value
                // taken from data's own fields; 填开日期 (also "date") stays data's own.
                if (type.equals("10506") && it.name != "填开日期：") {
                    // The 填开日期 entry is recognised only by its label text, full-width colon
                    // included. Editing that label in the list above would let the flight date
                    // overwrite it too.
                    when (it.key) {
                        "from", "to", "flight_number", "date",
                        "time", "seat", "class_name", "carrier" -> {
                            // When data is not a DetailsBean, or has no flight, the flight keys
                            // keep the values read from data's own fields.
                            if (data is InvoiceContentBean.ResultBean.DetailsBean) {
                                // firstOrNull treats an empty list the same as a null one.
                                // return@forEach ends only this entry's iteration, which is the
                                // last step anyway, so the value read from data's own field stays.
                                val result2 = data.flights?.firstOrNull() ?: return@forEach
                                val field =
                                    result2.javaClass.getDeclaredField(it.key)
                                field.isAccessible = true
                                // Uses ?.toString(), so a null flight field sets value to null,
                                // not to the text "null" produced by the first read.
                                val ret = field[result2]?.toString()
                                it.value = ret
                            }
                        }
                    }
                }
            }
            return result
        }

        /**
         * Builds the field list for type and data, then appends one editable
         * RowTitleEditRightListener per entry to fatherView in list order, setting onValueChanged
         * as each row's valueListener. Existing children stay, so repeating the call duplicates
         * the rows. collectInvoiceData reads these rows back.
         */
        fun addEditableRows(
            fatherView: ViewGroup,
            type: String,
            data: Any,
            onValueChanged: ((key: String, value: String) -> Unit)? = null
        ) {
            val result = buildInvoiceDetailFields(type, data)
            result.forEach {
                fatherView.addView(
                    RowTitleEditRightListener(
                        fatherView.context,
                        it
                    ).also { it.valueListener = onValueChanged }
                )
            }
            // Serialises the whole filled list with Gson for the debug log on every call.
            Logger.debug("aaaaa", Gson().toJson(result))
        }

        /**
         * Writes the current text of every RowTitleEditRightListener child back into data by
         * reflection on the row's key, or, for some "10506" keys, into data's first flight. It
         * returns the same data instance. Call it with the type code and object used in
         * addEditableRows so that keys match field names. Rows of other view types are skipped.
         */
        fun collectInvoiceData(type: String, fatherView: ViewGroup, data: Any): Any {
            // Walks direct children only, in index order. For "10506" the two "date" rows go to
            // different targets: 填开日期 to data.date, and 乘机日期 to the first flight's date.
            for (i in 0 until fatherView.childCount) {
                val child = fatherView.getChildAt(i)
                if (child is RowTitleEditRightListener) {
                    try {
                        var value = child.value
                        if (value.equals("--") || value.equals("——")) {
                            value = ""
                        }
                        val key = child.key
                        Logger.debug("数据类型啊啊", "$key:$value")
                        //如果是机票特殊填充（填开日期 is data's own "date"）
                        if (type.equals("10506") && child.data.name != "填开日期：") {
                            when (key) {
                                "from", "to", "flight_number", "date",
                                "time", "seat", "class_name", "carrier" -> {
                                    Logger.debug("数据类型进入机票特殊", "$type  key为:$key")
                                    if (data is InvoiceContentBean.ResultBean.DetailsBean) {
                                        // A null flights list throws here, and an empty one throws
                                        // from get(0). Both are caught below and logged, and that
                                        // row is left unwritten.
                                        val result =
                                            data.flights?.get(0) ?: throw NullPointerException()
                                        // Looked up on the flight's own class, so a flight key
                                        // missing there throws and ends in the catch below.
                                        val field = result.javaClass.getDeclaredField(key)
                                        field.isAccessible = true
                                        val ret = field.type
                                        // Picks the conversion from the field's declared type.
                                        // Primitive double and int fields get the parsed number,
                                        // e.g. "35.5" becomes 35.5. Every other type is handed the
                                        // string as it is.
                                        when (ret) {
                                            Double.javaClass, Double::class.java -> {
                                                field.set(result, value.toDouble())
                                            }

                                            Int.javaClass, Int::class.java -> {
                                                field.set(result, value.toInt())
                                            }

                                            else -> {
                                                field.set(result, value)
                                            }
                                        }
                                    }
                                    // Reached whether or not data is a DetailsBean. For any other
                                    // data class, these flight keys are never written to data's
                                    // own fields.
                                    continue
                                }
                            }
                        }
                        if (data == null) {
                            throw NullPointerException()
                        }
                        // Same declared-fields-only lookup as in buildInvoiceDetailFields. A key
                        // with no field here, or a value the reflective set rejects, ends in the
                        // catch below, and the loop moves to the next child.
                        val field = data.javaClass.getDeclaredField(key)
                        field.isAccessible = true
                        val ret = field.type
                        when (ret) {
                            Double.javaClass, Double::class.java -> {
                                field.set(data, value.toDouble())
                            }

                            Int.javaClass, Int::class.java -> {
                                field.set(data, value.toInt())
                            }

                            else -> {
                                field.set(data, value)
                            }
                        }
                        Logger.debug(
                            "数据类型",
                            """${ret.toString()}值为：${value}"""
                        )
                    } catch (ecp: Exception) {
                        // Failures are handled per row: one bad value never stops the remaining
                        // children from being written.
                        ecp.printStackTrace()
                        Logger.debug("数据类型报错", ecp.message)
                    }
                }
            }
            // Returns the object that was passed in, now changed in place. No copy is made.
            return data
        }

        /**
         * Turns editing on or off for the ChainBuilder children (the editable rows). Other child
         * views keep their current state.
         */
        fun setRowsEditable(editable: Boolean, fatherView: ViewGroup) {
            // Checks direct children only. Rows nested inside a child ViewGroup are not reached.
            for (i in 0 until fatherView.childCount) {
                val child = fatherView.getChildAt(i)
                if (child is ChainBuilder) {
                    child.setEditInput(editable)
                }
            }
        }
    }
}
