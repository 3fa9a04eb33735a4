/*
 * Concrete binding for the placeholder layout. mapBindings fills four slots: the root FrameLayout
 * at 0, iamge_view at 1, text_view at 2 and load_view at 3. Here the root itself goes to the base
 * class as rootFrame, so the constructor clears the tag through that inherited field. A dirty flag
 * under this object's lock links invalidateAll, hasPendingBindings and executeBindings.
 */
package com.mirorix.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.mirorix.R;

public class LayoutEmptyBindingImpl extends LayoutEmptyBinding
{

   @Nullable
   public static final ViewDataBinding.IncludedLayouts sIncludes;
   @Nullable
   public static final SparseIntArray sViewsWithIds;


   static
   {
      sIncludes = null;
      sViewsWithIds = new SparseIntArray();
      // The id names are used exactly as declared in R.id, and the slot numbers match the casts in
      // the constructor.
      sViewsWithIds.put(R.id.iamge_view, 1);
      sViewsWithIds.put(R.id.text_view, 2);
      sViewsWithIds.put(R.id.load_view, 3);
   }

   /**
    * Starts at -1 so a new binding counts as pending.
    */
   public long mDirtyFlags = -1L;

   public LayoutEmptyBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root)
   {
      // 4 is the root plus the three mapped ids.
      this(bindingComponent, root, mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
   }

   public LayoutEmptyBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings)
   {
      // Slots are passed in parameter order: 0 as root frame, 1 as image, 3 as loading view and 2
      // as text.
      super(bindingComponent, root, 0, (android.widget.FrameLayout) bindings[0],
            (android.widget.ImageView) bindings[1], (com.mirorix.view.base_view.LoadingView) bindings[3],
            (android.widget.TextView) bindings[2]);
      // Uses the inherited rootFrame, which holds slot 0, to clear the root's tag before
      // setRootTag ties it to this binding.
      this.rootFrame.setTag(null);
      setRootTag(root);
      // Called only after the super call has set rootFrame.
      invalidateAll();
   }

   @Override
   public void invalidateAll()
   {
      synchronized (this)
      {
         // Written under the same lock as every other access to the flag.
         mDirtyFlags = 0x1L;
      }
      // Requested once the lock is released.
      requestRebind();
   }

   @Override
   public boolean hasPendingBindings()
   {
      synchronized (this)
      {
         if (mDirtyFlags != 0)
         {
            // Nonzero, the initial -1 included, means a bind is pending.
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
         // With no variables or observed fields, executing only resets the flag to 0.
         mDirtyFlags = 0;
      }
   }
}
