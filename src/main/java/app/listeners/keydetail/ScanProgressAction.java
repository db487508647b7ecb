package app.listeners.keydetail;

import android.widget.ProgressBar;

import it.bradavel.mysilcaremote.activity.ScanBleDeviceActivity;

import rx.functions.Action1;

/**
 * Handles each tick count: ticks 0, 3, 6… restart the scan with the bar visible; the others hide
 * it.
 */
public final class ScanProgressAction implements Action1<Long> {
    public final ScanBleDeviceActivity scanActivity;

    public ScanProgressAction(ScanBleDeviceActivity scanActivity) {
        this.scanActivity = scanActivity;
    }

    @Override
    public final void call(Long integer) {
        ScanBleDeviceActivity sa = this.scanActivity;
        String message = integer + " iteractions";
        // Every third tick restarts the scan; the others only refresh the list
        if(((int)(long)(integer % 3)) != 0) {
            sa.updateList();
            // 8 is View.GONE and 0 is View.VISIBLE.
            sa.progressBar.setVisibility(8);
        } else {
            sa.startScan();
            sa.progressBar.setVisibility(0);
        }
    }
}
