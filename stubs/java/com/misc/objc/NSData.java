/*
 * Stand-in for com.misc.objc.NSData, part of an outside library that no registry serves:
 * written from this project's callers. Bytes carried in a notification's userInfo.
 */
package com.misc.objc;

public class NSData {
	private final byte[] bytes;

	public NSData(byte[] bytes) {
		this.bytes = bytes;
	}

	public byte[] bytes() {
		return bytes;
	}

	public int length() {
		return bytes.length;
	}
}
