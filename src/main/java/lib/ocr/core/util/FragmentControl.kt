package lib.ocr.core.util

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction

/**
 * Fragments in one container, keyed by tag, one shown at a time. onFragmentChanged gets the tag
 * now shown, onFragmentsChanged runs after a removal. allowStateLoss commits with state loss allowed.
 */
abstract class FragmentControl(private val containerId: Int, private val allowStateLoss: Boolean, private val fm: FragmentManager) {

    private val fragments = LinkedHashMap<String, Fragment>()

    abstract fun onFragmentChanged(imgPath: String)

    abstract fun onFragmentsChanged()

    /** Starts empty, dropping any fragment this control added before. */
    fun initialize() {
        if (fragments.isNotEmpty()) {
            val t = fm.beginTransaction()
            fragments.values.forEach { t.remove(it) }
            commit(t)
            fragments.clear()
        }
    }

    /** Adds fragment hidden under tag (replacing one with the same tag). */
    fun add(fragment: Fragment, tag: String) {
        val t = fm.beginTransaction()
        fragments.remove(tag)?.let { t.remove(it) }
        t.add(containerId, fragment, tag).hide(fragment)
        commit(t)
        fragments[tag] = fragment
    }

    fun remove(tag: String) {
        val fragment = fragments.remove(tag) ?: return
        commit(fm.beginTransaction().remove(fragment))
        onFragmentsChanged()
    }

    /** Shows the fragment under tag and hides the others. */
    fun show(fm: FragmentManager, tag: String) {
        val fragment = fragments[tag] ?: return
        val t = fm.beginTransaction()
        fragments.values.forEach { if (it === fragment) t.show(it) else t.hide(it) }
        commit(t)
        onFragmentChanged(tag)
    }

    private fun commit(t: FragmentTransaction) {
        if (allowStateLoss) t.commitAllowingStateLoss() else t.commit()
    }
}
