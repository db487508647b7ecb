package app.listeners.keydetail;

import it.bradavel.mysilcaremote.activity.MainActivity$3;

import rx.functions.Action1;

public final class DeviceRegisteredHandler implements Action1 {
    public final MainActivity$3 owner;

    public DeviceRegisteredHandler(MainActivity$3 dialogListener) {
        this.owner = dialogListener;
    }

    @Override
    public final void call(final Object object) {
        MainActivity$3 dialogListener = this.owner;
        Boolean b = (Boolean)object;
        // True calls deviceIsRegistered and false calls deviceNotRegistered, and only one of them
        // runs. A null result throws on unboxing.
        if (b.booleanValue()) {
            dialogListener.this$0.deviceIsRegistered();
            return;
        }
        dialogListener.this$0.deviceNotRegistered();
    }
}
