package app.otg.listeners;

import android.widget.RadioGroup;

import it.bradavel.mysilcaremote.R;
import it.bradavel.mysilcaremote.activity.App;
import it.bradavel.mysilcaremote.data.Constants;

/**
 * A stateless {@link RadioGroup.OnCheckedChangeListener} saving the brand depending on the
 * checked {@link RadioButton}.
 */
public final class BrandCheckListener implements RadioGroup.OnCheckedChangeListener {

    //--------------------------------------------------------------------------------------------//
    //                                         Static                                             //
    //--------------------------------------------------------------------------------------------//

    /**
     * The stateless instance of {@link BrandCheckListener}.
     */
    public static final BrandCheckListener instance = new BrandCheckListener();

    //--------------------------------------------------------------------------------------------//
    //                                          Methods                                           //
    //--------------------------------------------------------------------------------------------//

    /**
     * {@inheritDoc}.
     * <p>
     * Saves the brand depending on the checked {@link RadioButton}.
     */
    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int id) {

        // get singleton instance
        App app = App.getInstance();

        // Only btnBradavel maps to brand 0. Any other id maps to brand 1, including -1 when the group
        // is cleared. Adding a third button therefore needs its own branch.
        int brand;
        if (id == R.id.btnBradavel) {
            brand = Constants.BRAND_BRADAVEL;
        } else {
            brand = Constants.BRAND_ILCO;
        }

        // save brand
        app.setBrand(brand);
    }
}
