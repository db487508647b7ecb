/*
 * Wires the layout's two choice views to one callback. Each OnClickListener carries a source id,
 * the click comes back to _internalCallbackOnClick, and the id picks onKdSelected or
 * onBluetoothSelected on the handler set last through setHandler.
 */
package it.bradavel.mysilcaremote.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

import it.bradavel.mysilcaremote.R;
import it.bradavel.mysilcaremote.activity.choose_device.HandlerIntent;
import it.bradavel.mysilcaremote.generated.callback.OnClickListener;

public class ChooseDeviceActivityBindingImpl extends ChooseDeviceActivityBinding implements OnClickListener.Listener {
  /**
   * Source ids given to the listeners. They are compared only in _internalCallbackOnClick, so they
   * just have to differ.
   */
  private static final int CALLBACK_KD = 1;
  private static final int CALLBACK_BLUETOOTH = 2;

  public ChooseDeviceActivityBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    super(root);
    // The listeners read mHandler at click time, so clicks before setHandler do nothing.
    root.findViewById(R.id.ly_choose_kd).setOnClickListener(new OnClickListener(this, CALLBACK_KD));
    root.findViewById(R.id.ly_choose_bluetooth).setOnClickListener(new OnClickListener(this, CALLBACK_BLUETOOTH));
  }

  @Override
  public void setHandler(@Nullable HandlerIntent handler) {
    this.mHandler = handler;
  }

  @Override
  public final void _internalCallbackOnClick(int sourceId, View callbackArg_0) {
    // Read once into a local, so the null check and the call see the same handler.
    HandlerIntent handler = mHandler;
    if (handler == null) {
      return;
    }
    // Any other id falls through with no call.
    if (sourceId == CALLBACK_KD) {
      handler.onKdSelected();
    } else if (sourceId == CALLBACK_BLUETOOTH) {
      handler.onBluetoothSelected();
    }
  }
}
