package it.bradavel.mysilcaremote.utils;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Surface;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import it.bradavel.mysilcaremote.activity.App;

/**
 * Base activity that locks phones to portrait when created. Tablets keep free rotation.
 */
public class AppCompatActivityExt extends AppCompatActivity {

    private int mPreviousOrientation;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!App.isTablet())
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Saves the current request in mPreviousOrientation, then fixes the orientation to the one now
     * shown. ROTATION_0 and ROTATION_90 give the normal orientation, ROTATION_180 and ROTATION_270
     * the reverse one. For example, landscape at ROTATION_270 becomes
     * SCREEN_ORIENTATION_REVERSE_LANDSCAPE.
     */
    public void adaptOrientationToRotation() {
        mPreviousOrientation = getRequestedOrientation();
        int orientation = getResources().getConfiguration().orientation;
        int rotation = getWindowManager().getDefaultDisplay().getRotation();

        if (orientation == Configuration.ORIENTATION_LANDSCAPE
                && (rotation == Surface.ROTATION_0
                || rotation == Surface.ROTATION_90)) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT
                && (rotation == Surface.ROTATION_0
                || rotation == Surface.ROTATION_90)) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE
                && (rotation == Surface.ROTATION_180
                || rotation == Surface.ROTATION_270)) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT
                && (rotation == Surface.ROTATION_180
                || rotation == Surface.ROTATION_270)) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
        }
        // any other configuration value is passed on unchanged

        this.setRequestedOrientation(orientation);
    }
}
