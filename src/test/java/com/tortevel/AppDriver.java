package com.tortevel;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.misc.objc.NSNotificationCenter;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.reecam.IpCamera;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Runs the camera stand-in for the tests, and launches and drives the app as a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppDriver {
	static final int[] PORTS = new int[2];
	/** What the camera stand-in has printed. */
	static final StringBuffer device = new StringBuffer();
	private static String searchPort;

	/** The screens of a test that has ended stop hearing the cameras, which go on running. */
	@After
	public void forgetObservers() {
		((List<?>) ReflectionHelpers.getField(NSNotificationCenter.defaultCenter(), "observers")).clear();
	}

	@Before
	public void startDevice() throws Exception {
		if (searchPort == null) {
			try (DatagramSocket udp = new DatagramSocket(0)) {
				searchPort = String.valueOf(udp.getLocalPort());
			}
			List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
					"-Dipcamera.search.port=" + searchPort, "stubs/camera/CameraDevice.java"));
			for (int i = 0; i < PORTS.length; i++) {
				try (ServerSocket tcp = new ServerSocket(0)) {
					PORTS[i] = tcp.getLocalPort();
				}
				command.add(String.valueOf(PORTS[i]));
			}
			Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
			Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
			BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
			new Thread(() -> out.lines().forEach(line -> device.append(line).append('\n'))).start();
			waitFor(() -> device.toString().contains("camera " + PORTS[PORTS.length - 1] + " ready"));
		}
		System.setProperty("ipcamera.search.port", searchPort);
	}

	/** Idles the main looper until the condition holds, for at most 20 seconds. */
	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Whether the stand-in printed the text since its output had the given length. */
	static boolean printed(int since, String text) {
		return device.indexOf(text, since) >= 0;
	}

	/** The screens that are destroyed and still observe notifications. */
	static List<Activity> destroyedObservers() {
		List<Activity> destroyed = new ArrayList<>();
		for (Object o : (List<?>) ReflectionHelpers.getField(NSNotificationCenter.defaultCenter(), "observers"))
			if (ReflectionHelpers.getField(o, "observer") instanceof Activity screen && screen.isDestroyed())
				destroyed.add(screen);
		return destroyed;
	}

	static CameraApp app() {
		return (CameraApp) RuntimeEnvironment.getApplication();
	}

	static IpCamera camera(String name, int port, String pwd) {
		return new IpCamera("id-" + name, name, "127.0.0.1", String.valueOf(port), "admin", pwd, 1000);
	}

	/** The app as a new process has it: its lists read again from the saved file. */
	static CameraApp relaunch() {
		app().camera_list.clear();
		app().camera_temp_list.clear();
		app().onCreate();
		return app();
	}

	static ActivityController<CameraTab> launched;

	/** Starts the launcher's tab host and gives the group that its first tab shows. */
	static CameraActivityGroup launch() {
		launched = Robolectric.buildActivity(CameraTab.class).setup();
		return (CameraActivityGroup) launched.get().getCurrentActivity();
	}

	static Activity screen(CameraActivityGroup group) {
		shadowOf(Looper.getMainLooper()).idle();
		return group.getLocalActivityManager().getCurrentActivity();
	}

	static void click(Activity screen, int id) {
		screen.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void tap(AdapterView<?> list, int position) {
		list.performItemClick(list.getChildAt(position), position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The text of the view with that id in each shown row of a list or grid. */
	static List<String> rows(AdapterView<?> list, int id) {
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++)
			texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
		return texts;
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** The form's name, host, port, user and password, joined by spaces. */
	static String form(Activity form) {
		return String.join(" ", text(form, R.id.Name), text(form, R.id.host), text(form, R.id.port), text(form, R.id.user),
				text(form, R.id.password));
	}

	static void fill(Activity form, String name, String host, String port) {
		((EditText) form.findViewById(R.id.Name)).setText(name);
		((EditText) form.findViewById(R.id.host)).setText(host);
		((EditText) form.findViewById(R.id.port)).setText(port);
	}
}
