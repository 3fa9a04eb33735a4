/*
 * Abstract binding for a screen with a title bar, a load layout and a root LinearLayout. The three
 * views are held as final fields, each set once in the constructor. Two alias getters both return
 * the title view.
 */
package com.mirorix.databinding;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;

import com.mirorix.view.base_view.TopTitleLayout;
import com.mirorix.view.base_view.ViewLoadLayout;

public abstract class ActivityAbsLoadBinding extends ViewDataBinding
{
   @NonNull
   public final ViewLoadLayout loadLayout;

   @NonNull
   public final LinearLayout rootLayout;

   @NonNull
   public final TopTitleLayout titleLayout;

   /**
    * Stores the three views exactly as the subclass passes them, after handing the component, root
    * and field count to ViewDataBinding.
    */
   public ActivityAbsLoadBinding(Object _bindingComponent, View _root, int _localFieldCount,
                                    ViewLoadLayout loadLayout, LinearLayout rootLayout, TopTitleLayout titleLayout) {
      super(_bindingComponent, _root, _localFieldCount);
      this.loadLayout = loadLayout;
      this.rootLayout = rootLayout;
      this.titleLayout = titleLayout;
   }

   /** The title bar, as the screens name it (titleBar, titleView). */
   public TopTitleLayout getTitleBar() { return titleLayout; }

   public TopTitleLayout getTitleView() { return titleLayout; }
}
