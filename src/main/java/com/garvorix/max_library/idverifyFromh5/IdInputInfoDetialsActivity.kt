/*
 * Shows a masked form of the entered name and ID number for confirmation, then passes the unmasked
 * values on to LiveCheckActivity and closes.
 */
package com.garvorix.max_library.idverifyFromh5

import android.os.Bundle
import com.garvorix.max_library.R
import com.garvorix.max_library.base.BaseActivity
import com.garvorix.max_library.livecheck.LiveCheckActivity
import kotlinx.android.synthetic.main.activity_id_info_detials.*
import lib.shared.app.navigation.router.ActivityRouter
import lib.shared.app.verify.IdInfoDetailsPresenter

class IdInputInfoDetialsActivity : BaseActivity<IdInfoDetailsPresenter>() {
    override fun getLayoutId(): Int {
        return R.layout.activity_id_info_detials
    }

    override fun createPresenter(): IdInfoDetailsPresenter {
        return IdInfoDetailsPresenter()
    }

    override fun initView(savedInstanceState: Bundle?) {
        val name = intent.getStringExtra("name") ?: ""
        val idno = intent.getStringExtra("idno") ?: ""
        // Drops the first character of the name; a name shorter than two characters leaves nothing
        // after the star.
        val nameMuban = if (name.length >= 2) {
            name.substring(1, name.length)
        } else ""
        val idMuban1 = if (idno.length >= 4) {
            idno.substring(0, 2)
        } else ""
        val idMuban2 = if (idno.length >= 4) {
            idno.substring(idno.length - 2, idno.length)
        } else ""
        // Example: name "ABC" and an 18-character number starting "11" and ending "34" give "*BC,
        // 11**************34". The 14 stars stay fixed whatever the number's length.
        tv_name_mubner.text = "*$nameMuban, ${idMuban1}**************${idMuban2}"
        iv_close.setOnClickListener {
            finish()
        }
        btn_next.setOnClickListener {
            val router = ActivityRouter.route(LiveCheckActivity::class.java)
            router.putExtra("name", name)
            router.putExtra("idno", idno)
            router.start(context)
            finish()
        }
    }
}
