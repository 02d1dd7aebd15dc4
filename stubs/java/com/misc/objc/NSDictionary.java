/*
 * Stand-in for com.misc.objc.NSDictionary, part of an outside library that no registry serves:
 * written from this project's callers. The userInfo map of a notification.
 */
package com.misc.objc;

import java.util.HashMap;

public class NSDictionary extends HashMap<String, Object> {
	public Object objectForKey(String key) {
		return get(key);
	}
}
