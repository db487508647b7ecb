/*
 * Fetches news from the web API and stores it in the local Room database. The constructor picks
 * the serial and builds the Retrofit service, and execute sends the request asynchronously. A
 * non-empty news list is copied and handed to SaveNewsToDb. That task inserts each item on a
 * background thread and records the newest stored date for the next request. It then dismisses the
 * progress dialog and calls the callback. The callback runs only after a save; a failed request, a
 * missing body or response, or an empty list only dismisses the dialog.
 */
package it.bradavel.mysilcaremote.network;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import it.bradavel.mysilcaremote.activity.App;
import it.bradavel.mysilcaremote.bluetooth.BleManager;
import it.bradavel.mysilcaremote.data.room.entity.News;
import it.bradavel.mysilcaremote.interfaces.WebApiEndPointsInterface;
import it.bradavel.mysilcaremote.model.NewsResponse;
import it.bradavel.mysilcaremote.utils.NativeLib;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class DownloadNews {

	public interface DownloadDoneInterface {
		public void ok( );
    }

    public Context					context;

    private DownloadDoneInterface   mCallback;
    
    public ProgressDialog       progressDialog;

    private WebApiEndPointsInterface mApiService;
    /**
     * Default serial, kept unless a Bluetooth device type is selected, in which case the
     * constructor uses the serial reported by BleManager.
     */
    private String                   serial = "MINIKD_BRADAVEL";


    public DownloadNews( Context context, ProgressDialog pd, DownloadDoneInterface callback ) {
        this.context = context;
        this.progressDialog = pd;
        this.mCallback = callback;



        if ( App.getInstance().isBluetoothTypeSelected() ) {
            serial = BleManager.getInstance( context ).getSerialNumber();
        }

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl( NativeLib.getBaseUrl( ) )
                .addCallAdapterFactory( RxJavaCallAdapterFactory.create() )
                .addConverterFactory( GsonConverterFactory.create() )
                .build();

        mApiService = retrofit.create( WebApiEndPointsInterface.class );

    }

    public void execute() {
        // The request carries the serial, the last saved news date and the device language
        // upper-cased, e.g. "it" is sent as "IT".
        Call < NewsResponse > retrofitCall = mApiService.getNews( serial, App.getInstance().getLastDateNews( ), Locale.getDefault( ).getLanguage( ).toUpperCase( ) );
        retrofitCall.enqueue( new Callback < NewsResponse >() {

            @Override
            public void onFailure( Call < NewsResponse > call, Throwable t ) {
                t.printStackTrace();
                // The progress dialog given to the constructor must be non-null, because every
                // outcome dismisses it.
                progressDialog.dismiss( );
            }

            @Override
            public void onResponse( Call < NewsResponse > call, Response < NewsResponse > response ) {
                // An error status or a body without a response is handled as a failure.
                if ( response.body( ) == null || response.body( ).getResponse( ) == null ) {
                    progressDialog.dismiss( );
                    return;
                }
                List < News > newsList = response.body( ).getResponse( ).getNews( );

                if ( newsList.size( ) > 0 )
                    new SaveNewsToDb( ).execute( new ArrayList < News >( newsList ) );
                else 
                    progressDialog.dismiss( );
            }
        } );
    }

    public class SaveNewsToDb extends AsyncTask < ArrayList < News >, Integer, Boolean > {

        @Override
        public Boolean doInBackground( ArrayList < News >... params ) {
            for ( int i = 0; i < params[0].size( ); i++ ) {
                App.getInstance( ).getDatabase( ).mNewsDao( ).insertNews( params[0].get( i ) );
            }
            // The date saved for the next request is the maximum over every news row in the
            // database, not only over this batch.
            long maxDate = App.getInstance( ).getDatabase( ).mNewsDao( ).getMaxDate( );
            App.getInstance( ).setLastDateNews( String.valueOf( maxDate ) );
            return true;
        }

        @Override
        public void onPostExecute( Boolean b ) {
            // onPostExecute runs on the main thread, so the dialog is dismissed and the callback
            // is notified there.
            notifyDone( );
        }
        
        
        public void notifyDone( ) {
            progressDialog.dismiss( );
            mCallback.ok( );
        }

    }
}
