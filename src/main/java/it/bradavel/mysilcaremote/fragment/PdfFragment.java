/*
 * Shows the tutorial PDF inside the screen. When the activity is created, the fragment fixes a
 * cache path on external storage. It then either shows the cached copy at once or fetches the file
 * from the base URL with OkHttp in the background. The download callback writes the body to a side
 * file, renames it over the cache and posts loadPdf back to the main thread; a failure only hides
 * the progress bar. The progress bar is looked up in onCreateView, which the fragment lifecycle
 * runs before onActivityCreated.
 */
package it.bradavel.mysilcaremote.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.joanzapata.pdfview.PDFView;

import app.listeners.fragments.HidePdfProgressRunnable;

import it.bradavel.mysilcaremote.R;
import it.bradavel.mysilcaremote.activity.App;
import it.bradavel.mysilcaremote.network.CheckConnection;
import it.bradavel.mysilcaremote.utils.NativeLib;

import java.io.File;
import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.BufferedSink;
import okio.Okio;

//Questa classe è utilizzata per visualizzare il manuale

public class PdfFragment extends Fragment {
    /**
     * Kept from onAttach so the OkHttp callbacks, which run on a background thread, have an
     * activity to post main-thread work to.
     */
    private Activity mActivity;
    private String TAG = getClass().getSimpleName();

    private File mPdfFile;
    private ProgressBar pdLoadPdf;

    /**
     * Asks the package manager whether any installed activity accepts an ACTION_VIEW intent for
     * the cache file with the PDF type; an empty query result gives false.
     */
    private boolean areActivitiesForOpenPdf() {
        PackageManager packageManager = getActivity().getPackageManager();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(mPdfFile), "application/pdf");
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);
        return list.size() > 0;

    }

    /**
     * Runs on the main thread. Nothing is rendered when the layout has no pdfview or there is no
     * file.
     */
    private void loadPdf() {
        // runOnUiThread runs the hide at once when called on the main thread and queues it
        // otherwise.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pdLoadPdf.setVisibility(View.GONE);
            }
        });

        PDFView pdfView = (PDFView) getView().findViewById(R.id.pdfview);
        // The exists check covers the case where no download ever produced a file, such as being
        // offline on first use.
        if (pdfView != null && mPdfFile != null && mPdfFile.exists()) {
            pdfView.fromFile(mPdfFile)
                    .defaultPage(0)
                    .showMinimap(true)
                    .enableSwipe(true)
                    .load();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        pdLoadPdf.setVisibility(View.VISIBLE);
        File mpdfDirectory = new File(Environment.getExternalStorageDirectory().getPath() + "/MyBradavelRemote/Pdf/");
        // mkdirs returns false, without error, when the folders already exist.
        mpdfDirectory.mkdirs();
        mPdfFile = new File(mpdfDirectory, "tutorial.pdf");

        // Download the manual unless we are offline and already have a local copy
        if (CheckConnection.CheckConnectivity() || !mPdfFile.exists()) {
            // Example: online with a cached copy, the file is still downloaded and replaces it;
            // offline with no copy, the request is still tried, fails and only hides the bar.
            final OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder().url(NativeLib.getBaseUrl() + "files/tutorial.pdf").build();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                	mActivity.runOnUiThread(new HidePdfProgressRunnable(PdfFragment.this));
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        if (response.isSuccessful()) {
                            // Only a successful response overwrites the cached copy, once all
                            // of it is written to a side file.
                            File part = new File(mPdfFile.getPath() + ".part");
                            // The sink is closed in finally so the side file is released even when
                            // writeAll throws midway; the exception then skips renameTo, leaving
                            // the old cache in place.
                            BufferedSink sink = Okio.buffer(Okio.sink(part));
                            try {
                                sink.writeAll(response.body().source());
                            } finally {
                                sink.close();
                            }
                            part.renameTo(mPdfFile);
                        }
                    } finally {
                        // Closing the response frees the connection, also when the status was not
                        // successful and the body was never read.
                        response.close();
                        // Whatever the answer, the copy on hand, if any, is shown on the main
                        // thread, unless the user has left the screen by then.
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (isAdded())
                                    loadPdf();
                            }
                        });
                    }
                }
            });
            // Returning here leaves the display to the callback; without it the code below would
            // render the old or missing file before the download ends.
            return;
        }
        // Offline with a cached copy: no request is made, so the bar is hidden and the file shown
        // directly.
        pdLoadPdf.setVisibility(View.GONE);
        loadPdf();
    }

    /**
     * Static accessor that lets code outside the class reach the progress bar.
     */
    public static ProgressBar getPdLoadPdf(PdfFragment fragment) {
        return fragment.pdLoadPdf;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.dialog_fragment_pdf, container, false);
        pdLoadPdf = (ProgressBar) view.findViewById(R.id.progress_load_pdf);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports a screen view under a fixed label each time the fragment resumes.
        App.getInstance().trackScreenView("Pdf tutorial", getActivity());
    }


}
