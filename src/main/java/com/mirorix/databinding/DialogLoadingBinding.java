/*
 * Abstract binding base for a loading dialog layout. It takes an image and a text view and
 * forwards the component, root and field count to ViewDataBinding.
 */
package com.mirorix.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

public abstract class DialogLoadingBinding extends ViewDataBinding
{

   public DialogLoadingBinding(Object _bindingComponent, View _root, int _localFieldCount,
                                  ImageView lodingImg, TextView loadingText) {
      super(_bindingComponent, _root, _localFieldCount);
   }
}
