package library.mvp.presenter.car

import com.garvorix.max_library.base.BaseFragmentP
import com.garvorix.max_library.carverify.CarDengjiContentFragment

/** The registration content fragment calls nothing on its presenter. */
class DengjiPresenter : BaseFragmentP<CarDengjiContentFragment>()
