/*
 * Checks the start from the launcher. The manifest's launcher must be CameraTab, its tabs must
 * read Cameras and Video, and its first tab must show the group's window. The group's
 * linearLayout1 must hold CameraList's window, listing the saved cameras in the order they were
 * added. Destroying the tab host must leave no destroyed screen observing notifications.
 */
package com.tortevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;

public class StartTest extends AppDriver {
	@Test
	public void launcherTabHostShowsTheGroupWithCameraListAndSavedCameras() {
		app().AddTempCamera(camera("Door", PORTS[0], "123456"));
		app().AddTempCamera(camera("Yard", PORTS[1], "123456"));
		// relaunch clears the lists, so the two cameras shown below come back from the saved file.
		Intent launcher = relaunch().getPackageManager().getLaunchIntentForPackage("com.tortevel");
		assertEquals(CameraTab.class.getName(), launcher.getComponent().getClassName());

		CameraActivityGroup group = launch();
		TabWidget tabs = launched.get().getTabWidget();
		assertEquals(List.of("Cameras", "Video"), List.of(
				((TextView) tabs.getChildTabViewAt(0).findViewById(android.R.id.title)).getText().toString(),
				((TextView) tabs.getChildTabViewAt(1).findViewById(android.R.id.title)).getText().toString()));
		assertSame(group.getWindow().getDecorView(), launched.get().getTabHost().getCurrentView());
		CameraList list = (CameraList) screen(group);
		assertSame(list.getWindow().getDecorView(), ((ViewGroup) group.findViewById(R.id.linearLayout1)).getChildAt(0));
		assertEquals(List.of("Door", "Yard"), rows((ListView) list.findViewById(R.id.listView1_Cameras), R.id.ip));

		launched.pause().stop().destroy();
		assertEquals(List.of(), destroyedObservers());
	}
}
