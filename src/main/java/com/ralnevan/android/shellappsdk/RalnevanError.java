/*
 * Represents an SDK error as a numeric code, a text description and an optional cause, built
 * directly, from an ErrorMap entry, from a server error response or from a caught Throwable. The
 * constants mix HTTP status values with SDK-specific codes from 10002 upward, and toString joins
 * code and description.
 */
package com.ralnevan.android.shellappsdk;

import com.ralnevan.android.shellappsdk.request.ErrorResponse;
import com.ralnevan.android.shellappsdk.util.ErrorMap;

import jp.obtarel.nbpfshellappsdk.http.util.HttpStatusException;

import org.json.JSONException;

public class RalnevanError {
    public static final int BAD_REQUEST = 400;
    public static final int GENERIC_ERROR = 500;
    public static final int ILLEGAL_STATE = 10012;
    public static final int INVALID_DATA = 10004;
    public static final int NETWORK_UNAVAILABLE = 10002;
    public static final int NOT_FOUND = 404;
    public static final int PERMISSION_DENIED = 403;
    public static final int SERVER_UNEXPECTED_RESPONSE = 10010;
    public static final int UNAUTHORIZED = 401;
    private Throwable cause;
    private int code;
    private String description;

    /**
     * Leaves code at 0 and description and cause null.
     */
    public RalnevanError() {
    }

    public RalnevanError(int code, String description) {
        this(code, description, null);
    }

    public RalnevanError(int code, String description, Throwable cause) {
        this.code = code;
        this.description = description;
        this.cause = cause;
    }

    /**
     * No cause is stored here, so getCause returns null.
     */
    public RalnevanError(ErrorMap errorMap) {
        this.code = errorMap.getCode();
        this.description = errorMap.getDescription();
    }

    public RalnevanError(ErrorMap errorMap, Throwable cause) {
        this.code = errorMap.getCode();
        this.description = errorMap.getDescription();
        this.cause = cause;
    }

    /**
     * Only two server error strings get specific codes; anything else, a null error included,
     * becomes 500. The description keeps both parts, so "invalid_request" with "bad id" gives
     * "invalid_request:bad id".
     */
    public static RalnevanError fromApiError(ErrorResponse errorResponse) {
        int code;
        String error = errorResponse.getError();
        if ("system_error".equals(error)) {
            code = ErrorMap.SERVER_ERROR.getCode();
        } else if ("invalid_request".equals(error)) {
            code = ErrorMap.BAD_REQUEST.getCode();
        } else {
            code = GENERIC_ERROR;
        }
        return new RalnevanError(code, errorResponse.getError() + ":" + errorResponse.getErrorDescription());
    }

    /**
     * Checks run in order and the first match wins; an HttpStatusException passes its own status
     * through, so a 404 response yields code 404. The throwable is kept as the cause and its
     * toString becomes the description.
     */
    public static RalnevanError fromThrowable(Throwable throwable) {
        int code;
        if (throwable instanceof IllegalArgumentException) {
            code = ErrorMap.BAD_REQUEST.getCode();
        } else if (throwable instanceof IllegalStateException) {
            code = ErrorMap.ILLEGAL_STATE.getCode();
        } else if (throwable instanceof JSONException) {
            code = ErrorMap.INVALID_DATA.getCode();
        } else if (throwable instanceof HttpStatusException) {
            code = ((HttpStatusException) throwable).getStatusCode();
        } else {
            code = GENERIC_ERROR;
        }
        return new RalnevanError(code, throwable.toString(), throwable);
    }

    public Throwable getCause() {
        return this.cause;
    }

    public int getCode() {
        return this.code;
    }

    public String getDescription() {
        return this.description;
    }

    @Override
    public String toString() {
        // A code of 401 with description "x" prints as "401:x".
        return Integer.toString(getCode()) + ":" + getDescription();
    }
}
