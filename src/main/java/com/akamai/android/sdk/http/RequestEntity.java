/*
 * Carries the content type, optional encoding and optional raw body that performRequest turns into
 * POST headers and the written body; an empty type or encoding sets no header.
 */
package com.akamai.android.sdk.http;

public class RequestEntity {

	private String contentType;
	private String contentEncoding;
	private byte[] body;

	public RequestEntity(String contentType) {
		this.contentType = contentType;
	}

	public String getContentType() {
		return contentType;
	}

	public byte[] getBody() {
		return body;
	}

	public String getContentEncoding() {
		return contentEncoding;
	}

	public void setContentEncoding(String contentEncoding) {
		this.contentEncoding = contentEncoding;
	}

	public void setRequestBody(byte[] body) {
		this.body = body;
	}
}
