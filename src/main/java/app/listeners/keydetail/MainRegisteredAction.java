package app.listeners.keydetail;

import it.bradavel.mysilcaremote.activity.MainActivity;

import rx.functions.Action1;

public final class MainRegisteredAction implements Action1 {
    public final MainActivity owner;

    public MainRegisteredAction(MainActivity mainActivity) {
        this.owner = mainActivity;
    }

    @Override
    public final void call(final Object object) {
        MainActivity mainActivity = this.owner;
        Boolean b = (Boolean)object;
        // True calls deviceIsRegistered and false calls deviceNotRegistered, and only one of them
        // runs. A null result throws on unboxing.
        if (b.booleanValue()) {
            mainActivity.deviceIsRegistered();
            return;
        }
        mainActivity.deviceNotRegistered();
    }
}
