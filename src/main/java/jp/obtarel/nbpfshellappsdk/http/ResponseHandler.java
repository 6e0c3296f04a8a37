/*
 * Packs each request outcome into a Message whose what code picks the callback and whose obj
 * carries the payload, then dispatches it straight away. Subclasses override the public on* hooks.
 * handleResponse decides between success and failure from the status code.
 */
package jp.obtarel.nbpfshellappsdk.http;

import android.os.Message;

import java.io.IOException;
import java.net.HttpURLConnection;

import jp.obtarel.nbpfshellappsdk.http.util.HttpStatusException;

public class ResponseHandler {
	
	/**
	 * Values assigned for the respective method so we can differentiate.
	 */
	protected static final int SUCCESS_MESSAGE = 0;
	protected static final int FAILURE_MESSAGE = 1;
	protected static final int START_MESSAGE = 2;
	protected static final int FINISH_MESSAGE = 3;
	
	protected Message obtainMessage(int responseMessage, Object response) {
		Message message = new Message();
		message.what = responseMessage;
		message.obj = response;
		
		return message;
	}
	
	protected void dispatchMessage(Message msg) {
		Object[] response = null;
		switch (msg.what) {
		case ResponseHandler.SUCCESS_MESSAGE: {
			response = (Object[]) msg.obj;
			// The payload is the {response, code} array built by sendSuccess, where the code is
			// autoboxed to Integer.
			handleSuccess((String)response[0], ((Integer)response[1]).intValue());
			break;
		}
		case ResponseHandler.FAILURE_MESSAGE: {
			response = (Object[]) msg.obj;
			// The payload order {throwable, response, request} must match the array built in
			// sendFailure.
			handleFailure((Throwable) response[0], (String) response[1], 
						  (HttpRequest)response[2]);
			break;
		}
		case ResponseHandler.START_MESSAGE: {
			// No response to be created make method call.
			onStart();
			break;
		}
		case ResponseHandler.FINISH_MESSAGE: {
			onFinish();
			break;
		}
		default: {
			// Unknown message; ignored.
			break;
		}
		}
	}
	public void onSuccess(String response) {}
	
	/**
	 * The overloads chain downward, so a subclass can override whichever form it needs and still
	 * be reached.
	 */
	public void onSuccess(String response, int code) {onSuccess(response);}
	
	public void onFailure(Throwable e) {}
	
	public void onFailure(Throwable e, String response) {onFailure(e);}
	
	/**
	 * The three-argument form is the one that handleFailure calls, and it forwards to the
	 * two-argument form.
	 */
	public void onFailure(Throwable e, String response, HttpRequest request) {
		onFailure(e, response);
	}
	
	protected void handleResponse(HttpURLConnection connection, String response) {
		try {
			// Any status of 300 or above counts as failure. For example, a 404 becomes an
			// HttpStatusException, and the body read from the error stream is passed as the
			// response.
			if (connection.getResponseCode() >= 300) {
				sendFailure(new HttpStatusException(connection.getResponseCode(),
												connection.getResponseMessage(),
												connection.getHeaderFields()), 
												response, null);
			}
			else {
				sendSuccess(response, connection.getResponseCode());
			}
		} catch (IOException ioException) {
			ioException.printStackTrace();
			sendFailure(ioException, null, null);
		}
	}
	
	public void onStart() {}
	
	public void onFinish() {}
	
	/**
	 * Messages are dispatched synchronously on the calling thread, so each on* callback runs on
	 * whichever thread calls a send method.
	 */
	protected void sendMessage(Message response) {
		dispatchMessage(response);
	}
	
	protected void sendSuccess(String response, int code) {
		sendMessage(obtainMessage(SUCCESS_MESSAGE, new Object[]{response, code}));
	}
	
	protected void sendFailure(Throwable e, String response, HttpRequest request) {
		sendMessage(obtainMessage(FAILURE_MESSAGE, 
									new Object[]{e, response, request}));
	}
	
	protected void sendStart() {
		sendMessage(obtainMessage(START_MESSAGE, null));
	}
	
	protected void handleSuccess(String response, int code) {
		onSuccess(response, code);
	}
	
	protected void handleFailure(Throwable e, String response, HttpRequest request) {
		onFailure(e, response, request);
	}
	
	protected void sendFinish() {
		sendMessage(obtainMessage(FINISH_MESSAGE, null));
	}
}
