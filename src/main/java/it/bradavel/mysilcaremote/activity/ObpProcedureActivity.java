/*
 * Builds the screen in code. The file name from the intent extra sets the title and picks the
 * local file that a WebView loads.
 */
package it.bradavel.mysilcaremote.activity;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.annotation.Nullable;

import it.bradavel.mysilcaremote.utils.AppCompatActivityExt;

/**
 * Shows the on-board programming procedure that DownloadObp saved as filesDir/obp/OBP_FILE_NAME.
 */
public class ObpProcedureActivity extends AppCompatActivityExt {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String fileName = getIntent().getStringExtra("OBP_FILE_NAME");
        setTitle(fileName);
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.loadUrl("file://" + getFilesDir().getAbsolutePath() + "/obp/" + fileName);
    }
}
