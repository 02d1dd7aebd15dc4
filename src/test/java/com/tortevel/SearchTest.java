/*
 * Searches for cameras from the form and from the list's search button. The CameraDevice process
 * answers the UDP search with one reply per port, each giving loopback as the host, so two rows
 * appear. A tapped row fills the form with that device's host and port and admin and 123456.
 */
package com.tortevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.widget.ListView;

import java.util.List;

import org.junit.Test;

public class SearchTest extends AppDriver {
	@Test
	public void formSearchListsEachStandInCameraAndATapFillsTheForm() {
		CameraActivityGroup group = launch();
		click(screen(group), R.id.btn_addnew);
		CameraProperty form = (CameraProperty) screen(group);
		assertEquals(0xff555555, ((ColorDrawable) form.findViewById(R.id.button_search).getBackground()).getColor());
		click(form, R.id.button_search);
		ListView found = (ListView) form.findViewById(R.id.listView_seach);
		waitFor(() -> found.getChildCount() == 2);
		assertEquals(List.of("127.0.0.1", "127.0.0.1"), rows(found, R.id.ip));
		tap(found, 1);
		// Row 1 is the second device's answer, so the form gets the second port.
		assertEquals("127.0.0.1 127.0.0.1 " + PORTS[1] + " admin 123456", form(form));

		// A search that can't be sent leaves the list as it was, and a tap still fills the form.
		System.setProperty("ipcamera.search.port", "0");
		// With search port 0 the search can't be sent, yet the earlier rows stay, and row 0 fills
		// in the first port.
		click(form, R.id.button_search);
		tap(found, 0);
		assertEquals("127.0.0.1 127.0.0.1 " + PORTS[0] + " admin 123456", form(form));
	}

	@Test
	public void listSearchButtonShowsTheSearchInTheGroup() {
		CameraActivityGroup group = launch();
		click(screen(group), R.id.button_search);
		ListView found = (ListView) screen(group).findViewById(R.id.listView_camera_found);
		waitFor(() -> found.getChildCount() == 2);
		tap(found, 0);
		CameraProperty form = (CameraProperty) screen(group);
		assertEquals("127.0.0.1 127.0.0.1 " + PORTS[0] + " admin 123456", form(form));
		click(form, R.id.btn_preview);
		// The saved identity is the one in the device's answer: cam followed by the port.
		assertEquals("cam" + PORTS[0], app().camera_list.get(0).getIdentity());

		click(form, R.id.btn_return);
		click(screen(group), R.id.btn_manual);
		// btn_manual opens the form with all five fields blank, which joins to four spaces.
		assertEquals("    ", form(screen(group)));
		click(screen(group), R.id.btn_return);
		click(screen(group), R.id.btn_return);
		assertTrue(screen(group) instanceof CameraList);
		// After returning through each screen, no destroyed screen still observes notifications.
		assertEquals(List.of(), destroyedObservers());
	}
}
