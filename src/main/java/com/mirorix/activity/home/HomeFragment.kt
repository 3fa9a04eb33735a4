/*
 * Hosts three child pages in the ViewPager vp_content and drives them from a tab strip made of
 * tv_all, tv_AVT and a screen button, ll_screen. When lazyLoad runs, it wires the click handlers
 * first and then builds the pager. Tapping tv_all or tv_AVT restyles the strip and jumps to page 0
 * or 1. The screen button opens a ScreenDialog popup. Its callback restyles the strip, moves to
 * page 2 and hands the chosen value to the ScreenFragment kept at index 2 of fragmentList.
 */
package com.mirorix.activity.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.mirorix.R
import com.mirorix.base.BaseLazyFragment
import com.mirorix.utils.dialog.ScreenDialog
import kotlinx.android.synthetic.main.fragment_home.*
import razerdp.basepopup.BasePopupWindow

class HomeFragment : BaseLazyFragment() {

    /**
     * The list order fixes the page indices: 0 is AllFragment, 1 is BxFragment and 2 is
     * ScreenFragment. The screen callback casts index 2 to ScreenFragment, so reordering the list
     * breaks that cast.
     */
    lateinit var fragmentList: ArrayList<Fragment>
    /**
     * The dialog is created on the first tap of ll_screen and reused on every later tap, guarded
     * by isInitialized.
     */
    lateinit var screenDialog : ScreenDialog
    companion object {
        fun newInstance(): HomeFragment {
            return HomeFragment()
        }
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.fragment_home, container, false)
    }


    /**
     * selectTab(tv_all) runs inside initClickListeners before the pager has an adapter, so
     * initViewPager sets page 0 again once the adapter is attached.
     */
    override fun lazyLoad() {
        initClickListeners();
        initViewPager();
    }

    private fun initClickListeners() {
        selectTab(tv_all);
        tv_all.setOnClickListener { selectTab(it) }
        tv_AVT.setOnClickListener { selectTab(it) }
        ll_screen.setOnClickListener {
            if (!::screenDialog.isInitialized) {
                screenDialog = ScreenDialog(mActivity)
            }
            // While the popup is open, the arrow shows down_red_top if page 2 is already showing,
            // and down_red otherwise.
            if (vp_content.currentItem == 2){
                iv_screen.setImageResource(R.mipmap.down_red_top)
            }else{
                iv_screen.setImageResource(R.mipmap.down_red)
            }
            // The callback is replaced on each tap. It marks only the screen button as selected,
            // switches to page 2, then passes the callback value to ScreenFragment.setType.
            screenDialog.setCallback {
                screenDialog.dismiss();
                tv_all.setTextColor(resources.getColor(R.color.font_000000))
                tv_AVT.setTextColor(resources.getColor(R.color.font_000000))
                tv_screen.setTextColor(resources.getColor(R.color.font_000000))
                tv_all.background = null
                tv_AVT.background = null
                ll_screen.setBackgroundResource(R.drawable.bg_1654fb_r1)
                iv_screen.setImageResource(R.mipmap.down)
                tv_screen.setTextColor(resources.getColor(R.color.font_ffffff))
                vp_content.currentItem = 2;
                (fragmentList[2] as ScreenFragment).setType(it)
            }
            screenDialog.showPopupWindow(ll_screen)
            // The listener is registered again on every tap. On close, the arrow returns to the
            // white down icon if page 2 is current, and to down_black otherwise.
            screenDialog.setOnDismissListener(object : BasePopupWindow.OnDismissListener() {
                override fun onDismiss() {
                    if (vp_content.currentItem == 2){
                        iv_screen.setImageResource(R.mipmap.down)
                    }else{
                        iv_screen.setImageResource(R.mipmap.down_black)
                    }
                }
            })
        }
    }

    /**
     * All three tabs are reset to unselected first. A view whose id is neither tv_all nor tv_AVT
     * therefore leaves every tab cleared and the page unchanged.
     */
    private fun selectTab(v: View) {
        tv_all.setTextColor(resources.getColor(R.color.font_000000))
        tv_AVT.setTextColor(resources.getColor(R.color.font_000000))
        tv_screen.setTextColor(resources.getColor(R.color.font_000000))
        iv_screen.setImageResource(R.mipmap.down_black)
        tv_all.background = null
        tv_AVT.background = null
        ll_screen.background = null
        when (v.id) {
            R.id.tv_all -> {
                tv_all.setBackgroundResource(R.drawable.bg_1654fb_r1)
                tv_all.setTextColor(resources.getColor(R.color.font_ffffff))
                vp_content.currentItem = 0;
            }
            R.id.tv_AVT -> {
                tv_AVT.setBackgroundResource(R.drawable.bg_1654fb_r1)
                tv_AVT.setTextColor(resources.getColor(R.color.font_ffffff))
                vp_content.currentItem = 1;
            }
        }
    }

    /**
     * The pages use childFragmentManager because they are nested inside this fragment rather than
     * the activity.
     */
    private fun initViewPager(){
        fragmentList = ArrayList()
        fragmentList.add(AllFragment.create());
        fragmentList.add(BxFragment.create());
        fragmentList.add(ScreenFragment.newInstance());
        vp_content.adapter = HomeFragmentAdapter(fragmentList, childFragmentManager);
        vp_content.currentItem  = 0;
    }
}
