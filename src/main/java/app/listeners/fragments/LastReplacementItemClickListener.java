/*
 * Handles a tap on a row of the last-replacement keys list and opens the key detail screen for the
 * current brand with the tapped key's id. Unlike the history listener, it keeps its own reference
 * to the key list, passed in when it is built, rather than reading the list from the fragment.
 */
package app.listeners.fragments;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import it.bradavel.mysilcaremote.activity.App;
import it.bradavel.mysilcaremote.activity.KeyDetailIlco;
import it.bradavel.mysilcaremote.activity.KeyDetailBradavel;
import it.bradavel.mysilcaremote.data.Constants;
import it.bradavel.mysilcaremote.fragment.LastReplacementKeysFragment;
import it.bradavel.mysilcaremote.model.KeyModel;

import java.util.ArrayList;

public final class LastReplacementItemClickListener implements AdapterView.OnItemClickListener {
    public final LastReplacementKeysFragment fragment;
    /**
     * Must hold the keys in the same order as the adapter's rows, because the tapped position
     * indexes it directly.
     */
    public final ArrayList<KeyModel> replacementKeys;

    public LastReplacementItemClickListener(LastReplacementKeysFragment fragment, ArrayList<KeyModel> replacementKeys) {
        this.fragment = fragment;
        this.replacementKeys = replacementKeys;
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
        KeyModel k = replacementKeys.get(position);
        // Only the key's id goes with the intent, under KEY_ID, not the KeyModel itself.
        intent.putExtra("KEY_ID", k.getmId());
        fragment.startActivity(intent);
    }
}
