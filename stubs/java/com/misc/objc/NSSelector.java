/*
 * Stand-in for com.misc.objc.NSSelector, part of an outside library that no registry serves:
 * written from this project's callers. Names the public method that a notification calls.
 */
package com.misc.objc;

public class NSSelector {
	final String name;

	public NSSelector(String name) {
		this.name = name;
	}
}
