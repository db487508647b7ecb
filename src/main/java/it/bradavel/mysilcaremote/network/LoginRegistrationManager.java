/*
 * Exposes the web API calls that check and submit device registration as RxJava Observables. The
 * Retrofit service is built once in the constructor against the base URL from NativeLib. Only the
 * application context is kept, so the manager holds no reference to an activity.
 * checkDeviceRegistrationStatus queries with the serial that BleManager reports and maps the reply
 * with RegistrationResultFunc. registerDevice sends the form fields and maps the reply with
 * WebApiResponseFunc.
 */
package it.bradavel.mysilcaremote.network;

import android.content.Context;

import app.download.rx.RegistrationResultFunc;
import app.download.rx.WebApiResponseFunc;

import it.bradavel.mysilcaremote.bluetooth.BleManager;
import it.bradavel.mysilcaremote.interfaces.WebApiEndPointsInterface;
import it.bradavel.mysilcaremote.model.RegistrationFormModel;
import it.bradavel.mysilcaremote.model.WebApiResponse;
import it.bradavel.mysilcaremote.utils.NativeLib;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import rx.Observable;

public class LoginRegistrationManager {

    private final String TAG = getClass().getSimpleName();

    private Context                  mContext;
    private WebApiEndPointsInterface mApiService;


    public LoginRegistrationManager( Context context ) {
        mContext = context.getApplicationContext();



        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl( NativeLib.getBaseUrl( ) )
                .addCallAdapterFactory( RxJavaCallAdapterFactory.create() )
                .addConverterFactory( GsonConverterFactory.create() )
                .build();
        mApiService = retrofit.create( WebApiEndPointsInterface.class );


    }

    public Observable < Boolean > checkDeviceRegistrationStatus() {
        String serial = BleManager.getInstance( mContext ).getSerialNumber();
        // take(1) keeps only the first emission of the API call before flatMap turns it into the
        // result stream.
        return mApiService.getRegistrationStatus( serial )
                .take(1)
                .flatMap( RegistrationResultFunc.instance );
    }


    public Observable < WebApiResponse > registerDevice( RegistrationFormModel model ) {
        return mApiService.registerDevice(

                        model.getName(),
                        model.getSurname(),
                        model.getEmail(),
                        model.getCompany(),
                        model.getAddress(),
                        model.getCountry(),
                        model.getCity(),
                        model.getSerialNumber().toUpperCase(),
                        model.getPrivacy()

                )
                .take(1)
                .flatMap( WebApiResponseFunc.instance );
    }



}
