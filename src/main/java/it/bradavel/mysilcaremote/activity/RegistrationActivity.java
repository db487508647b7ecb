/*
 * Collects the registration form and lets the user pick a country from a sorted list of localized
 * ISO country names. It sends the form, with the Bluetooth device's serial number, through
 * LoginRegistrationManager on the io scheduler. The result arrives on the main thread at
 * RegistrationSuccessAction or RegistrationErrorAction. Both receive the activity itself, so its
 * public fields are reachable from them. dialogErrors' Retry calls register again with whatever
 * the fields hold then.
 */
package it.bradavel.mysilcaremote.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import app.listeners.keydetail.LegalTermsClickListener;
import app.listeners.keydetail.RegistrationChoiceListener;
import app.listeners.keydetail.RegistrationErrorAction;
import app.listeners.keydetail.RegistrationSuccessAction;

import it.bradavel.mysilcaremote.R;
import it.bradavel.mysilcaremote.bluetooth.BleManager;
import it.bradavel.mysilcaremote.model.RegistrationFormModel;
import it.bradavel.mysilcaremote.network.LoginRegistrationManager;
import it.bradavel.mysilcaremote.utils.AppCompatActivityExt;
import it.bradavel.mysilcaremote.utils.DialogErrors;

import java.util.Arrays;
import java.util.Locale;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Registers the connected device's serial number. RESULT_OK once the server accepts the form;
 * Back leaves RESULT_CANCELED.
 */
public class RegistrationActivity extends AppCompatActivityExt {

    public Context context;
    public String[] nationNames;
    public TextView countryField;
    public TextView emailField;
    /**
     * -1 means no country is chosen yet, so the choice dialog opens with no row checked.
     */
    public int selectedCountryIndex = -1;
    public ProgressDialog progressDialog;
    public DialogErrors dialogErrors;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);
        context = this;

        // Display names follow the device locale and are sorted by name. Dialog positions
        // therefore index the sorted names, not the order of the code array.
        String[] codes = Locale.getISOCountries();
        nationNames = new String[codes.length];
        for (int i = 0; i < codes.length; i++)
            nationNames[i] = new Locale("", codes[i]).getDisplayCountry();
        Arrays.sort(nationNames);

        countryField = findViewById(R.id.txt_country);
        emailField = findViewById(R.id.edit_email);
        // Each click builds a new dialog from nationNames with the current selection.
        // RegistrationChoiceListener gets the activity so it can reach its fields.
        countryField.setOnClickListener(v -> new AlertDialog.Builder(this)
                .setSingleChoiceItems(nationNames, selectedCountryIndex, new RegistrationChoiceListener(this))
                .show());
        findViewById(R.id.txt_legal_terms).setOnClickListener(new LegalTermsClickListener(this));
        findViewById(R.id.btn_register).setOnClickListener(v -> register());

        // Retry sends the form again; Cancel leaves it for editing.
        dialogErrors = new DialogErrors(this, new DialogErrors.OnClickDialogInterface() {
            @Override
            public void onNegativeButton(int dialog_id) {
            }

            @Override
            public void onPositiveButton(int dialog_id) {
                register();
            }
        });
    }

    /**
     * Reads a TextView's text with surrounding whitespace trimmed. It fails if the id is not in
     * the layout.
     */
    private String text(int id) {
        return ((TextView) findViewById(id)).getText().toString().trim();
    }

    private void register() {
        // Country is whatever text txt_country shows. The serial is read from BleManager at submit
        // time, not when the screen opens.
        RegistrationFormModel model = new RegistrationFormModel(text(R.id.edit_name), text(R.id.edit_surname),
                text(R.id.edit_email), text(R.id.edit_company), text(R.id.edit_address), text(R.id.txt_country),
                text(R.id.edit_city), BleManager.getInstance(this).getSerialNumber(),
                ((CheckBox) findViewById(R.id.check_privacy)).isChecked());

        // Indeterminate and not cancelable, so Back cannot dismiss it while the request runs.
        progressDialog = ProgressDialog.show(this, "", getString(R.string.pd_registration), true, false);
        // Each call, including a Retry from dialogErrors, starts a fresh request and replaces
        // progressDialog with a new dialog.
        new LoginRegistrationManager(this)
                .registerDevice(model)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RegistrationSuccessAction(this), new RegistrationErrorAction(this));
    }
}
