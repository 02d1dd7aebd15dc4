package com.tortevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.List;

import org.junit.Test;

public class StartTest extends AppDriver {
	@Test
	public void launcherGroupShowsCameraListWithSavedCameras() {
		app().AddTempCamera(camera("Door", PORTS[0], "123456"));
		app().AddTempCamera(camera("Yard", PORTS[1], "123456"));
		Intent launcher = relaunch().getPackageManager().getLaunchIntentForPackage("com.tortevel");
		assertEquals(CameraActivityGroup.class.getName(), launcher.getComponent().getClassName());

		CameraActivityGroup group = launch();
		CameraList list = (CameraList) screen(group);
		assertSame(list.getWindow().getDecorView(), ((ViewGroup) group.findViewById(R.id.linearLayout1)).getChildAt(0));
		assertEquals(List.of("Door", "Yard"), rows((ListView) list.findViewById(R.id.listView1_Cameras), R.id.ip));
	}
}
