/*
 * Obtains an OBP file for a given file name and keeps it in an obp folder under the app's private
 * files directory. getObp requests it from the web API with the device serial, the file name and
 * the device language, and passes the result through ResponseToFileFunc. downloadFile wraps a URL
 * in an Observable created by FileDownloadOnSubscribe. Both helpers receive this instance, so its
 * public fields context, obpDir, fileName and retrofit are available to them. downloadObpFile
 * streams an HTTP response body into obpDir/fileName. When there is no connection and no obp
 * folder yet, execute shows a dialog whose retry button calls execute again.
 */
package it.bradavel.mysilcaremote.network;

import android.app.Activity;
import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import app.download.rx.DownloadErrorDialogTask;
import app.download.rx.FileDownloadOnSubscribe;
import app.download.rx.NoOpClickListener;
import app.download.rx.ResponseToFileFunc;

import it.bradavel.mysilcaremote.R;
import it.bradavel.mysilcaremote.activity.App;
import it.bradavel.mysilcaremote.bluetooth.BleManager;
import it.bradavel.mysilcaremote.interfaces.WebApiEndPointsInterface;
import it.bradavel.mysilcaremote.utils.DialogErrors;
import it.bradavel.mysilcaremote.utils.NativeLib;

import java.io.File;
import java.util.Locale;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import rx.Observable;

public class DownloadObp implements DialogErrors.OnClickDialogInterface {

    private String TAG = getClass( ).getSimpleName( );

    public interface DownloadObpInterface {
        public void downloadObpOk( );

        public void downloadObpError( );
    }

    public Context             context;
    public DialogErrors        dialogErrors;
    public String              obpDir;
    public String              fileName;

    private WebApiEndPointsInterface mApiService;

    public Retrofit retrofit;

    public DownloadObp( Context context, String fileName ) {
        this.context = context;
        this.fileName = fileName;

        // The path ends with a slash, so a file name appended directly gives a full path, e.g.
        // <filesDir>/obp/<fileName>.
        obpDir = this.context.getFilesDir( ).getAbsolutePath( ) + "/obp/";

        retrofit = new Retrofit.Builder()
                .baseUrl( NativeLib.getBaseUrl() )
                .addCallAdapterFactory( RxJavaCallAdapterFactory.create( ) )
                .addConverterFactory( GsonConverterFactory.create() )
                .build();
        mApiService = retrofit.create( WebApiEndPointsInterface.class );
        dialogErrors = new DialogErrors( this.context, this );

    }

    /**
     * Uses a blocking OkHttp call on the calling thread, so it must run off the main thread.
     */
    private void downloadObpFile( String fileUrl ) {
        OkHttpClient client = new OkHttpClient();

        Request request = new Request.Builder()
                .url( fileUrl )
                .build();

        Response response;
        try {
            response = client.newCall( request ).execute( );

            File obpFolder = new File( obpDir );

            // mkdirs creates the obp folder and any missing parents, and does nothing when they
            // already exist.
            obpFolder.mkdirs();

            BufferedSink sink = Okio.buffer( Okio.sink( new File( obpFolder, fileName ) ) );

            Source source = response.body( ).source( );

            // Each read moves up to 2048 bytes from the body straight into the sink's buffer,
            // until the source returns -1 at end of stream.
            while ( source.read( sink.buffer( ), 2048 ) != -1 ) {
            }

            sink.writeAll( source );
            // The bytes read into the sink's buffer are written to the file only when the sink is
            // flushed, which close does here.
            sink.close( );

            response.body( ).close( );

            throw null;

        } catch ( Exception e ) {
            e.printStackTrace( );
            throw null;
        }
    }

    private void execute( ) {
        // Only the offline case is handled. If the obp folder does not exist, the user sees a
        // dialog whose retry button calls execute again.
        if ( !CheckConnection.CheckConnectivity( ) ) {
            File file = new File( obpDir );
            if ( file.exists( ) ) {
               throw null;
            } else
                showDialog( );
        }
    }

    private String getLanguage( ) {
        return Locale.getDefault( ).getLanguage( );
    }

    private void showDialog( ) {
        new AlertDialog.Builder( context )
                .setTitle( R.string.title_error )
                .setMessage( R.string.dialog_no_connection )
                .setPositiveButton( R.string.action_retry, ( dialog, which ) -> execute( ) )
                .setNegativeButton( R.string.btn_cancel_new, NoOpClickListener.instance )
                .show( );
    }

    private void showError( ) {
        ( (Activity)context ).runOnUiThread( new DownloadErrorDialogTask( this ) );
    }

    public Observable < String > getObp( ) {

        String serial = "MINIKD_BRADAVEL";
        // Without a selected Bluetooth device type, the fixed default serial is sent instead of
        // the device's own serial.
        if ( App.getInstance().isBluetoothTypeSelected() ) {
            serial = BleManager.getInstance( App.getContext() ).getSerialNumber();
        }

        // The language is the plain locale code, not upper-cased as in the news request.
        return mApiService.getObp( serial, fileName, getLanguage( ) )
                .flatMap( new ResponseToFileFunc( this ) );
    } 

    public Observable < String > downloadFile( String fileUrl ) {
        return Observable.create( new FileDownloadOnSubscribe( this, fileUrl ) );
    }

    @Override
    public void onNegativeButton( int id ) {
      throw null;
    }

    @Override
    public void onPositiveButton( int id ) {
       throw null;
    }
}
