/*
 * Pairs loaded image bytes with the url they came from. Only the bytes have a getter, and the
 * array is stored as passed.
 */
package com.norsato.tcm.domain;

import java.io.Serializable;

/**
 * Image bytes to share, with the url they were loaded from.
 */
public class ImageFile implements Serializable {
	private static final long serialVersionUID = 1L;

	private byte[] bytes;
	private String url;

	public ImageFile(byte[] bytes, String url) {
		this.bytes = bytes;
		this.url = url;
	}

	public byte[] getBytes() {
		return bytes;
	}
}
