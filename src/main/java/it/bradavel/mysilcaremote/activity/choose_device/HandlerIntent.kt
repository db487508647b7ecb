/*
 * Click callbacks for the screen's two connection type choices.
 */
package it.bradavel.mysilcaremote.activity.choose_device

interface HandlerIntent {
    fun onKdSelected()
    fun onBluetoothSelected()
}
