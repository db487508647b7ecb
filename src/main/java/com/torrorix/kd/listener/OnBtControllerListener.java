/*
 * Callbacks a device controller invokes per event: link state, progress, firmware file list,
 * search state, parameter bytes, frequencies and a response code.
 */
package com.torrorix.kd.listener;

import java.util.ArrayList;

public interface OnBtControllerListener {
	public void EC_BTSTATE_CHANGE(int state);

	public void EC_MESSAGE_PROGRESS(int progress);

	public void EC_FWUPDATE_FILE_PROGRESS(ArrayList<String> fileList, int no);

	public void EC_MESSAGE_STATE_SEARCH(int state);

	public void EC_DEVICE_PARAMETERS(byte[] value, byte flag);

	public void EC_MESSAGE_FREQUENCY(byte[] freqList);

	public void EC_MESSAGE_RESPONSECODE(byte code);
}
