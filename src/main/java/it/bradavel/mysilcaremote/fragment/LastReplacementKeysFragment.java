/*
 * Lists the most recent replacement keys from DatabaseHelper. The query runs once in onCreateView,
 * and onResume only reports the screen, so the list stays as loaded until the view is built again.
 */
package it.bradavel.mysilcaremote.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import app.listeners.fragments.LastReplacementItemClickListener;

import it.bradavel.mysilcaremote.R;
import it.bradavel.mysilcaremote.activity.App;
import it.bradavel.mysilcaremote.adapter.ListAdapterKeys;
import it.bradavel.mysilcaremote.data.db.DatabaseHelper;
import it.bradavel.mysilcaremote.model.KeyModel;

import java.util.ArrayList;

public class LastReplacementKeysFragment
    extends Fragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layoutView =  inflater.inflate(R.layout.fragment_catalogue, container, false);

        ArrayList<KeyModel> replacementKeys = DatabaseHelper.getInstance(getActivity()).getLastReplacementKeys();

        // The same list is handed to the click listener below, so a tapped position picks the key
        // shown at that row.
        ListAdapterKeys lastCatalogueKeysAdapter = new ListAdapterKeys(getActivity(), R.layout.listview_catalogue_keys_row, replacementKeys, false);

        ListView replacementKeyListView = (ListView) layoutView.findViewById(R.id.list_view);
        replacementKeyListView.setAdapter(lastCatalogueKeysAdapter);
        replacementKeyListView.setOnItemClickListener(new LastReplacementItemClickListener(this, replacementKeys));

        return layoutView;
    }

    @Override
    public void onResume() {
        super.onResume();
        App.getInstance().trackScreenView("Last Replacement Keys", getActivity());
    }
}
