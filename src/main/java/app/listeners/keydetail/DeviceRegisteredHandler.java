/*
 * Rx callback that routes a Boolean registration result to the main activity: true calls
 * deviceIsRegistered and false calls deviceNotRegistered.
 */
package app.listeners.keydetail;

import it.bradavel.mysilcaremote.activity.MainActivity;

import rx.functions.Action1;

public final class DeviceRegisteredHandler implements Action1<Boolean> {
    public final MainActivity owner;

    public DeviceRegisteredHandler(MainActivity mainActivity) {
        this.owner = mainActivity;
    }

    @Override
    public final void call(final Boolean b) {
        // Unboxing here means a null value throws instead of taking either branch.
        if (b.booleanValue()) {
            owner.deviceIsRegistered();
            return;
        }
        owner.deviceNotRegistered();
    }
}
