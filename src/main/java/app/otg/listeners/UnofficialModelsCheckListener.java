package app.otg.listeners;

import android.widget.RadioGroup;

import it.bradavel.mysilcaremote.R;
import it.bradavel.mysilcaremote.activity.App;

/**
 * A stateless {@link RadioGroup.OnCheckedChangeListener} saving whether unofficial models are
 * used depending on the checked {@link RadioButton}.
 */
public final class UnofficialModelsCheckListener implements RadioGroup.OnCheckedChangeListener {

    //--------------------------------------------------------------------------------------------//
    //                                         Static                                             //
    //--------------------------------------------------------------------------------------------//

    /**
     * The stateless instance of {@link UnofficialModelsCheckListener}.
     */
    public static final UnofficialModelsCheckListener instance = new UnofficialModelsCheckListener();

    //--------------------------------------------------------------------------------------------//
    //                                          Methods                                           //
    //--------------------------------------------------------------------------------------------//

    /**
     * {@inheritDoc}.
     * <p>
     * Saves whether unofficial models are used depending on the checked {@link RadioButton}.
     */
    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int id) {

        // get singleton instance
        App app = App.getInstance();

        // save use unofficial models boolean
        app.setUseUnofficialModels(id == R.id.btnYes);
    }
}
