/*
 * Click handler that shows an alert with the OTG preset message. The message's first placeholder
 * is filled with the key's MiniKdRemoteRef.
 */
package app.listeners.keydetail;

import android.app.AlertDialog;
import android.view.View;

import it.bradavel.mysilcaremote.R;
import it.bradavel.mysilcaremote.activity.KeyDetailIlco;

import java.text.MessageFormat;

public final class PresetOtgClickListener implements View.OnClickListener {
    public final KeyDetailIlco owner;

    public PresetOtgClickListener(KeyDetailIlco keyDetailIlco) {
        this.owner = keyDetailIlco;
    }

    @Override
    public final void onClick(final View view) {
        String text = owner.getString(R.string.mess_preset_with_otg);
        Object[] args = new Object[1];
        // A space is added after each semicolon, e.g. "A;B;C" becomes "A; B; C".
        args[0] = owner.key.getMiniKdRemoteRef().replace(";", "; ");
        // MessageFormat puts args[0] in place of {0} in the resource text.
        String mess = MessageFormat.format(text, args);
        new AlertDialog.Builder(owner).setMessage(mess).show();
    }
}
