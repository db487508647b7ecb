package app.otg.listeners;

import android.content.DialogInterface;

/**
 * A stateless android {@link AlertDialog#BUTTON_NEGATIVE} {@link DialogInterface.OnClickListener}
 * dismissing the dialog.<br/>
 * It does nothing more.
 */
public final class DismissClickListener implements DialogInterface.OnClickListener {

    //--------------------------------------------------------------------------------------------//
    //                                         Static                                             //
    //--------------------------------------------------------------------------------------------//

    /**
     * The stateless instance of {@link DismissClickListener}.
     */
    public static final DismissClickListener instance = new DismissClickListener();

    //--------------------------------------------------------------------------------------------//
    //                                          Methods                                           //
    //--------------------------------------------------------------------------------------------//

    /**
     * {@inheritDoc}.
     * <p>
     * Does nothing more.<br/>
     * {@link #instance} is a no-op {@link DialogInterface.OnClickListener} since action of hiding
     * the dialog is inherent to all Android {@link DialogInterface}-s.
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {

    }
}
