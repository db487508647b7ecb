/*
 * Click handler that shows an alert with the SRP preset message, formatted with the owner's
 * infoText.
 */
package app.listeners.keydetail;

import android.app.AlertDialog;
import android.view.View;

import it.bradavel.mysilcaremote.R;
import it.bradavel.mysilcaremote.activity.KeyDetailActivity;

import java.text.MessageFormat;

public final class PresetSrpClickListener implements View.OnClickListener {
    public final KeyDetailActivity owner;

    public PresetSrpClickListener(KeyDetailActivity keyDetailActivity) {
        this.owner = keyDetailActivity;
    }

    @Override
    public final void onClick(final View view) {
        String text = owner.getString(R.string.mess_preset_with_srp);
        // MessageFormat fills the resource text's placeholders from owner.infoText, read at click
        // time. The dialog is shown without any buttons set.
        String mess = MessageFormat.format(text, owner.infoText);
        new AlertDialog.Builder(owner).setMessage(mess).show();
    }
}
