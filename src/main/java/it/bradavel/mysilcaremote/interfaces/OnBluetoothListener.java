/*
 * Callbacks for Bluetooth events: frequency check data, serial number, link and remote status
 * codes, progress and error type.
 */
package it.bradavel.mysilcaremote.interfaces;

public interface OnBluetoothListener {
    void onFrequencyCheck(byte[] data);

    void onSerialNumber(String sn);

    void onBluetoothStatusChanged(int status);

    void onRemoteStatusChanged(int status);

    void onProgressUpdate(int progress);

    void onError(byte type);
}
