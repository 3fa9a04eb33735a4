// Stand-in for Android-PickerView's OnOptionsSelectListener, written for this project (the library is not served here).
package com.bigkoo.pickerview.listener;

import android.view.View;

public interface OnOptionsSelectListener {
    /** options1 is the index of the confirmed item; this single-column picker always passes 0 for options2 and options3. */
    void onOptionsSelect(int options1, int options2, int options3, View v);
}
