/*
 * Reads a JSON string from the fragment's "data" argument, takes its "res" object and lays its
 * entries out as rows. showResult collects and sorts the keys, then fillContent puts one named key
 * into its own field and inflates a numbered item row for each other key with a non-empty value. A
 * missing argument, a missing "res" object or an empty key list shows the tv_empty view instead.
 * Every step looks views up through requireView, so initData must run once the fragment's view
 * exists.
 */
package com.garvorix.max_library.carverify

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import library.mvp.presenter.car.DengjiPresenter

import com.garvorix.max_library.R
import com.garvorix.max_library.base.BaseFragment

import org.json.JSONObject

class CarDengjiContentFragment : BaseFragment<DengjiPresenter>() {

    private var jsonData: String = ""
    override fun getLayoutId(): Int {
        return R.layout.fragment_car_dengji_content
    }

    override fun initData(savedInstanceState: Bundle?) {
        // A missing bundle or key becomes an empty string, which falls through to the empty-state
        // branch.
        jsonData = arguments?.getString("data").orEmpty()
        if(jsonData.isNotEmpty()){
            // JSONObject throws JSONException when the string is not valid JSON.
            val jsonObject = JSONObject(jsonData)
            val resultJson = jsonObject.optJSONObject("res")
            if(resultJson != null) {
                showResult(resultJson)
            } else {
                requireView().findViewById<TextView>(R.id.tv_empty).visibility = View.VISIBLE
            }
        } else {
            requireView().findViewById<TextView>(R.id.tv_empty).visibility = View.VISIBLE
        }
    }

    override fun createPresenter(): DengjiPresenter {
        return DengjiPresenter()
    }

    fun showResult(resultJson: JSONObject) {
        requireView().findViewById<TextView>(R.id.tv_ymbq).text = "登记栏"
        // Clearing the container first keeps repeated calls from stacking duplicate rows.
        requireView().findViewById<LinearLayout>(R.id.ll_content).removeAllViews()
        val keyList: ArrayList<String> = arrayListOf()
        val iterator = resultJson.keys()
        while (iterator.hasNext()) {
            keyList.add(iterator.next())
        }
        /*key的字符进行排序*/
        keyList.sortWith(Comparator<String> { o1, o2 -> o1.compareTo(o2) })

        fillContent(resultJson, keyList)
    }

    /*填充内容*/
    fun fillContent(resultJson: JSONObject?, keyList: ArrayList<String>?) {
        if (resultJson == null || keyList == null || keyList.isEmpty()) {
            requireView().findViewById<TextView>(R.id.tv_empty).visibility = View.VISIBLE
            return
        }
        // Holds the position of the certificate-number key, or -1 if it has not been seen yet.
        var numberIndex = -1
        for (index in keyList.indices) {
            val key = keyList[index]
            if(TextUtils.equals("机动车登记证书编号", key)){
                requireView().findViewById<EditText>(R.id.et_jdcdjzsbh).setText(resultJson.optString(key))
                requireView().findViewById<LinearLayout>(R.id.ll_jdcdjbh).visibility = View.VISIBLE
                numberIndex = index
            } else {
                val value = resultJson.optString(key)
                // Keys with empty values add no row, but the index still advances, so labels can
                // skip numbers.
                if (!TextUtils.isEmpty(value)) {
                    val itemView =
                        LayoutInflater.from(activity).inflate(
                            R.layout.layout_dengji_content_fragment_item,
                            null,
                            false
                        )
                    // Keys after the certificate-number key drop one from their label, e.g. sorted
                    // keys [A, cert, B] give A "登记栏1" (index 0) and B "登记栏2" (index 2).
                    itemView.findViewById<TextView>(R.id.tv1).text =
                        "登记栏" + if (numberIndex < 0) index + 1 else index
                    val editText = itemView.findViewById<EditText>(R.id.et1)
                    editText.setText(value)
                    requireView().findViewById<LinearLayout>(R.id.ll_content).addView(itemView)
                }
            }
        }
    }
}
