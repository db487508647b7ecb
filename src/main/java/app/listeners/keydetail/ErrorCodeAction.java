/*
 * Turns a failure into a numeric error code and hands it to the main activity's error handler.
 */
package app.listeners.keydetail;

import it.bradavel.mysilcaremote.activity.MainActivity;

import rx.functions.Action1;

public final class ErrorCodeAction implements Action1<Throwable> {
    public final MainActivity owner;

    public ErrorCodeAction(MainActivity owner) {
        this.owner = owner;
    }

    @Override
    public final void call(Throwable error) {
        // The message is parsed as an integer, and a null or non-numeric message leaves the code
        // at 0. For example, "42" gives 42 and "timeout" gives 0.
        int code = 0;
        try {
            code = Integer.valueOf(error.getMessage()).intValue();
        }
        catch(Exception ex) {
        }

        owner.error(code);
    }
}
