package app.otg.listeners;

import android.widget.Toast;

import it.bradavel.mysilcaremote.R;
import it.bradavel.mysilcaremote.otg.fragment.AdOneOtgFragment;

/**
 * A {@link Runnable} which displays the upload successful {@link Toast} in the activity of the
 * referenced fragment.
 */
public final class UploadOkToastTask implements Runnable {

    //--------------------------------------------------------------------------------------------//
    //                                         Fields                                             //
    //--------------------------------------------------------------------------------------------//

    public final AdOneOtgFragment fragment;

    //--------------------------------------------------------------------------------------------//
    //                                      Constructor(s)                                        //
    //--------------------------------------------------------------------------------------------//

    /**
     * Creates a new {@link UploadOkToastTask} referencing the given fragment.
     *
     * @param fragment is the fragment whose activity shows the toast.
     */
    public UploadOkToastTask(AdOneOtgFragment fragment) {

        this.fragment = fragment;
    }

    //--------------------------------------------------------------------------------------------//
    //                                          Methods                                           //
    //--------------------------------------------------------------------------------------------//

    /**
     * Runs this {@link Runnable}, displaying the upload successful {@link Toast}.
     */
    @Override
    public final void run() {

        // getActivity() returns null once the fragment is detached, and a null context makes
        // makeText fail. Run this only while the fragment is attached, and on the main thread,
        // because a Toast needs a Looper.
        Toast.makeText(fragment.getActivity(), R.string.toast_upload_ok, Toast.LENGTH_LONG).show();
    }
}
