/*
 * Runs the update download in a retained fragment with no UI and relays its stages to the host
 * activity. startDownload subscribes this fragment to UpdateDb's progress stream, with work on an
 * IO thread and results on the main thread. onNext keeps the latest ProgressStatus and calls the
 * matching UpdatesInterface method, while onCompleted and onError set the final status. Because
 * the instance survives activity re-creation, onAttach reconnects the new activity and replays the
 * last status. onDetach drops the activity, so callbacks that arrive in between are only recorded.
 */
package it.bradavel.mysilcaremote.fragment;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import it.bradavel.mysilcaremote.activity.App;
import it.bradavel.mysilcaremote.data.Constants;
import it.bradavel.mysilcaremote.network.UpdateDb;

import java.util.concurrent.TimeUnit;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class UpdateFragment extends Fragment implements Observer<UpdateDb.ProgressStatus> {

    public static final String TAG = "UpdateFragment";

    public Subscription downloadSubscription;

    /**
     * Starts idle; startDownload subscribes only while the status is idle.
     */
    public UpdateDb.ProgressStatus progressStatus = UpdateDb.ProgressStatus.setStatus(UpdateDb.STATUS_IDLE);

    public UpdateDb updateDb;
    public UpdateDb.UpdatesInterface updatesInterface;

    public boolean isCompleted() {
        return progressStatus.status == UpdateDb.STATUS_COMPLETED;
    }

    /**
     * True for any status other than idle, error or completed.
     */
    public boolean isDownloading() {
        return progressStatus.status != UpdateDb.STATUS_IDLE && progressStatus.status != UpdateDb.STATUS_ERROR && progressStatus.status != UpdateDb.STATUS_COMPLETED;
    }

    public boolean isIdle() {
        return progressStatus.status == UpdateDb.STATUS_IDLE;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException when the host does not implement UpdatesInterface.
        updatesInterface = (UpdateDb.UpdatesInterface) context;
        // Replaying the stored status gives a re-created activity the current stage; idle, error
        // and completed match no case in onNext, so they trigger nothing here.
        onNext(progressStatus);
    }

    @Override
    public void onCompleted() {
        progressStatus = UpdateDb.ProgressStatus.setStatus(UpdateDb.STATUS_COMPLETED);
        // Records on the application object that the update has been downloaded, even when no
        // activity is attached to be told.
        App.getInstance().setUpdateDownloaded(true);
        if (updatesInterface != null) {
            updatesInterface.downloadCompleted();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance gets onCreate only once, so the null check starts a single download
        // across rotations.
        setRetainInstance(true);
        if (updateDb == null) {
            startDownload();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (downloadSubscription != null) {
            // A retained fragment gets onDestroy only when it is really removed, so the stream
            // stops then and not on rotation.
            downloadSubscription.unsubscribe();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        updatesInterface = null;
    }

    @Override
    public void onError(Throwable e) {
        int errorCode = Constants.WEB_API_DOWNLOAD_ERROR;
        try {
            // The error message is read as a numeric code, so a message of "7" gives code 7; a
            // non-numeric or null message makes parseInt throw, and the default download error
            // code stays.
            errorCode = Integer.parseInt(e.getMessage());
        } catch (Exception exception) {
        }
        progressStatus = UpdateDb.ProgressStatus.setError(errorCode, 0);
        if (updatesInterface != null) {
            updatesInterface.errorUpdate(errorCode);
        }
    }

    @Override
    public void onNext(UpdateDb.ProgressStatus progressStatus) {
        // A null item is ignored, so the stored status is never cleared by it.
        if (progressStatus == null) {
            return;
        }
        this.progressStatus = progressStatus;
        int progress;
        switch (progressStatus.status) {
            case UpdateDb.STATUS_CHECK:
                if (updatesInterface != null) {
                    updatesInterface.checkForUpdates();
                }
                break;
            case UpdateDb.STATUS_DOWNLOAD_DATA:
                progress = progressStatus.progress;
                // Progress 0 marks the start of the stage; higher values only update the bar.
                // Example: 0 calls downloadZip, then 40 calls updateProgress(40).
                if (progress == 0) {
                    if (updatesInterface != null) {
                        updatesInterface.downloadZip();
                    }
                } else if (updatesInterface != null) {
                    updatesInterface.updateProgress(progress);
                }
                break;
            case UpdateDb.STATUS_UNZIP_DATA:
                if (updatesInterface != null) {
                    updatesInterface.unzipFiles();
                }
                break;
            case UpdateDb.STATUS_DOWNLOAD_IMAGES:
                progress = progressStatus.progress;
                if (progress == 0) {
                    if (updatesInterface != null) {
                        updatesInterface.downloadImages();
                    }
                } else if (updatesInterface != null) {
                    updatesInterface.updateProgress(progress);
                }
                break;
        }
    }

    /**
     * Going back to idle lets a later startDownload subscribe again, for example after an error.
     */
    public void reset() {
        progressStatus = UpdateDb.ProgressStatus.setStatus(UpdateDb.STATUS_IDLE);
    }

    public void startDownload() {
        // A new UpdateDb is made on every call, even when the status check then skips the
        // subscription.
        updateDb = new UpdateDb(getContext());
        if (this.progressStatus.status == UpdateDb.STATUS_IDLE) {
            // sample forwards at most the newest status per 500 ms window, thinning bursts of
            // progress events. subscribeOn moves the work to the IO scheduler, and observeOn
            // delivers every callback on the main thread.
            downloadSubscription = updateDb.download().sample(500, TimeUnit.MILLISECONDS).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(this);
        }
    }
}
