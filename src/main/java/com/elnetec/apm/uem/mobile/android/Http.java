/*
 * Sends one request to the monitor per call and routes both the reply and any I/O failure to the
 * same ResponseHandler, which, when built by getResponseHandlerInstance, turns them into a what-0
 * message for the event loop. GET puts the joined parameter values and the suffix after the URL,
 * percent-encoded byte by byte; POST puts the values in a UTF-8 body and the suffix on the URL.
 * Each request uses its own client, with connect and read timeouts from Global.iCommTimeout and an
 * https scheme when Global.bGHttps is set, and that client's connections are shut down whatever
 * the outcome.
 */
package com.elnetec.apm.uem.mobile.android;

import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * Sends one request to the monitor on the calling thread. Its reply, or its failure, reaches
 * Core.parseResults through the event loop's handler.
 */
class Http {

	private static final String TAG = "GmARum";

	// characters that a URI query may not hold as they are
	private static final String NOT_IN_QUERY = "\"#<>[\\]^`{|}";

	private final ResponseHandler<String> mResponseHandler;

	Http(ResponseHandler<String> responseHandler, Handler handler) {
		mResponseHandler = responseHandler;
	}

	/**
	 * Reads the body as text and hands it, the id and whether the status was 200 to the handler as
	 * a message of what 0.
	 */
	public static ResponseHandler<String> getResponseHandlerInstance(final Handler handler,
			final long id) {
		return new ResponseHandler<String>() {
			public String handleResponse(HttpResponse response) throws IOException {
				HttpEntity entity = response.getEntity();
				// A reply without an entity gives an empty body rather than null.
				String sBody = (entity == null) ? "" : EntityUtils.toString(entity, "UTF-8");
				// arg1 is 1 only for status 200; any other status, including the 0 that execute
				// builds on failure, arrives as 0 while the body is still passed on.
				Message msg = handler.obtainMessage(0, response.getStatusLine().getStatusCode() == 200 ? 1 : 0, 0, sBody);
				msg.getData().putLong("id", id);
				handler.sendMessage(msg);
				return sBody;
			}
		};
	}

	public void performGet(String url, String user, String password, Map<String, String> params,
			String urlSuffix) {
		StringBuilder sQuery = new StringBuilder();
		// Works on UTF-8 bytes, not chars, so a non-ASCII character becomes one escape per byte,
		// e.g. "é" gives "%C3%A9".
		for (byte b : (values(params) + urlSuffix).getBytes(StandardCharsets.UTF_8)) {
			int c = b & 0xff;
			// Printable ASCII from '!' to '~' passes as it is unless listed in NOT_IN_QUERY;
			// space, control bytes, bytes of 127 and up and the listed characters are escaped, so
			// a space becomes "%20" and '|' becomes "%7C".
			if (c > ' ' && c < 127 && NOT_IN_QUERY.indexOf(c) < 0)
				sQuery.append((char) c);
			else
				sQuery.append(String.format("%%%02X", c));
		}
		execute(new HttpGet(url + sQuery));
	}

	public void performPost(String contentType, String url, String user, String password,
			Map<String, String> headers, Map<String, String> params, String urlSuffix) {
		// Unlike GET, the suffix is appended here without any escaping.
		HttpPost post = new HttpPost(url + urlSuffix);
		try {
			StringEntity entity = new StringEntity(values(params), "UTF-8");
			entity.setContentType(contentType);
			post.setEntity(entity);
		} catch (IOException e) {
			Core.zlogE(TAG, "H02request body not encoded", e);
		}
		execute(post);
	}

	private static String values(Map<String, String> params) {
		StringBuilder sb = new StringBuilder();
		// Only the map's values are joined, in its iteration order; the keys are not sent.
		for (String sValue : params.values())
			sb.append(sValue);
		return sb.toString();
	}

	private void execute(HttpUriRequest request) {
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			HttpParams hp = client.getParams();
			// Seconds to milliseconds: the default of 30 gives 30000 ms for connecting and for
			// each read.
			HttpConnectionParams.setConnectionTimeout(hp, Global.iCommTimeout * 1000);
			HttpConnectionParams.setSoTimeout(hp, Global.iCommTimeout * 1000);
			if (Global.bGHttps) {
				URI uri = request.getURI();
				client.getConnectionManager().getSchemeRegistry().register(
						new Scheme("https", sslSocketFactory(), uri.getPort() < 0 ? 443 : uri.getPort()));
			}
			client.execute(request, mResponseHandler);
		} catch (IOException e) {
			// Set on every I/O failure and never reset here, so it stays true for the rest of the
			// process unless other code clears it.
			Global.bGCommIoErr = true;
			Core.zlogE(TAG, "H01request failed: " + request.getURI(), e);
			try {
				// A response built with status 0 and the exception text as reason goes through the
				// same handler, so the caller learns of the failure as an unsuccessful reply with
				// an empty body, since it has no entity.
				mResponseHandler.handleResponse(new BasicHttpResponse(HttpVersion.HTTP_1_1, 0, e.toString()));
			} catch (IOException e2) {
				Core.zlogE(TAG, "H03failure not handed on", e2);
			}
		} finally {
			// Runs after success and failure alike, so no connection of this one-off client
			// outlives the call.
			client.getConnectionManager().shutdown();
		}
	}

	private static SSLSocketFactory sslSocketFactory() throws IOException {
		try {
			if (Global.bGHttpsAnyCert) {
				SSLContext ctx = SSLContext.getInstance("TLS");
				ctx.init(null, new TrustManager[] { new X509TrustManager() {
					public void checkClientTrusted(X509Certificate[] chain, String authType) {
					}

					public void checkServerTrusted(X509Certificate[] chain, String authType) {
					}

					public X509Certificate[] getAcceptedIssuers() {
						return new X509Certificate[0];
					}
				} }, null);
				SSLSocketFactory factory = new SSLSocketFactory(ctx.getSocketFactory());
				factory.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
				return factory;
			}
			// With a key store set, the server is checked against its certificates; otherwise the
			// platform's default factory is used.
			if (Global.mKeyStore != null)
				return new SSLSocketFactory(Global.mKeyStore);
			return SSLSocketFactory.getSocketFactory();
		} catch (GeneralSecurityException e) {
			// Setup errors become IOException, so execute treats them as a failed request and
			// reports them through the handler.
			throw new IOException(e);
		}
	}
}
