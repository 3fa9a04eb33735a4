package lib.shared.app.verify

import com.garvorix.max_library.base.BaseActivityP
import com.garvorix.max_library.idverifyFromh5.IdInputInfoDetialsActivity

/** The details screen calls nothing on its presenter. */
class IdInfoDetailsPresenter : BaseActivityP<IdInputInfoDetialsActivity>()
