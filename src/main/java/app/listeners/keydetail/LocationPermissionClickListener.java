/*
 * Dialog button handler for the fine-location permission on the main screen. If Android reports
 * that a rationale should be shown, it goes back to openScanDevices. Otherwise it opens this app's
 * details page in system settings and finishes the activity.
 */
package app.listeners.keydetail;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import it.bradavel.mysilcaremote.activity.MainActivity;

public final class LocationPermissionClickListener implements DialogInterface.OnClickListener {
    public final MainActivity owner;

    public LocationPermissionClickListener(MainActivity mainActivity) {
        this.owner = mainActivity;
    }

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int n) {
        if (owner.shouldShowRequestPermissionRationale("android.permission.ACCESS_FINE_LOCATION")) {
            owner.openScanDevices();
            return;
        }
        final Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
        // The package URI built from the app's own package name points the settings screen at this
        // app.
        intent.setData(Uri.fromParts("package", owner.getPackageName(), null));
        owner.startActivity(intent);
        owner.finish();
    }
}
