/*
 * Concrete binding for the empty-state layout. mapBindings fills three slots: the root
 * LinearLayout at 0, image_view at 1 and text_view at 2. The image and text go to
 * EmptyViewBinding's fields, and the root is kept here. A dirty flag under this object's lock
 * links invalidateAll, hasPendingBindings and executeBindings.
 */
package com.mirorix.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.mirorix.R;

public class EmptyViewBindingImpl extends EmptyViewBinding
{

   @Nullable
   public static final ViewDataBinding.IncludedLayouts sIncludes;
   @Nullable
   public static final SparseIntArray sViewsWithIds;


   static
   {
      sIncludes = null;
      sViewsWithIds = new SparseIntArray();
      // Slot 1 must hold an ImageView and slot 2 a TextView, to match the casts in the
      // constructor.
      sViewsWithIds.put(R.id.image_view, 1);
      sViewsWithIds.put(R.id.text_view, 2);
   }

   /**
    * The root view from slot 0, held on this class rather than the base.
    */
   @NonNull
   public final android.widget.LinearLayout rootLayout;
   /**
    * Starts at -1, so a new binding is pending until the first executeBindings.
    */
   public long mDirtyFlags = -1L;

   public EmptyViewBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root)
   {
      // 3 slots: the root plus the two ids above.
      this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
   }

   public EmptyViewBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings)
   {
      super(bindingComponent, root, 0, (android.widget.ImageView) bindings[1],
            (android.widget.TextView) bindings[2]);
      this.rootLayout = (android.widget.LinearLayout) bindings[0];
      // Clears the root's tag before setRootTag ties the root view to this binding.
      this.rootLayout.setTag(null);
      setRootTag(root);
      // Comes last, so the fields are set before any rebind is requested.
      invalidateAll();
   }

   @Override
   public void invalidateAll()
   {
      synchronized (this)
      {
         // Guarded by the same lock as every other access to the flag.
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
            // Nonzero means pending, the initial -1 included.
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
         // With no variables to apply, executing only resets the flag.
         mDirtyFlags = 0;
      }
   }
}
