/*
 * Click handler that closes the popup image fragment by dismissing it.
 */
package app.listeners.fragments;

import android.view.View;

import it.bradavel.mysilcaremote.fragment.PopupImageFragment;

public final class PopupCloseClickListener implements View.OnClickListener {
    public final PopupImageFragment fragment;

    public PopupCloseClickListener(PopupImageFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * The clicked view is ignored, so any close control can share this listener.
     */
    @Override
    public final void onClick(View v) {
        this.fragment.dismiss();
    }
}
