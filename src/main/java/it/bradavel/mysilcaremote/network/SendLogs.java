/*
 * Uploads stored logs and then stats to the web API as pipe-separated CSV files, with a progress
 * dialog shown throughout. The constructor shows the dialog and starts uploadLogs with "log". When
 * the server answers with status "ok", the same method runs again with "stat", and sendLogOk is
 * called only after the stat upload succeeds. A CSV write error, a network failure, a non-2xx
 * reply or a status other than "ok" dismisses the dialog and reports WEB_API_UPLOAD_ERROR. Both
 * rounds write the same local file, log.csv in the files directory, and each round overwrites it.
 */
package it.bradavel.mysilcaremote.network;

import android.app.ProgressDialog;
import android.content.Context;

import com.google.gson.Gson;
import com.opencsv.CSVWriter;

import it.bradavel.mysilcaremote.R;
import it.bradavel.mysilcaremote.activity.App;
import it.bradavel.mysilcaremote.bluetooth.BleManager;
import it.bradavel.mysilcaremote.data.Constants;
import it.bradavel.mysilcaremote.data.db.LogsStatsHelper;
import it.bradavel.mysilcaremote.model.LogModel;
import it.bradavel.mysilcaremote.model.WebApiResponse;
import it.bradavel.mysilcaremote.utils.NativeLib;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class SendLogs {

    public ArrayList <LogModel> logs;
    public Context              context;

    public SendLogInterface     callback;

    public Gson     gson;

    public ProgressDialog progressDialog;

    public RequestBody requestBody;
    /**
     * Content type of the CSV part in the multipart upload.
     */
    public MediaType   mediaType = MediaType.parse( "text/csv" );

    public OkHttpClient client;


    public SendLogs( Context context, SendLogInterface callback  ) {

        this.context = context;
        this.callback = callback;
        client = new OkHttpClient( );

        gson = new Gson( );
        progressDialog = new ProgressDialog( this.context );
        progressDialog.setIndeterminate( true );
        progressDialog.setMessage( this.context.getString( R.string.pd_send_logs ) );
        progressDialog.show( );

        // Creating an instance starts the upload at once; the class has no separate start method.
        uploadLogs( "log" );
    }

    private String TAG = getClass( ).getSimpleName( );

    private void uploadLogs( String type ) {

        // The type chooses which rows LogsStatsHelper returns; this class uses "log" and "stat".
        logs = LogsStatsHelper.getInstance( context ).getLogsForSend( type );

        String fileName = "log.csv";

        File file = new File( context.getFilesDir( ), fileName );
        CSVWriter writer;
        try {
            // Passing false to FileWriter truncates any earlier file. The separator is '|', with
            // the library's default quote, escape and line end, so a row reads like
            // "date"|"method"|"params"|"result".
            writer = new CSVWriter( new FileWriter( file, false ), '|', CSVWriter.DEFAULT_QUOTE_CHARACTER, CSVWriter.DEFAULT_ESCAPE_CHARACTER, CSVWriter.DEFAULT_LINE_END );

            List < String[] > data = new ArrayList <>();

            for ( LogModel o : logs ) {

                // Each log becomes one row with four columns in this order: date, method name,
                // params, result.
                data.add( new String[] { o.getDate( ), o.getMethodName( ), o.getParams( ), o.getResult( ) } );

            }

            writer.writeAll( data );
            writer.close( );

        } catch ( IOException e ) {
            e.printStackTrace( );
            progressDialog.dismiss( );
            callback.sendLogError( Constants.WEB_API_UPLOAD_ERROR );
            return;
        }

        String uploadFilename = "log.csv";
        // Only the name sent to the server changes, to sts.csv for any type other than "log"; the
        // local file stays log.csv.
        if ( !type.equals( "log" ) ) {
            uploadFilename = "sts.csv";
        }

        String serial = "MINIKD_BRADAVEL";
        if ( App.getInstance().isBluetoothTypeSelected() ) {
            serial = BleManager.getInstance( App.getContext() ).getSerialNumber();
        }

        requestBody = new MultipartBody.Builder( )
                .setType( MultipartBody.FORM )
                .addFormDataPart( "serialNumber", serial )
                .addFormDataPart( "file", uploadFilename, RequestBody.create( mediaType, file ) )
                .addFormDataPart( "type", type )
                .build( );

        Request request = new Request.Builder( )
                .url( NativeLib.getBaseUrl( ) + "api/v1/file/upload" )
                .post( requestBody )
                .build( );

        // OkHttp runs these callbacks on a background thread, not on the main thread.
        client.newCall( request ).enqueue( new Callback( ) {
            @Override
            public void onFailure( Call call, IOException e ) {
                progressDialog.dismiss( );
                callback.sendLogError( Constants.WEB_API_UPLOAD_ERROR );
            }

            @Override
            public void onResponse( Call call, Response response ) throws IOException {
                if ( response.isSuccessful( ) ) {
                    // The body is parsed straight from its character stream into a WebApiResponse.
                    WebApiResponse ar = gson.fromJson( response.body( ).charStream( ), WebApiResponse.class );
                    if ( ar.status.equals( "ok" ) ) {
                        // the "log" upload is followed by the "stat" upload
                        if ( type.equals( "stat" ) ) {
                            progressDialog.dismiss( );
                            SendLogs.this.callback.sendLogOk( );
                        } else {
                            // The stat upload starts only after the log upload is confirmed, and
                            // the progress dialog stays open across both rounds.
                            SendLogs.this.uploadLogs( "stat" );
                        }
                    } else {
                        progressDialog.dismiss( );
                        callback.sendLogError( Constants.WEB_API_UPLOAD_ERROR );
                    }
                } else {
                    progressDialog.dismiss( );
                    callback.sendLogError( Constants.WEB_API_UPLOAD_ERROR );
                }
                // Closing the response releases its connection after whichever branch ran.
                response.close( );
            }
        } );
    }

    /**
     * Every error call in this class passes Constants.WEB_API_UPLOAD_ERROR as the message id.
     */
    public interface SendLogInterface {
        public void sendLogOk( );

        public void sendLogError( int messageId );
    }
}
