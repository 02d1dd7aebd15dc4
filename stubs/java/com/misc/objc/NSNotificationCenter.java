/*
 * Stand-in for com.misc.objc.NSNotificationCenter, part of an outside library that no registry
 * serves: written from this project's callers. A post calls, at once and on the posting thread, the
 * method that each matching observer's selector names. Observers may add and remove themselves
 * while a notification is delivered, and any thread may post.
 */
package com.misc.objc;

import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class NSNotificationCenter {
	private static final NSNotificationCenter defaultCenter = new NSNotificationCenter();

	private static class Observer {
		final Object observer;
		final NSSelector selector;
		final String name;
		final Object object;

		Observer(Object observer, NSSelector selector, String name, Object object) {
			this.observer = observer;
			this.selector = selector;
			this.name = name;
			this.object = object;
		}
	}

	private final List<Observer> observers = new CopyOnWriteArrayList<Observer>();

	public static NSNotificationCenter defaultCenter() {
		return defaultCenter;
	}

	/** A null object means notifications of that name from any sender. */
	public void addObserver(Object observer, NSSelector selector, String name, Object object) {
		observers.add(new Observer(observer, selector, name, object));
	}

	public void removeObserver(Object observer) {
		observers.removeIf(o -> o.observer == observer);
	}

	public void removeObserver(Object observer, String name, Object object) {
		observers.removeIf(o -> o.observer == observer && o.name.equals(name) && o.object == object);
	}

	public void postNotification(String name, Object object, NSDictionary userInfo) {
		NSNotification note = new NSNotification(object, userInfo);
		// Iterates a snapshot: an observer added during delivery waits for the next post, and one
		// removed during delivery is skipped.
		for (Observer o : observers) {
			if (!o.name.equals(name) || (o.object != null && o.object != object) || !observers.contains(o))
				continue;
			try {
				o.observer.getClass().getMethod(o.selector.name, NSNotification.class).invoke(o.observer, note);
			} catch (InvocationTargetException e) {
				if (e.getCause() instanceof RuntimeException)
					throw (RuntimeException) e.getCause();
				throw new RuntimeException(e.getCause());
			} catch (ReflectiveOperationException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
