package app.otg.listeners;

import android.view.View;

import it.bradavel.mysilcaremote.activity.MainActivity;
import it.bradavel.mysilcaremote.otg.fragment.AdOneOtgFragment;

/**
 * Opens device scanning; the fragment must be attached to a MainActivity or the cast fails.
 */
public final class OpenScanDevicesClickListener implements View.OnClickListener {

    public final AdOneOtgFragment fragment;

    public OpenScanDevicesClickListener(AdOneOtgFragment fragment) {

        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {

        ((MainActivity) fragment.getActivity()).openScanDevices();
    }
}
