/*
 * Task that starts a frequency check for the fragment it holds, but only while that fragment is
 * still attached.
 */
package app.listeners.fragments;

import it.bradavel.mysilcaremote.fragment.CheckFrequencyFragment;

public final class CheckFrequencyRunnable implements Runnable {
    public final CheckFrequencyFragment owner;

    public CheckFrequencyRunnable(CheckFrequencyFragment owner) {
        this.owner = owner;
    }

    /**
     * The isAdded guard skips the check when the fragment has been removed before this task runs.
     */
    @Override
    public final void run() {
        // Starts the frequency check on the owner fragment.
        if (owner.isAdded())
            CheckFrequencyFragment.startCheckFrequencyOf(owner);
    }
}
