package lib.shared.app.verify

import com.garvorix.max_library.base.BaseActivityP
import com.garvorix.max_library.idverifyFromh5.IdInputInfoActivity

/** The input screen calls nothing on its presenter. */
class IdInputInfoPresenter : BaseActivityP<IdInputInfoActivity>()
