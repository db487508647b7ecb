package it.bradavel.mysilcaremote.databinding;

import android.view.View;

import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import it.bradavel.mysilcaremote.activity.choose_device.HandlerIntent;

/**
 * Binding of choose_device_activity. Its only variable is handler, which receives the clicks on
 * the two connection choices.
 */
public abstract class ChooseDeviceActivityBinding extends ViewDataBinding {
  @Nullable
  protected HandlerIntent mHandler;

  protected ChooseDeviceActivityBinding(View root) {
    super(root);
  }

  public abstract void setHandler(@Nullable HandlerIntent handler);

  @Nullable
  public HandlerIntent getHandler() {
    return mHandler;
  }
}
