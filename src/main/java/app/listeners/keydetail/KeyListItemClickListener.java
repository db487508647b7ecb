/*
 * Handles a tap on a key in the catalogue list and opens the detail screen for the current brand,
 * passing the tapped key's id as KEY_ID. The keys list must follow the adapter's row order,
 * because the position indexes it directly.
 */
package app.listeners.keydetail;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import it.bradavel.mysilcaremote.activity.App;
import it.bradavel.mysilcaremote.activity.KeyDetailIlco;
import it.bradavel.mysilcaremote.activity.KeyDetailBradavel;
import it.bradavel.mysilcaremote.activity.ListCatalogueKeys;
import it.bradavel.mysilcaremote.data.Constants;
import it.bradavel.mysilcaremote.model.KeyModel;

import java.util.ArrayList;

public final class KeyListItemClickListener implements AdapterView.OnItemClickListener {
    public final ListCatalogueKeys catalogue;
    public final ArrayList<KeyModel> keys;

    public KeyListItemClickListener(ListCatalogueKeys catalogue, ArrayList<KeyModel> keys) {
        this.catalogue = catalogue;
        this.keys = keys;
    }

    @Override
    public final void onItemClick(AdapterView parent, View view, int position, long id) {
        Intent intent;
        // Brand 0 opens the Bradavel detail screen, any other value the Ilco one.
        if(App.getInstance().getBrand() == Constants.BRAND_BRADAVEL) {
            // The intent is built from the catalogue's context field, while the catalogue activity
            // itself starts it.
            intent = new Intent(catalogue.context, KeyDetailBradavel.class);
        } else {
            intent = new Intent(catalogue.context, KeyDetailIlco.class);
        }
        // A position past the end of keys throws IndexOutOfBoundsException.
        KeyModel k = keys.get(position);
        intent.putExtra("KEY_ID", k.getmId());
        catalogue.startActivity(intent);
    }
}
