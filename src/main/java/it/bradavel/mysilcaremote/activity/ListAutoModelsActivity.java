/*
 * Shows one level of the vehicle catalogue for a brand, chosen by the LEVEL extra. At REGION level
 * it lists the brand's regions, and a tap reopens this activity at MODEL level for the tapped
 * region. At MODEL level it lists that region's models, and a tap opens ListCatalogueKeys with
 * brand, region and model. onCreate only reads the extras and the list is built in onResume, so it
 * is reloaded each time the screen comes back to the front.
 */
package it.bradavel.mysilcaremote.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListView;

import it.bradavel.mysilcaremote.R;
import it.bradavel.mysilcaremote.adapter.ListModelsAdapter;
import it.bradavel.mysilcaremote.data.Constants;
import it.bradavel.mysilcaremote.data.db.DatabaseHelper;
import it.bradavel.mysilcaremote.utils.AppCompatActivityExt;

import java.util.ArrayList;

public class ListAutoModelsActivity extends AppCompatActivityExt {

    private Context mContext;

    private String mBrand, mRegion, mModel;
    /**
     * A missing LEVEL extra gives 0. A level that matches neither switch case shows an empty list.
     */
    private int mLevelSearch;

    private ArrayList<String> listItems;

    private void popolateListView() {

        // Starts empty so that the adapter still gets a list when mLevelSearch matches no case.
        listItems = new ArrayList<>();

        switch (mLevelSearch) {
            case Constants.CATALOGUE_LEVEL.REGION:
                App.getInstance().trackScreenView("Catalogue: list of regions", this);
                listItems = DatabaseHelper.getInstance(mContext).getListOfRegions(mBrand);
                break;
            case Constants.CATALOGUE_LEVEL.MODEL:
                App.getInstance().trackScreenView("Catalogue: list of models", this);
                listItems = DatabaseHelper.getInstance(mContext).getListOfModels(mBrand, mRegion, App.getInstance().useUnofficialModels());
                break;
        }

        ListModelsAdapter adapter = new ListModelsAdapter(mContext, listItems);
        ListView listView = findViewById(R.id.listView_catalogue);
        listView.setAdapter(adapter);


        // The tapped position indexes listItems, the same list handed to the adapter, so the row
        // and its value stay aligned.
        listView.setOnItemClickListener((adapterView, view, position, id) -> {
            Intent intent = null;

            switch (mLevelSearch) {
                case Constants.CATALOGUE_LEVEL.REGION:
                    // Drilling down reuses this activity, carrying the brand forward and passing
                    // the tapped entry as REGION.
                    intent = new Intent(mContext, ListAutoModelsActivity.class);
                    intent.putExtra("BRAND", mBrand);
                    intent.putExtra("REGION", listItems.get(position));
                    intent.putExtra("LEVEL", Constants.CATALOGUE_LEVEL.MODEL);
                    break;
                case Constants.CATALOGUE_LEVEL.MODEL:
                    intent = new Intent(mContext, ListCatalogueKeys.class);
                    intent.putExtra("BRAND", mBrand);
                    intent.putExtra("REGION", mRegion);
                    // The full list entry is passed as MODEL, and ListCatalogueKeys later splits
                    // it into name and years.
                    intent.putExtra("MODEL", listItems.get(position));
                    break;
            }

            startActivity(intent);
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_catalogue);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mContext = this;
        mBrand = getIntent().getStringExtra("BRAND");
        mLevelSearch = getIntent().getIntExtra("LEVEL", 0);
        mRegion = getIntent().getStringExtra("REGION");
        mModel = getIntent().getStringExtra("MODEL");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilding here reloads the data and re-attaches the adapter and click handler on every
        // return to this screen.
        popolateListView();
    }
}
