/*
 * Dialog button listener that does nothing on click, shared through one instance.
 */
package app.download.rx;

import android.content.DialogInterface;

public final class NoOpClickListener implements DialogInterface.OnClickListener {

    public static final NoOpClickListener instance = new NoOpClickListener();

    @Override
    public final void onClick(DialogInterface dialog, int which) {

    }
}
