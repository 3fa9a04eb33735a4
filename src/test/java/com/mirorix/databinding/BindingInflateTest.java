/*
 * Inflates empty_view through DataBindingUtil and checks that the app's generated binding class
 * comes back, with its views bound and the binding attached to its root.
 */
package com.mirorix.databinding;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.view.LayoutInflater;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.test.core.app.ApplicationProvider;

import com.mirorix.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** DataBindingUtil finds the app's mapper and binds the processed layout's views. */
@RunWith(RobolectricTestRunner.class)
public class BindingInflateTest {

    @Test
    public void inflateEmptyViewGivesItsBindingWithViews() {
        Context context = ApplicationProvider.getApplicationContext();
        // No parent and no attaching, so the binding's root is the inflated layout itself.
        ViewDataBinding binding = DataBindingUtil.inflate(LayoutInflater.from(context), R.layout.empty_view, null, false);
        EmptyViewBinding empty = (EmptyViewBinding) binding;
        assertNotNull(empty.imageView);
        assertSame(empty.getRoot().findViewById(R.id.text_view), empty.textView);
        // getBinding finds the same binding from the root view, which shows inflate linked them.
        assertSame(binding, DataBindingUtil.getBinding(empty.getRoot()));
    }
}
