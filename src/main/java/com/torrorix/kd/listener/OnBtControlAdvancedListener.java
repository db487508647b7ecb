/*
 * Callback for EC_REMOTENORMAL_FEEDBACK events, which receive a com byte, a module byte array and
 * a num byte.
 */
package com.torrorix.kd.listener;

public interface OnBtControlAdvancedListener {
	public void EC_REMOTENORMAL_FEEDBACK(byte com, byte[] module, byte num);
}
