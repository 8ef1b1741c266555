/*
 * Builds Apache HTTP clients and sends POST requests through one shared AkaAsyncHttpClient,
 * choosing TLS settings from the default shared preferences. The "sslCertificate" preference picks
 * either the SslHelper socket factory with a hostname verifier that also accepts a fixed host
 * name, or the platform defaults. post first sets the user agent and the optional accelerator
 * header, then either validates the certificate on a new thread before posting there, or
 * configures and posts on the caller's thread. Because the client field is reused, settings from
 * one call stay on it for the next.
 */
package com.akamai.android.sdk.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.akamai.android.sdk.http.AkaAsyncHttpClient;
import com.akamai.android.sdk.http.AkaAsyncResponseHandler;
import com.akamai.android.sdk.http.RequestEntity;
import com.akamai.android.sdk.net.VocAccelerator;
import com.akamai.android.sdk.util.AnaUtils;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;

class AkaHttpSender
{
	private AkaAsyncHttpClient httpClient;
	/**
	 * Accepts the session if the platform verifier matches either the requested host or the fixed
	 * name, so a certificate issued for that name passes for any host requested.
	 */
	private static final HostnameVerifier akamaiHostnameVerifier = new HostnameVerifier()
	{

		@Override
		public boolean verify(String host, SSLSession ses)
		{
			return (HttpsURLConnection.getDefaultHostnameVerifier().verify(host, ses) || HttpsURLConnection.getDefaultHostnameVerifier().verify("api.service.example", ses));
		}
	};
	
	public AkaHttpSender()
	{
		httpClient = new AkaAsyncHttpClient();
	}
	
	/**
	 * Registers http on port 80 and https on port 443 with the stock Apache SSL factory; the
	 * thread-safe connection manager lets the returned client serve several threads at once.
	 * Unlike createHttpClient, it ignores the certificate preference.
	 */
	public static org.apache.http.client.HttpClient createDefaultHttpClient() 
	{
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		org.apache.http.conn.ssl.SSLSocketFactory sslSocketFactory = org.apache.http.conn.ssl.SSLSocketFactory.getSocketFactory();
		schemeRegistry.register(new Scheme("https", sslSocketFactory, 443));
        final BasicHttpParams params = new BasicHttpParams();
        ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
        return new DefaultHttpClient(cm, params);
	}
	
	public static org.apache.http.client.HttpClient createHttpClient(Context context) 
	{
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		org.apache.http.conn.ssl.SSLSocketFactory sslSocketFactory = null;
		// An unset preference reads as "trustedCertificate"; the case-insensitive test means
		// "SelfSignedCertificate" also selects the SslHelper factory.
		String certificate = PreferenceManager.getDefaultSharedPreferences(context).getString("sslCertificate", "trustedCertificate");
		if(certificate.equalsIgnoreCase("selfSignedCertificate"))
		{
			sslSocketFactory = SslHelper.getApacheSocketFactory(context);
		}
		else
		{
			//tell http client to use the certificates in the keystore for authentication
			sslSocketFactory = org.apache.http.conn.ssl.SSLSocketFactory.getSocketFactory(); 
		}
		schemeRegistry.register(new Scheme("https", sslSocketFactory, 443));
        final BasicHttpParams params = new BasicHttpParams();
        ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
        return new DefaultHttpClient(cm, params);
	}

	public void post(final Context context, final String url, final RequestEntity entity, final AkaAsyncResponseHandler responseHandler)
    {
		// Same as the five-argument form with isAsync false.
		this.post(context, url, entity, responseHandler, false);
		
	}
	
	public void post(final Context context, final String url, final RequestEntity entity, final AkaAsyncResponseHandler responseHandler, final boolean isAsync)
    {
		// The user agent and header are set on the shared client; the header is added only when
		// the string is non-empty, and this method does not clear a value left by an earlier call.
		httpClient.setUserAgent(AnaUtils.getUserAgentString(context));
		String acceleratorHeaderStr = VocAccelerator.getInstance().getHeaderString(false);
		if(!TextUtils.isEmpty(acceleratorHeaderStr))
			httpClient.setHeader("Akamai-Mobile-Connectivity", acceleratorHeaderStr);
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// An unset flag reads as false, so by default validateSslCertificate runs first on a new
		// thread and the post is issued from that thread only after it returns.
		if(!prefs.getBoolean("sslCertificateCheck", false))
		{
			Thread thr = new Thread(new Runnable() {
				
				@Override
				public void run()
				{
					AnaRestWrapper restWrapper = new AnaRestWrapper(context);
					restWrapper.validateSslCertificate(isAsync);
					//choose the selected ssl certificate type
					String selectedSslCertificate = prefs.getString("sslCertificate", "trustedCertificate");
					if(selectedSslCertificate.equalsIgnoreCase("selfSignedCertificate"))
					{
						//set the authenticating context
						httpClient.setSSLSocketFactory(SslHelper.getSocketFactory(context));
						httpClient.setHostNameVerifier(akamaiHostnameVerifier);
					}
					else
					{
						//tell http client to use the certificates in the keystore for authentication
						httpClient.setSSLSocketFactory(null);
						httpClient.setHostNameVerifier(null);
					}
					//now do the async request
					httpClient.post(url, entity, responseHandler);
				}
			});
			thr.start();
		}
		else
		{
			//choose the selected ssl certificate type
			String selectedSslCertificate = prefs.getString("sslCertificate", "trustedCertificate");
			if(selectedSslCertificate.equalsIgnoreCase("selfSignedCertificate"))
			{
				//set the authenticating context
				httpClient.setSSLSocketFactory(SslHelper.getSocketFactory(context));
				httpClient.setHostNameVerifier(akamaiHostnameVerifier);
			}
			else
			{
				//tell http client to use the certificates in the keystore for authentication
				httpClient.setSSLSocketFactory(null);
				httpClient.setHostNameVerifier(null);
			}
			//now do the async request
			httpClient.post(url, entity, responseHandler);
		}
    }
}
