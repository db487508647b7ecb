/*
 * Lists the car brands held in the database and opens ListAutoModelsActivity for the brand the
 * user taps. The layout is inflated in onCreateView, and the list is filled in onActivityCreated,
 * when getView() returns it. The click listener reads brandList by position, so the list and the
 * adapter must keep the same order.
 */
package it.bradavel.mysilcaremote.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import it.bradavel.mysilcaremote.R;
import it.bradavel.mysilcaremote.activity.App;
import it.bradavel.mysilcaremote.activity.ListAutoModelsActivity;
import it.bradavel.mysilcaremote.data.db.DatabaseHelper;

import java.util.ArrayList;

public class CatalogueFragment extends Fragment {

    private String TAG = getClass().getSimpleName();
    private ListView mListViewBrands;
    public ArrayList<String> brandList;

    public CatalogueFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_catalogue, container, false);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mListViewBrands = (ListView) getView().findViewById(R.id.listViewBrands);

        // brandList backs the adapter and is also what the click handler reads, so a row position
        // maps straight to its brand name.
        brandList = DatabaseHelper.getInstance(getActivity()).getListOfBrands();

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                getActivity(),
                R.layout.listview_catalogue_item_row,
                R.id.txt_item_name, brandList);

        mListViewBrands.setAdapter(adapter);
        mListViewBrands.setOnItemClickListener(new CustomItemSelectedListener());
    }

    /**
     * An inner class so it can reach brandList, getActivity and startActivity; its private
     * constructor limits creation to this fragment.
     */
    public class CustomItemSelectedListener implements AdapterView.OnItemClickListener {

        private CustomItemSelectedListener() {
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Intent intent = new Intent(getActivity(), ListAutoModelsActivity.class);
            // Passes the tapped brand name together with LEVEL 1 to the model list screen.
            intent.putExtra("BRAND", brandList.get(position));
            intent.putExtra("LEVEL", 1);
            startActivity(intent);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports this screen under the name "Catalogue" on each resume.
        App.getInstance().trackScreenView("Catalogue", getActivity());
    }
}
