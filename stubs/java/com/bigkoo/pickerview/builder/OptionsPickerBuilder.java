// Stand-in for Android-PickerView's OptionsPickerBuilder, written for this project (the library is not served here).
package com.bigkoo.pickerview.builder;

import android.content.Context;

import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.view.OptionsPickerView;

public class OptionsPickerBuilder {
    private final Context context;
    private final OnOptionsSelectListener listener;
    private String title = "", cancelText, submitText;
    private int titleSize, contentTextSize, selectOption;
    private float lineSpacing = 1.6f;

    public OptionsPickerBuilder(Context context, OnOptionsSelectListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public OptionsPickerBuilder setTitleText(String title) {
        this.title = title;
        return this;
    }

    /** In sp. */
    public OptionsPickerBuilder setTitleSize(int size) {
        titleSize = size;
        return this;
    }

    public OptionsPickerBuilder setCancelText(String text) {
        cancelText = text;
        return this;
    }

    public OptionsPickerBuilder setSubmitText(String text) {
        submitText = text;
        return this;
    }

    /** In sp. */
    public OptionsPickerBuilder setContentTextSize(int size) {
        contentTextSize = size;
        return this;
    }

    /** Height of one row as a multiple of the text size. */
    public OptionsPickerBuilder setLineSpacingMultiplier(float multiplier) {
        lineSpacing = multiplier;
        return this;
    }

    /** Index of the initially selected item. */
    public OptionsPickerBuilder setSelectOptions(int option) {
        selectOption = option;
        return this;
    }

    public <T> OptionsPickerView<T> build() {
        return new OptionsPickerView<>(context, listener, title, titleSize, cancelText, submitText, contentTextSize, lineSpacing, selectOption);
    }
}
