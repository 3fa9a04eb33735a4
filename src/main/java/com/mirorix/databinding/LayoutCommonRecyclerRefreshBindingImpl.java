/*
 * Concrete binding for the list page layout. mapBindings fills eight slots: the root LinearLayout
 * at 0 and the seven ids at 1 to 7 in table order. The constructor reorders those slots into the
 * base constructor's parameter order and keeps the root itself. One lock-guarded dirty flag tracks
 * whether a bind is pending.
 */
package com.mirorix.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.mirorix.R;

public class LayoutCommonRecyclerRefreshBindingImpl extends LayoutCommonRecyclerRefreshBinding
{

   @Nullable
   public static final ViewDataBinding.IncludedLayouts sIncludes;
   @Nullable
   public static final SparseIntArray sViewsWithIds;


   static
   {
      sIncludes = null;
      sViewsWithIds = new SparseIntArray();
      // Slots run from top_frame at 1 to bottom_frame at 7. Changing a number here means changing
      // the matching index in the constructor.
      sViewsWithIds.put(R.id.top_frame, 1);
      sViewsWithIds.put(R.id.refresh_layout, 2);
      sViewsWithIds.put(R.id.classic_header, 3);
      sViewsWithIds.put(R.id.right_top_frame, 4);
      sViewsWithIds.put(R.id.recycler_view, 5);
      sViewsWithIds.put(R.id.left_bottom_frame, 6);
      sViewsWithIds.put(R.id.bottom_frame, 7);
   }

   /**
    * The root view from slot 0. The base class has no field for it.
    */
   @NonNull
   public final android.widget.LinearLayout rootLayout;
   /**
    * Starts at -1, with every bit set, so the binding reads as pending from creation.
    */
   public long mDirtyFlags = -1L;

   public LayoutCommonRecyclerRefreshBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root)
   {
      // 8 is one slot for the root plus the seven ids in sViewsWithIds.
      this(bindingComponent, root, mapBindings(bindingComponent, root, 8, sIncludes, sViewsWithIds));
   }

   public LayoutCommonRecyclerRefreshBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings)
   {
      // Slots are passed in parameter order, not index order: 3 header, 7 bottom, 6 left-bottom, 1
      // top, 4 right-top, 2 refresh layout and 5 recycler view, matching the table above.
      super(bindingComponent, root, 0, (com.scwang.smart.refresh.header.ClassicsHeader) bindings[3],
            (android.widget.FrameLayout) bindings[7], (android.widget.FrameLayout) bindings[6],
            (android.widget.FrameLayout) bindings[1], (android.widget.FrameLayout) bindings[4],
            (com.scwang.smart.refresh.layout.SmartRefreshLayout) bindings[2],
            (androidx.recyclerview.widget.RecyclerView) bindings[5]);
      this.rootLayout = (android.widget.LinearLayout) bindings[0];
      // Clears the root's tag before setRootTag ties the root view to this binding.
      this.rootLayout.setTag(null);
      setRootTag(root);
      // Runs last, after every field is assigned.
      invalidateAll();
   }

   @Override
   public void invalidateAll()
   {
      synchronized (this)
      {
         // Set under the lock that hasPendingBindings and executeBindings also take.
         mDirtyFlags = 0x1L;
      }
      // Requested after the flag is set and the lock is released.
      requestRebind();
   }

   @Override
   public boolean hasPendingBindings()
   {
      synchronized (this)
      {
         if (mDirtyFlags != 0)
         {
            // Any nonzero value, including the initial -1, means pending.
            return true;
         }
      }
      return false;
   }

   @Override
   public boolean setVariable(int variableId, @Nullable Object variable)
   {
      boolean variableSet = true;
      return variableSet;
   }

   @Override
   public boolean onFieldChange(int localFieldId, Object object, int fieldId)
   {
      return false;
   }

   @Override
   public void executeBindings()
   {
      synchronized (this)
      {
         // No variables are bound, so executing only clears the flag.
         mDirtyFlags = 0;
      }
   }
}
