/*
 * Item handler for the country picker dialog. It shows the chosen nation name in the country
 * field, saves its index in selectedCountryIndex, then closes the dialog.
 */
package app.listeners.keydetail;

import android.content.DialogInterface;

import it.bradavel.mysilcaremote.activity.RegistrationActivity;

public final class RegistrationChoiceListener implements DialogInterface.OnClickListener {
    public final RegistrationActivity owner;

    public RegistrationChoiceListener(RegistrationActivity registrationActivity) {
        this.owner = registrationActivity;
    }

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int selectedCountryIndex) {
        // The second onClick argument is the picked list position, so nationNames must follow the
        // same order as the dialog's items.
        owner.countryField.setText(owner.nationNames[selectedCountryIndex]);
        owner.selectedCountryIndex = selectedCountryIndex;
        dialogInterface.dismiss();
    }
}
