package app.listeners.fragments;

import it.bradavel.mysilcaremote.fragment.PdfFragment;
import it.bradavel.mysilcaremote.fragment.PdfFragment$1;

public final class HidePdfProgressRunnable implements Runnable {
    public final PdfFragment$1 owner;

    public HidePdfProgressRunnable(PdfFragment$1 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Hides the PDF loading indicator; 8 is View.GONE, so it takes no space.
        PdfFragment.getPdLoadPdf(this.owner.this$0).setVisibility(8);
    }
}
