// Stand-in for Android-PickerView's OnTimeSelectListener, written for this project (the library is not served here).
package com.bigkoo.pickerview.listener;

import android.view.View;

import java.util.Date;

public interface OnTimeSelectListener {
    /** Called with the confirmed date; v is the confirm button. */
    void onTimeSelect(Date date, View v);
}
