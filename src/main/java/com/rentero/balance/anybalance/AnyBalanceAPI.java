/*
 * Acts as a bridge for a calling script. invokeRPC takes a message prefixed by SIGNATURE, reads a
 * method name and parameter list from it, and calls that method of this class by reflection. Those
 * methods do HTTP GET and POST through one lazily built DefaultHttpClient, manage cookies and
 * credentials, or forward to the listener. State for a request (options, last error, last
 * response, final URI) lives in a PerRequestParams. m_prp is the shared one. A request with a
 * "callback" option runs on its own thread with a copy of m_prp, which is kept in m_events under
 * the callback name. Failures are reported by storing a message in m_prp.m_error_message and
 * returning null or false, not by throwing.
 */
package com.rentero.balance.anybalance;

import android.annotation.TargetApi;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.rentero.balance.R;
import net.iharder.Base64;
import com.rentero.balance.UpdateService;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Socket;
import java.net.URI;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.ProtocolException;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultRedirectHandler;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnyBalanceAPI
{
	/**
	 * These are keys read from m_jsonOptions, which setOptions fills. forceCharset overrides the
	 * charset of a response's content type, defaultCharset is used when the response names none,
	 * and sslEnabledProtocols limits the TLS protocols of each new HTTPS socket.
	 */
	private final static String PARAM_DEFAULT_CHARSET = "defaultCharset", PARAM_FORCE_CHARSET = "forceCharset",
			PARAM_SSL_ENABLED_PROTOCOLS = "sslEnabledProtocols";
	
	public static final int API_LEVEL = 7;
	private static final String TAG = "AnyBalanceAPI";
	
	public static final String API_VARIABLE = "_AnyBalanceAPI";
	/**
	 * invokeRPC strips exactly this many characters from the front of its input before parsing the
	 * rest as JSON, so every RPC message must start with this string.
	 */
	public static final String SIGNATURE = "!@#$CallJavascriptInterface$#@!";
	/**
	 * Every listener supports these two callbacks. Methods that need more check at run time for
	 * Listener or ListenerPreferences, and when the listener is neither they record an error or
	 * only trace.
	 */
	public interface ListenerBase {
		public boolean onInitialLoad(long account_id);
		public void onTrace(String message, String where);
	}
	public interface Listener extends ListenerBase {
		public void onSetResult(long account_id, JSONObject data);
		public String onRetrieveCode(String comment, byte[] pngImage);
	}
	public interface ListenerPreferences extends ListenerBase {
		public String on_getPreferenceProperty(String key, String item);
		public boolean on_setPreferenceProperty(String key, String item, String value);
		public String on_callPreferenceMethod(String key, String item, String args);
		public void on_callEvent(String event, JSONObject data);
		public void on_callRequestEvent(String event, JSONObject data);
	}

	/**
	 * Holds the state of one request: options that steer charset and TLS handling, plus the error,
	 * response and final URI it produced.
	 */
	static class PerRequestParams {
		String m_error_message;
		JSONObject m_jsonOptions;
		HttpResponse m_lastResponse;
		URI m_lastURI;
		
		PerRequestParams(){
		}
		/**
		 * Only the options are copied, through a JSON string round trip. A background request
		 * therefore keeps a snapshot that later setOptions calls cannot change, and its error,
		 * response and URI start out null.
		 */
		PerRequestParams(PerRequestParams prp){
			try {
				this.m_jsonOptions = new JSONObject(prp.m_jsonOptions.toString());
			} catch (JSONException e) {
				Log.e(TAG, Log.getStackTraceString(e));
			}
		}
		/**
		 * Clears the error and options, but keeps the last response and URI.
		 */
		void reset(){
			m_error_message = null;
			m_jsonOptions = new JSONObject();
		}
		/**
		 * Copies the outcome fields but not the options. It always returns true so that
		 * restoreRequestParams can pass its value straight on.
		 */
		boolean restoreFrom(PerRequestParams prp){
			this.m_error_message = prp.m_error_message;
			this.m_lastURI = prp.m_lastURI;
			this.m_lastResponse = prp.m_lastResponse;
			return true;
		}
	} PerRequestParams m_prp = new PerRequestParams();
    /**
     * Keyed by callback or event name. requestGet and requestPost store copies of m_prp here,
     * while addEventListener stores m_prp itself.
     */
    private ConcurrentMap<String, PerRequestParams> m_events = new ConcurrentHashMap<String, PerRequestParams>();
	
	ListenerBase m_listener;
	long m_accountID;
	/**
	 * This is the last fallback when decoding responses, and also the default encoding for POST
	 * bodies when neither forceCharset nor defaultCharset is set.
	 */
	private static final String DEFAULT_CHARSET = "windows-1251";

	/**
	 * It is volatile so the double-checked locking in getHttpClient publishes a fully built client
	 * to other threads.
	 */
	volatile DefaultHttpClient m_httpClient;
	/**
	 * getNewHttpClient replaces it each time it builds a client. The request methods read this
	 * handler's thread-local URI after execute to learn where redirects ended.
	 */
	MyRedirectHandler m_redirectHandler;

	/**
	 * Sockets come from sslContext, which is set up with the platform default key and trust
	 * managers, not from the empty keystore handed to the superclass. Each socket is then narrowed
	 * to the protocols given in options.
	 */
	public class MySSLSocketFactory extends SSLSocketFactory {
		SSLContext sslContext = SSLContext.getInstance("TLS");

		public MySSLSocketFactory(KeyStore truststore)
				throws NoSuchAlgorithmException, KeyManagementException,
				KeyStoreException, UnrecoverableKeyException {
			super(truststore);

			// Platform default trust managers
			sslContext.init(null, null, null);
		}
		/**
		 * Options are read from m_prp each time a socket is made, so a setOptions call affects the
		 * next new connection. Null means keep the defaults, and that happens when the key is
		 * absent or null, when the value is not an array (optJSONArray returns null), when the
		 * array is empty, or when it has more than 10 entries. For example, ["TLSv1.2"] gives a
		 * one-element array.
		 */
		private String[] getEnabledProtocols() {
			if(!m_prp.m_jsonOptions.isNull(PARAM_SSL_ENABLED_PROTOCOLS)){
				JSONArray arr = m_prp.m_jsonOptions.optJSONArray(PARAM_SSL_ENABLED_PROTOCOLS);
				if(arr==null || arr.length()==0)
					trace("Expected " + PARAM_SSL_ENABLED_PROTOCOLS + " to be not empty array of protocol names! Reverting it to null.", "AnyBalanceAPI");
				else if(arr.length()>10){
					trace("Expected " + PARAM_SSL_ENABLED_PROTOCOLS + " to contain nor more than 10 protocol names!  Reverting it to null.", "AnyBalanceAPI");
				}else{
					final String [] names = new String[arr.length()];
					for (int i=0, len=arr.length(); i<len; ++i){
						// An entry with no value becomes an empty string instead of being skipped,
						// so the array keeps its length.
						String name = arr.optString(i, "");
						names[i] = name;
					}
					return names;
				}
			}
			return null;
		}

		@TargetApi(Build.VERSION_CODES.GINGERBREAD)
		@Override
		public Socket createSocket(Socket socket, String host, int port,
				boolean autoClose) throws IOException, UnknownHostException {
			// Layers TLS over an already connected plain socket.
			SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory()
					.createSocket(socket, host, port, autoClose);
			String[] protocols = getEnabledProtocols();
			if(protocols!=null){
				sslSocket.setEnabledProtocols(protocols);
			}
			return sslSocket;
		}

		@Override
		public Socket createSocket() throws IOException {
			// Returns an unconnected socket, with the same protocol restriction applied before it
			// is ever connected.
			SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory()
					.createSocket();
			String[] protocols = getEnabledProtocols();
			if(protocols!=null){
				sslSocket.setEnabledProtocols(protocols);
			}
			return sslSocket;
		}
	}
	/**
	 * Records where the latest redirect pointed. The ThreadLocal keeps the URI seen by one request
	 * thread apart from those seen by background request threads sharing the same client.
	 */
	private static class MyRedirectHandler extends DefaultRedirectHandler {
		private ThreadLocal<URI> m_lastRedirectedUri = new ThreadLocal<URI>();

		@Override
		public boolean isRedirectRequested(HttpResponse response,
				HttpContext context) {
			return super.isRedirectRequested(response, context);
		}

		@Override
		public URI getLocationURI(HttpResponse response, HttpContext context)
				throws ProtocolException {
			// With a chain of redirects each hop overwrites the value, so after execute it holds
			// the final location. The value stays until clearLastResponseParameters resets it for
			// the next request on that thread.
			m_lastRedirectedUri.set(super.getLocationURI(response, context));
			return m_lastRedirectedUri.get();
		}
	}
	/**
	 * Dropping the client means the next getHttpClient call builds a new one, with an empty cookie
	 * store and no credentials. m_events is left unchanged.
	 */
	public void reset() {
		this.removeListener();
		this.m_httpClient = null;
		m_prp.reset();
	}
	/**
	 * reset runs first because it clears the listener, which setListener then installs.
	 */
	public AnyBalanceAPI(ListenerBase l) {
		this.reset();
		setListener(l);
	}
	public void setListener(ListenerBase l) {
		m_listener = l;
	}

	@SuppressWarnings("unused")
	private static void enableSocketLogs() {
		Logger.getLogger("org.apache.http.wire").setLevel(Level.FINEST);
		Logger.getLogger("org.apache.http.headers").setLevel(Level.FINEST);
		System.setProperty("org.apache.commons.logging.Log",
				"org.apache.commons.logging.impl.SimpleLog");
		System.setProperty("org.apache.commons.logging.simplelog.showdatetime",
				"true");
		System.setProperty(
				"org.apache.commons.logging.simplelog.log.httpclient.wire",
				"debug");
		System.setProperty("org.apache.commons.logging.simplelog.log.org.apache.http",
				"debug");
		System.setProperty(
				"org.apache.commons.logging.simplelog.log.org.apache.http.headers",
				"debug");
	}

	/**
	 * Builds the client with HTTP/1.1, UTF-8 as the default content charset, up to 20 redirects
	 * (circular ones allowed) and 120 s limits for connecting, reading and waiting for a pooled
	 * connection. If any step throws, it logs and returns a plain DefaultHttpClient that has none
	 * of these settings and no MyRedirectHandler.
	 */
	private DefaultHttpClient getNewHttpClient() {
		try {
			KeyStore trustStore = KeyStore
					.getInstance(KeyStore.getDefaultType());
			// Loading with null initialises an empty keystore. A KeyStore must be loaded before it
			// can be used.
			trustStore.load(null, null);

			SSLSocketFactory sf = new AnyBalanceAPI.MySSLSocketFactory(
					trustStore);
			sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, "UTF-8");
			HttpClientParams.setRedirecting(params, true);
			// Makes all matching cookies go out joined in one Cookie header instead of one header
			// each.
			params.setBooleanParameter("http.protocol.single-cookie-header",
					true);

			params.setIntParameter("http.protocol.max-redirects", 20);
			// Lets a site redirect back to a URL already visited in the same chain instead of
			// failing. The 20-hop limit above still ends endless loops.
			params.setBooleanParameter("http.protocol.allow-circular-redirects", true);

			// Set the timeout in milliseconds until a connection is established.
			final int timeoutConnection = 120000;//120 seconds
			HttpConnectionParams.setConnectionTimeout(params, timeoutConnection);
			// Set the default socket timeout (SO_TIMEOUT) 
			// in milliseconds which is the timeout for waiting for data.
			final int timeoutSocket = 120000; //120 seconds
			HttpConnectionParams.setSoTimeout(params, timeoutSocket);
			params.setLongParameter("http.conn-manager.timeout", timeoutConnection);

			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
			registry.register(new Scheme("https", sf, 443));

			// A thread-safe connection manager is needed because callback requests run execute on
			// the same client from their own threads.
			ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

			DefaultHttpClient th = new DefaultHttpClient(ccm, params);
			m_redirectHandler = new MyRedirectHandler();
			th.setRedirectHandler(m_redirectHandler);
			return th;
		} catch (Exception e) {
			Log.e("AnyBalanceAPI", Log.getStackTraceString(e));
			return new DefaultHttpClient();
		}
	}
	/**
	 * Lazy creation with double-checked locking: only the first caller builds the client, and
	 * later callers skip the lock.
	 */
	private DefaultHttpClient getHttpClient() {
		if (m_httpClient == null) {
			synchronized (this) {
				if (m_httpClient == null) {
					m_httpClient = this.getNewHttpClient();
				}
			}
		}
		return m_httpClient;
	}
	public void trace(String msg, String where){
		if(m_listener!=null){
			// A null or empty location is passed on as "".
			m_listener.onTrace(msg, TextUtils.isEmpty(where)?"":where);
		}
	}
	public String getLastError(){
		return m_prp.m_error_message;
	}
	public int getLevel() {
		return API_LEVEL;
	}
	/**
	 * Removes all stored credentials. It returns true unless getting the client or clearing
	 * throws.
	 */
	public boolean clearAuthentication(){
		boolean result = false;
		try{
			DefaultHttpClient httpclient = getHttpClient();
			CredentialsProvider credProvider = httpclient.getCredentialsProvider();
			if( credProvider != null ){
				credProvider.clear();
			}
			result = true;
		}catch(Exception e) {
			m_prp.m_error_message = e.getMessage();
			trace(e.getMessage(), "AnyBalanceAPI::clearAuthentication");
		}
		return result;
	}
	/**
	 * scope is empty, or a JSON object with optional host, port, realm and scheme; missing fields
	 * become wildcards. For example {"port":8080} gives any host on port 8080 with any realm and
	 * scheme, and an empty scope gives AuthScope.ANY.
	 */
	public boolean setAuthentication(String user, String password, String scope){
		try {
			DefaultHttpClient httpclient = getHttpClient();
			CredentialsProvider credProvider = httpclient.getCredentialsProvider();
			if( credProvider == null ){
				credProvider = new BasicCredentialsProvider();
			}
			AuthScope as;
			if(TextUtils.isEmpty(scope)){
				as = AuthScope.ANY;
			}else{
				JSONObject jso = new JSONObject(scope);
				as = new AuthScope(jso.has("host") ? jso.getString("host") : AuthScope.ANY_HOST,
					jso.has("port") ? jso.getInt("port") : AuthScope.ANY_PORT,
					jso.has("realm") ? jso.getString("realm") : AuthScope.ANY_REALM,
					jso.has("scheme") ? jso.getString("scheme") : AuthScope.ANY_SCHEME);
			}
			credProvider.setCredentials(as, new UsernamePasswordCredentials(user, password));
			// Setting the provider again is needed when the client had none and a new
			// BasicCredentialsProvider was made above.
			httpclient.setCredentialsProvider(credProvider);
			return true;
		}catch(Exception e) {
			m_prp.m_error_message = e.getMessage();
			trace(e.getMessage(), "AnyBalanceAPI::setAuthentication");
			return false;
		}
	}
	/**
	 * Accepts either a JSON array of [name, value] pairs, which keeps order and allows repeated
	 * names, or a JSON object of name to value. In the array form a null value skips that header.
	 * Any mention of Accept-Encoding, even with a null value, stops the default from being added,
	 * so [["Accept-Encoding",null]] sends no Accept-Encoding at all.
	 */
	private void setHeaders(HttpRequestBase request, String strHeaders){
		boolean gotAcceptEncoding = false;
		try {
			if (TextUtils.isEmpty(strHeaders)) 
				return;
			if (strHeaders.startsWith("[")) {
				JSONArray headers = new JSONArray(strHeaders);
				for(int i = 0, length = headers.length(); i < length; i++){
					JSONArray arr = headers.optJSONArray(i);
					if(arr!=null){
						String header = arr.getString(0);
						gotAcceptEncoding = gotAcceptEncoding || header.equals("Accept-Encoding");
						String value = arr.isNull(1) ? null : arr.getString(1);
						if(value!=null)
							request.addHeader(header, value);
					}
				}
			} else {
				JSONObject headers = new JSONObject(strHeaders);
				for(Iterator<String> it = headers.keys(); it.hasNext(); ){
					String header = it.next();
					gotAcceptEncoding = gotAcceptEncoding || header.equals("Accept-Encoding");
					if(!header.equals("Accept-Encoding") || !headers.isNull(header))
						request.addHeader(header, headers.getString(header));
				}
			}
		} catch (JSONException e) {
			// Bad header JSON becomes an unchecked exception. The request methods catch it and
			// handleRequestException reports its cause.
			throw new RuntimeException(e);
		} finally{
			if(!gotAcceptEncoding){
				// The default asks for gzip or deflate bodies, which getResponseContent can
				// decode.
				request.addHeader("Accept-Encoding", "gzip,deflate");
			}
		}
	}
	/**
	 * Clears only the calling thread's redirect URI, so a URI left by an earlier request on this
	 * thread is not taken as this request's final URL.
	 */
	private void clearLastResponseParameters(PerRequestParams prp){
		if(m_redirectHandler!=null)
			m_redirectHandler.m_lastRedirectedUri.set(null);
		prp.m_lastResponse = null;
		prp.m_lastURI = null;
	}
	/**
	 * Without a "callback" option it runs at once and returns the body, or null after setting the
	 * error. With a callback it starts a thread and returns "" at once. A ListenerPreferences
	 * listener then receives {"success":true,"content":...} or {"success":false,"error":...} under
	 * the callback name.
	 */
	public String requestGet(final String url, final String headers, String options){
		try {
			JSONObject json;
			if (TextUtils.isEmpty(options))
				json = null;
			else
				json = new JSONObject(options);
			
			// optString gives "" for a missing key, so the isEmpty check below covers both a
			// missing and an empty callback.
			final String callback = json==null ? null : json.optString("callback");
			if (json == null || TextUtils.isEmpty(callback)) {
				return requestGetInner(url, headers, json, m_prp);
			} else {
				// The copy is taken before the thread starts, and it is registered so
				// restoreRequestParams can later move this request's outcome into m_prp.
				final PerRequestParams prp = new PerRequestParams(m_prp);
				m_events.put(callback, prp);
				final JSONObject options2 = json;
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							String content = requestGetInner(url, headers, options2, prp);
							if (m_listener != null && m_listener instanceof ListenerPreferences){
								JSONObject json = new JSONObject();
								json.put("success", true);
								json.put("content", content);
								((ListenerPreferences)m_listener).on_callRequestEvent(callback, json);
							}
						} catch (Exception e) {
							handleRequestException(e, url, "AnyBalanceAPI::requestGet", prp);
							if (m_listener != null && m_listener instanceof ListenerPreferences){
								JSONObject json = new JSONObject();
								try {
									json.put("success", false);
									json.put("error", prp.m_error_message);
								} catch (JSONException ignoredException) {
								}
								((ListenerPreferences)m_listener).on_callRequestEvent(callback, json);
							}
						}
					}
				}).start();
				
				// "" means the request has started, unlike null, which means it failed before
				// starting.
				return "";
			}
		} catch (Exception e) {
			handleRequestException(e, url, "AnyBalanceAPI::requestGet", m_prp);
			return null;
		}
	}
	/**
	 * Order matters here: clear the old response data, add headers, execute, read the body, then
	 * take the final URI (redirect target, or the request URI if there was no redirect) and save
	 * the response.
	 */
	private String requestGetInner(String url, String headers, JSONObject options, PerRequestParams prp) throws IOException{
		HttpGet httpGet = new HttpGet(url);
		HttpClient httpclient = getHttpClient();
		clearLastResponseParameters(prp);//Очищаем параметры ответа
		setHeaders(httpGet, headers);
		HttpResponse response = httpclient.execute(httpGet);
		String content = getResponseContent(response, options, prp);
		URI lru = m_redirectHandler.m_lastRedirectedUri.get();
		if(lru==null)
			lru = httpGet.getURI();
		prp.m_lastURI = lru;
		saveResponseParams(response, prp);
		return content;
		
	}
	/**
	 * Must run after getResponseContent, because it removes the entity that the body was read
	 * from.
	 */
	private void saveResponseParams(HttpResponse response, PerRequestParams prp) {
		//Отвязываем ответ от entity. Это убережет от Attempt to use a resource that has already been released
		//далее из ответа пользуемся только StatusLine и Headers, entity более не нужен
		response.setEntity(null);
		prp.m_lastResponse = response;
	}
	/**
	 * Builds {"url":..., "status":..., "headers":[[name, value], ...]} from m_prp only. The
	 * outcome of a callback request therefore appears here only after restoreRequestParams has
	 * copied it into m_prp. It returns null with an error message when there is no response.
	 */
	public String getLastResponseParameters(){
		String result = null;
		try{
			if(m_prp.m_lastResponse!=null){
				JSONObject json = new JSONObject();
				json.put("url", m_prp.m_lastURI.toString());
				json.put("status", m_prp.m_lastResponse.getStatusLine());
				JSONArray jHeaders = new JSONArray();
				Header rHeaders[] = m_prp.m_lastResponse.getAllHeaders();
				for (int i = 0; i < rHeaders.length; i++) {
					Header h = rHeaders[i];
					JSONArray jHeader = new JSONArray();
					jHeader.put(h.getName());
					jHeader.put(h.getValue());
					jHeaders.put(jHeader);
				}
				json.put("headers", jHeaders);
				result = json.toString();
			}else{
				m_prp.m_error_message = "Previous request has not been made or it has failed";
			}
		}catch(Exception e){
			m_prp.m_error_message = e.getMessage();
		}
		return result;
	}
	/**
	 * Uses the wrapped cause when there is one, so a JSONException wrapped by setHeaders is
	 * reported as itself. The trace gets the URL, the cause's class and its message. The stored
	 * error is shorter: the localized prefix plus the exception's message, or the cause's class
	 * name when the message is null.
	 */
	private void handleRequestException(Exception e, String url, String where, PerRequestParams prp){
		Throwable cause = e;
		if (e.getCause() != null){
			cause = e.getCause();
		}
		String systemError = UpdateService.context.getString(R.string.problem_reading_url)
				+ " " + url + ", " + cause.getClass().getSimpleName() + ": " + cause.getMessage();
		prp.m_error_message = UpdateService.context.getString(R.string.problem_reading_url) +
				": " + (e.getMessage()!= null ? e.getMessage() : cause.getClass().getSimpleName());
		trace(systemError, where);
	}
	
	/**
 * Возвращает все cookie в json строке
 * @return json массив всех cookie, в случае ошибки возвращает null.
 */ 
	  public String getCookies(){
		// Fields with null values are left out through putOpt. The expiry is written as a GMT
		// string and the ports as a JSON array.
		String result = null;
		JSONArray arr = new JSONArray();
		DefaultHttpClient httpclient = getHttpClient();
	    List<Cookie> cookies = httpclient.getCookieStore().getCookies();

	    try{
		    for (Cookie cookie : cookies) {
		        JSONObject jsonCookie = new JSONObject();
		        jsonCookie.put("name", cookie.getName());
		        jsonCookie.put("value", cookie.getValue());
		        jsonCookie.putOpt("domain", cookie.getDomain());
		        jsonCookie.putOpt("path", cookie.getPath());
		        jsonCookie.putOpt("expires", cookie.getExpiryDate() == null ? null : cookie.getExpiryDate().toGMTString());
		        jsonCookie.put("persistent", cookie.isPersistent());
		        jsonCookie.put("secure", cookie.isSecure());
		        jsonCookie.putOpt("port", cookie.getPorts() == null ? null : new JSONArray(Arrays.asList(cookie.getPorts())));
		        jsonCookie.putOpt("comment", cookie.getComment());
		        jsonCookie.putOpt("commenturl", cookie.getCommentURL());
		        jsonCookie.put("version", cookie.getVersion());	    
		        arr.put(jsonCookie);
		    }
		    result = arr.toString();
	    } catch (Exception e) {
			m_prp.m_error_message = e.getMessage();
			trace("problem retrieving cookies (" + e.getClass().getSimpleName() + ": " + e.getMessage(), "AnyBalanceAPI::getCookies");
		}
	    return result;
	  };
	  /**
	   * The domain is always set. Version, path and secure are set only when jsparams is given,
	   * with defaults 1, "/" and false. An empty value sets the expiry to 1000 ms after the epoch,
	   * which is already past, so setCookie(domain, "sid", "", null) stores an expired cookie that
	   * a store dropping expired cookies discards.
	   */
	  public boolean setCookie(String domain, String name, String value, String jsparams){
		  boolean success = true;
		try{
			DefaultHttpClient httpclient = getHttpClient();
			BasicClientCookie cookie = new BasicClientCookie(name, value);

			//sane default
			cookie.setDomain(domain);

			if(TextUtils.isEmpty(value))
				cookie.setExpiryDate(new java.util.Date(1000));

			if (!TextUtils.isEmpty(jsparams)) {
				JSONObject jsonParams = new JSONObject(jsparams);
				cookie.setVersion(jsonParams.optInt("version", 1));
				cookie.setPath(jsonParams.optString("path", "/"));
				cookie.setSecure(jsonParams.optBoolean("secure", false));
				if (jsonParams.has("expires"))
					cookie.setExpiryDate(new java.util.Date(jsonParams.getString("expires")));
			}

			httpclient.getCookieStore().addCookie(cookie);
		}catch(Exception e){
			m_prp.m_error_message = e.getMessage();
			trace("problem setting cookie " + name + ":" + value + " " + jsparams + " (" + e.getClass().getSimpleName() + ": " + e.getMessage(), "AnyBalanceAPI::setCookie");
			success = false;
		}
		return success;
	  }
	  
	  /**
	   * Tries candidates in order: forceCharset, the response's content type, defaultCharset, then
	   * windows-1251. Each candidate except the response's own is wrapped as "text/html;
	   * charset=X" so that ContentType can parse it. Only the response's type can therefore be an
	   * image, which is read as base64 without a reader. The first candidate with an explicit
	   * charset wins.
	   */
	  private String inputStreamWithContentTypeToString(InputStream is, String strCt, PerRequestParams prp) throws IOException{
		  // First try forcing message charset
		  String charset = null;
		  boolean useReader = true;
		  String tries[] = new String[]{prp.m_jsonOptions.optString(PARAM_FORCE_CHARSET, null), strCt,  //Сначала смотрим, может параметром в запросе charset передан
				  prp.m_jsonOptions.optString(PARAM_DEFAULT_CHARSET, null), DEFAULT_CHARSET};//Иначе - default charset для запроса, если передан.
		  for(int i=0; i<tries.length; ++i){
			  String curCT = tries[i];
			  // Unset options are skipped without a trace message.
			  if(curCT==null)
				  continue;
			  if(i!=1)
				  curCT = "text/html; charset=" + curCT;
			  try{
				  ContentType ct = new ContentType(curCT);
				  if(ct.getType().equals("image")){
					  useReader = false;
					  charset = "base64";
					  break;
				  }else if(!ct.isInferredCharset()){
					  charset = ct.getCharset();
					  break;
				  }
				  // An inferred charset counts as a failure, so the catch block below moves on to
				  // the next candidate.
				  throw new Exception();//Fallback to next
			  }catch(Exception e){
				  // Names the next non-null candidate in the trace. For example, a response typed
				  // "text/html" with no options set reports a fall back to windows-1251, which the
				  // next pass then uses.
				  for(int j=i+1; j<tries.length; ++j){//fallback
					  String def = tries[j];
					  if(def!=null){
						  trace("Couldn't retrieve charset from content-type '" + tries[i] + "', falling back to '" + def + "'. You can use AnyBalance.setOptions() to set charset explicitly.", "AnyBalanceAPI");
						  break;
					  }
				  }
			  }
		  }
		  return Misc.inputStreamToString(is, charset, useReader);
	  }
	  /**
	   * Mirrors requestGet. It runs at once without a "callback" option, or on its own thread with
	   * a registered copy of m_prp, and reports through on_callRequestEvent.
	   */
	  public String requestPost(String url, String body, boolean urlencoded, String headers, String options){  
		    try {
				JSONObject json;
				if(TextUtils.isEmpty(options))
					json = null;
				else
					json = new JSONObject(options);
				
				final String callback = json==null ? null : json.optString("callback");					
				if(json==null || TextUtils.isEmpty(callback)){
					return requestPostInner(url, body, urlencoded, headers, json, m_prp);
				} else {
					final PerRequestParams prp = new PerRequestParams(m_prp);
					m_events.put(callback, prp);
					final JSONObject options2 = json;
					new Thread(new Runnable(){
						@Override
						public void run() {
							try {
								String content = requestPostInner(url, body, urlencoded, headers, options2, prp);
								if(m_listener!=null && m_listener instanceof ListenerPreferences){
									JSONObject json = new JSONObject();
									json.put("success", true);
									json.put("content", content);
									((ListenerPreferences)m_listener).on_callRequestEvent(callback, json);
								}
							} catch (Exception e) {
								handleRequestException(e, url, "AnyBalanceAPI::requestPost", prp);
								if(m_listener!=null && m_listener instanceof ListenerPreferences){
									JSONObject json = new JSONObject();
									try {
										json.put("success", false);
										json.put("error", prp.m_error_message);
									} catch (JSONException ignoredException) {}
									((ListenerPreferences)m_listener).on_callRequestEvent(callback, json);
								}
							}
						}
					}).start();
					
					return "";
				}
			} catch(Exception e) {
				handleRequestException(e, url, "AnyBalanceAPI::requestPost", m_prp);
				return null;
			}
		}
	/**
	 * The body charset is forceCharset, then defaultCharset, then windows-1251. An empty body
	 * sends no entity. When urlencoded is true the body must be a JSON array of [name, value]
	 * pairs, which keeps order and duplicates, or a JSON object. For example {"a":"1"} becomes the
	 * form "a=1" in that charset. Otherwise the body is sent as a raw string.
	 */
	private String requestPostInner(String url, String body, boolean urlencoded, String headers, JSONObject json, PerRequestParams prp) throws IOException, JSONException {
		{
			HttpClient httpclient = getHttpClient();
			HttpPost httppost = new HttpPost(url);
			clearLastResponseParameters(prp);//Очищаем параметры ответа
			setHeaders(httppost, headers);
			
			String defaultCharset = prp.m_jsonOptions.optString(PARAM_FORCE_CHARSET, prp.m_jsonOptions.optString(PARAM_DEFAULT_CHARSET, DEFAULT_CHARSET));
			if(!TextUtils.isEmpty(body)){
				if(urlencoded){
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					if(body.startsWith("[")){
						JSONArray jsa = new JSONArray(body);
						  for(int i=0, len=jsa.length(); i<len; ++i){
							  JSONArray arr = jsa.optJSONArray(i);
							  if(arr!=null){
								  String name = arr.getString(0);
								  String value = arr.getString(1);
								  nameValuePairs.add(new BasicNameValuePair(name, value));
							  }
						  }
					}else{
						JSONObject jso = new JSONObject(body);
						  for(Iterator<String> it = jso.keys(); it.hasNext(); ){
							  String key = it.next();
							  nameValuePairs.add(new BasicNameValuePair(key, jso.getString(key)));
						  }
					}
					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, defaultCharset));
				}else{
					httppost.setEntity(new StringEntity(body, defaultCharset));
				}
			}
			// Logs the request line and the headers set on the request so far, including any
			// default Accept-Encoding added by setHeaders.
			if(UpdateService.isDebuggable){
				Header realheaders[] = httppost.getAllHeaders();
				Log.v("AnyBalance", "About to request: " + httppost.getRequestLine().toString());
				for(int i=0; i<realheaders.length; ++i)
					Log.v("AnyBalance", realheaders[i].getName() + ": " + realheaders[i].getValue());
			}
			HttpResponse response = httpclient.execute(httppost);

			// Here the final URI is recorded before the body is read, while requestGetInner
			// records it after.
			URI lru = m_redirectHandler.m_lastRedirectedUri.get();
			if(lru==null)
				lru = httppost.getURI();
			prp.m_lastURI = lru;
			String content = getResponseContent(response, json, prp);
			saveResponseParams(response, prp);

			return content;
		}
	}
	/**
	 * Returns "" when there is no entity. Otherwise it wraps the stream to match Content-Encoding
	 * and decodes it through the charset rules. Any other encoding value leaves the stream as it
	 * is. The finally block closes the stream even when decoding fails.
	 */
	private String getResponseContent(HttpResponse response, JSONObject options, PerRequestParams prp) throws IOException{
		String content;
		if (response.getEntity() == null)
			return "";//Ответ без тела (204, 304)
		InputStream is = response.getEntity().getContent();
		
		try {
			Header contentEncoding = response.getFirstHeader("Content-Encoding");
		    if (contentEncoding != null) {
		    	if (contentEncoding.getValue().equalsIgnoreCase("gzip")) {
		            is = new GZIPInputStream(is); 
		    	} else 
		    	if (contentEncoding.getValue().equalsIgnoreCase("deflate")) {
		            is = new InflaterInputStream(is, new Inflater(true)); 
		    	}
		    }

			Header ct = response.getEntity().getContentType();
			content = inputStreamWithContentTypeToString(is, ct==null ? "" : ct.getValue(), prp);
		}finally{
			is.close();
		}
		return content;
	}
	/**
	 * Returns true when there is no listener, the listener's answer when there is one, and false
	 * if the listener throws.
	 */
	public boolean onInitialLoad(long account_id){
		boolean result = false;
		try {
			if(m_listener!=null)
				result = m_listener.onInitialLoad(account_id);
			else
				result = true;
		} catch (Exception e) {
			m_prp.m_error_message = e.getMessage();
			trace(e.getMessage(), "AnyBalanceAPI::onInitialLoad");
		}
		return result;
	}
	/**
	 * Invalid JSON returns false with an error set. Valid output goes to a Listener, or is only
	 * traced for other listener types.
	 */
	public boolean setResult(long account_id, String jsOutput){
		try{
			JSONObject jso = new JSONObject(jsOutput);
			if(m_listener!=null && m_listener instanceof Listener){
				((Listener)m_listener).onSetResult(account_id, jso);
			}else{
				trace(jsOutput, "AnyBalanceAPI::setResult");
			}
			return true;
		}catch(Exception e){
			m_prp.m_error_message = e.getMessage();
			trace(e.getMessage(), "AnyBalanceAPI::setResult");
			return false;
		}
	}
	public String retrieveCode(String comment, String base64image, String jsOptions){
		try {
    		// jsOptions is parsed only to check it. Malformed options make the call fail and
    		// return null.
    		if(!TextUtils.isEmpty(jsOptions))
    			new JSONObject(jsOptions);
			if(m_listener!=null && m_listener instanceof Listener){
				// DONT_GUNZIP stops the decoder from unpacking data that looks gzipped, so the
				// listener gets exactly the decoded bytes. An empty string becomes null.
				byte[] bs = TextUtils.isEmpty(base64image) ? null : Base64.decode(base64image, Base64.DONT_GUNZIP);
				if(bs!=null)
					Log.v(TAG, "retr code: " + base64image.length() + " bytes: " + bs.length); 
				return ((Listener)m_listener).onRetrieveCode(comment, bs);
			}else{
				m_prp.m_error_message = "There is no code retriever implementation";
			}
		} catch (Exception e) {
			m_prp.m_error_message = e.getMessage();
			trace(e.getMessage(), "AnyBalanceAPI::retrieveCode");
		}
		return null;
	}
	/**
	 * Blocks the calling thread. An interrupt returns false and sets an error message.
	 */
	public boolean sleep(long ms){
		boolean result = false;
		try {
			Thread.sleep(ms);
			result = true;
		} catch (InterruptedException e) {
			m_prp.m_error_message = "Waiting was interrupted!";
			result = false;
		}
		return result;
	}
	public void removeListener() {
		m_listener = null;
	}
	/**
	 * Merges keys into m_prp's options, and a null value removes its key. For example
	 * {"defaultCharset":"utf-8","forceCharset":null} sets one and drops the other. Callback
	 * requests already started keep their own copy.
	 */
	public boolean setOptions(String strOption){
		try{
			JSONObject jso = new JSONObject(strOption);
			for(Iterator<String> it = jso.keys(); it.hasNext(); ){
				String option = it.next();
				if(jso.isNull(option)){
					m_prp.m_jsonOptions.remove(option);
				}else{
					m_prp.m_jsonOptions.put(option, jso.get(option));
				}
			}
			
			return true;
		}catch(Exception e){
			m_prp.m_error_message = e.getMessage();
			trace(e.getMessage(), "AnyBalanceAPI::setOptions");
			return false;
		}
	}
	public void clear(){
		removeListener();
	}
	public boolean hasEvent(String key){
		return m_events != null && m_events.containsKey(key);
	}
	/**
	 * Installing registers m_prp itself, not a copy. A second install under the same name throws,
	 * so it returns false with an error. Uninstalling removes the entry whether or not one was
	 * there.
	 */
	public boolean addEventListener(String event, boolean bInstall) {
	    boolean result = false;
	    try{
	        if (m_events == null) {
	            m_events = new ConcurrentHashMap<String, PerRequestParams>();
	        }
	        if(!bInstall){
	            m_events.remove(event);
	        }else{
	        	if(m_events.putIfAbsent(event, m_prp)!=null)
	        		throw new AnyBalanceException("There is already subscription for event " + event);
	        }
	        result = true;
	    }catch(Exception e){
			m_prp.m_error_message = e.getMessage();
			trace(e.getMessage(), "AnyBalanceAPI::addEventListener");
			result = false;
		}
        return result;
	}
	/**
	 * This method and the next two only forward to a ListenerPreferences listener. With any other
	 * listener they set an error and return null or false.
	 */
	public String getPreferenceProperty(String key, String item) {
		String result = null;
		try {
			if( m_listener != null && m_listener instanceof ListenerPreferences){
				result = ((ListenerPreferences)m_listener).on_getPreferenceProperty(key, item );
			}else{
				m_prp.m_error_message = "getPreferenceProperty is not implemented for this api!";
				trace(m_prp.m_error_message, "AnyBalanceAPI::getPreferenceProperty");
			}
		} catch (Exception e) {
			m_prp.m_error_message = e.getMessage();
			trace(e.getMessage(), "AnyBalanceAPI::getPreferenceProperty");
		}
		return result;
	}
	public String callPreferenceMethod(String key, String item, String args) {
		String result = null;
		try {
			if( m_listener != null && m_listener instanceof ListenerPreferences){
				result = ((ListenerPreferences)m_listener).on_callPreferenceMethod(key, item, args);
			}else{
				m_prp.m_error_message = "callPreferenceMethod is not implemented for this api!";
				trace(m_prp.m_error_message, "AnyBalanceAPI::callPreferenceMethod");
			}
		} catch (Exception e) {
			m_prp.m_error_message = e.getMessage();
			trace(e.getMessage(), "AnyBalanceAPI::callPreferenceMethod");
		}
		return result;
	}
	public boolean setPreferenceProperty(String key, String item, String value) {
		boolean result = false;
		try {
			if( m_listener != null && m_listener instanceof ListenerPreferences){
				result = ((ListenerPreferences)m_listener).on_setPreferenceProperty(key, item, value);
			}else{
				m_prp.m_error_message = "setPreferenceProperty is not implemented for this api!";
				trace(m_prp.m_error_message, "AnyBalanceAPI::setPreferenceProperty");
			}
		} catch (Exception e) {
			// The error names the key, item and value so the failing call can be found in the
			// trace.
			m_prp.m_error_message = "Error setting property: " + key + ", " + item + ", " + value + ": " + e.getMessage();
			trace(m_prp.m_error_message, "AnyBalanceAPI::setPreferenceProperty");
		}
		return result;
	}

	/**
	 * Copies the error, URI and response of the entry stored under callback into m_prp, so
	 * getLastError and getLastResponseParameters report that request. The entry stays in m_events.
	 * An unknown callback returns false.
	 */
	public boolean restoreRequestParams(String callback){
		boolean result = false;
		try {
			PerRequestParams prp = m_events.get(callback);
			if(prp==null)
				throw new AnyBalanceException("Callback " + callback + " not found! Can not restore request params.");
			result = m_prp.restoreFrom(prp);
		} catch (Exception e) {
			m_prp.m_error_message = e.getMessage();
			trace(e.getMessage(), "AnyBalanceAPI::restoreRequestParams");
			result = false;
		}
		return result;
	}

	public JSONObject invokeRPC(String data){
		// Java assert runs only when assertions are enabled. Without them, input shorter than the
		// prefix makes substring throw.
		assert(!TextUtils.isEmpty(data) && data.startsWith(SIGNATURE));
		String message = data.substring(SIGNATURE.length());
		JSONObject result = null;
		try{
			JSONObject json = new JSONObject(message);
			// The message must hold "method" and a "params" array. For example
			// {"method":"getLevel","params":[]} returns {"result":7}.
			JSONArray params = json.getJSONArray("params");
			int len = params.length();
			Object []paramValues = new Object[len];
			for(int i=0; i<len; ++i){
				Object obj = params.opt(i);
				// JSONObject.NULL becomes Java null so that reference parameters get null instead
				// of the sentinel object.
				if(obj==JSONObject.NULL)
					obj=null;
				paramValues[i] = obj;
			}
			//Ищем метод, вызываем, возвращаем результат!
			Method method = ReflectionUtils.findOnlyMethod(getClass(), json.getString("method"));
			// Parameters are passed in array order. Exceptions thrown inside the method arrive
			// wrapped as InvocationTargetException.
			Object ret = method.invoke(this, paramValues);
			JSONObject object = new JSONObject();
			//Кладем именно json сериализованный возвращаемый объект. Вызывающая сторона (js) все разберет.
			object.put("result", ret);

			return object;
		}catch(JSONException je){
			m_prp.m_error_message = "Couldn't parse rpc call: " + message;
		}catch(NoSuchMethodException nsme){
			m_prp.m_error_message = "Can not find method: " + nsme.getMessage() + " on data " + message;
		}catch (InvocationTargetException ite) {
			m_prp.m_error_message = "Can not invoke method: " + ite.getMessage() + " on data " + message;
		} catch (IllegalAccessException iae) {
			m_prp.m_error_message = "Can not access method: " + iae.getMessage() + " on data " + message;
		}
		// It reaches here only after a caught failure, so the result is null and
		// m_prp.m_error_message holds the reason.
		return result;
	}
}
