/*
 * Shows the home screen, picking between two layouts by whether App has the Bluetooth type
 * selected.
 */
package it.bradavel.mysilcaremote.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import it.bradavel.mysilcaremote.R;
import it.bradavel.mysilcaremote.activity.App;

public class HomeFragment
    extends Fragment
{

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The choice is made only at inflation, so a type change shows the next time the view is
        // created.
        return inflater.inflate(App.getInstance().isBluetoothTypeSelected() ? R.layout.fragment_home : R.layout.fragment_home_kd, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        App.getInstance().trackScreenView("Home", getActivity());
    }
}
