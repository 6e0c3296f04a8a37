package jp.obtarel.nbpfshellappsdk.http;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import java.lang.ref.WeakReference;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.net.ssl.SSLSocketFactory;

/**
 * Runs HttpRequests asynchronously, one RequestTask each, applying the base URL, default headers,
 * user agent and timeouts.
 */
public class HttpClient {
	
	private int maxRetries = 5;
	
	private int maxConnections = 10;
	
	/**
	 * Timeout value in millisecond for which the client waits for connection establishment.
	 */
	private int connectTimeout = 30000;
	
	/**
	 * Timeout value in millisecond for which the client waits for data from server once the
	 * connection has been established.
	 */
	private int readTimeout = 10000;
	
	/**
	 * Socket factory used for https connections.
	 */
	private SSLSocketFactory sslSocketFactory = null;
	
	/**
	 * User Agent to be used across the library for all http requests.
	 */
	private String userAgent = DEFAULT_USER_AGENT;
	
	/**
	 * SDK version of the client
	 */
	private static final String DEFAULT_USER_AGENT = String.format("ralnevan-http-client/%s", "1.3.2");
	
	/**
	 * Base Url that the client uses for all requests that it processes.
	 * Any request path is appended to this base url.
	 */
	private String baseUrl = "";
	
	/**
	 * Context under which started tasks are registered.
	 */
	private Context context = null;
	
	/**
	 * Default headers to be used with every http request.
	 */
	private Map defaultHeaders = null;
	
	/**
	 * Map containing Weak references of the Task which are running, keyed by context.
	 */
	private final Map tasksByContext;
	
	/**
	 * Base constructor that loads default headers and configures keep-alive.
	 */
	public HttpClient() {
		defaultHeaders = createDefaultHeaders();
		// Weak keys let a Context be collected. The values are lists of WeakReferences, so the map
		// never keeps a task alive.
		tasksByContext = new WeakHashMap();
		configureKeepAlive();
	}
	
	/**
	 * Creates default headers for all the  requests
	 * @return Map of headers
	 */
	private static Map createDefaultHeaders() {
		Map headers = new HashMap();
		headers.put("Accept", "application/json");
		headers.put("Accept-Charset", "utf-8");
		return headers;
	}
	
	private void configureKeepAlive() {
		// Disable keep-alive on API level 8 and below.
		if (Integer.parseInt(Build.VERSION.SDK) <= Build.VERSION_CODES.FROYO) {
			System.setProperty("http.keepAlive", "false");
		}
	}
	
	public String getBaseUrl() {
		return baseUrl;
	}
	
	public void setCookieStore(CookieStore cookieStore) {
		setCookieStore(cookieStore, null);
	}
	
	public void setCookieStore(CookieStore cookieStore, CookiePolicy policy) {
		CookieManager cookieManager = new CookieManager(cookieStore, policy);
		// CookieHandler.setDefault is process-wide, so every HttpURLConnection in the app shares
		// this store. A null policy gives CookieManager's default of accepting cookies only from
		// the original server.
		CookieHandler.setDefault(cookieManager);
	}
	
	public void execute(HttpRequest request, ResponseHandler handler) {
		
		Map connectionObjects = request.openConnection(baseUrl, sslSocketFactory);
		if (connectionObjects != null) {
			HttpURLConnection connection = (HttpURLConnection) connectionObjects.get("connection");
			String body = (String) connectionObjects.get("body");
			
			if (connection != null) {
				// Copy default headers into the request.
				Iterator headersItr = defaultHeaders.keySet().iterator();
				while(headersItr.hasNext()) {
					String headerKey = (String) headersItr.next();
					connection.setRequestProperty(headerKey, (String) defaultHeaders.get(headerKey));
				}
				
				// Set user agent.
				if (connection.getRequestProperty("User-Agent") == null) {
					connection.setRequestProperty("User-Agent", getUserAgent());
				}
				
				// Set connection timeout to the connection object
				connection.setConnectTimeout(getConnectTimeout());
				connection.setReadTimeout(getReadTimeout());
			}
			
			RequestTask task = new RequestTask(this, connection, handler, request, body);
			
			// Add the request to the map.
			if (context != null) {
				List tasks = (List) getTasksByContext().get(context);
				if (tasks == null) {
					tasks = new LinkedList();
					getTasksByContext().put(context, tasks);
				}
				
				tasks.add(new WeakReference(task));
			}
			
			// Drop references to tasks that are collected or finished.
			Iterator itr = getTasksByContext().keySet().iterator();
			while(itr.hasNext()) {
				Context keyContext = (Context)itr.next();
				Iterator taskIterator = ((List)getTasksByContext().get(keyContext)).iterator();
				while(taskIterator.hasNext()) {
					WeakReference weakreference = (WeakReference) taskIterator.next();
					if (weakreference.get() == null || 
							((RequestTask)weakreference.get()).getStatus() == AsyncTask.Status.FINISHED) {
						taskIterator.remove();
					} else {
						continue;
					}
				}
			}
			
			// AsyncTask requires execute on the main thread. onPreExecute and onPostExecute, and
			// so the handler callbacks, then run there.
			task.execute(new Void[0]);
		}
		else if (handler != null) {
			// Reached when openConnection returned null. No task runs, so onStart and onFinish
			// are not called for this request.
			handler.onFailure(new IllegalStateException("Could not create respone handler!"), null);
		}
	}
	
	public int getConnectTimeout() {
		return connectTimeout;
	}
	
	public void setBaseUrl(String baseUrl) {
		// Null is stored as "", so the request path alone forms the URL.
		this.baseUrl = baseUrl == null ? "" : baseUrl;
	}
	
	public String getUserAgent() {
		return userAgent;
	}
	
	public int getReadTimeout() {
		return readTimeout;
	}
	
	public Map getTasksByContext() {
		return tasksByContext;
	}
	
}
