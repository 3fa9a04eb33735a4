/*
 * Concrete binding for the refresh list layout. mapBindings fills three slots: the root
 * ConstraintLayout at 0, refresh_layout at 1 and recycler_view at 2. The constructor hands slots 1
 * and 2 to the base class and keeps slot 0 itself. A single dirty flag, read and written under
 * this object's lock, tracks pending bindings between invalidateAll and executeBindings.
 */
package com.mirorix.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.mirorix.R;

public class ActivityAbsRefreshListBindingImpl extends ActivityAbsRefreshListBinding
{

   @Nullable
   public static final ViewDataBinding.IncludedLayouts sIncludes;
   @Nullable
   public static final SparseIntArray sViewsWithIds;


   static
   {
      sIncludes = null;
      sViewsWithIds = new SparseIntArray();
      // Slot numbers here must match the indexes the constructor reads: 1 for the refresh layout
      // and 2 for the recycler view.
      sViewsWithIds.put(R.id.refresh_layout, 1);
      sViewsWithIds.put(R.id.recycler_view, 2);
   }

   /**
    * The root view from slot 0. It is held on this class because the base class has no field for
    * it.
    */
   @NonNull
   public final ConstraintLayout constraintLayout;
   /**
    * Starts at -1, with all bits set, so a new binding reports pending until executeBindings
    * clears it.
    */
   public long mDirtyFlags = -1L;

   public ActivityAbsRefreshListBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root)
   {
      // 3 is one slot for the root plus the two mapped ids.
      this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
   }

   public ActivityAbsRefreshListBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings)
   {
      super(bindingComponent, root, 0, (com.scwang.smart.refresh.layout.SmartRefreshLayout) bindings[1],
            (androidx.recyclerview.widget.RecyclerView) bindings[2]);
      this.constraintLayout = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
      // Clears the root's tag before setRootTag ties the root view to this binding.
      this.constraintLayout.setTag(null);
      setRootTag(root);
      // Marks the flag and requests the first bind as the last step of construction.
      invalidateAll();
   }

   @Override
   public void invalidateAll()
   {
      synchronized (this)
      {
         // Sets a single bit under the lock that hasPendingBindings and executeBindings also take.
         mDirtyFlags = 0x1L;
      }
      // Requested outside the synchronized block, after the flag is set.
      requestRebind();
   }

   @Override
   public boolean hasPendingBindings()
   {
      synchronized (this)
      {
         // Any nonzero value, including the initial -1, counts as pending.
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
         // No variables or observed fields exist, so executing only resets the flag to 0.
         mDirtyFlags = 0;
      }
   }
}
