package com.akamai.android.sdk.internal;

import java.security.cert.X509Certificate;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.X509HostnameVerifier;

class AllowAllHostnameVerifier implements X509HostnameVerifier
{
	@Override
	public boolean verify(String hostname, SSLSession session)
	{
		return true;
	}
	@Override
	public void verify(String host, String[] cns, String[] subjectAlts) throws SSLException
	{
		
		
	}
	@Override
	public void verify(String host, SSLSocket ssl)
	{
	}
	@Override
	public void verify(String host, X509Certificate cert) 	throws SSLException {
	}
}
