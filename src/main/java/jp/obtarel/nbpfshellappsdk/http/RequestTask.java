package jp.obtarel.nbpfshellappsdk.http;

import android.os.AsyncTask;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.util.Scanner;

/**
 * AsyncTask that runs a prepared HTTP request in the background.
 */
public class RequestTask extends AsyncTask {
	/**
	 * HttpURLConnection for the current client request.
	 */
	private HttpURLConnection connection = null;
	
	/**
	 * Handler passed by the user to get the result of a request asynchronously.
	 */
	private ResponseHandler handler = null;
	
	/**
	 * Current request
	 */
	private HttpRequest request = null;
	
	/**
	 * If the request is of type POST, this conatains the body.
	 */
	private String body = null;
	
	/**
	 * Current response for the request
	 */
	private String response = null;
	
	/**
	 * Exception faced during the execution of the request.
	 */
	private Exception exception = null;
	
	public RequestTask(HttpClient client, HttpURLConnection connection, 
			ResponseHandler handler, HttpRequest request, String body) {
		
		this.connection = connection;
		this.handler = handler;
		this.request = request;
		this.body = body;
	}
	
	/**
	 * Buffers the whole stream in memory so it stays readable after disconnect. A null stream
	 * gives null, as getErrorStream does when there is no error body.
	 */
	private ByteArrayInputStream copyStream(InputStream input) throws IOException {
		if(input == null) {
			return null;
		} else {
			int read = -1;
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			while((read = input.read()) != -1) {
				buffer.write(read);
			}
			
			return new ByteArrayInputStream(buffer.toByteArray());
		}
	}
	
	private String readResponse(HttpURLConnection connection) throws IOException {
		
		ByteArrayInputStream stream = null;
		
		try{
			stream = copyStream(connection.getInputStream());
		} catch (IOException ioException) {
			// Keep the exception and fall back to the error stream.
			exception = ioException;
			stream = copyStream(connection.getErrorStream());
		}
		String responseStr = null;
		if (stream != null) {
			// "\\A" makes next() return the entire stream as one token. An empty stream gives "".
			Scanner scanner = new Scanner(stream).useDelimiter("\\A");
			responseStr = scanner.hasNext() ? scanner.next() : "";
		}
		
		return responseStr;
	}
	/**
	 * Run the configured Http Request for the current request.
	 * In this method response handlers are not called, the 
	 * response body/error is set into a responsebody/exception objects.
	 * These further processed once the task provides the result.
	 */
	protected Void performRequest(Void... params) {
		if (connection != null) {
			// Output is written only when openConnection enabled it for a POST or PUT body.
			if (connection.getDoOutput() && body != null && body.length() > 0) {
				try {
					// There is a body, so write to outputstream.
					OutputStream output = new BufferedOutputStream(connection.getOutputStream());
					BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(output, "UTF-8"));
					writer.write(body);
					writer.flush();
					// The body must be complete before readResponse, because reading the response
					// ends the request phase.
					writer.close();
					output.close();
					
					// Read the response.
					response = readResponse(connection);
				} catch (IOException ioException) {
					exception = ioException;
				} finally {
					// Safe to disconnect here because copyStream has already buffered the full
					// response.
					connection.disconnect();
				}
			}
			else {
				// No body to write, so just read the response.
				try {
					response = readResponse(connection);
					
				} catch (IOException e) {
					// Reported later in deliverResult.
					exception = e;
				} finally {
					connection.disconnect();
				}
			}
			
		}
		return null;
	}
	
	/**
	 * Run on finish of the request.
	 * Should be run on main/ui thread.
	 * @param result
	 */
	protected void deliverResult(Void result) {
		if (handler != null) {
			// A body wins over a recorded exception, so HTTP error bodies reach handleResponse,
			// which decides failure by status code.
			if (response != null) {
				handler.handleResponse(connection, response);
			} else {
				if (exception != null) {
					handler.sendFailure(exception, null, request);
				} else {
					handler.sendFailure(new IllegalStateException(), null, request);
				}
			}
			handler.sendFinish();
		}
	}
	
	//////////////////////////////////////////////////////////////////////
	// Overriden methods from Asynctask.////////////////////////////////
	@Override
	protected Object doInBackground(Object... params) {
		// Runs off the main thread; the handler is not called from here.
		return performRequest((Void[]) params);
	}
	
	@Override
	protected void onCancelled() {
		// After cancellation onPostExecute is not called, so no finish message follows this
		// failure.
		if (handler != null) {
			handler.sendFailure(new InterruptedException(), null, request);
		}
	}
	
	@Override
	protected void onPostExecute(Object result) {
		deliverResult((Void) result);
	}
	
	@Override
	protected void onPreExecute() {
		// Notify on the field responseHandler saying we have start execution.
		if (handler != null) {
			handler.sendStart();
		}
	}
	////////////////////////////////////////////////////////////////////////
}
