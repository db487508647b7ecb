/*
 * Rx step that maps a web API response to its registration flag. A successful response emits the
 * flag, and any other becomes an error whose message is the Constants text for its error code, or
 * "null" when that code has no entry.
 */
package app.download.rx;

import it.bradavel.mysilcaremote.data.Constants;
import it.bradavel.mysilcaremote.model.WebApiResponse;

import rx.Observable;
import rx.functions.Func1;

public final class RegistrationResultFunc implements Func1<WebApiResponse, Observable<Boolean>> {

    public static final RegistrationResultFunc instance = new RegistrationResultFunc();

    @Override
    public final Observable<Boolean> call(WebApiResponse rsp) {
        return rsp.isSuccess() ? Observable.just(rsp.response.registration) :
                Observable.error(new Throwable(String.valueOf(Constants.mapErrorsWebApi.get(rsp.errors.error))));
    }
}
