/*
 * Turns a search result or a catalogue choice into keys, then either lists them or jumps straight
 * to a key's detail. With a LIST_KEYS extra the keys come from the caller. Otherwise the brand,
 * region and model extras are read, the model label is split into name and years, the keys are
 * queried from DatabaseHelper and a SEARCH stat with the key count is logged. More than one key
 * shows the list with KeyListItemClickListener. A single key opens the Bradavel or Ilco detail
 * activity, chosen by App.getBrand, and closes this screen.
 */
package it.bradavel.mysilcaremote.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListView;

import app.text.CommonHelpers;

import app.listeners.keydetail.KeyListItemClickListener;

import it.bradavel.mysilcaremote.R;
import it.bradavel.mysilcaremote.adapter.ListAdapterKeys;
import it.bradavel.mysilcaremote.data.Constants;
import it.bradavel.mysilcaremote.data.db.DatabaseHelper;
import it.bradavel.mysilcaremote.data.db.LogsStatsHelper;
import it.bradavel.mysilcaremote.model.KeyModel;
import it.bradavel.mysilcaremote.model.LogModel;
import it.bradavel.mysilcaremote.utils.AppCompatActivityExt;

import java.util.ArrayList;

public class ListCatalogueKeys extends AppCompatActivityExt {

    private final String TAG = this.getClass().getSimpleName();

    /**
     * The Context.
     */
    public Context context;

    /**
     * The Keys.
     */
    public ArrayList<KeyModel> keys;

    /**
     * The Brand.
     */
    public String brand;

    /**
     * The Region.
     */
    public String region;

    /**
     * The Model.
     */
    public String model;

    /**
     * The Model name.
     */
    public String modelName;

    /**
     * The Start year.
     */
    public String startYear;

    /**
     * The End year.
     */
    public String endYear;

    /**
     * Strips the unofficial label, then splits on " (". "M (S - E)" gives the name "M", and the
     * last piece "S - E)" split on "-" gives start "S" and end "E" once ")" is removed and both
     * are trimmed. The last piece must contain a "-", or years[1] is out of range.
     */
    private void extractInfoAuto(String modelName) {

        //rimuovo l'indicazione di modello non ufficiale eventualmente presente
        modelName = modelName.replace(getString(R.string.label_model_unofficial), "");

        String[] tmpSplit = modelName.split(" \\(");
        this.modelName = tmpSplit[0].trim();
        String[] years = tmpSplit[tmpSplit.length - 1].split("-");
        this.startYear = years[0].trim();
        this.endYear = years[1].replace(")", "").trim();
    }

    /**
     * Both entry paths use this when there is more than one key. The same list backs the adapter
     * and the click listener, so positions match.
     */
    private void popolateListView(ArrayList<KeyModel> result) {

        ListAdapterKeys adapter = new ListAdapterKeys(this, R.layout.listview_catalogue_keys_row, result, false);
        ListView listView = findViewById(R.id.listView_catalogue);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new KeyListItemClickListener(this, result));

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_catalogue);

        Intent intent;

        context = this;

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (getIntent().hasExtra("LIST_KEYS")) {
            App.getInstance().trackScreenView("List results from FULL SEARCH", this);
            getSupportActionBar().setTitle(R.string.title_catalogue);
            keys = getIntent().getExtras().getParcelableArrayList("LIST_KEYS");

            // With more than one key the list is shown and onCreate stops here. Otherwise the
            // first key is opened directly.
            if (keys.size() > 1) {
                popolateListView(keys);
                return;
            }

            // Brand 0 opens the Bradavel detail; any other value opens the Ilco detail.
            intent =
                    App.getInstance().getBrand() == Constants.BRAND_BRADAVEL ?
                            new Intent(context, KeyDetailBradavel.class) :
                            new Intent(context, KeyDetailIlco.class);

        } else {
            App.getInstance().trackScreenView("List results from CATALOGUE", this);
            String model = getIntent().getStringExtra("MODEL");
            this.model = model;
            brand = getIntent().getStringExtra("BRAND");
            region = getIntent().getStringExtra("REGION");

            getSupportActionBar().setTitle(model);

            extractInfoAuto(model);
            keys = DatabaseHelper.getInstance(this).getListOfKeyFromCatalogue(brand, model, region, modelName, startYear, endYear);

            // Logged before any branch, so every catalogue lookup records its count, including
            // zero. The detail is brand;region;model and the value is the count as text, for
            // example "3".
            LogModel log = new LogModel("SEARCH", brand + ";" + region + ";" + model, CommonHelpers.newBuilderWithString("").append(keys.size()).toString(), "stat");
            LogsStatsHelper.getInstance(context).addLog(log);

            if (keys.size() > 1) {
                // The list shown comes from a second query with the same arguments as the one just
                // counted.
                keys = DatabaseHelper.getInstance(this).getListOfKeyFromCatalogue(brand, model, region, modelName, startYear, endYear);
                popolateListView(keys);
                return;
            }

            if (keys.size() == 1) {
                intent =
                        App.getInstance().getBrand() == Constants.BRAND_BRADAVEL ?
                                new Intent(context, KeyDetailBradavel.class) :
                                new Intent(context, KeyDetailIlco.class);
            } else {
                // With zero keys onCreate returns here, leaving the screen with no adapter and no
                // activity started.
                return;
            }
        }

        // The first key's id is passed as KEY_ID, and finish removes this screen so Back does not
        // return to it.
        intent.putExtra("KEY_ID", keys.get(0).getmId());
        startActivity(intent);

        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home)
            onBackPressed();

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
