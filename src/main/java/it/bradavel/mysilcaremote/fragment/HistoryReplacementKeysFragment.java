/*
 * Lists the replacement keys kept in history, read through one of two database queries depending
 * on whether App has the Bluetooth type selected. The list is built when the view is created and
 * then rebuilt on resume, each time with a new adapter over a fresh query.
 */
package it.bradavel.mysilcaremote.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import app.listeners.fragments.HistoryItemClickListener;

import it.bradavel.mysilcaremote.R;
import it.bradavel.mysilcaremote.activity.App;
import it.bradavel.mysilcaremote.adapter.ListAdapterKeys;
import it.bradavel.mysilcaremote.data.db.DatabaseHelper;
import it.bradavel.mysilcaremote.model.KeyModel;

import java.util.ArrayList;

public class HistoryReplacementKeysFragment
    extends Fragment
{
    public ListView keysListView;

    public ListAdapterKeys keysAdapter;

    public ArrayList<KeyModel> replacementKeys;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View layoutView =  inflater.inflate(R.layout.fragment_catalogue, container, false);

        keysListView = (ListView) layoutView.findViewById(R.id.list_view);
        refreshList();
        return layoutView;
    }

    @Override
    public void onResume() {
        super.onResume();
        App.getInstance().trackScreenView("Replacement Keys History", getActivity());
        // The adapter is set by the first refreshList in onCreateView, so later resumes reload
        // from the database.
        if(keysAdapter != null)
            refreshList();
    }

    /**
     * The query is chosen at each refresh, so a change of connection type shows on the next
     * reload; taps go to HistoryItemClickListener, which is given this fragment.
     */
    private void refreshList(){
        replacementKeys = App.getInstance().isBluetoothTypeSelected()
                ? DatabaseHelper.getInstance(getActivity()).getHistoryReplacementKeys()
                : DatabaseHelper.getInstance(getActivity()).getHistoryReplacementKeysOtg();

        keysAdapter = new ListAdapterKeys(getActivity(), R.layout.listview_catalogue_keys_row, replacementKeys, true);
        keysListView.setAdapter(keysAdapter);
        keysListView.setOnItemClickListener(new HistoryItemClickListener(this));
    }
}
