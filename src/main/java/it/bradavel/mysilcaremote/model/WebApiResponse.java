package it.bradavel.mysilcaremote.model;

/**
 * Permette di rappresentare la risposta di ritorno dalla chiamata di un WebService
 */
public class WebApiResponse {

    public static final String STATUS_OK = "ok";
    public static final String STATUS_FAIL = "fail";

    public String status;
    public ResponseModel response;
    public ErrorModel errors;

    /**
     * A null status is an error. Any other value, such as "OK" in capitals, counts as neither
     * error nor success.
     */
    public boolean isError() {
        return status == null || STATUS_FAIL.equals(status.trim());
    }

    public boolean isSuccess() {
        return status != null && STATUS_OK.equals(status.trim());
    }
}
