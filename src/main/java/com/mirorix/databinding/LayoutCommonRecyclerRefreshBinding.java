/*
 * Abstract binding base for a list page layout with a refresh layout, a RecyclerView and frames
 * around them. The constructor takes seven views and stores four as final fields: the bottom and
 * top frames, the refresh layout and the recycler view. Alias getters return the top and bottom
 * frames.
 */
package com.mirorix.databinding;

import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.scwang.smart.refresh.header.ClassicsHeader;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

public abstract class LayoutCommonRecyclerRefreshBinding extends ViewDataBinding
{
   @NonNull
   public final FrameLayout bottomFrame;

   @NonNull
   public final FrameLayout topFrame;

   @NonNull
   public final SmartRefreshLayout refreshLayout;

   @NonNull
   public final RecyclerView recyclerView;

   /**
    * Subclasses must pass the views in this parameter order: header, bottom, left-bottom, top and
    * right-top frames, then the refresh and recycler views.
    */
   public LayoutCommonRecyclerRefreshBinding(Object _bindingComponent, View _root, int _localFieldCount,
                                                ClassicsHeader classicsHeader, FrameLayout bottomFrame, FrameLayout leftBottomFrame,
                                                FrameLayout topFrame, FrameLayout rightTopFrame, SmartRefreshLayout refreshLayout,
                                                RecyclerView recyclerView) {
      super(_bindingComponent, _root, _localFieldCount);
      this.bottomFrame = bottomFrame;
      this.topFrame = topFrame;
      this.refreshLayout = refreshLayout;
      this.recyclerView = recyclerView;
   }

   /** The top and bottom frames, as the export pages name them (flTop, flBottom). */
   public FrameLayout getFlTop() { return topFrame; }

   public FrameLayout getFlBottom() { return bottomFrame; }
}
