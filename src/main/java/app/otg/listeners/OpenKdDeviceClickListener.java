/*
 * Works through the shared UsbManager singleton. The click asks its controller to open the device,
 * then checks isConnected at once, so the layouts and the queries change only when the open has
 * taken effect by then.
 */
package app.otg.listeners;

import android.os.Handler;
import android.view.View;

import it.bradavel.mysilcaremote.otg.UsbManager;
import it.bradavel.mysilcaremote.otg.fragment.AdOneOtgFragment;

/**
 * Opens the KD USB device again and, once connected, shows its id and version.
 */
public final class OpenKdDeviceClickListener implements View.OnClickListener {

    public final AdOneOtgFragment fragment;

    public OpenKdDeviceClickListener(AdOneOtgFragment fragment) {

        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {

        UsbManager usbManager = UsbManager.Companion.getGetInstance();
        usbManager.getMUsbController().OpenKDUsbDevice();
        // When the open fails, nothing changes on screen and no query is sent.
        if (usbManager.getMUsbController().isConnected()) {
            fragment.layoutConnect.setVisibility(View.GONE);
            fragment.layoutDisconnect.setVisibility(View.VISIBLE);
            usbManager.getDeviceId();
            // The version request goes out one second after the id request. The Handler is bound
            // to the thread running onClick, the main thread.
            new Handler().postDelayed(usbManager::getDeviceVersion, 1000);
        }
    }
}
