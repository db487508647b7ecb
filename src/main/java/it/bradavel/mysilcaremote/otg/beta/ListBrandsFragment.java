/*
 * Shows the brand names returned by the database helper's beta query in a list, and opens the beta
 * key list for a tapped brand or a search-results screen for a typed query. onCreateView only
 * inflates the layout; the list is bound later in onActivityCreated, once getView() returns that
 * layout. The brands field is shared with the row click listener, which maps a row position back
 * to its name. onCreate enables the options menu, so onCreateOptionsMenu adds a search item whose
 * submitted query starts the search activity.
 */
package it.bradavel.mysilcaremote.otg.beta;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import it.bradavel.mysilcaremote.R;
import it.bradavel.mysilcaremote.activity.App;
import it.bradavel.mysilcaremote.data.db.DatabaseHelper;

import java.util.ArrayList;

public class ListBrandsFragment extends Fragment {

    private String TAG = getClass().getSimpleName();
    private ListView mListViewBrands;

    public ArrayList<String> brands;

    public MenuItem betaSearchItem;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        View view = getView();
        // The ListView is found in the fragment_catalogue layout from onCreateView; getView() is
        // non-null here only because that method returned a view.
        mListViewBrands = (ListView) view.findViewById(R.id.lv_gor_models);
        brands = DatabaseHelper.getInstance(getActivity()).getListOfBrandsForBeta();
        // Each row uses listview_catalogue_item_row with the brand text in its txt_item_name view.
        // The adapter is built on the same list object as brands, so adapter positions and brands
        // indexes match.
        ArrayAdapter adapter = new ArrayAdapter<>(getActivity(), R.layout.listview_catalogue_item_row, R.id.txt_item_name, brands);
        mListViewBrands.setAdapter(adapter);
        mListViewBrands.setOnItemClickListener(new CustomItemSelectedListener());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_catalogue, container, false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call onCreateOptionsMenu is not invoked for this fragment and the search
        // item never appears.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.menu_beta_search, menu);

        betaSearchItem = menu.findItem(R.id.beta_search);

        // Get the SearchView and set the searchable configuration
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.beta_search).getActionView();
        // Assumes current activity is the searchable activity
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        betaSearchItem.setActionView(searchView);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // A query under three characters only shows a toast, and returning false leaves
                // the submit to the SearchView's default handling; for example "ab" is refused
                // while "abc" opens the search screen.
                if (s.length() < 3){
                    Toast.makeText(getActivity(), R.string.label_min_char_for_search, Toast.LENGTH_SHORT).show();
                    return false;
                }
                else {
                    Intent intent = new Intent(getActivity(), ListKeysBetaFromSearchActivity.class);
                    // The text goes under SearchManager.QUERY, the standard key a search results
                    // activity reads.
                    intent.putExtra(SearchManager.QUERY, s);
                    startActivity(intent);
                    return true;
                }
            }

            @Override
            public boolean onQueryTextChange(String s) {
                return false;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The screen view is tracked on every resume, not only on first creation.
        App.getInstance().trackScreenView("List Brands Beta", getActivity());
    }

    public class CustomItemSelectedListener implements AdapterView.OnItemClickListener {

        private CustomItemSelectedListener() {}

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Intent intent = new Intent(getActivity(), ListKeysBetaActivity.class);
            // The position indexes brands directly because the adapter shows that same list in the
            // same order.
            String brand = brands.get(position);
            intent.putExtra("BRAND", brand);
            startActivity(intent);
        }
    }
}
