/*
 * Wraps one Apache DefaultHttpClient, with 60-second connect and read timeouts, in GET and
 * form-encoded POST calls that all funnel into execute. execute sets optional credentials and
 * extra headers, runs the request, and returns the body as a string. Any exception is printed and
 * turned into "". Cookies and credentials live on the shared client, so they carry over to later
 * calls. ShutDown releases that client's connection manager.
 */
package com.rentero.balance;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Consts;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * HTTP for old JS providers and the update checks: one client per helper, so cookies last across its
 * requests. Each request returns the response body, or "" when it fails.
 */
public class deprecated_HttpHelper
{
	/**
	 * Milliseconds, used both for opening a connection and for each socket read.
	 */
	static final int TIMEOUT = 60000;
	DefaultHttpClient mClient;

	public deprecated_HttpHelper()
	{
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, TIMEOUT);
		mClient = new DefaultHttpClient(params);
	}

	public String performGet(String url)
	{
		return performGet(url, null, null, null);
	}

	public String performGet(String url, String user, String pass, Map<String, String> headers)
	{
		// Building HttpGet inside the call means a malformed URL throws here, outside execute's
		// catch.
		return execute(new HttpGet(url), user, pass, headers);
	}

	public String performPost(String url, Map<String, String> params)
	{
		return performPost(url, null, null, null, params);
	}

	public String performPost(String url, String user, String pass, Map<String, String> headers, Map<String, String> params)
	{
		HttpPost post = new HttpPost(url);
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		// Maps from scripts are JavaScript objects and may hold values of any type.
		if (params != null)
			for (Map.Entry<?, ?> param : params.entrySet())
				pairs.add(new BasicNameValuePair(String.valueOf(param.getKey()), String.valueOf(param.getValue())));
		// Form pairs are UTF-8 URL-encoded, e.g. {"a":"x y"} gives the body a=x+y.
		post.setEntity(new UrlEncodedFormEntity(pairs, Consts.UTF_8));
		return execute(post, user, pass, headers);
	}

	String execute(HttpRequestBase request, String user, String pass, Map<String, String> headers)
	{
		try
		{
			// An empty or null user only skips setting new credentials; ones set by an earlier
			// call stay on the client for AuthScope.ANY.
			if (!TextUtils.isEmpty(user))
				mClient.getCredentialsProvider().setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(user, pass));
			if (headers != null)
				for (Map.Entry<?, ?> header : headers.entrySet())
					request.addHeader(String.valueOf(header.getKey()), String.valueOf(header.getValue()));
			// "UTF-8" is only the fallback, since a charset named in the response's Content-Type
			// takes precedence. The status code is not checked, so an error page's body is
			// returned like any other.
			return EntityUtils.toString(mClient.execute(request).getEntity(), "UTF-8");
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// A failed request and an empty body both come back as "".
			return "";
		}
	}

	public void ShutDown()
	{
		mClient.getConnectionManager().shutdown();
	}
}
