/*
 * Single-button dialog built on the dialog_custom layout: one text view holds the message and
 * another acts as the button. The setters change only those two views. The resource-id overloads
 * resolve the string through the dialog's context and then call the String versions.
 */
package it.bradavel.mysilcaremote.utils;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatDialog;

import it.bradavel.mysilcaremote.R;

public class BradavelRemoteDialog extends AppCompatDialog {

    private TextView mTextViewMessage;
    private TextView mTextViewButton;

    public BradavelRemoteDialog(Context context) {
        super(context);
        init(false);
    }

    public BradavelRemoteDialog(Context context, int theme) {
        super(context, theme);
        init(false);
    }

    /**
     * Both constructors pass false, so back presses do not close the dialog. The view lookups must
     * come after setContentView, or findViewById returns null.
     */
    private void init(boolean cancelable) {
        setCancelable(cancelable);
        setContentView(R.layout.dialog_custom);

        mTextViewMessage = findViewById(R.id.dialog_message);
        mTextViewButton = findViewById(R.id.dialogButtonOK);
    }

    public void setButton(@StringRes int text, View.OnClickListener listener) {
        setButton(getContext().getString(text), listener);
    }

    /**
     * Replaces only the click listener; the button keeps its current text.
     */
    public void setButton(View.OnClickListener listener) {
        mTextViewButton.setOnClickListener(listener);
    }

    public void setButton(String text, View.OnClickListener listener) {
        // A null text leaves both the button text and its listener unchanged, so the listener
        // passed with it is also ignored.
        if (text == null) {
            return;
        }
        mTextViewButton.setText(text);
        mTextViewButton.setOnClickListener(listener);
    }

    public void setButtonVisibility(int visibility) {
        mTextViewButton.setVisibility(visibility);
    }

    public void setMessage(@StringRes int message) {
        setMessage(getContext().getString(message));
    }

    public void setMessage(String message) {
        // A null message keeps whatever message was shown before.
        if (message == null) {
            return;
        }
        mTextViewMessage.setText(message);
    }
}
