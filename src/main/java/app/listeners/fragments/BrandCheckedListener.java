package app.listeners.fragments;

import android.widget.RadioGroup;

import it.bradavel.mysilcaremote.R;
import it.bradavel.mysilcaremote.activity.App;
import it.bradavel.mysilcaremote.data.Constants;

public final class BrandCheckedListener implements RadioGroup.OnCheckedChangeListener {
    public static final BrandCheckedListener instance = new BrandCheckedListener();

    @Override
    public final void onCheckedChanged(RadioGroup group, int checkedId) {
        // Only the Bradavel button gives brand 0; any other id, including -1 after clearing, gives 1.
        int brand = checkedId == R.id.btnBradavel ? Constants.BRAND_BRADAVEL : Constants.BRAND_ILCO;
        App.getInstance().setBrand(brand);
    }
}
