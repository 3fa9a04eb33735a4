/*
 * A FrameLayout that inflates a layout holding a text view, an image view and a loading view
 * inside an image layout, and switches between that layout and an optional custom view.
 * setShowText, setShowImage and setShowLoadingView each set the image layout and the custom view
 * to opposite visibility, so the latest call decides which group shows. setShowLoadingView(false)
 * first clears the text and image, which leaves only the custom view visible.
 */
package com.mirorix.view.base_view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.AttrRes;
import androidx.annotation.DrawableRes;

import com.mirorix.R;

/**
 * 切换加载中、文字和图片显示的模类
 */
public class ViewLoadLayout extends FrameLayout {
    public FrameLayout imageLayout;//文字和图片的布局
    public TextView textView;
    public ImageView imageView;
    public LoadingView loadingView;
    public View customView;

    public ViewLoadLayout(Context context) {
        this(context, null);
    }

    public ViewLoadLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewLoadLayout(Context context, AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public final void initView() {
        // Inflating with attach set to true makes the layout's views children of this view, so the
        // findViewById calls below can find them; the four fields stay null until this runs from
        // the constructor.
        LayoutInflater.from(getContext()).inflate(R.layout.view_loading_layout, this, true);

        textView = findViewById(R.id.text_show_tv);
        imageView = findViewById(R.id.image_show_iv);
        loadingView = findViewById(R.id.loading_view);
        imageLayout = findViewById(R.id.iamge_layout);
    }

    public void setCustomViewVisible(boolean visible){
        // Does nothing until setCustomView has stored a view.
        if (customView != null){
            customView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public final void setImageLayoutVisible(boolean visible){
        imageLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * 设置显示图片,当设置为0的时候不显示图片
     */
    @SuppressLint("ResourceType")
    public void setShowImage(@DrawableRes int drawable) {
        // Visibility checks test for exactly 0 while the fallback checks for <= 0, so -1 shows the
        // image layout with the fallback image, and 0 hides the image but still loads the fallback
        // resource.
        setImageLayoutVisible(drawable != 0);
        setCustomViewVisible(drawable == 0);

        imageView.setVisibility(drawable == 0 ? View.GONE : View.VISIBLE);
        if (drawable <= 0) {
            imageView.setImageResource(R.mipmap.img_lives_null_2x);
        } else {
            imageView.setImageResource(drawable);
        }
    }

    /**
     * 设置显示加载动画
     */
    public void setShowLoadingView(boolean showView) {
        // When true, the custom view is hidden and the loading view shown, while the current text
        // and image are left as they were.
        setCustomViewVisible(!showView);
        if (!showView){
            setShowText(null);
            setShowImage(0);
        }

        setImageLayoutVisible(showView);
        loadingView.setVisibility(showView ? View.VISIBLE : View.GONE);
    }

    /**
     * 设置显示的文字,不需要显示时设置为null
     */
    public void setShowText(String showStr) {
        // Null hides the whole image layout, including any image and loading view, and shows the
        // custom view.
        setCustomViewVisible(showStr == null);
        setImageLayoutVisible(showStr != null);

        textView.setText(showStr);
        textView.setVisibility(showStr == null ? View.GONE : View.VISIBLE);
    }

    /**
     * 设置自定义布局，优先级最高
     */
    public void setCustomView(View customView){
        // Null is ignored; the view is added as the last child, drawn above the inflated layout,
        // and its visibility is left unchanged here.
        if (customView != null){
            this.customView = customView;
            this.addView(customView);
        }
    }
}
