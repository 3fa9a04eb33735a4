/*
 * Concrete binding for the loading dialog layout. mapBindings fills three slots: the root
 * LinearLayout at 0, load_img at 1 and load_text at 2. The constructor passes slots 1 and 2 to
 * DialogLoadingBinding and keeps the root in its own field. One dirty flag, guarded by this
 * object's lock, records whether a bind is pending.
 */
package com.mirorix.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.mirorix.R;

public class DialogLoadingBindingImpl extends DialogLoadingBinding
{

   @Nullable
   public static final ViewDataBinding.IncludedLayouts sIncludes;
   @Nullable
   public static final SparseIntArray sViewsWithIds;


   static
   {
      sIncludes = null;
      sViewsWithIds = new SparseIntArray();
      // These slot numbers must match the indexes the constructor casts: 1 to an ImageView and 2
      // to a TextView.
      sViewsWithIds.put(R.id.load_img, 1);
      sViewsWithIds.put(R.id.load_text, 2);
   }

   /**
    * The root view from slot 0. The base class has no field for it.
    */
   @NonNull
   public final android.widget.LinearLayout rootLayout;
   /**
    * Starts at -1 so the binding counts as pending before invalidateAll runs.
    */
   public long mDirtyFlags = -1L;

   public DialogLoadingBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root)
   {
      // 3 is the root plus the two mapped ids.
      this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
   }

   public DialogLoadingBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings)
   {
      super(bindingComponent, root, 0, (android.widget.ImageView) bindings[1],
            (android.widget.TextView) bindings[2]);
      this.rootLayout = (android.widget.LinearLayout) bindings[0];
      // Clears the root's tag before setRootTag ties the root view to this binding.
      this.rootLayout.setTag(null);
      setRootTag(root);
      // Called last, after every field is assigned.
      invalidateAll();
   }

   @Override
   public void invalidateAll()
   {
      synchronized (this)
      {
         // Same lock as the other flag accesses in this class.
         mDirtyFlags = 0x1L;
      }
      // Rebind is requested outside the lock.
      requestRebind();
   }

   @Override
   public boolean hasPendingBindings()
   {
      synchronized (this)
      {
         if (mDirtyFlags != 0)
         {
            // Any nonzero value counts as pending.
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
         // Nothing is bound to variables, so this only clears the flag.
         mDirtyFlags = 0;
      }
   }
}
