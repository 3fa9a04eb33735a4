/*
 * Base screen whose content view is the shared activity_abs_load layout: a title bar plus a load
 * layout that can hold one extra page. onCreate sets the content, places the subclass's extra
 * layout inside loadLayout, wires the title bar, and only then calls initViews. Because of this
 * order, subclasses can use binding inside initViews. Subclasses can change title bar visibility,
 * styling and click handling by overriding the hook methods.
 */
package com.mirorix.base;

import android.os.Bundle;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.databinding.DataBindingUtil;

import com.mirorix.R;
import com.mirorix.databinding.ActivityAbsLoadBinding;

public abstract class AbsLoadActivity extends BaseActivity {

    /**
     * Assigned in onCreate, so it stays null until super.onCreate has run in a subclass.
     */
    public ActivityAbsLoadBinding binding;

    /** The binding, as subclasses name it (mBaseBinding, mBinding). */
    public ActivityAbsLoadBinding getMBaseBinding() {
        return binding;
    }

    public ActivityAbsLoadBinding getMBinding() {
        return binding;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come first, because setupTitleBar and initViews both read binding.
        binding = DataBindingUtil.setContentView(this, R.layout.activity_abs_load);

        // A return value of 0 or less means there is no extra content. The layout is inflated
        // without a parent, so its root layout_ attributes are not applied before it is handed to
        // setCustomView.
        if (getExtraLayoutId() > 0){
            View extraContent = getLayoutInflater().inflate(getExtraLayoutId(), null, false);
            binding.loadLayout.setCustomView(extraContent);
        }

        setupTitleBar();
        initViews(savedInstanceState);
    }

    public abstract void initViews(Bundle savedInstanceState);


    /**
     * 内容布局
     *
     * @return 布局ID
     */
    public abstract int getExtraLayoutId();


    /**
     * 是否显示标题栏，默认显示
     *
     * @return true显示，false隐藏
     */
    public boolean showTitleBar() {
        return true;
    }

    public final void setupTitleBar() {
        // When the bar is hidden it is set to GONE rather than INVISIBLE, so it takes no space. No
        // listeners or styling are applied in that case.
        binding.titleLayout.setVisibility(showTitleBar() ? View.VISIBLE : View.GONE);
        if (showTitleBar()) {
            binding.titleLayout.setLeftFraClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onTitleLeftClick();
                }
            });//左点击
            binding.titleLayout.setRightFraClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onTitleRightClick();
                }
            });//右点击
            // Runs after the listeners are set, so subclasses overriding it can restyle the bar
            // without losing click handling.
            styleTitleBar();
        }
    }

    /**
     * 修改titleBar样式，子类可覆盖
     */
    public void styleTitleBar() {
        binding.titleLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.title_bar_bg));
        binding.titleLayout.setMidTitleColor(R.color.title_text_color);
        binding.titleLayout.setLeftImg(R.mipmap.ic_title_back);
    }

    /**
     * 左侧点击
     */
    public void onTitleLeftClick() {
        // By default the back action closes the screen; this goes through BaseActivity.finish,
        // which also hides the keyboard.
        finish();
    }

    /**
     * 右侧点击
     */
    public void onTitleRightClick() {

    }

}
