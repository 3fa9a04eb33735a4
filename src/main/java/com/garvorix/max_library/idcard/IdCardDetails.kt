/*
 * Shows identity-card fields that arrive as a JSON string extra. initView reads the extra, sets
 * both buttons to close the screen, then calls fillFields. fillFields parses the JSON into a
 * DataBean and copies each field into its text view.
 */
package com.garvorix.max_library.idcard

import android.os.Bundle
import com.google.gson.Gson
import com.garvorix.max_library.R
import com.garvorix.max_library.base.BaseActivity
import kotlinx.android.synthetic.main.activity_idcard_detials.*
import max.sdk.core.presenter.IdCardPresenter

class IdCardDetails : BaseActivity<IdCardPresenter>() {
    var idcardJson = ""
    var dataBean = DataBean()
    override fun getLayoutId(): Int {
        return R.layout.activity_idcard_detials
    }

    override fun initView(savedInstanceState: Bundle?) {
        // A missing extra becomes an empty string, which fillFields treats as nothing to show, so
        // the views keep their layout text.
        idcardJson = intent.getStringExtra("data") ?: ""
        iv_close.setOnClickListener {
            finish()
        }
        btn_next.setOnClickListener {
            finish()
        }
        fillFields()
    }

    fun fillFields() {
        if (idcardJson.length == 0) return;
        // Keys absent from the JSON keep DataBean's empty-string defaults.
        dataBean = Gson().fromJson(idcardJson, DataBean::class.java)
        if (dataBean != null) {
            text_name.setText(dataBean.name)
            text_idno.setText(dataBean.id_no)
            text_gender.setText(dataBean.gender)
            text_race.setText(dataBean.race)
            text_birth.setText(dataBean.birth)
            text_address.setText(dataBean.address)
            text_issued_by.setText(dataBean.issued_by)
            text_date.setText(dataBean.valid_date)
        }
    }

    override fun createPresenter(): IdCardPresenter {
        return IdCardPresenter()
    }

}
