/*
 * Runs on each tick of a counter on the scan screen and switches between restarting the scan and
 * refreshing the device list.
 */
package app.listeners.keydetail;

import android.view.View;

import it.bradavel.mysilcaremote.activity.ScanBleDeviceActivity;

import rx.functions.Action1;

public final class ScanProgressAction implements Action1<Long> {
    public final ScanBleDeviceActivity scanActivity;

    public ScanProgressAction(ScanBleDeviceActivity scanActivity) {
        this.scanActivity = scanActivity;
    }

    @Override
    public final void call(Long tick) {
        // Every third tick restarts the scan; the others only refresh the list
        if(tick % 3 != 0) {
            scanActivity.updateList();
            scanActivity.progressBar.setVisibility(View.GONE);
        } else {
            scanActivity.startScan();
            scanActivity.progressBar.setVisibility(View.VISIBLE);
        }
    }
}
