package app.listeners.keydetail;

import android.content.DialogInterface;

import it.bradavel.mysilcaremote.activity.MainActivity;

public final class MainDismissListener implements DialogInterface.OnDismissListener {
    /**
     * Stateless, so this single shared instance can be registered on any dialog.
     */
    public static final MainDismissListener INSTANCE = new MainDismissListener();

    @Override
    public final void onDismiss(final DialogInterface dialogInterface) {
        // only reads MainActivity's static state; nothing else to do on dismiss
        int requestCode = MainActivity.requestCode;
    }
}
