package app.listeners.fragments;

import it.bradavel.mysilcaremote.fragment.CheckFrequencyFragment;
import it.bradavel.mysilcaremote.fragment.CheckFrequencyFragment$1;

public final class CheckFrequencyRunnable implements Runnable {
    public final CheckFrequencyFragment$1 owner;

    public CheckFrequencyRunnable(CheckFrequencyFragment$1 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Starts the frequency check on the CheckFrequencyFragment the owner belongs to.
        CheckFrequencyFragment.startCheckFrequencyOf(owner.this$0);
    }
}
