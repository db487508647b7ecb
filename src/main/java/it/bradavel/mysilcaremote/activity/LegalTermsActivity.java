package it.bradavel.mysilcaremote.activity;

import android.os.Bundle;

import androidx.annotation.Nullable;

import it.bradavel.mysilcaremote.R;
import it.bradavel.mysilcaremote.utils.AppCompatActivityExt;

/**
 * Shows the legal terms text; Back returns to the registration form.
 */
public class LegalTermsActivity extends AppCompatActivityExt {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_legal_terms);
    }
}
