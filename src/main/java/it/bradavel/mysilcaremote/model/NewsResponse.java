/*
 * Gson mapping of a reply that has a "response" object and an "errors" object. @SerializedName
 * ties each field to its JSON key, and a key missing from the JSON leaves its field null.
 */
package it.bradavel.mysilcaremote.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class NewsResponse {
    @SerializedName("response")
    @Expose
    private ListNewsResponse response;
    @SerializedName("errors")
    @Expose
    private ErrorModel errors;

    public ListNewsResponse getResponse() {
        return response;
    }

    public void setResponse(ListNewsResponse response) {
        this.response = response;
    }

    public ErrorModel getErrors() {
        return errors;
    }

    public void setErrors(ErrorModel errors) {
        this.errors = errors;
    }
}
