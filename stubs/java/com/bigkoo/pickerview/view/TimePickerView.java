// Stand-in for Android-PickerView's TimePickerView, written for this project: one NumberPicker per shown date/time field.
package com.bigkoo.pickerview.view;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.bigkoo.pickerview.listener.OnTimeSelectListener;

import java.util.Calendar;
import java.util.Locale;

public class TimePickerView {
    private static final int[] FIELDS = {Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH,
            Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND};

    private final Context context;
    private final OnTimeSelectListener listener;
    private final boolean[] type;
    private final String[] labels;
    private final boolean cyclic, centerLabel, dialog;
    private final int dividerColor;
    private final Calendar start, end;
    /** The last confirmed selection; fields without a column keep their values from it. */
    private final Calendar date = Calendar.getInstance();

    public TimePickerView(Context context, OnTimeSelectListener listener, boolean[] type, String[] labels, boolean cyclic,
                          boolean centerLabel, boolean dialog, int dividerColor, Calendar start, Calendar end, Calendar date) {
        this.context = context;
        this.listener = listener;
        this.type = type;
        this.labels = labels;
        this.cyclic = cyclic;
        this.centerLabel = centerLabel;
        this.dialog = dialog;
        this.dividerColor = dividerColor;
        this.start = Calendar.getInstance();
        if (start != null) this.start.setTimeInMillis(start.getTimeInMillis());
        else this.start.set(1900, Calendar.JANUARY, 1, 0, 0, 0);
        this.end = Calendar.getInstance();
        if (end != null) this.end.setTimeInMillis(end.getTimeInMillis());
        else this.end.set(2100, Calendar.DECEMBER, 31, 23, 59, 59);
        if (date != null) this.date.setTimeInMillis(date.getTimeInMillis());
        if (this.date.before(this.start)) this.date.setTimeInMillis(this.start.getTimeInMillis());
        if (this.date.after(this.end)) this.date.setTimeInMillis(this.end.getTimeInMillis());
    }

    public void show() {
        NumberPicker[] pickers = new NumberPicker[FIELDS.length];
        int[][] bounds = new int[FIELDS.length][];
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER);
        for (int i = 0; i < FIELDS.length; i++) {
            if (i >= type.length || !type[i]) continue;
            NumberPicker p = new NumberPicker(context);
            p.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            p.setOnValueChangedListener((picker, oldValue, newValue) -> fill(pickers, bounds, wanted(pickers)));
            row.addView(p, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            if (centerLabel && !labels[i].isEmpty()) {
                TextView label = new TextView(context);
                label.setText(labels[i]);
                row.addView(label);
            }
            pickers[i] = p;
        }
        int[] initial = new int[FIELDS.length];
        for (int i = 0; i < FIELDS.length; i++) initial[i] = date.get(FIELDS[i]);
        fill(pickers, bounds, initial);
        // The title is always empty and the buttons use the platform's cancel and OK texts; the
        // library's TimePickerBuilder has setTitleText, setCancelText and setSubmitText, but this
        // stub's has none.
        PickerDialog.show(context, "", 0, null, null, dividerColor, dialog, row, v -> {
            date.setTime(fill(pickers, bounds, wanted(pickers)).getTime());
            listener.onTimeSelect(date.getTime(), v);
        });
    }

    private int[] wanted(NumberPicker[] pickers) {
        int[] want = new int[FIELDS.length];
        for (int i = 0; i < FIELDS.length; i++) want[i] = pickers[i] != null ? pickers[i].getValue() : date.get(FIELDS[i]);
        return want;
    }

    /**
     * Sets the fields from the largest to the smallest, each clamped to what the range and the larger fields allow
     * (days of that month; the range's own value while all larger fields sit on the range's start or end), and gives
     * each column those bounds and the value. Returns the resulting date.
     */
    private Calendar fill(NumberPicker[] pickers, int[][] bounds, int[] want) {
        Calendar c = Calendar.getInstance();
        c.clear();
        boolean atStart = true, atEnd = true;
        for (int i = 0; i < FIELDS.length; i++) {
            int f = FIELDS[i];
            int lo = atStart ? start.get(f) : c.getActualMinimum(f);
            int hi = atEnd ? end.get(f) : c.getActualMaximum(f);
            int v = Math.max(lo, Math.min(hi, want[i]));
            c.set(f, v);
            atStart &= v == lo;
            atEnd &= v == hi;
            NumberPicker p = pickers[i];
            if (p == null) continue;
            if (bounds[i] == null || bounds[i][0] != lo || bounds[i][1] != hi) {
                bounds[i] = new int[]{lo, hi};
                String[] names = new String[hi - lo + 1];
                for (int n = lo; n <= hi; n++) {
                    int shown = f == Calendar.MONTH ? n + 1 : n;
                    names[n - lo] = String.format(Locale.US, f == Calendar.YEAR ? "%d" : "%02d", shown) + (centerLabel ? "" : labels[i]);
                }
                p.setDisplayedValues(null);
                p.setMinValue(lo);
                p.setMaxValue(hi);
                p.setDisplayedValues(names);
                p.setWrapSelectorWheel(cyclic);
            }
            if (p.getValue() != v) p.setValue(v);
        }
        return c;
    }
}
