package app.listeners.fragments;

import android.widget.Toast;

import it.bradavel.mysilcaremote.R;
import it.bradavel.mysilcaremote.fragment.AdOneFragment;
import it.bradavel.mysilcaremote.fragment.AdOneFragment$2;

public final class UploadOkRunnable implements Runnable {
    public final AdOneFragment$2 owner;

    public UploadOkRunnable(AdOneFragment$2 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Needs the fragment attached: getActivity() returns null once it is detached, and the
        // toast needs a context.
        AdOneFragment$2 owner = this.owner;
        AdOneFragment adOneFragment = owner.this$0;
        Toast.makeText(adOneFragment.getActivity(), R.string.toast_upload_ok, Toast.LENGTH_LONG).show();
    }
}
