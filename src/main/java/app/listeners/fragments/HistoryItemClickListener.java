/*
 * Handles a tap on a row of the replacement-key history list and opens the key detail screen for
 * the current brand. The tapped position indexes the fragment's replacementKeys list, so that list
 * must keep the same order as the adapter's rows. The chosen key's id is passed to the new screen
 * as the KEY_ID extra.
 */
package app.listeners.fragments;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import it.bradavel.mysilcaremote.activity.App;
import it.bradavel.mysilcaremote.activity.KeyDetailIlco;
import it.bradavel.mysilcaremote.activity.KeyDetailBradavel;
import it.bradavel.mysilcaremote.data.Constants;
import it.bradavel.mysilcaremote.fragment.HistoryReplacementKeysFragment;

public final class HistoryItemClickListener implements AdapterView.OnItemClickListener {
    public final HistoryReplacementKeysFragment fragment;

    public HistoryItemClickListener(HistoryReplacementKeysFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onItemClick(AdapterView parent, View view, int position, long id) {
        Intent intent;
        // Brand 0 opens the Bradavel detail screen, any other value the Ilco one.
        if(App.getInstance().getBrand() == Constants.BRAND_BRADAVEL) {
            intent = new Intent(fragment.getActivity(), KeyDetailBradavel.class);
        } else {
            intent = new Intent(fragment.getActivity(), KeyDetailIlco.class);
        }
        // The list is read at tap time, so the current contents of the fragment's list are used; a
        // position past its end throws IndexOutOfBoundsException.
        intent.putExtra("KEY_ID", fragment.replacementKeys.get(position).getmId());
        fragment.startActivity(intent);
    }
}
