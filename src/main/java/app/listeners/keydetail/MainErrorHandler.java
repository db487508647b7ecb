/*
 * Rx error handler for the main activity that passes the throwable's message to error() as a
 * numeric code.
 */
package app.listeners.keydetail;

import it.bradavel.mysilcaremote.activity.MainActivity;

import rx.functions.Action1;

public final class MainErrorHandler implements Action1<Throwable> {
    public final MainActivity owner;

    public MainErrorHandler(MainActivity mainActivity) {
        this.owner = mainActivity;
    }

    @Override
    public final void call(final Throwable throwable) {
        // Example: a message of "403" calls error(403), while "timeout" or a null message makes
        // valueOf throw and leaves the code 0.
        int n = 0;
        try {
            n = Integer.valueOf(throwable.getMessage());
        }
        catch (Exception exception) {
            // message is not a numeric error code; keep 0
        }
        owner.error(n);
    }
}
