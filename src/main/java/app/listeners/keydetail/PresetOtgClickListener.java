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
        KeyDetailIlco keyDetailIlco = this.owner;
        String text = keyDetailIlco.getString(R.string.mess_preset_with_otg);
        Object[] foo = new Object[1];
        // Adds a space after each semicolon, so "A;B" reads "A; B". A null reference throws.
        foo[0] = keyDetailIlco.key.getMiniKdRemoteRef().replace(";", "; ");
        // Single quotes in the resource must be doubled for MessageFormat.
        String mess = MessageFormat.format(text, foo);
        new AlertDialog.Builder(keyDetailIlco).setMessage(mess).show();
    }
}
