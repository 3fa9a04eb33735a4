/*
 * Abstract binding base for an empty-state layout. It keeps its image and text views as final
 * fields, assigned once in the constructor after the ViewDataBinding super call.
 */
package com.mirorix.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;

public abstract class EmptyViewBinding extends ViewDataBinding
{

   @NonNull
   public final ImageView imageView;

   @NonNull
   public final TextView textView;

   /**
    * Stores both views exactly as the subclass passes them.
    */
   public EmptyViewBinding(Object _bindingComponent, View _root, int _localFieldCount, ImageView imageView,
                              TextView textView) {
      super(_bindingComponent, _root, _localFieldCount);
      this.imageView = imageView;
      this.textView = textView;
   }
}
