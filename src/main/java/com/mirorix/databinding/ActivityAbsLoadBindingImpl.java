/*
 * Maps the inflated layout into an array of views and hands them to ActivityAbsLoadBinding. The
 * public constructor asks mapBindings for three slots: the root LinearLayout at 0, title_layout at
 * 1 and load_layout at 2. Binding state is one dirty flag: invalidateAll sets it and requests a
 * rebind, hasPendingBindings reports it, and executeBindings clears it.
 */
package com.mirorix.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.mirorix.R;

public class ActivityAbsLoadBindingImpl extends ActivityAbsLoadBinding
{

   @Nullable
   public static final ViewDataBinding.IncludedLayouts sIncludes;
   @Nullable
   public static final SparseIntArray sViewsWithIds;

   static
   {
      sIncludes = null;
      // Maps each view id to its slot in the bindings array that mapBindings fills.
      sViewsWithIds = new SparseIntArray();
      sViewsWithIds.put(R.id.title_layout, 1);
      sViewsWithIds.put(R.id.load_layout, 2);
   }

   /**
    * Starts at -1, with all bits set, so the binding reads as pending even before invalidateAll
    * runs.
    */
   public long mDirtyFlags = -1L;

   public ActivityAbsLoadBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root)
   {
      // 3 is one slot for the root plus the two ids in sViewsWithIds.
      this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
   }

   public ActivityAbsLoadBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings)
   {
      // Slots go in the base constructor's order, not index order: 2 is the load layout, 0 the
      // root and 1 the title.
      super(bindingComponent, root, 0, (com.mirorix.view.base_view.ViewLoadLayout) bindings[2],
            (android.widget.LinearLayout) bindings[0], (com.mirorix.view.base_view.TopTitleLayout) bindings[1]);
      // Clears the root's tag before setRootTag ties the root view to this binding.
      this.rootLayout.setTag(null);
      setRootTag(root);
      invalidateAll();
   }

   @Override
   public void invalidateAll()
   {
      // Every read and write of mDirtyFlags here takes the lock on this, so the flag is never seen
      // half-updated.
      synchronized (this)
      {
         mDirtyFlags = 0x1L;
      }
      // Called after the lock is released, once the flag is set.
      requestRebind();
   }

   @Override
   public boolean hasPendingBindings()
   {
      synchronized (this)
      {
         if (mDirtyFlags != 0)
         {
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
         // No variables are bound, so running the bindings only clears the pending flag.
         mDirtyFlags = 0;
      }
   }
}
