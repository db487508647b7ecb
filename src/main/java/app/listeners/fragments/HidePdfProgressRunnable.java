package app.listeners.fragments;

import android.view.View;

import it.bradavel.mysilcaremote.fragment.PdfFragment;

public final class HidePdfProgressRunnable implements Runnable {
    public final PdfFragment owner;

    public HidePdfProgressRunnable(PdfFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Hides the PDF loading indicator so it takes no space.
        PdfFragment.getPdLoadPdf(this.owner).setVisibility(View.GONE);
    }
}
