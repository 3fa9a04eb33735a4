/*
 * Abstract binding base for an empty or loading placeholder layout. The constructor takes the root
 * FrameLayout, an image, a LoadingView and a text view, and keeps only the root frame as a final
 * field.
 */
package com.mirorix.databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;

import com.mirorix.view.base_view.LoadingView;

public abstract class LayoutEmptyBinding extends ViewDataBinding
{
   @NonNull
   public final FrameLayout rootFrame;

   public LayoutEmptyBinding(Object _bindingComponent, View _root, int _localFieldCount,
                                FrameLayout rootFrame, ImageView image, LoadingView load, TextView text) {
      super(_bindingComponent, _root, _localFieldCount);
      this.rootFrame = rootFrame;
   }
}
