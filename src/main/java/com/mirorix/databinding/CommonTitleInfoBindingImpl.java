/*
 * Concrete binding for the title bar layout. mapBindings fills a ten-slot array from the root
 * view: the root LinearLayout at index 0, and the nine id-tagged views at 1 to 9 as listed in the
 * static table. The constructor passes nine of those slots to CommonTitleInfoBinding and keeps the
 * root itself. Pending state is one dirty flag, always read and written under this object's lock:
 * invalidateAll sets it and asks for a rebind, and executeBindings clears it.
 */
package com.mirorix.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.mirorix.R;

public class CommonTitleInfoBindingImpl extends CommonTitleInfoBinding
{

   @Nullable
   public static final ViewDataBinding.IncludedLayouts sIncludes;
   @Nullable
   public static final SparseIntArray sViewsWithIds;


   static
   {
      sIncludes = null;
      // Nine ids, one for each slot from 1 to 9. With the root at 0, that makes ten slots in all.
      sViewsWithIds = new SparseIntArray();
      sViewsWithIds.put(R.id.right_frame, 1);
      sViewsWithIds.put(R.id.middle_frame, 2);
      sViewsWithIds.put(R.id.right_second_image, 3);
      sViewsWithIds.put(R.id.left_frame, 4);
      sViewsWithIds.put(R.id.left_image, 5);
      sViewsWithIds.put(R.id.left_text, 6);
      sViewsWithIds.put(R.id.left_layout, 7);
      sViewsWithIds.put(R.id.right_image, 8);
      sViewsWithIds.put(R.id.right_text, 9);
   }

   /**
    * The root view from slot 0, held here because the base class has no field for it.
    */
   @NonNull
   public final android.widget.LinearLayout rootLayout;
   /**
    * Starts at -1, with all bits set, so the binding reads as pending from creation.
    */
   public long mDirtyFlags = -1L;

   public CommonTitleInfoBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root)
   {
      // 10 is one slot for the root plus the nine ids in sViewsWithIds.
      this(bindingComponent, root, mapBindings(bindingComponent, root, 10, sIncludes, sViewsWithIds));
   }

   public CommonTitleInfoBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings)
   {
      super(bindingComponent, root, 0, (android.widget.FrameLayout) bindings[7],
            (android.widget.FrameLayout) bindings[4], (android.widget.FrameLayout) bindings[1],
            (android.widget.ImageView) bindings[5], (android.widget.ImageView) bindings[8],
            (android.widget.ImageView) bindings[3], (android.widget.TextView) bindings[6],
            (android.widget.TextView) bindings[9], (android.widget.TextView) bindings[2]);
      this.rootLayout = (android.widget.LinearLayout) bindings[0];
      // Clears the root's tag before setRootTag ties the root view to this binding.
      this.rootLayout.setTag(null);
      setRootTag(root);
      // Runs last, once every field is assigned, so any rebind it triggers sees a fully built
      // object.
      invalidateAll();
   }

   @Override
   public void invalidateAll()
   {
      synchronized (this)
      {
         // Written under the same lock that hasPendingBindings and executeBindings take.
         mDirtyFlags = 0x1L;
      }
      // Requested after the lock is released.
      requestRebind();
   }

   @Override
   public boolean hasPendingBindings()
   {
      synchronized (this)
      {
         if (mDirtyFlags != 0)
         {
            // Any nonzero flag, including the initial -1, means a bind is still pending.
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
         // No variables are bound, so executing only resets the flag to 0.
         mDirtyFlags = 0;
      }
   }
}
