/*
 * Click adapter that forwards each click, tagged with the fixed id given at construction, to one
 * shared Listener, so that a single listener can tell many views apart by that id.
 */
package it.bradavel.mysilcaremote.generated.callback;

public final class OnClickListener implements android.view.View.OnClickListener {
    public final Listener listener;
    public final int callbackId;
    public OnClickListener(Listener _listener, int _callbackId) {
        listener = _listener;
        callbackId = _callbackId;
    }
    @Override
    public void onClick(android.view.View view) {
        listener._internalCallbackOnClick(callbackId, view);
    }
    public interface Listener {
        void _internalCallbackOnClick(int sourceId, android.view.View view);
    }
}
