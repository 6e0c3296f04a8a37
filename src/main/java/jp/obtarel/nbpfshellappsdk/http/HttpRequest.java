package jp.obtarel.nbpfshellappsdk.http;

import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Holds path, query parameters, headers, method and body for one request. openConnection turns
 * them into a configured connection that has not yet connected.
 */
public class HttpRequest implements Serializable {

	private ArrayList params = new ArrayList();
	private ConcurrentHashMap headers = new ConcurrentHashMap();
	
	private String method;
	private String body;
	private String path = "";
	private boolean followRedirects = true;
	
	private String buildQueryString() throws UnsupportedEncodingException {
		StringBuilder keyValuePairs = new StringBuilder();
		
		for(NameValuePair item : (ArrayList<NameValuePair>)params) {
			
			// URLEncoder form-encodes, so a space becomes "+". A null name or value throws
			// NullPointerException here.
			keyValuePairs.append(URLEncoder.encode(item.getName(), "UTF-8"));
			keyValuePairs.append("=");
			keyValuePairs.append(URLEncoder.encode(item.getValue(), "UTF-8"));
			keyValuePairs.append("&");
		}
		
		// Drops the trailing "&", so pairs a=1 and b=2 give "a=1&b=2". This needs at least one
		// pair: on an empty builder deleteCharAt(-1) throws.
		keyValuePairs.deleteCharAt(keyValuePairs.length() - 1);
		return keyValuePairs.toString();
	}
	
	public String getPath() {
		return path;
	}
	
	/**
	 * Opens a connection using the baseUrl provided.
	 * @param urlPrefix provided baseUrl
	 * @param sslSocketFactory SSLSocketFactory to be set in case scheme is https
	 * @return map holding the connection and, when one is to be sent, the body; null if the connection could not be opened.
	 */
	public Map openConnection(String urlPrefix, SSLSocketFactory sslSocketFactory) {
		
		Map connectionObjects = null;
		StringBuffer urlBuffer = new StringBuffer(urlPrefix);
		
		// Append the configured path to the urlPrefix
		urlBuffer.append(path);
		
		// Append query string if the request has any parameters to set.
		if (params != null && params.size() != 0) {
			urlBuffer.append("?");
			try {
				urlBuffer.append(buildQueryString());
			} catch (UnsupportedEncodingException exception) {
				// The Java platform always supports UTF-8, so this branch is not expected to run.
				throw new RuntimeException("Unsupported encoding used while encoding");
			}
		}
		
		try {
		HttpURLConnection connection = null;
		URI uri = null;
			uri = new URI(urlBuffer.toString());
		
		// If a socket factory is given and the scheme is https, install it on the connection.
		// Else create a plain connection.
		if (sslSocketFactory != null && uri.getScheme().equalsIgnoreCase("https")) {
			HttpsURLConnection sslConnection = 
					(HttpsURLConnection) uri.toURL().openConnection();
			sslConnection.setSSLSocketFactory(sslSocketFactory);
			connection = sslConnection;
		} else {
			connection = (HttpURLConnection) uri.toURL().openConnection();
		}
		
		connection.setInstanceFollowRedirects(followRedirects);
		connection.setDoInput(true);
		 connection.setUseCaches(false);
		
		// Explicitly set request type to the one provided. If not provided, GET is used
		connection.setRequestMethod(getMethod());
		
		
		if (headers != null) {
			Iterator keys = headers.keySet().iterator();
			while(keys.hasNext()) {
				String headerKey = (String) keys.next();
				connection.setRequestProperty(headerKey, 
												 (String) headers.get(headerKey));
			}
		}
		
		// The map is created only after every step above succeeded. Any exception leaves it null,
		// which callers treat as failure.
		connectionObjects = new HashMap();
		connectionObjects.put("connection", connection);
		// The "body" entry is present only for POST or PUT with a non-empty body. The task writes
		// output only when doOutput is true.
		if ("POST".equals(getMethod()) || "PUT".equals(getMethod())) {
			
			if (body != null && body.length() != 0) {
				connection.setDoOutput(true);
				connectionObjects.put("body", body);
			}
		}
		else {
			connection.setDoOutput(false);
		}
		
		} catch (URISyntaxException exception) {
			exception.printStackTrace();
		} catch(MalformedURLException exception) {
			exception.printStackTrace();
		} catch(IOException exception) {
			exception.printStackTrace();
		}  catch (Exception exception) {
			exception.printStackTrace();
		}
		
		return connectionObjects;
	}
	
	public void setBody(String body) {
		this.body = body;
	}
	
	public void addParam(String key, String value) {
		params.add(new BasicNameValuePair(key, value));
	}
	
	public void setFollowRedirects(boolean flag) {
		followRedirects = flag;
	}
	
	public ArrayList getParams() {
		return params;
	}
	
	public void setPath(String path) {
		this.path = path;
	}
	
	public void addHeader(String key, String value) {
		headers.put(key, value);
	}
	
	public String getMethod() {
		// A null method means GET. The name is compared case-sensitively above and passed
		// unchanged to setRequestMethod, which rejects names it does not accept.
		return method == null ? "GET" : method;
	}
	
	public void setMethod(String method) {
		this.method = method;
	}
}
