/*
 * Data-binding mapper for this module that knows one layout, choose_device_activity. A resource
 * layout id is mapped to a local index through a sparse table, and the view's tag then decides
 * which binding class is built. Tag strings map back to layout ids and property ids to their
 * names, and the library's base adapters mapper is listed as a dependency.
 */
package it.bradavel.mysilcaremote;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import app.text.CommonHelpers;

import it.bradavel.mysilcaremote.databinding.ChooseDeviceActivityBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  private static final int LAYOUT_CHOOSEDEVICEACTIVITY = 1;

  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(1);

  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.choose_device_activity, LAYOUT_CHOOSEDEVICEACTIVITY);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // SparseIntArray.get returns 0 for an unknown id, so the check below sends any layout other
    // than choose_device_activity straight to the null return.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      // The tag selects the binding variant, so an untagged view is rejected instead of being
      // bound.
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_CHOOSEDEVICEACTIVITY: {
          // Only the tag "layout/choose_device_activity_0" is accepted, and any other tag on this
          // layout throws with the received tag in the message.
          if ("layout/choose_device_activity_0".equals(tag)) {
            return new ChooseDeviceActivityBindingImpl(component, view);
          }
          throw new IllegalArgumentException(CommonHelpers.concatStringObject("The tag for choose_device_activity is invalid. Received: ", tag));
        }
      }
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // Multi-root form: a null or empty array yields null, and otherwise only the first view's tag
    // is checked.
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
        // This layout has no multi-view binding, so after the tag check every path here returns
        // null.
        case  LAYOUT_CHOOSEDEVICEACTIVITY: {
        }
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    // A null or unknown tag gives 0, while "layout/choose_device_activity_0" gives
    // R.layout.choose_device_activity.
    if (tag == null) {
      return 0;
    }
    Integer tmpVal = InnerLayoutIdLookup.layoutIds.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // Returns null for any id other than 0 or 1.
    String tmpVal = InnerBrLookup.brNames.get(localId);
    return tmpVal;
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  /**
   * Property names keyed by the same ids as BR.
   */
  public static class InnerBrLookup {
    public static final SparseArray<String> brNames = new SparseArray<String>(2);

    static {
      brNames.put(0, "_all");
      brNames.put(1, "handler");
    }

    private InnerBrLookup() {}
  }

  /**
   * Reverse of the tag check in getDataBinder, mapping a tag string to its layout resource id.
   */
  public static class InnerLayoutIdLookup {
    public static final HashMap<String, Integer> layoutIds = new HashMap<String, Integer>(1);

    static {
      layoutIds.put("layout/choose_device_activity_0", R.layout.choose_device_activity);
    }

    private InnerLayoutIdLookup() {}
  }
}
