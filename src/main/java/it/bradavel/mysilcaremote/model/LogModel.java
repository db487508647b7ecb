/*
 * Log entry with a method name, parameters, a result, a type and a timestamp string. Three
 * constructors stamp the current time through setDate. The fourth takes the date as given, leaves
 * type null and never reads its server flag.
 */
package it.bradavel.mysilcaremote.model;

import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.Locale;

public class LogModel {
    public String methodName;
    public String result;
    /**
     * Every constructor overwrites this default, so a null params argument still leaves the field
     * null.
     */
    public String params = "";
    public String type;
    public String date;

    /**
     * Appends the value after a space. For example, methodName "read" and value 5 give "read 5".
     */
    public LogModel(String methodName, int value, String params, String result, String type) {
        this.methodName = methodName + " " + value;
        this.params = params;
        this.result = result;
        this.type = type;
        this.setDate();
    }

    /**
     * A byte prints as signed decimal, so a byte holding -1 gives "name -1", not a value above
     * 127.
     */
    public LogModel(String methodName, byte value, String params, String result, String type) {
        this.methodName = methodName + " " + value;
        this.params = params;
        this.result = result;
        this.type = type;
        this.setDate();
    }

    public LogModel(String methodName, String params, String result, String type) {
        this.methodName = methodName;
        this.params = params;
        this.result = result;
        this.type = type;
        this.setDate();
    }

    public LogModel(String date, String methodName, String params, String result, boolean server) {
        this.methodName = methodName;
        this.params = params;
        this.result = result;
        this.date = date;
    }


    public String getMethodName() {
        // String.valueOf turns a null methodName into the text "null" rather than returning null.
        return String.valueOf(methodName);
    }


    public String getParams() {
        return params;
    }


    public String getResult() {
        return result;
    }

    public String getType() {
        return type;
    }

    private void setDate() {
        Calendar cl = Calendar.getInstance(Locale.ENGLISH);
        cl.setTimeInMillis(System.currentTimeMillis());

        // The pattern yields 14 digits running from year to second on a 24-hour clock, and the
        // literal "000" makes 17 characters in all.
        this.date = DateFormat.format("yyyyMMddHHmmss", cl).toString() + "000";
    }

    public String getDate() {
        return this.date;
    }
}
