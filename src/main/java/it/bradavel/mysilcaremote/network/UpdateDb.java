/*
 * Checks a web API for newer database and image packages and, when it offers them, downloads each
 * zip, extracts it into the app's files directory and records the new version. download() returns
 * a deferred Observable whose subscription runs one update query and then calls downloadZip for
 * the database and for the images. downloadZip streams the file, emits ProgressStatus items for
 * stage and percentage, and hands over to unzipDbAndBin. The mStatus field is shared by these
 * steps: any step that fails sets STATUS_ERROR and calls onError, which skips the later steps and
 * suppresses onCompleted. When there is no connection, an existing local database gives an empty
 * stream and a missing one gives an error.
 */
package it.bradavel.mysilcaremote.network;

import android.content.Context;
import android.content.res.AssetManager;

import it.bradavel.mysilcaremote.activity.App;
import it.bradavel.mysilcaremote.bluetooth.BleManager;
import it.bradavel.mysilcaremote.data.Constants;
import it.bradavel.mysilcaremote.data.db.LogsStatsHelper;
import it.bradavel.mysilcaremote.interfaces.WebApiEndPointsInterface;
import it.bradavel.mysilcaremote.model.LogModel;
import it.bradavel.mysilcaremote.model.WebApiResponse;
import it.bradavel.mysilcaremote.utils.NativeLib;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.io.FileUtils;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import rx.Observable;
import rx.Subscriber;

public class UpdateDb {

    /**
     * The zip being written by the current download; each downloadZip call points it at a new
     * file.
     */
    private File tempDb;
    private ZipFile zipFile;
    /**
     * Stage codes are sent to subscribers in ProgressStatus.status. The error code 600 lies
     * between the image-unzip and completed codes, so numeric order is not stage order.
     */
    public static final int STATUS_IDLE = 0;
    public static final int STATUS_CHECK = 100;
    public static final int STATUS_DOWNLOAD_DATA = 200;
    public static final int STATUS_UNZIP_DATA = 300;
    public static final int STATUS_DOWNLOAD_IMAGES = 400;
    public static final int STATUS_UNZIP_IMAGES = 500;
    public static final int STATUS_COMPLETED = 700;
    public static final int STATUS_ERROR = 600;

    /**
     * download() reads this after each downloadZip call to decide whether to go on, so every
     * failure path has to set STATUS_ERROR here before calling onError.
     */
    private int mStatus = STATUS_IDLE;
    private String nameDbZip = "db.zip";
    private String nameImagesZip = "images.zip";
    private String TAG = getClass().getSimpleName();

    private Context mContext;
    /**
     * Ends with a slash so zip names can be appended directly. downloadZip builds the same path on
     * its own, and unzipDbAndBin relies on the two matching.
     */
    private String mTempDirectory;
    private String mDataPath;
    /**
     * Android's database location for the file. moveDbToDbFolder copies the extracted database
     * here from mDataPath.
     */
    private String mDbPath;

    /**
     * Sent with the update query and used to derive the zip password. It is replaced by the
     * Bluetooth device serial when that connection type is selected.
     */
    private String serial = "MINIKD_BRADAVEL";

    public UpdateDb(Context context) {

        mContext = context;
        mTempDirectory = mContext.getApplicationContext().getFilesDir().getAbsolutePath()+"/temp/";
        mDataPath = mContext.getApplicationContext().getFilesDir().getAbsolutePath();
        mDbPath = mContext.getDatabasePath("irke.sqlite").getPath();
        LogsStatsHelper.getInstance(mContext).getLastDbVersion();
        if(App.getInstance().isBluetoothTypeSelected()) {
            serial = BleManager.getInstance(mContext).getSerialNumber();
        }
    }

    /**
     * Nothing runs until subscription. The Retrofit and OkHttp calls inside are blocking, so the
     * work happens on the subscribing thread, and on Android that thread cannot be the main
     * thread.
     */
    public Observable<UpdateDb.ProgressStatus> download() {

        // Connectivity is checked once, when download() is called, not when the returned
        // observable is subscribed.
        if(CheckConnection.CheckConnectivity()) {
            return Observable.create(new Observable.OnSubscribe<ProgressStatus>() {
                @Override
                public void call(final Subscriber<? super ProgressStatus> subscriber) {

                    Retrofit mRetrofitApi = new Retrofit.Builder()
                            .baseUrl(NativeLib.getBaseUrl())
                            .addConverterFactory(GsonConverterFactory.create())
                            .client(getOkHttpClient())
                            .build();
                    WebApiEndPointsInterface waepi = mRetrofitApi.create(WebApiEndPointsInterface.class);

                    mStatus = STATUS_CHECK;
                    ProgressStatus.setStatus(STATUS_CHECK);
                    // Sends the serial, the stored database and image versions and the firmware
                    // version reported by BleManager. The response decides which packages are
                    // fetched.
                    Call<WebApiResponse> call = waepi.getUpdates(serial, LogsStatsHelper.getInstance(mContext).getLastDbVersion(), LogsStatsHelper.getInstance(mContext).getLastImagesVersion(), BleManager.getInstance(mContext).getFirmwareVersion());

                    try{

                        retrofit2.Response<WebApiResponse> res = call.execute();
                        if(res.isSuccessful()){
                            // A successful HTTP reply whose status is not "ok" is reported with
                            // the same WEB_API_DOWNLOAD_ERROR code as an HTTP failure.
                            if(res.body().status.equals("ok")){
                                // A null version means there is nothing new for that package. The
                                // database step runs first, and the images step is skipped if it
                                // set STATUS_ERROR.
                                if(res.body().response.database_version != null) {
                                    mStatus = STATUS_DOWNLOAD_DATA;
                                    ProgressStatus.setStatus(STATUS_DOWNLOAD_DATA);
                                    downloadZip(subscriber, STATUS_DOWNLOAD_DATA, STATUS_UNZIP_DATA, res.body().response.database_version, res.body().response.database_file, nameDbZip, true);
                                }
                                if(res.body().response.image_version != null && mStatus != STATUS_ERROR) {
                                    mStatus = STATUS_DOWNLOAD_IMAGES;
                                    ProgressStatus.setStatus(STATUS_DOWNLOAD_IMAGES);
                                    downloadZip(subscriber, STATUS_DOWNLOAD_IMAGES, STATUS_UNZIP_IMAGES, res.body().response.image_version, res.body().response.image_file, nameImagesZip, false);
                                }
                                // A failed step has already delivered onError from downloadZip or
                                // unzipDbAndBin. Completing as well would send a second terminal
                                // event.
                                if(mStatus != STATUS_ERROR) {
                                    mStatus = STATUS_IDLE;
                                    subscriber.onCompleted();
                                }
                            }
                            else{
                                mStatus = STATUS_ERROR;
                                subscriber.onError(new Throwable(String.valueOf(Constants.WEB_API_DOWNLOAD_ERROR)));
                            }
                        }
                        else{
                            mStatus = STATUS_ERROR;
                            subscriber.onError(new Throwable(String.valueOf(Constants.WEB_API_DOWNLOAD_ERROR)));
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                        mStatus = STATUS_ERROR;
                        // The error code becomes the message and the original exception is kept as
                        // the cause.
                        subscriber.onError(new Throwable(String.valueOf(Constants.WEB_API_DOWNLOAD_ERROR), e));
                    }
                }
            });
        }
        else{
            // Offline with a database already present, Observable.empty() completes at once so the
            // caller can go on. Without a database the caller gets ERROR_NO_CONNECTION.
            if(!checkIfDbIsAlreadyDownloaded()) {
                return Observable.error(new Throwable(String.valueOf(Constants.ERROR_NO_CONNECTION)));
            }
            else{
                return Observable.empty();
            }
        }
    }

    /**
     * Only tests whether a file exists at mDbPath; its content and version are not checked.
     */
    private boolean checkIfDbIsAlreadyDownloaded() {
        File db = new File(mDbPath);

        if(db.exists()){
            return true;
        }
        return false;
    }

    /**
     * Copies the bundled asset into the app's databases directory under the name irke.sqlite.
     * mkdir creates only the last directory level, and a failed copy may leave a partial file.
     */
    private void copyDbFromAssets() {

        AssetManager am = mContext.getAssets();
        InputStream inputStream = null;
        OutputStream outputStream = null;
        File outDir = new File(new StringBuilder("/data/data/").append(mContext.getPackageName()).append("/databases/").toString());

        if (!outDir.exists()) {
            outDir.mkdir();
        }

        try {

            inputStream = am.open("irke_test.sqlite");

            File inFile = new File(outDir, "irke.sqlite");
            outputStream = new FileOutputStream(inFile);
            copyFile(inputStream, outputStream);
        } catch (IOException e) {
            // a failed copy is ignored, the streams are closed below
        } finally {

            // close the input stream.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // close the output stream.
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private boolean dbAlreadyCopied() {

        File db = new File("/data/data/"+mContext.getPackageName()+"/databases/"+"irke.sqlite");
        if (db.exists()){
            return true;
        }
        return false;
    }

    /**
     * Copies in 1024-byte chunks until read returns -1. Neither stream is closed here; the caller
     * closes both.
     */
    private void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * Expects extraction to have put irke.sqlite at the root of mDataPath. The file is copied over
     * mDbPath and the source is then deleted. If the copy fails, the destination is deleted and
     * the exception rethrown, so unzipDbAndBin reports the error and no version is recorded.
     */
    private void moveDbToDbFolder() throws IOException {

        String dbPath = mDataPath + "/irke.sqlite";

        File source = new File(dbPath);
        File dest = new File(mDbPath);
        try {
            FileUtils.copyFile(source, dest);
            deleteFile(dbPath);
        } catch (IOException e) {
            e.printStackTrace();
            if(dest.exists()){
                dest.delete();
            }
            throw e;
        }
    }

    private void deleteFile(String path){
        File file  = new File(path);
        if(file.exists()){
            file.delete();
        }
    }

    /**
     * Returns false when the file is absent; the caller ignores the result.
     */
    private boolean deleteZip(String name) {

        File zip = new File(mTempDirectory + name);
        return zip.delete();
    }

    /**
     * Builds the socket factory from the platform's default trust managers (a null KeyStore
     * selects the default store) and passes the first one to OkHttp. Connect and read time out
     * after 30 seconds and write after 90. A setup failure is rethrown unchecked.
     */
    private static OkHttpClient getOkHttpClient() {
        try {
            final TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init((KeyStore) null);
            final TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();

            final SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, trustManagers, new java.security.SecureRandom());

            final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.sslSocketFactory(sslSocketFactory, (X509TrustManager) trustManagers[0]);
            OkHttpClient okHttpClient = builder
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(90, TimeUnit.SECONDS)
                    .build();
            return okHttpClient;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * On success mStatus is left unchanged for download() to check. On failure it is set to
     * STATUS_ERROR and onError is called. A log entry with "1" or "0" records the outcome for this
     * zip and version.
     */
    private void downloadZip(final Subscriber<? super ProgressStatus> subscriber, final int status, final int statusZip, final String version, String url, final String zip, final boolean isDb) {

        subscriber.onNext(ProgressStatus.setStatus(status));
        InputStream mInputSteam = null;
        OutputStream output = null;
        // The same directory as mTempDirectory. mkdirs is harmless when it already exists.
        File dir = new File(mContext.getFilesDir().getAbsolutePath()+"/temp/");
        dir.mkdirs();
        tempDb = new File(dir, zip);

        OkHttpClient client = getOkHttpClient();
        Request request = new Request.Builder()
                .url(url)
                .build();

        try {

            // If execute throws, no response exists, so the outer catch reports it. Inside the
            // inner try the response is known, so its body can be closed in the catch.
            Response response = client.newCall(request).execute();

            try {
                // A non-2xx reply is turned into an IOException so the inner catch logs it and
                // reports it like a stream failure.
                if(!response.isSuccessful()) {
                    throw new IOException("HTTP " + response.code());
                }
                mInputSteam = response.body().byteStream();
                output = new FileOutputStream(tempDb);

                long progress;
                // contentLength is -1 when the server sends no length, and progress then stays 0.
                // For example, 512000 bytes read of 1024000 gives 512000*100/1024000 = 50. The
                // product is computed as a long, so large files do not overflow int.
                long fileSize = response.body().contentLength();
                byte data[] = new byte[2048];
                long total = 0;
                int count = 0;
                while ((count = mInputSteam.read(data)) != -1) {
                    total += count;
                    progress = fileSize > 0 ? total*100/fileSize : 0;
                    // One progress item is sent per read, so consecutive items often carry the
                    // same percentage.
                    subscriber.onNext(ProgressStatus.setProgress(status, (int) progress));
                    output.write(data, 0, count);
                }

                output.flush();

                // The output is closed before extraction so the zip is complete on disk. The
                // finally block closes both streams again and ignores any errors.
                output.close();
                mInputSteam.close();
                // Success is logged once the download finishes and before extraction. An
                // extraction failure therefore leaves both a "1" log entry and an onError.
                LogsStatsHelper.getInstance(mContext).addLog(new LogModel("UPDATE",  zip+" - v."+version, "1", "stat"));
                response.body().close();

                subscriber.onNext(ProgressStatus.setStatus(statusZip));
                unzipDbAndBin(subscriber, isDb, zip, version);

            } catch (Exception e) {
                e.printStackTrace();
                LogsStatsHelper.getInstance(mContext).addLog(new LogModel("UPDATE", zip+" - v."+version, "0", "stat"));
                mStatus = STATUS_ERROR;
                subscriber.onError(e);
                response.body().close();
            } finally {
                // close quietly, the streams may already be closed
                if (mInputSteam != null) {
                    try {
                        mInputSteam.close();
                    } catch (IOException ignored) {
                    }
                }
                if (output != null) {
                    try {
                        output.close();
                    } catch (IOException ignored) {
                    }
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
            LogsStatsHelper.getInstance(mContext).addLog(new LogModel("UPDATE", zip+" - v."+version, "0", "stat"));
            mStatus = STATUS_ERROR;
            subscriber.onError(e);
        }
    }

    private void unzipDbAndBin(Subscriber<? super ProgressStatus> subscriber, boolean isDb, String zip, String version) {
        try {

            // This path must match the file downloadZip wrote, which is built as the same temp
            // directory plus the zip name.
            zipFile = new ZipFile(mTempDirectory+zip);

            // A password is set only for encrypted archives. It is derived from the serial, so a
            // serial that does not fit the archive makes extractAll throw ZipException.
            if(zipFile.isEncrypted()){
                zipFile.setPassword(NativeLib.getZipPassword(serial).trim());
            }

            // Extracts into the root of the files directory and overwrites files with the same
            // names. Image files stay there, and the database is moved afterwards.
            zipFile.extractAll(mDataPath);

            // The zip is deleted before the database move, so a failed move still removes the
            // download.
            deleteZip(zip);

            // A version is recorded only after its files are in place. The next update query sends
            // it as the last version.
            if(isDb){
                moveDbToDbFolder();
                LogsStatsHelper.getInstance(mContext).addDbVersion(version);
            }
            else {
                LogsStatsHelper.getInstance(mContext).addImagesVersion(version);
            }

        } catch (ZipException | IOException e) {
            e.printStackTrace();
            mStatus = STATUS_ERROR;
            subscriber.onError(e);
        }
    }

    /**
     * One progress event. Each factory returns a new instance, and fields it does not set keep the
     * default 0.
     */
    public static class ProgressStatus {

        public int status;
        public int error;
        public int progress;

        public static ProgressStatus setProgress(int status, int progress) {
            ProgressStatus progressStatus = new ProgressStatus();
            progressStatus.status = status;
            progressStatus.progress = progress;
            return progressStatus;
        }

        public static ProgressStatus setError(int status, int error) {
            ProgressStatus progressStatus = new ProgressStatus();
            progressStatus.status = status;
            progressStatus.error = error;
            return progressStatus;
        }

        public static ProgressStatus setStatus(int status) {
            ProgressStatus progressStatus = new ProgressStatus();
            progressStatus.status = status;
            return progressStatus;
        }
    }

    /**
     * Callbacks that match the update stages, plus percentage progress, completion and an error
     * code.
     */
    public interface UpdatesInterface {
        void checkForUpdates();
        void updateProgress(int progress);
        void downloadCompleted();
        void errorUpdate(int error);
        void downloadZip();
        void unzipFiles();
        void downloadImages();
    }
}
