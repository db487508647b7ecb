package app.download.rx;

import it.bradavel.mysilcaremote.model.WebApiResponse;
import it.bradavel.mysilcaremote.network.DownloadObp;

import java.io.File;
import java.io.FileNotFoundException;

import rx.Observable;
import rx.functions.Func1;

public final class ResponseToFileFunc implements Func1 {

    public final DownloadObp downloader;

    public ResponseToFileFunc(DownloadObp downloader) {
        this.downloader = downloader;
    }

    /**
     * A failed response becomes an error carrying its message, or an empty one when null. A null
     * or empty obp_file becomes FileNotFoundException. Otherwise that file is downloaded.
     */
    @Override
    public final Object call(Object param) {
        WebApiResponse response = (WebApiResponse) param;

        Throwable cause;
        if (!response.isSuccess()) {
            String error;
            if ((error = response.errors.error) == null) {
                error = "";
            }
            cause = new Throwable(error);
            return Observable.error(cause);
        } else if ((response.response.obp_file == null || response.response.obp_file.equals(""))) {
            cause = new FileNotFoundException();
            return Observable.error(cause);
        } else {
            File dir = new File(this.downloader.obpDir);
            dir.mkdirs();
            new File(dir, this.downloader.fileName);

            return this.downloader.downloadFile(response.response.obp_file);
        }
    }
}
