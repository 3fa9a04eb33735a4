/*
 * Abstract binding base for a title bar layout with left, middle and right frames, images and
 * texts. The constructor takes those nine views and forwards the component, root and field count
 * to ViewDataBinding.
 */
package com.mirorix.databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

public abstract class CommonTitleInfoBinding extends ViewDataBinding
{

   public CommonTitleInfoBinding(Object _bindingComponent, View _root, int _localFieldCount,
                                    FrameLayout leftFrame, FrameLayout middleFrame, FrameLayout rootLayout, ImageView leftImage,
                                    ImageView rightImage, ImageView rightSecondImage, TextView leftText, TextView middleText,
                                    TextView rightText) {
      super(_bindingComponent, _root, _localFieldCount);
   }
}
