/*
 * Rx subscription body that downloads a URL with OkHttp on the subscribing thread and saves the
 * body under the downloader's obp directory with its file name. The subscriber gets the saved file
 * path and then completion, or a single error for a failed status or any I/O failure.
 */
package app.download.rx;

import it.bradavel.mysilcaremote.network.DownloadObp;

import java.io.File;
import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

import rx.Observable;
import rx.Subscriber;

public final class FileDownloadOnSubscribe implements Observable.OnSubscribe<String> {
    public final DownloadObp downloader;
    public final String url;

    public FileDownloadOnSubscribe(DownloadObp downloader, String url) {
        this.downloader = downloader;
        this.url = url;
    }

    @Override
    public final void call(Subscriber<? super String> observer) {
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(this.url).build();
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                // A non-2xx status becomes an exception so it reaches the catch and onError; a
                // 404, for example, gives the message "HTTP 404".
                throw new IOException("HTTP " + response.code());
            }
            File dir = new File(this.downloader.obpDir);
            // The mkdirs result is ignored, so if the directory can't be made, opening the file
            // sink fails and goes to onError.
            dir.mkdirs();
            File file = new File(dir, this.downloader.fileName);
            BufferedSink sink = Okio.buffer(Okio.sink(file));
            Source source = response.body().source();
            try {
                // read the whole body into the sink's buffer
                while (source.read(sink.buffer(), 2048L) != -1L) {}
                sink.writeAll(source);
            } finally {
                // Closing flushes the buffered body to the file, and it runs even when reading
                // fails.
                sink.close();
            }
            response.body().close();
            observer.onNext(file.getPath());
            observer.onCompleted();
        } catch (Exception e) {
            e.printStackTrace();
            observer.onError(e);
        }
    }
}
