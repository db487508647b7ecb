/*
 * Builds a key search form in which brand, region, model and year are picked in that order from
 * database lists shown in pop-up dialogs, frequency and modulation are picked without
 * prerequisites, and six text fields are typed. Each picker's TextView shows a string-resource
 * placeholder until a value is chosen, and every handler compares the shown text with that
 * placeholder to tell set from unset. Choosing a brand resets region, model and year, and choosing
 * a region resets model and year. A search turns the form into a QueryFullSearchModel, runs it
 * through DatabaseHelper, logs it and opens the result list. The clear menu item appears once a
 * field is typed in or picked, and it survives recreation through the saved-state bundle along
 * with every field's text.
 */
package it.bradavel.mysilcaremote.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;

import it.bradavel.mysilcaremote.R;
import it.bradavel.mysilcaremote.activity.App;
import it.bradavel.mysilcaremote.activity.ListCatalogueKeys;
import it.bradavel.mysilcaremote.data.db.DatabaseHelper;
import it.bradavel.mysilcaremote.data.db.LogsStatsHelper;
import it.bradavel.mysilcaremote.model.KeyModel;
import it.bradavel.mysilcaremote.model.LogModel;
import it.bradavel.mysilcaremote.model.QueryFullSearchModel;

import java.util.ArrayList;

public class FullSearchFragment
    extends Fragment
{
    /**
     * Bundle keys under which onSaveInstanceState stores the form's state.
     */
    private static final String BUNDLE_BRAND = "BUNDLE_BRAND";

    private static final String BUNDLE_MODEL = "BUNDLE_MODEL";

    private static final String BUNDLE_YEAR = "BUNDLE_YEAR";

    private static final String BUNDLE_REGION = "BUNDLE_REGION";

    private static final String BUNDLE_FREQUENCY = "BUNDLE_FREQUENCY";

    private static final String BUNDLE_MODULATION = "BUNDLE_MODULATION";

    private static final String BUNDLE_NUM_BUTTONS = "BUNDLE_NUM_BUTTONS";

    private static final String BUNDLE_FCC_CODE = "BUNDLE_FCC_CODE";

    private static final String BUNDLE_SUBMODEL = "BUNDLE_SUBMODEL";

    private static final String BUNDLE_PART_NUMBER = "BUNDLE_PART_NUMBER";

    private static final String BUNDLE_TRANSPONDER = "BUNDLE_TRANSPONDER";

    private static final String BUNDLE_FLIP_KEY = "BUNDLE_FLIP_KEY";

    private static final String BUNDLE_NEED_DIAGNOSTIC = "BUNDLE_DIAGNOSTIC";

    /**
     * Bundle key for whether the clear menu item was visible.
     */
    private static final String BUNDLE_BOOL_CLEAR = "BUNDLE_BOOL_CLEAR";

    private final String TAG = getClass().getSimpleName();

    /**
     * Picker rows; tapping one opens the matching list dialog.
     */
    public RelativeLayout brandLayout;

    public RelativeLayout modelLayout;

    public RelativeLayout yearLayout;

    public RelativeLayout regionLayout;

    public RelativeLayout frequencyLayout;

    public RelativeLayout modulationLayout;

    /**
     * Each holds either the picked value or its placeholder resource text, and the placeholder is
     * what marks the criterion as unset.
     */
    public TextView brandText;

    public TextView modelText;

    public TextView yearText;

    public TextView regionText;

    public TextView frequencyText;

    public TextView modulationText;

    /**
     * Free-text criteria; an empty string means the criterion is not set.
     */
    public EditText buttonNumberEdit;

    public EditText fccEdit;

    public EditText submodelEdit;

    public EditText partNumberEdit;

    public EditText transponderEdit;

    public EditText flipKeyEdit;

    public LinearLayout searchButton;

    public CheckBox diagnosticCheckBox;

    /**
     * Stays null until onCreateOptionsMenu runs, which is why the text watcher checks it before
     * use.
     */
    public MenuItem clearMenuItem;

    /**
     * Kept apart from the menu item because state can be restored or changed before the menu
     * exists; onCreateOptionsMenu applies it.
     */
    private boolean mIsMenuItemVisible = false;

    @Override public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment's options menu, and so the clear item, is never created.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_search, menu);

        this.clearMenuItem = menu.findItem(R.id.clear);

        // Applies the flag, which may already have been restored from the saved bundle in
        // onCreateView.
        changeVisibilityMenuItem(mIsMenuItemVisible);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
        case R.id.clear:
            clearSearchFields();
            // Hiding comes after the reset because emptying the text fields fires the text
            // watcher, which would otherwise leave the item shown. Returning false for other ids
            // lets the host handle them.
            changeVisibilityMenuItem(false);
            return true;
        default:
            return false;
        }
    }

    /**
     * Uses clearMenuItem without a null check, so callers rely on the menu having been created.
     */
    private void changeVisibilityMenuItem(boolean shouldBeVisible) {
        mIsMenuItemVisible = shouldBeVisible;
        clearMenuItem.setVisible(mIsMenuItemVisible);
    }

    /**
     * True only when all six text fields are empty; pickers and the diagnostic box are not looked
     * at here.
     */
    private boolean checkEditTextsAreEmpty() {
        return buttonNumberEdit.getText().toString().equals("") &&
            fccEdit.getText().toString().equals("") &&
            flipKeyEdit.getText().toString().equals("") &&
            transponderEdit.getText().toString().equals("") &&
            submodelEdit.getText().toString().equals("") &&
            partNumberEdit.getText().toString().equals("");
    }

    /**
     * Puts back the placeholders of the three pickers that depend on the brand, so a region, model
     * or year from one brand cannot stay paired with another.
     */
    private void clearRegionModelYear() {
        regionText.setText(R.string.full_search_region);
        modelText.setText(R.string.full_search_model);
        yearText.setText(R.string.full_search_year);
    }

    /**
     * Returns every picker to its placeholder and empties every text field; the diagnostic box
     * keeps its state, and focus moves to the brand row.
     */
    private void clearSearchFields() {
        brandText.setText(getString(R.string.full_search_brand));

        clearRegionModelYear();

        buttonNumberEdit.setText("");
        fccEdit.setText("");
        submodelEdit.setText("");
        transponderEdit.setText("");
        partNumberEdit.setText("");
        flipKeyEdit.setText("");

        frequencyText.setText(getString(R.string.key_freq_hint));
        modulationText.setText(getString(R.string.modulation));
        brandLayout.requestFocus();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layoutView =  inflater.inflate(R.layout.fragment_full_search, container, false);

        // One helper instance serves every picker handler below.
        final DatabaseHelper db = DatabaseHelper.getInstance(getContext());

        buttonNumberEdit = (EditText) layoutView.findViewById(R.id.edit_fullsearch_btn_number);
        fccEdit = (EditText) layoutView.findViewById(R.id.edit_fullsearch_fcc);
        submodelEdit = (EditText) layoutView.findViewById(R.id.edit_fullsearch_submodel);
        partNumberEdit = (EditText) layoutView.findViewById(R.id.edit_fullsearch_part_number);
        transponderEdit = (EditText) layoutView.findViewById(R.id.edit_fullsearch_transponder);
        flipKeyEdit = (EditText) layoutView.findViewById(R.id.edit_fullsearch_flip_key);
        diagnosticCheckBox = (CheckBox) layoutView.findViewById(R.id.check_diagnostico);
        // The box starts from the stored preference, which createQuery updates after a search that
        // finds keys.
        diagnosticCheckBox.setChecked(App.getInstance().getOnBoardProgrammableOptionPreference());

        // One shared watcher: any change in the six text fields shows the clear item. While the
        // menu is not built yet the change is ignored, so restoring saved text below does not
        // touch the flag.
        TextWatcher enableClearMenuItemTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (clearMenuItem != null) {
                    changeVisibilityMenuItem(true);
                }
            }

            @Override public void afterTextChanged(Editable editable) {}
        };

        transponderEdit.addTextChangedListener(enableClearMenuItemTextWatcher);
        buttonNumberEdit.addTextChangedListener(enableClearMenuItemTextWatcher);
        fccEdit.addTextChangedListener(enableClearMenuItemTextWatcher);
        submodelEdit.addTextChangedListener(enableClearMenuItemTextWatcher);
        partNumberEdit.addTextChangedListener(enableClearMenuItemTextWatcher);
        flipKeyEdit.addTextChangedListener(enableClearMenuItemTextWatcher);

        /* BRAND */
        brandLayout = (RelativeLayout) layoutView.findViewById(R.id.ly_full_search_brand);
        brandText = (TextView) layoutView.findViewById(R.id.text_full_search_brand);

        // The dialog does not block, so region, model and year are reset on the tap itself, before
        // a brand is chosen and even if the dialog is then dismissed.
        brandLayout.setOnClickListener(v -> {
            ArrayList<String> list = db.getListOfBrands();
            openPopupListItems(brandText, list, false);
            clearRegionModelYear();
        });

        /* REGION */
        regionLayout = (RelativeLayout) layoutView.findViewById(R.id.ly_full_search_region);
        regionText = (TextView) layoutView.findViewById(R.id.text_full_search_region);

        regionLayout.setOnClickListener(v -> {
            // The region list is filtered by the chosen brand; with no brand only a snackbar
            // appears. Opening it resets model and year.
            if(!brandText.getText().toString().equals(getString(R.string.full_search_brand))){
                ArrayList<String> list = db.getListOfRegions(brandText.getText().toString());
                openPopupListItems(regionText, list, false);
                modelText.setText(getString(R.string.full_search_model));
                yearText.setText(getString(R.string.full_search_year));
            }else{
                showSnackBar(getString(R.string.select_brand_before));
            }
        });

        /* MODEL */
        modelLayout = (RelativeLayout) layoutView.findViewById(R.id.ly_full_search_model);
        modelText = (TextView) layoutView.findViewById(R.id.text_full_search_model);

        // The model list needs both brand and region, and both are passed to the query; otherwise
        // the snackbar names the first missing step.
        modelLayout.setOnClickListener(v -> {
            String message = "";
            if(!brandText.getText().toString().equals(getString(R.string.full_search_brand))) {
                if(!regionText.getText().toString().equals(getString(R.string.full_search_region))) {
                    ArrayList<String> list = db.getListOfModelsFullSearch(brandText.getText().toString(), regionText.getText().toString());
                    openPopupListItems(modelText, list, false);
                    yearText.setText(getString(R.string.full_search_year));
                }else {
                    message = getString(R.string.select_region_before);
                    showSnackBar(message);
                }
            }else{
                message = getString(R.string.select_brand_before);
                showSnackBar(message);
            }
        });

        /* YEAR */
        yearLayout = (RelativeLayout) layoutView.findViewById(R.id.ly_full_search_year);
        yearText = (TextView) layoutView.findViewById(R.id.text_full_search_year);

        // Checks run brand, then region, then model, so the message names the earliest missing
        // choice: with a brand but no region it asks for the region even when the model is also
        // unset.
        yearLayout.setOnClickListener(v -> {
            String message = "";

            if(brandText.getText().toString().equals(getString(R.string.full_search_brand))){
                message = getString(R.string.select_brand_before);
            }else if(regionText.getText().toString().equals(getString(R.string.full_search_region))) {
                message = getString(R.string.select_region_before);
            }else if(!modelText.getText().toString().equals(getString(R.string.full_search_model))) {
              ArrayList<String> years = db.getListOfYears(brandText.getText().toString(), modelText.getText().toString(), regionText.getText().toString());
              // Only the year dialog passes true, so picking a year also makes the part number
              // field visible.
              openPopupListItems(yearText, years, true);

            }else{
                message = getString(R.string.select_model_before);
            }
            if(!message.equals(""))
                showSnackBar(message);
        });

        /* FREQUENCY */
        frequencyLayout = (RelativeLayout) layoutView.findViewById(R.id.ly_fullsearch_frequency);
        frequencyText = (TextView) layoutView.findViewById(R.id.text_fullsearch_frequency);

        // Frequency and modulation lists are not filtered by other choices.
        frequencyLayout.setOnClickListener(v -> {
            ArrayList<String> list = db.getListOfFrequencies();
            openPopupListItems(frequencyText, list, false);
        });

        /* MODULATION */
        modulationLayout = (RelativeLayout) layoutView.findViewById(R.id.ly_fullsearch_modulation);
        modulationText = (TextView) layoutView.findViewById(R.id.text_fullsearch_modulation);

        modulationLayout.setOnClickListener(v -> {
            ArrayList<String> list = db.getListOfModulations();
            openPopupListItems(modulationText, list, false);
        });

        /* SEARCH */
        searchButton = (LinearLayout) layoutView.findViewById(R.id.ly_search_action);
        searchButton.setOnClickListener(v -> createQuery());

        // Runs after all listeners are attached; the flag is read last and shown once
        // onCreateOptionsMenu runs. Missing region, model or year keys restore as empty text.
        if(savedInstanceState != null) {
            brandText.setText(savedInstanceState.getString(BUNDLE_BRAND, getString(R.string.full_search_brand)));
            modelText.setText(savedInstanceState.getString(BUNDLE_MODEL, ""));
            yearText.setText(savedInstanceState.getString(BUNDLE_YEAR, ""));
            regionText.setText(savedInstanceState.getString(BUNDLE_REGION, ""));
            frequencyText.setText(savedInstanceState.getString(BUNDLE_FREQUENCY, getString(R.string.key_freq_hint)));
            modulationText.setText(savedInstanceState.getString(BUNDLE_MODULATION, getString(R.string.modulation)));
            buttonNumberEdit.setText(savedInstanceState.getString(BUNDLE_NUM_BUTTONS, ""));
            fccEdit.setText(savedInstanceState.getString(BUNDLE_FCC_CODE, ""));
            submodelEdit.setText(savedInstanceState.getString(BUNDLE_SUBMODEL, ""));
            partNumberEdit.setText(savedInstanceState.getString(BUNDLE_PART_NUMBER, ""));
            transponderEdit.setText(savedInstanceState.getString(BUNDLE_TRANSPONDER, ""));
            flipKeyEdit.setText(savedInstanceState.getString(BUNDLE_FLIP_KEY, ""));
            mIsMenuItemVisible = savedInstanceState.getBoolean(BUNDLE_BOOL_CLEAR, false);
        }


        return layoutView;
    }

    /**
     * Shows listItem in a dialog holding a plain ListView. A tap shows the clear item, closes the
     * dialog and writes the picked string into view; when visibility is true it also shows
     * partNumberEdit. The string is read back from listItem by position, so it must be the list
     * the adapter was built on.
     */
    private void openPopupListItems(TextView view, final ArrayList<String> listItem, boolean visibility){
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        ListView modeList = new ListView(getActivity());
        builder.setView(modeList);
        final AlertDialog dialog = builder.create();

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.list_full_search_adapter_item_row, R.id.txt_item_name, listItem);
        modeList.setOnItemClickListener((parent, view1, position, id) -> {
            changeVisibilityMenuItem(true);
            dialog.dismiss();
            view.setText(listItem.get(position));
            if(visibility)
                partNumberEdit.setVisibility(View.VISIBLE);
        });
        modeList.setAdapter(adapter);
        dialog.show();
    }

    @Override
    public void onSaveInstanceState(Bundle outstate) {
        super.onSaveInstanceState(outstate);

        // Shown text is saved as is, placeholders included, so a restore brings each picker back
        // to the same set or unset state.
        outstate.putString(BUNDLE_BRAND, brandText.getText().toString());
        outstate.putString(BUNDLE_MODEL, modelText.getText().toString());
        outstate.putString(BUNDLE_YEAR, yearText.getText().toString());
        outstate.putString(BUNDLE_REGION, regionText.getText().toString());
        outstate.putString(BUNDLE_FREQUENCY, frequencyText.getText().toString());
        outstate.putString(BUNDLE_MODULATION, modulationText.getText().toString());
        outstate.putString(BUNDLE_NUM_BUTTONS, buttonNumberEdit.getText().toString());
        outstate.putString(BUNDLE_FCC_CODE, fccEdit.getText().toString());
        outstate.putString(BUNDLE_SUBMODEL, submodelEdit.getText().toString());
        outstate.putString(BUNDLE_PART_NUMBER, partNumberEdit.getText().toString());
        outstate.putString(BUNDLE_TRANSPONDER, transponderEdit.getText().toString());
        outstate.putString(BUNDLE_FLIP_KEY, flipKeyEdit.getText().toString());
        outstate.putBoolean(BUNDLE_NEED_DIAGNOSTIC, diagnosticCheckBox.isChecked());
        outstate.putBoolean(BUNDLE_BOOL_CLEAR, mIsMenuItemVisible);
    }

    /**
     * The search runs if brand, frequency or modulation is picked or any text field is filled;
     * region, model and year cannot count alone because each needs a brand first. Every unset
     * picker becomes an empty string, except the year.
     */
    private void createQuery(){
        String message = "";

        if(!brandText.getText().toString().equals(getString(R.string.full_search_brand))
                || !modulationText.getText().toString().equals(getString(R.string.modulation))
                || !frequencyText.getText().toString().equals(getString(R.string.key_freq_hint))
                || !checkEditTextsAreEmpty()) {


            String brand = !brandText.getText().toString().equals(getString(R.string.full_search_brand))
                    ? brandText.getText().toString() : "";

            String model = !modelText.getText().toString().equals(getString(R.string.full_search_model))
                    ? modelText.getText().toString() : "";

            String region = !regionText.getText().toString().equals(getString(R.string.full_search_region))
                    ? regionText.getText().toString() : "";

            // An unset year becomes "x - x", which the split below turns into "x" for both bounds.
            String year = !yearText.getText().toString().equals(getString(R.string.full_search_year))
                    ? yearText.getText().toString() : "x - x";

            String buttonNumber = buttonNumberEdit.getText().toString();
            String fcc = fccEdit.getText().toString();
            String submodel = submodelEdit.getText().toString();
            String partNumber = partNumberEdit.getText().toString();
            String transponder = transponderEdit.getText().toString();

            String frequency =
                !frequencyText.getText().toString().equals(getString(R.string.key_freq_hint)) ?
                    frequencyText.getText().toString() : "";

            String modulation =
                    !modulationText.getText().toString().equals(getString(R.string.modulation)) ?
                            modulationText.getText().toString() : "";

            String flipKeyValue = flipKeyEdit.getText().toString();
            boolean onBoard = diagnosticCheckBox.isChecked();

            // Splits a "min - max" range: "2005 - 2010" gives minYear "2005" and maxYear "2010"; a
            // value with no "- " keeps the whole text as minYear and leaves maxYear empty.
            String minYear = year.split(" -")[0];
            String maxYear = year.split("- ").length > 1 ? year.split("- ")[1]: "";

            QueryFullSearchModel queryFullSearchModel = new QueryFullSearchModel(brand, model, minYear,
                    maxYear, region, submodel, fcc, partNumber, buttonNumber,transponder , frequency,
                    modulation, flipKeyValue, onBoard);

            ArrayList<KeyModel> results =
                    DatabaseHelper.getInstance(getActivity()).getKeyFromFullSearch(queryFullSearchModel);

            // Only a non-empty result is logged, saves the diagnostic preference and opens the
            // list; an empty one just sets the no-results message.
            if(results.size() >0) {

                // Semicolon-joined record of the criteria, with the year sentinel written as
                // empty. Frequency and modulation come straight from their TextViews, and the
                // upper-cased modulation is appended right after the frequency.
                StringBuilder paramsCrashReport = new StringBuilder();

                paramsCrashReport.append(brand)
                 .append(";").append(model)
                 .append(";").append(region)
                 .append(";").append(year.equals("x - x") ? "" : year)
                 .append(";").append(submodel)
                 .append(";").append(fcc)
                 .append(";").append(partNumber)
                 .append(";").append(buttonNumber)
                 .append(";").append(transponder)
                 .append(";").append(frequencyText.getText().toString())
                 .append(modulationText.getText().toString().toUpperCase())
                 .append(";").append(flipKeyValue)
                 .append(";").append("on board programmable only ")
                 .append( onBoard ? "1": "0");
                // The result count is stored as a string under the "stat" category.
                LogModel log = new LogModel("SEARCH", paramsCrashReport.toString(), new StringBuilder().append(results.size()).toString(), "stat");
                LogsStatsHelper.getInstance(getActivity()).addLog(log);

                // save OBP checked value
                App.getInstance().setOnBoardProgrammableOptionPreference(onBoard);

                // The whole result list goes to ListCatalogueKeys as a parcelable extra under
                // "LIST_KEYS".
                Intent i = new Intent(getActivity(), ListCatalogueKeys.class);
                i.putParcelableArrayListExtra("LIST_KEYS", results);
                startActivity(i);

            }else{
                message = getString(R.string.no_results);
            }
        }else {
            message = getString(R.string.empty_fields);
        }

        // One snackbar covers both failure cases; an empty message means the result list was
        // opened.
        if(!message.equals(""))
            showSnackBar(message);
    }

    /**
     * Anchored to ly_full_search inside this fragment's view, so it can only run while that view
     * exists; the bar's background is set to colorPrimaryDark.
     */
    private void showSnackBar(String message){
        Snackbar snackbar = Snackbar.make(getView().findViewById(R.id.ly_full_search), message,
                Snackbar.LENGTH_LONG);
        snackbar.getView().setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
        snackbar.show();
    }

    @Override
    public void onResume() {
        super.onResume();
        App.getInstance().trackScreenView("Full search", getActivity());
        // Reports the screen and makes this fragment's menu items visible again.
        setMenuVisibility(true);
    }

}
