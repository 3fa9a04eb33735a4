/*
 * Fills nine edit fields from a receipt passed as JSON under the "data" argument; receipt() then
 * rebuilds that receipt from whatever the fields hold now.
 */
package com.garvorix.max_library.bank_receipt

import android.os.Bundle
import app.bank.mvp.presenter.BankPresenter
import com.google.gson.Gson
import com.garvorix.max_library.R
import com.garvorix.max_library.base.BaseFragment
import kotlinx.android.synthetic.main.fragment_bank.*

class BankFragment : BaseFragment<BankPresenter>() {

    // Set only when initView parses a non-empty argument; receipt() copies it, so without one
    // receipt() returns null.
    private var resBean: BankResBean? = null

    override fun getLayoutId(): Int {
        return R.layout.fragment_bank
    }

    override fun initView(savedInstanceState: Bundle?) {
        val string = arguments?.getString("data", "")
        // A missing or empty argument skips parsing and leaves every field blank.
        if (!string.isNullOrEmpty()) {
            // Gson builds the BankResBean from the string, and malformed JSON makes this call
            // throw.
            resBean = Gson().fromJson(string, BankResBean::class.java)
            edit_RA.setText(resBean?.RA)
            edit_RB.setText(resBean?.RB)
            edit_RN.setText(resBean?.RN)

            edit_PA.setText(resBean?.PA)
            edit_PB.setText(resBean?.PB)
            edit_PN.setText(resBean?.PN)

            edit_M.setText(resBean?.M)
            edit_D.setText(resBean?.D)
            edit_N.setText(resBean?.N)

        }

    }

    /** The receipt with the fields as they stand now (null when none was given). */
    fun receipt(): BankResBean? = resBean?.copy(RA = edit_RA.text.toString(), RB = edit_RB.text.toString(),
        RN = edit_RN.text.toString(), PA = edit_PA.text.toString(), PB = edit_PB.text.toString(), PN = edit_PN.text.toString(),
        M = edit_M.text.toString(), D = edit_D.text.toString(), N = edit_N.text.toString())

    // Each call builds a new presenter with no arguments.
    override fun createPresenter(): BankPresenter {
        return BankPresenter()
    }

}
