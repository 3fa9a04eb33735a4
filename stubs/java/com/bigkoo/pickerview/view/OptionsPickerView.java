// Stand-in for Android-PickerView's OptionsPickerView, written for this project: one column of items in a NumberPicker.
package com.bigkoo.pickerview.view;

import android.content.Context;
import android.os.Build;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.bigkoo.pickerview.listener.OnOptionsSelectListener;

import java.util.ArrayList;
import java.util.List;

public class OptionsPickerView<T> {
    private final Context context;
    private final OnOptionsSelectListener listener;
    private final String title, cancelText, submitText;
    private final int titleSize, contentTextSize;
    private final float lineSpacing;
    private int selected;
    private List<T> items = new ArrayList<>();

    public OptionsPickerView(Context context, OnOptionsSelectListener listener, String title, int titleSize, String cancelText,
                             String submitText, int contentTextSize, float lineSpacing, int selectOption) {
        this.context = context;
        this.listener = listener;
        this.title = title;
        this.titleSize = titleSize;
        this.cancelText = cancelText;
        this.submitText = submitText;
        this.contentTextSize = contentTextSize;
        this.lineSpacing = lineSpacing;
        this.selected = selectOption;
    }

    /** The items are shown by their toString(). */
    public void setPicker(List<T> items) {
        // Unlike the library, which has setPicker overloads for two and three linked lists, this
        // stub takes one list, so options2 and options3 are always 0.
        this.items = items != null ? items : new ArrayList<>();
    }

    public void show() {
        NumberPicker picker = new NumberPicker(context);
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        String[] names = new String[Math.max(1, items.size())];
        names[0] = "";
        for (int i = 0; i < items.size(); i++) names[i] = String.valueOf(items.get(i));
        picker.setMinValue(0);
        picker.setMaxValue(names.length - 1);
        picker.setDisplayedValues(names);
        picker.setWrapSelectorWheel(false);
        picker.setValue(Math.max(0, Math.min(selected, names.length - 1)));
        int height = ViewGroup.LayoutParams.WRAP_CONTENT;
        if (contentTextSize > 0) {
            float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, contentTextSize, context.getResources().getDisplayMetrics());
            // Below API 29 the size only sets the height here; the library's own wheel applies it
            // on every API level.
            if (Build.VERSION.SDK_INT >= 29) picker.setTextSize(px);
            // the picker shows three rows and spaces them to fill its height
            height = Math.round(3 * px * Math.max(1f, lineSpacing));
        }
        LinearLayout content = new LinearLayout(context);
        content.addView(picker, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        PickerDialog.show(context, title, titleSize, cancelText, submitText, 0xFFD5D5D5, false, content, v -> {
            if (items.isEmpty()) return;
            selected = picker.getValue();
            listener.onOptionsSelect(selected, 0, 0, v);
        });
    }
}
