/*
 * Shows an export screen with two tabs in a view pager: Export1Fragment first and Export2Fragment
 * second. Both tabs are titled from tabTitles through HomeFragmentAdapter.
 */
package com.mirorix.activity.home.export

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.fragment.app.Fragment

import com.google.android.material.tabs.TabLayout
import com.mirorix.R
import com.mirorix.activity.home.HomeFragmentAdapter
import com.mirorix.base.AbsLoadActivity
import com.mirorix.view.MViewPager

class ExportActivity : AbsLoadActivity() {
    companion object {
        fun start(context: Context) {
            val intent = Intent(context, ExportActivity::class.java)
            context.startActivity(intent)
        }
    }

    /**
     * The titles are matched to the fragments by position, so the first title labels
     * Export1Fragment.
     */
    private val tabTitles = arrayOf("调用记录", "报销列表")
    private val fragments = ArrayList<Fragment>()

    override fun initViews(savedInstanceState: Bundle?) {
        binding.titleBar.setMidTitle("导出")
        initTabs()
    }

    private fun initTabs() {
        fragments.add(Export1Fragment.newInstance())
        fragments.add(Export2Fragment.newInstance())

        // The tab layout is linked before the adapter is set. Its tabs are then taken from the
        // adapter's titles once the pager gets that adapter.
        findViewById<TabLayout>(R.id.tabLayout).setupWithViewPager(findViewById<MViewPager>(R.id.vp_content),false)
        val adapter = HomeFragmentAdapter(fragments, supportFragmentManager)
        adapter.setTitles(tabTitles)
        findViewById<MViewPager>(R.id.vp_content).adapter = adapter
    }

    override fun getExtraLayoutId(): Int {
        return R.layout.activity_export
    }
}
