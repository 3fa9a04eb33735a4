package app.bank.mvp.presenter

import com.garvorix.max_library.bank_receipt.BankFragment
import com.garvorix.max_library.base.BaseFragmentP

/**
 * BankFragment's presenter: the fragment only shows its receipt, so nothing is called on it.
 */
class BankPresenter : BaseFragmentP<BankFragment>()
