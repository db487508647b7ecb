/*
 * Click listener on the registration screen that opens LegalTermsActivity. It builds the intent
 * from the owner's context field, not from the clicked view.
 */
package app.listeners.keydetail;

import android.content.Intent;
import android.view.View;

import it.bradavel.mysilcaremote.activity.LegalTermsActivity;
import it.bradavel.mysilcaremote.activity.RegistrationActivity;

public final class LegalTermsClickListener implements View.OnClickListener {
    public final RegistrationActivity owner;

    public LegalTermsClickListener(RegistrationActivity registrationActivity) {
        this.owner = registrationActivity;
    }

    @Override
    public final void onClick(final View view) {
        owner.startActivity(new Intent(owner.context, LegalTermsActivity.class));
    }
}
