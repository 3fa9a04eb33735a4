/*
 * Serves pager pages straight from the fragment list by position, with the count equal to the list
 * size. Page titles come from the optional titles array.
 */
package com.mirorix.activity.home

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

class HomeFragmentAdapter(
    list: ArrayList<Fragment>,
    fg: FragmentManager
) : FragmentPagerAdapter(fg) {
    var fragmentList: ArrayList<Fragment> = list
    @JvmField
    var titles: Array<String> = arrayOf()

    fun setTitles(title: Array<String>) {
        titles = title;
    }

    override fun getCount(): Int {
        return fragmentList.size
    }

    override fun getItem(position: Int): Fragment {
        return fragmentList[position]
    }
    override fun getPageTitle(position: Int): CharSequence? {
        // If the titles array is empty or too short for the position, the title falls back to the
        // superclass default.
        if (!titles.isEmpty() && titles.size > position)
            return titles[position]
        return super.getPageTitle(position)
    }
}
