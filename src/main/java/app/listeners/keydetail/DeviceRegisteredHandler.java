package app.listeners.keydetail;

import it.bradavel.mysilcaremote.activity.MainActivity;

import rx.functions.Action1;

public final class DeviceRegisteredHandler implements Action1 {
    public final MainActivity owner;

    public DeviceRegisteredHandler(MainActivity dialogListener) {
        this.owner = dialogListener;
    }

    @Override
    public final void call(final Object object) {
        MainActivity dialogListener = this.owner;
        Boolean b = (Boolean)object;
        // True calls deviceIsRegistered and false calls deviceNotRegistered, and only one of them
        // runs. A null result throws on unboxing.
        if (b.booleanValue()) {
            dialogListener.deviceIsRegistered();
            return;
        }
        dialogListener.deviceNotRegistered();
    }
}
