/*
 * Retrofit service for the web API, covering device registration, OBP files, news, update status
 * and zip download, with paths relative to the client's base URL. Registration and OBP calls
 * return RxJava Observables. News, update status and the zip download return Call objects that the
 * caller runs itself.
 */
package it.bradavel.mysilcaremote.interfaces;

import it.bradavel.mysilcaremote.model.NewsResponse;
import it.bradavel.mysilcaremote.model.WebApiResponse;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Streaming;

import rx.Observable;

public interface WebApiEndPointsInterface {

    @GET("api/v1/registration/status")
    Observable<WebApiResponse> getRegistrationStatus(@Query("serialNumber") String serialNumber);

    /**
     * FormUrlEncoded sends the fields as a form body, and Retrofit skips any field whose value is
     * null, including a null acceptPrivacy.
     */
    @FormUrlEncoded
    @POST("api/v1/registration/set")
    Observable<WebApiResponse> registerDevice(
            @Field("name") String name,
            @Field("surname") String surname,
            @Field("email") String email,
            @Field("companyname") String companyName,
            @Field("address") String address,
            @Field("country") String country,
            @Field("city") String city,
            @Field("serial_number") String serialNumber,
            @Field("accept_privacy") Boolean acceptPrivacy
    );

    @GET("api/v1/file/obp")
    Observable<WebApiResponse> getObp(
            @Query("serialNumber") String serialNumber,
            @Query("obp") String obp,
            @Query("lang") String language
    );

    /**
     * Query keys are sent exactly as written, case included, so they must match the server's
     * parameter names.
     */
    @GET("api/v1/update/news")
    Call<NewsResponse> getNews(
            @Query("serialNumber") String serialNumber,
            @Query("LastNewsRecieved") String lastNewsReceived,
            @Query("Language") String language
    );

    @GET("api/v1/update/status")
    Call<WebApiResponse> getUpdates (
            @Query("serialNumber") String serialNumber,
            @Query("db_version") String dbVersion,
            @Query("img_version") String imageVersion,
            @Query("fw_version") String firmwareVersion
    );

    /**
     * Streaming leaves the zip body unbuffered, so the caller can write it to disk piece by piece
     * instead of holding it all in memory; fileUrl fills the whole relative path.
     */
    @Streaming
    @GET("{zipfile}")
    Call<ResponseBody> getZipFile(@Path("zipfile") String fileUrl);

}
