/*
 * Builds a date-only picker and formats or compares dates as text. The picker allows dates from
 * the first of January 2020 up to today and preselects today. It hides the hour, minute and second
 * columns, and passes each selection through OnDateSelectListener to the caller's lambda. The text
 * helpers use SimpleDateFormat, with the device's default locale or Locale.US.
 */
package app.util

import android.content.Context
import android.graphics.Color
import android.view.View
import com.bigkoo.pickerview.builder.TimePickerBuilder
import com.bigkoo.pickerview.listener.OnTimeSelectListener
import com.bigkoo.pickerview.view.TimePickerView
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class DateUtils {
    companion object {
        fun createDatePicker(context: Context, selectListener: (Date) -> Unit): TimePickerView {
            val todayCal = Calendar.getInstance()
            val startCal = Calendar.getInstance()
            val endCal = Calendar.getInstance()
            // Calendar months are zero-based, hence the constant. The hour, minute and second stay
            // as they were read from the clock.
            startCal.set(2020, Calendar.JANUARY, 1)
            // This sets the year, month and day to their own current values, so the end of the
            // range stays at the current moment, including the time of day.
            endCal.set(endCal.get(Calendar.YEAR), endCal.get(Calendar.MONTH), endCal.get(Calendar.DAY_OF_MONTH))
            val pv = TimePickerBuilder(context,  OnDateSelectListener(selectListener))
            pv.isCyclic(false)
            //年月日时分秒
            pv.setLabel("年", "月", "日", "时", "分", "秒")
            //日期选择器可选范围
            pv.setRangDate(startCal, endCal)
            pv.isCenterLabel(false)
            pv.isDialog(false)
            pv.setDividerColor(Color.parseColor("#999999"))
            //日期选中
            pv.setDate(todayCal)
            //只显示日期不显示时间
            pv.setType(booleanArrayOf(true, true, true, false, false, false))
            return pv.build()
        }

        /**
         * 获取当前系统日期时间
         */
        fun formatCurrentDate(pattern: String) : String {
            try {
                // An invalid pattern throws IllegalArgumentException here, which is caught, and
                // the method then returns an empty string. The device's default locale is used.
                val sdf = SimpleDateFormat(pattern)
                val currentDate = Date(System.currentTimeMillis())
               return sdf.format(currentDate)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return ""
        }

        fun isToday(date: String): Boolean {
            val format = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            val today = format.format(Date())
            //截取日期，抹去时间
            if (date.length >= 10) {
                // The method compares only the first ten characters with today's yyyy-MM-dd text,
                // so a date followed by a time still matches. A string shorter than ten characters
                // is never today.
                if (date.substring(0, 10) == today)
                    return true
            }
            return false
        }

        class OnDateSelectListener(private val selectListener: (Date) -> Unit) : OnTimeSelectListener {
            override fun onTimeSelect(time: Date?, v: View?) {
                // This throws NullPointerException if the picker ever reports a null time.
                selectListener(time!!)
            }
        }
    }


}
