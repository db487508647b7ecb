/*
 * Starts the app under Robolectric and follows the launcher path. The package's launch intent
 * resolves to the device-type chooser, whose two buttons show their string resources. A click on
 * the Bluetooth choice logs an analytics event and starts the splash screen.
 */
package it.bradavel.mysilcaremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.widget.Button;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import it.bradavel.mysilcaremote.activity.App;
import it.bradavel.mysilcaremote.activity.SplashActivity;
import it.bradavel.mysilcaremote.activity.choose_device.ChooseDeviceTypeActivity;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherShowsBothChoicesAndBluetoothOpensSplash() throws Exception {
        // The test application is the app's own App class, so its startup code has run before the
        // activities are built.
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
        // The launch intent names the chooser, so the chooser is the launcher entry.
        assertEquals(ChooseDeviceTypeActivity.class.getName(), launch.getComponent().getClassName());

        // The chooser is built with the launch intent, as the launcher would start it, and taken
        // through setup so its views exist.
        Activity activity = Robolectric.buildActivity(ChooseDeviceTypeActivity.class, launch).setup().get();
        Button kd = activity.findViewById(R.id.ly_choose_kd);
        Button bluetooth = activity.findViewById(R.id.ly_choose_bluetooth);
        assertEquals(activity.getString(R.string.choose_kd), kd.getText().toString());
        assertEquals(activity.getString(R.string.choose_bluetooth), bluetooth.getText().toString());

        bluetooth.performClick();
        // The click logs its event first in the list, with the connection type as a parameter.
        Pair<String, Bundle> event = FirebaseAnalytics.getInstance(activity).getLoggedEvents().get(0);
        assertEquals("Type_connection", event.first);
        assertEquals("SRP", event.second.getString("type"));
        // Robolectric only records the start, so the test reads it from the shadow instead of
        // running SplashActivity.
        assertEquals(SplashActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
