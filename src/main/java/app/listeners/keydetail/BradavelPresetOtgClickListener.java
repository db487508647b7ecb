/*
 * On tap, shows a dialog with the preset-with-OTG message, filled in with the remote's MiniKd
 * references.
 */
package app.listeners.keydetail;

import android.app.AlertDialog;
import android.view.View;

import it.bradavel.mysilcaremote.R;
import it.bradavel.mysilcaremote.activity.KeyDetailBradavel;

import java.text.MessageFormat;

public final class BradavelPresetOtgClickListener implements View.OnClickListener {
    public final KeyDetailBradavel activity;

    public BradavelPresetOtgClickListener(KeyDetailBradavel activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // The references come as a semicolon-separated string and get a space after each
        // semicolon, so "A;B" becomes "A; B". The result is argument 0 of the MessageFormat
        // pattern.
        String mMessage = MessageFormat.format(activity.getString(R.string.mess_preset_with_otg), activity.radiocomando.getMiniKdRemoteRef().replace(";", "; "));
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        dialog.setMessage(mMessage).show();
    }
}
