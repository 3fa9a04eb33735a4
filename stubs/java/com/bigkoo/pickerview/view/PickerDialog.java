// Part of the stand-in for Android-PickerView, written for this project: the dialog both pickers show.
package com.bigkoo.pickerview.view;

import android.app.Dialog;
import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

/** A bar (cancel, title, submit), a divider line and the pickers below it. */
final class PickerDialog {
    private PickerDialog() {
    }

    /** onSubmit gets the submit button; the dialog closes after it. */
    static void show(Context context, CharSequence title, int titleSp, CharSequence cancel, CharSequence submit,
                     int dividerColor, boolean centred, View content, SubmitAction onSubmit) {
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        int pad = dp(context, 14);
        TextView cancelView = new TextView(context);
        cancelView.setText(cancel != null ? cancel : context.getText(android.R.string.cancel));
        cancelView.setPadding(pad, pad, pad, pad);
        cancelView.setOnClickListener(v -> dialog.dismiss());
        TextView titleView = new TextView(context);
        titleView.setText(title);
        titleView.setGravity(Gravity.CENTER);
        if (titleSp > 0) titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleSp);
        TextView submitView = new TextView(context);
        submitView.setText(submit != null ? submit : context.getText(android.R.string.ok));
        submitView.setPadding(pad, pad, pad, pad);
        submitView.setOnClickListener(v -> {
            onSubmit.run(v);
            dialog.dismiss();
        });
        LinearLayout bar = new LinearLayout(context);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.addView(cancelView);
        bar.addView(titleView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        bar.addView(submitView);
        View divider = new View(context);
        // Here the divider colour paints one line under the bar; in the library it colours the
        // wheel's lines around the selected item, while these NumberPickers keep their own.
        divider.setBackgroundColor(dividerColor);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(bar);
        root.addView(divider, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, dp(context, 1) / 2)));
        root.addView(content);
        dialog.setContentView(root);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setGravity(centred ? Gravity.CENTER : Gravity.BOTTOM);
            window.setLayout(centred ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        dialog.show();
    }

    static int dp(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    interface SubmitAction {
        void run(View submitButton);
    }
}
