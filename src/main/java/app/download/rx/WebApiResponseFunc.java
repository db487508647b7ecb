/*
 * Rx check that passes a successful web API response through unchanged and turns any other into an
 * error with the Constants text for its error code, or "null" if there is none.
 */
package app.download.rx;

import it.bradavel.mysilcaremote.data.Constants;
import it.bradavel.mysilcaremote.model.WebApiResponse;

import rx.Observable;
import rx.functions.Func1;

public final class WebApiResponseFunc implements Func1<WebApiResponse, Observable<WebApiResponse>> {

    public static final WebApiResponseFunc instance = new WebApiResponseFunc();

    @Override
    public final Observable<WebApiResponse> call(WebApiResponse rsp) {
        return rsp.isSuccess() ? Observable.just(rsp) :
                Observable.error(new Throwable(String.valueOf(Constants.mapErrorsWebApi.get(rsp.errors.error))));
    }
}
