/*
 * Rx step that turns a web API response into the download of its obp file. A failed response, or a
 * null or empty file name, becomes an error. Otherwise it creates the downloader's obp directory
 * and returns the downloader's observable for that file.
 */
package app.download.rx;

import it.bradavel.mysilcaremote.model.WebApiResponse;
import it.bradavel.mysilcaremote.network.DownloadObp;

import java.io.File;
import java.io.FileNotFoundException;

import rx.Observable;
import rx.functions.Func1;

public final class ResponseToFileFunc implements Func1<WebApiResponse, Observable<String>> {

    public final DownloadObp downloader;

    public ResponseToFileFunc(DownloadObp downloader) {
        this.downloader = downloader;
    }

    @Override
    public final Observable<String> call(WebApiResponse response) {
        if (!response.isSuccess()) {
            String error;
            // A missing error text still produces an error, only with an empty message.
            if ((error = response.errors.error) == null) {
                error = "";
            }
            return Observable.error(new Throwable(error));
        } else if (response.response.obp_file == null || response.response.obp_file.equals("")) {
            // Reached when obp_file is null or empty, so no download is started.
            return Observable.error(new FileNotFoundException());
        } else {
            File dir = new File(this.downloader.obpDir);
            dir.mkdirs();

            return this.downloader.downloadFile(response.response.obp_file);
        }
    }
}
