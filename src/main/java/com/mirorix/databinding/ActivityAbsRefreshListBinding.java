/*
 * Abstract binding base for a refresh list layout. Its constructor takes a SmartRefreshLayout and
 * a RecyclerView, and it forwards the component, root and field count to ViewDataBinding.
 */
package com.mirorix.databinding;

import android.view.View;

import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.scwang.smart.refresh.layout.SmartRefreshLayout;

public abstract class ActivityAbsRefreshListBinding extends ViewDataBinding
{

   public ActivityAbsRefreshListBinding(Object _bindingComponent, View _root, int _localFieldCount,
                                           SmartRefreshLayout refreshLayout, RecyclerView recyclerView) {
      super(_bindingComponent, _root, _localFieldCount);
   }
}
