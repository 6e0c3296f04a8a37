/*
 * Turns the shell's raw string responses into JSON and routes them to the abstract onApiError sink
 * or to overridable hooks. onSuccess parses the body and reports bodies that isErrorResponse flags
 * as API errors. Other objects go to onUnexpectedObject and arrays to onUnexpectedArray; both
 * default hooks end in onApiError with INVALID_DATA, so subclasses override the one matching the
 * shape they expect. onFailure reports SERVER_ERROR when a body came back and NETWORK_UNAVAILABLE
 * when none did, and onErrorResponse maps JSON-RPC error objects to a status through toHttpStatus.
 */
package com.ralnevan.android.shellappsdk.network;

import com.ralnevan.android.shellappsdk.RalnevanError;
import com.ralnevan.android.shellappsdk.network.util.IFinishableResponseHandler;
import com.ralnevan.android.shellappsdk.util.AppLog;
import com.ralnevan.android.shellappsdk.util.ErrorMap;

import java.net.HttpURLConnection;

import jp.obtarel.nbpfshellappsdk.http.ResponseHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public abstract class RalnevanJsonHttpResponseHandler extends ResponseHandler {

    private Object responseHandler;

    public RalnevanJsonHttpResponseHandler() {
        super();
    }

    @Override
    public void onFinish() {
        if (this.responseHandler instanceof IFinishableResponseHandler) {
            ((IFinishableResponseHandler) responseHandler).onFinish();
        }
    }

    public abstract void onApiError(RalnevanError error, JSONObject object);

    @Override
    public void onSuccess(String responseBody) {
        super.onSuccess(responseBody);

        AppLog.debug(RalnevanJsonHttpResponseHandler.class.getSimpleName(), "onSuccess");
        try {
            // A successful response may still carry an error in its JSON body.

            final Object ret = parseJson(responseBody);

            // A body that parses to a string, number or boolean matches neither branch, and no
            // callback is made.
            if (ret instanceof JSONObject) {
                final JSONObject json = (JSONObject) ret;
                if (isErrorResponse(json)) {
                    // convert to api error
                    if (json.has("error")) {
                        // Reached with success false or error true. When error is the boolean
                        // true, getInt throws, as does a missing error_msg, and the catch below
                        // reports SERVER_ERROR.
                        int errorCode = json.getInt("error");
                        String errorMsg = json.getString("error_msg");
                        onApiError(
                                new RalnevanError(
                                        errorCode,
                                        errorMsg
                                ),
                                json
                        );
                    } else if (json.has("Error")) {
                        JSONObject errorJson = json.getJSONObject("Error");
                        // Code is read as a string and parsed, so "404" gives 404; a non-numeric
                        // code throws NumberFormatException, which is caught below.
                        int errorCode = Integer.parseInt(errorJson.getString("Code"));
                        String errorMsg = errorJson.getString("Message");
                        onApiError(
                                new RalnevanError(
                                        errorCode,
                                        errorMsg
                                ),
                                json
                        );
                    } else {
                        // success false with neither error key: code 0 and the whole body as the
                        // message.
                        onApiError(
                                new RalnevanError(
                                        0,
                                        json.toString()
                                ),
                                json
                        );
                    }
                } else {
                    onUnexpectedObject(json);
                }
            } else if (ret instanceof JSONArray) {
                this.onUnexpectedArray((JSONArray) ret);
            }

        } catch (final JSONException | NumberFormatException e) {
            AppLog.error(
                    RalnevanJsonHttpResponseHandler.class.getSimpleName(),
                    "fail to parse the response to JSON Object from the server response: "
                            + responseBody
            );

            // Parse and field errors become SERVER_ERROR with an empty object in place of the
            // body.
            this.onApiError(
                    new RalnevanError(
                            ErrorMap.SERVER_ERROR,
                            e
                    ),
                    new JSONObject()
            );
        }
    }

    /**
     * Determines if the response is an error or not.
     */
    private boolean isErrorResponse(final JSONObject json) {
        // success decides whenever it is present, even if error keys exist. A non-boolean error
        // value throws and counts as not an error; for example {"error":{"code":-32600}} returns
        // false and later reaches onUnexpectedObject.
        boolean isError = false;
        try {
            if (json.has("success")) {
                isError = !json.getBoolean("success");
            } else if (json.has("error")) {
                isError = json.getBoolean("error");
            } else if (json.has("Error")) {
                isError = true;
            }
        } catch (JSONException e) {
            isError = false;
        }
        return isError;
    }

    @Override
    public void onFailure(Throwable e, String response) {
        super.onFailure(e, response);

        AppLog.warn(RalnevanJsonHttpResponseHandler.class.getSimpleName(), "onFailure called with responseBody: " + response, e);

        // A non-null body means the server answered, so it is reported as SERVER_ERROR with the
        // parsed object when there is one; a null body is reported as NETWORK_UNAVAILABLE.
        if (response != null) {
            try {

                final Object ret = parseJson(response);

                if (ret instanceof JSONObject) {
                    final JSONObject json = (JSONObject) ret;

                    this.onApiError(
                            new RalnevanError(
                                    ErrorMap.SERVER_ERROR
                            ),
                            json
                    );

                } else {
                    // Array and scalar bodies are replaced by an empty object.
                    this.onApiError(
                            new RalnevanError(
                                    ErrorMap.SERVER_ERROR
                            ),
                            new JSONObject()
                    );
                }
            } catch (final JSONException e1) {
                AppLog.error(
                        RalnevanJsonHttpResponseHandler.class.getSimpleName(),
                        "fail to parse the response to JSON Object from the server response: "
                                + response
                );

                this.onApiError(
                        new RalnevanError(
                                ErrorMap.SERVER_ERROR,
                                e1
                        ),
                        new JSONObject()
                );
            }
        } else {
            this.onApiError(
                    new RalnevanError(
                            ErrorMap.NETWORK_UNAVAILABLE,
                            e
                    ),
                    new JSONObject()
            );
        }
    }

    /**
     * Default for array bodies. The array is kept under the key "array" so a handler can still
     * inspect it, with an empty object as the fallback if put fails.
     */
    public void onUnexpectedArray(final JSONArray array) {
        AppLog.error(
                RalnevanJsonHttpResponseHandler.class.getSimpleName(),
                "onSuccess - got unexpected array."
        );

        try {
            this.onApiError(
                    new RalnevanError(
                            ErrorMap.INVALID_DATA,
                            new RuntimeException(
                                    "Unexpectedly received an object response"
                            )
                    ),
                    new JSONObject()
                            .put("array", array)
            );
        } catch (final JSONException e) {
            this.onApiError(
                    new RalnevanError(
                            ErrorMap.INVALID_DATA,
                            new RuntimeException(
                                    "Unexpectedly received an object response"
                            )
                    ),
                    new JSONObject()
            );
        }
    }

    /**
     * Default treats every non-error object as invalid, so subclasses expecting an object must
     * override this.
     */
    public void onUnexpectedObject(final JSONObject json) {
        AppLog.error(
                RalnevanJsonHttpResponseHandler.class.getSimpleName(),
                "onSuccess - got unexpected object."
        );

        this.onApiError(
                new RalnevanError(
                        ErrorMap.INVALID_DATA,
                        new RuntimeException(
                                "Unexpectedly received an object response"
                        )
                ),
                json
        );
    }

    /**
     * Turns a NullPointerException from the tokener into JSONException, so callers only need to
     * catch JSONException.
     */
    protected Object parseJson(String json) throws JSONException {
        try {
            return new JSONTokener(json).nextValue();
        } catch (NullPointerException npe) {
            throw new JSONException("Failed to parse JSON: " + json);
        }
    }

    /**
     * Expects an envelope whose error member is an object with code and message; a missing or
     * non-object error yields status 0 and a null message. A null response is only logged, and no
     * callback fires.
     */
    public void onErrorResponse(JSONObject response) {
        if (response == null) {
            AppLog.debug(RalnevanJsonHttpResponseHandler.class.getSimpleName(), "response is null");
        } else {

            final JSONObject error = response.optJSONObject("error");

            final String errorMsg;
            final int httpStatusCode;

            if (error != null) {
                final int code = error.optInt("code");
                errorMsg = error.optString("message");
                httpStatusCode = toHttpStatus(code);
            } else {
                httpStatusCode = 0; // don't care
                errorMsg = null;
            }

            this.onApiError(
                    new RalnevanError(
                            httpStatusCode,
                            errorMsg
                    ),
                    null
            );
        }
    }

    /**
     * Positive codes pass through unchanged. -32603 becomes 500, any other negative code 400 (for
     * example -32601), and 0, which is also what optInt returns for a missing code, becomes 200.
     */
    private int toHttpStatus(int code) {
        if (code > 0) {
            return code;
        } else {
            if (code < 0) {
                if (code == -32603) {
                    return HttpURLConnection.HTTP_INTERNAL_ERROR;
                }
                // any other negative code is treated as a client error
                return HttpURLConnection.HTTP_BAD_REQUEST;
            }
            return HttpURLConnection.HTTP_OK;
        }
    }

}
