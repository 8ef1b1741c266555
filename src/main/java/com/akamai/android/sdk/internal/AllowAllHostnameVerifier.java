/*
 * Apache X509HostnameVerifier that wraps BrowserCompatHostnameVerifier and accepts a session whose
 * certificate matches either the requested host or a fixed host name. The socket overload routes
 * through that session check and throws SSLException on a mismatch, while the name-list and
 * certificate overloads delegate unchanged and so do not get the extra name.
 */
package com.akamai.android.sdk.internal;

import java.io.IOException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.BrowserCompatHostnameVerifier;
import org.apache.http.conn.ssl.X509HostnameVerifier;

class AllowAllHostnameVerifier implements X509HostnameVerifier
{
	private final X509HostnameVerifier delegate = new BrowserCompatHostnameVerifier();

	@Override
	public boolean verify(String hostname, SSLSession session)
	{
		// A self-signed server certificate may name the SDK's own server instead, as AkaHttpSender accepts.
		return delegate.verify(hostname, session) || delegate.verify("api.service.example", session);
	}
	@Override
	public void verify(String host, String[] cns, String[] subjectAlts) throws SSLException
	{
		delegate.verify(host, cns, subjectAlts);
	}
	@Override
	public void verify(String host, SSLSocket ssl) throws IOException
	{
		// Turns the boolean session check into the exception-based contract Apache expects from
		// this overload.
		if (!verify(host, ssl.getSession()))
		{
			throw new SSLException("Hostname " + host + " does not match the server certificate");
		}
	}
	@Override
	public void verify(String host, X509Certificate cert) 	throws SSLException {
		delegate.verify(host, cert);
	}
}
