/*
 * Checks how a server error key turns into an error code. RegistrationResultFunc turns a failed
 * WebApiResponse into an Observable error, and MainErrorHandler parses that error's message as an
 * int and passes it to MainActivity.error. The helpers build a response with a status and an error
 * key, run a function on it, and read the message of the first error event.
 */
package it.bradavel.mysilcaremote.data;

import static org.junit.Assert.assertEquals;

import app.download.rx.RegistrationResultFunc;
import app.listeners.keydetail.MainErrorHandler;

import it.bradavel.mysilcaremote.activity.MainActivity;
import it.bradavel.mysilcaremote.model.ErrorModel;
import it.bradavel.mysilcaremote.model.ResponseModel;
import it.bradavel.mysilcaremote.model.WebApiResponse;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rx.Observable;
import rx.functions.Func1;
import rx.observers.TestSubscriber;

@RunWith(RobolectricTestRunner.class)
public class WebApiErrorKeysTest {

    /**
     * Both response and errors are non-null; only the status and the error key vary between calls.
     */
    private static WebApiResponse response(String status, String errorKey) {
        WebApiResponse r = new WebApiResponse();
        r.status = status;
        r.response = new ResponseModel();
        r.errors = new ErrorModel();
        r.errors.error = errorKey;
        return r;
    }

    private static TestSubscriber<Object> run(Func1<WebApiResponse, ? extends Observable<?>> func, WebApiResponse r) {
        TestSubscriber<Object> ts = new TestSubscriber<>();
        func.call(r).subscribe(ts);
        return ts;
    }

    private static String errorText(Func1<WebApiResponse, ? extends Observable<?>> func, String key) {
        // get(0) throws if the observable ended without an error, so a key that does not fail
        // would make the test fail here.
        return run(func, response("fail", key)).getOnErrorEvents().get(0).getMessage();
    }

    @Test
    public void errorHandlerParsesCodeElseZero() {
        List<Integer> codes = new ArrayList<>();
        // The anonymous subclass records the codes instead of showing any dialog.
        MainErrorHandler handler = new MainErrorHandler(new MainActivity() {
            @Override
            public void error(int code) {
                codes.add(code);
            }
        });
        handler.call(new Throwable(errorText(RegistrationResultFunc.instance, "device.confirm_email")));
        handler.call(new Throwable(errorText(RegistrationResultFunc.instance, "unknown.key")));
        handler.call(new Throwable());
        // The known key gives 2; the unknown key and a Throwable without a message both give 0.
        assertEquals("[2, 0, 0]", codes.toString());
    }
}
