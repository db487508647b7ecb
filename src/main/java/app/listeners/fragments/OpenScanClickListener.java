/*
 * Click handler that asks the fragment's hosting activity to open the device scan.
 */
package app.listeners.fragments;

import android.view.View;

import it.bradavel.mysilcaremote.activity.MainActivity;
import it.bradavel.mysilcaremote.fragment.AdOneFragment;

public final class OpenScanClickListener implements View.OnClickListener {
    public final AdOneFragment fragment;

    public OpenScanClickListener(AdOneFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * The cast needs the fragment to be hosted by MainActivity; any other host throws
     * ClassCastException.
     */
    @Override
    public final void onClick(View v) {
        ((MainActivity)this.fragment.getActivity()).openScanDevices();
    }
}
