/*
 * Presenter base for fragment views that adds nothing to BasePresenter.
 */
package com.garvorix.max_library.base

import mvp.base.BasePresenter
import app.mvp.PresenterHost as MvpView

open class BaseFragmentP<V : MvpView<*>> : BasePresenter<V>()
