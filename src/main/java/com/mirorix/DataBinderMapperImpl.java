/*
 * Turns a layout resource id plus an inflated view into the matching generated binding class, and
 * turns a layout tag string back into its layout id. The static table INTERNAL_LAYOUT_ID_LOOKUP
 * maps each of the seven R.layout ids to a small local number. getDataBinder switches on that
 * number and checks the root view's tag before building the binding. InnerLayoutIdLookup holds the
 * reverse mapping from tag to layout id, and InnerBrLookup names binding variable ids.
 * collectDependencies adds one more mapper, so ids this class does not know can still be resolved.
 */
package com.mirorix;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.mirorix.databinding.ActivityAbsLoadBindingImpl;
import com.mirorix.databinding.ActivityAbsRefreshListBindingImpl;
import com.mirorix.databinding.CommonTitleInfoBindingImpl;
import com.mirorix.databinding.DialogLoadingBindingImpl;
import com.mirorix.databinding.EmptyViewBindingImpl;
import com.mirorix.databinding.LayoutCommonRecyclerRefreshBindingImpl;
import com.mirorix.databinding.LayoutEmptyBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Local numbers start at 1 because SparseIntArray.get returns 0 for a missing key, so 0 can only
   * mean a layout this mapper does not handle.
   */
  private static final int LAYOUT_ACTIVITYABSLOAD = 1;

  private static final int LAYOUT_ACTIVITYABSREFRESHLIST = 2;

  private static final int LAYOUT_COMMONTITLEINFO = 3;

  private static final int LAYOUT_DIALOGLOADING = 4;

  private static final int LAYOUT_EMPTYVIEW = 5;

  private static final int LAYOUT_LAYOUTCOMMONRECYCLERREFRESH = 6;

  private static final int LAYOUT_LAYOUTEMPTY = 7;

  /**
   * Sized for the seven layouts below and filled once by the static block. getDataBinder reads
   * this table; it is never written after class load.
   */
  public static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(7);

  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.mirorix.R.layout.activity_abs_load, LAYOUT_ACTIVITYABSLOAD);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.mirorix.R.layout.activity_abs_refresh_list, LAYOUT_ACTIVITYABSREFRESHLIST);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.mirorix.R.layout.common_title_info, LAYOUT_COMMONTITLEINFO);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.mirorix.R.layout.dialog_loading, LAYOUT_DIALOGLOADING);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.mirorix.R.layout.empty_view, LAYOUT_EMPTYVIEW);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.mirorix.R.layout.layout_common_recycler_refresh, LAYOUT_LAYOUTCOMMONRECYCLERREFRESH);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.mirorix.R.layout.layout_empty, LAYOUT_LAYOUTEMPTY);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // Example: R.layout.dialog_loading maps to 4. The view's tag must then equal
    // "layout/dialog_loading_0", and the result is a DialogLoadingBindingImpl. An id missing from
    // the table gives 0 and skips to the null return.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      // Each case below decides which binding to build by comparing this tag, so a view inflated
      // without one is rejected here before any case is tried.
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_ACTIVITYABSLOAD: {
          if ("layout/activity_abs_load_0".equals(tag)) {
            return new ActivityAbsLoadBindingImpl(component, view);
          }
          // The layout id is known but the view's tag belongs to another layout or variant, so the
          // view cannot be bound as this layout.
          throw new IllegalArgumentException("The tag for activity_abs_load is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYABSREFRESHLIST: {
          if ("layout/activity_abs_refresh_list_0".equals(tag)) {
            return new ActivityAbsRefreshListBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_abs_refresh_list is invalid. Received: " + tag);
        }
        case  LAYOUT_COMMONTITLEINFO: {
          if ("layout/common_title_info_0".equals(tag)) {
            return new CommonTitleInfoBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for common_title_info is invalid. Received: " + tag);
        }
        case  LAYOUT_DIALOGLOADING: {
          if ("layout/dialog_loading_0".equals(tag)) {
            return new DialogLoadingBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for dialog_loading is invalid. Received: " + tag);
        }
        case  LAYOUT_EMPTYVIEW: {
          if ("layout/empty_view_0".equals(tag)) {
            return new EmptyViewBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for empty_view is invalid. Received: " + tag);
        }
        case  LAYOUT_LAYOUTCOMMONRECYCLERREFRESH: {
          if ("layout/layout_common_recycler_refresh_0".equals(tag)) {
            return new LayoutCommonRecyclerRefreshBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for layout_common_recycler_refresh is invalid. Received: " + tag);
        }
        case  LAYOUT_LAYOUTEMPTY: {
          if ("layout/layout_empty_0".equals(tag)) {
            return new LayoutEmptyBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for layout_empty is invalid. Received: " + tag);
        }
      }
    }
    // Reached only for layout ids missing from the table. The null result leaves the id to other
    // mappers, such as the one returned by collectDependencies.
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views,
      int layoutId) {
    // A null or empty array has no first view to read a tag from, so null is returned without
    // touching the lookup table.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    if (tag == null) {
      return 0;
    }
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // SparseArray.get returns null for ids that are not present. Only id 0 is registered here, and
    // it maps to "_all".
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    // The mapper from the data binding base adapters library is added, so layouts and ids handled
    // there can also be resolved.
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(2);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  public static class InnerBrLookup {
    public static final SparseArray<String> sKeys = new SparseArray<String>(1);

    static {
      sKeys.put(0, "_all");
    }
  }

  public static class InnerLayoutIdLookup {
    public static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(7);

    static {
      sKeys.put("layout/activity_abs_load_0", com.mirorix.R.layout.activity_abs_load);
      sKeys.put("layout/activity_abs_refresh_list_0", com.mirorix.R.layout.activity_abs_refresh_list);
      sKeys.put("layout/common_title_info_0", com.mirorix.R.layout.common_title_info);
      sKeys.put("layout/dialog_loading_0", com.mirorix.R.layout.dialog_loading);
      sKeys.put("layout/empty_view_0", com.mirorix.R.layout.empty_view);
      sKeys.put("layout/layout_common_recycler_refresh_0", com.mirorix.R.layout.layout_common_recycler_refresh);
      sKeys.put("layout/layout_empty_0", com.mirorix.R.layout.layout_empty);
    }
  }
}
