/*
 * Stand-in for com.misc.objc.NSNotification, part of an outside library that no registry serves:
 * written from this project's callers. What an observer's method receives.
 */
package com.misc.objc;

public class NSNotification {
	private final Object object;
	private final NSDictionary userInfo;

	NSNotification(Object object, NSDictionary userInfo) {
		this.object = object;
		this.userInfo = userInfo;
	}

	public Object object() {
		return object;
	}

	public NSDictionary userInfo() {
		return userInfo;
	}
}
