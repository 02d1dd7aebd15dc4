/*
 * Plays a saved camera from the list and checks the video screen against the CameraDevice process
 * that AppDriver starts. The tests cover frames, a redirecting host, PTZ commands, sound in both
 * directions, a refused login and the landscape layout. Most checks read what the device printed
 * after a noted length of the device buffer, or what Robolectric's audio shadows saw. waitFor does
 * the waiting, because the camera's replies arrive on other threads.
 */
package com.tortevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioRecord;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import net.reecam.IpCamera;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

public class CameraVideoTest extends AppDriver {
	/**
	 * The group of the latest play, kept so a test can see which screen return leads to.
	 */
	private CameraActivityGroup group;

	/**
	 * Plays Door on the first device port; the device accepts only the password 123456.
	 */
	private CameraVideo play(String pwd) {
		return play(camera("Door", PORTS[0], pwd));
	}

	/** Saves the camera, selects its row in the list, then plays it. */
	private CameraVideo play(IpCamera camera) {
		app().AddTempCamera(camera);
		group = launch();
		tap((ListView) screen(group).findViewById(R.id.listView1_Cameras), 0);
		click(screen(group), R.id.button_play);
		CameraVideo video = (CameraVideo) screen(group);
		// Only the accepted password can reach CONNECTED, so a wrong one returns at once and its
		// test waits for the refusal itself.
		if (camera.getPwd().equals("123456"))
			waitFor(() -> video.camera.camera_status.toString().equals("CONNECTED"));
		return video;
	}

	private static Bitmap frame(CameraVideo video) {
		// Gives null whenever the view's drawable isn't a BitmapDrawable, which is how the tests
		// tell that no frame has been shown yet.
		Object image = ((ImageView) video.findViewById(R.id.imageView1)).getDrawable();
		return image instanceof BitmapDrawable ? ((BitmapDrawable) image).getBitmap() : null;
	}

	@Test
	public void playShowsTheCamerasFramesAndReturnGoesBackToTheList() {
		CameraVideo video = play("123456");
		waitFor(() -> frame(video) != null);
		// The device draws every frame 320 by 240, so the shown bitmap has that size.
		assertEquals("320x240", frame(video).getWidth() + "x" + frame(video).getHeight());
		click(video, R.id.btn_return);
		assertTrue(screen(group) instanceof CameraList);
	}

	@Test
	public void aDomainThatRedirectsIsPlayedAtItsAddressAndKeptAsSaved() throws IOException {
		CameraVideo video;
		// Takes port 80 on loopback to answer the app's request to localhost with one 302 that
		// points at the first device port.
		try (ServerSocket redirect = new ServerSocket(80, 1, InetAddress.getLoopbackAddress())) {
			new Thread(() -> {
				try (Socket request = redirect.accept()) {
					request.getInputStream().read(new byte[1024]);
					request.getOutputStream().write(("HTTP/1.1 302 Found\r\nLocation: http://127.0.0.1:" + PORTS[0] + "/\r\n\r\n").getBytes());
				} catch (IOException e) {
					// the test fails on the host it sees
				}
			}).start();
			// The camera is saved under the name localhost, not an address, so that playing it
			// goes through the redirect.
			video = play(new IpCamera("id-Door", "Door", "localhost", String.valueOf(PORTS[0]), "admin", "123456", 1000));
		}
		assertEquals("127.0.0.1 localhost", video.camera.getHost() + " " + app().camera_list.get(0).getHost());
	}

	@Test
	public void ptzButtonsAndASwipeSendTheirCommandThenTheStop() {
		CameraVideo video = play("123456");
		// A zero entry stands for a swipe. Each button maps to the opposite device command: up
		// sends T_DOWN, down T_UP, left P_RIGHT and right P_LEFT.
		int[] buttons = { R.id.btn_up, R.id.btn_down, R.id.btn_left, R.id.btn_right, 0 };
		String[] commands = { "T_DOWN", "T_UP", "P_RIGHT", "P_LEFT", "P_RIGHT" };
		for (int i = 0; i < buttons.length; i++) {
			int since = device.length();
			String command = "ptz " + commands[i];
			if (buttons[i] != 0) {
				click(video, buttons[i]);
			} else {
				long t = SystemClock.uptimeMillis();
				// The swipe goes down at x 250, moves to 150 and lifts at 50, 20 ms apart. It is
				// sent to the tab host, whose onTouchEvent passes it to the current tab. Moving
				// leftward gives P_RIGHT.
				for (int[] step : new int[][] { { MotionEvent.ACTION_DOWN, 250 }, { MotionEvent.ACTION_MOVE, 150 }, { MotionEvent.ACTION_UP, 50 } })
					launched.get().dispatchTouchEvent(MotionEvent.obtain(t, t += 20, step[0], step[1], 200, 0));
			}
			// Each command must appear after since and before the first PT_STOP that follows, so
			// the stop comes after the move.
			waitFor(() -> printed(since, "ptz PT_STOP") && device.indexOf(command, since) >= 0
					&& device.indexOf(command, since) < device.indexOf("ptz PT_STOP", since));
		}
	}

	@Test
	public void soundOnReachesTheAudioTrackAndSoundOffStopsIt() throws InterruptedException {
		AtomicInteger written = new AtomicInteger();
		// Counts the bytes written to any AudioTrack through the shadow's listener.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> written.addAndGet(data.length));
		CameraVideo video = play("123456");
		click(video, R.id.btn_audio);
		waitFor(() -> written.get() > 0);
		// Holds this sound's player thread so it can be joined after sound off.
		Thread player = video.apthread;
		click(video, R.id.btn_audio);
		player.join(20000);
		assertFalse(player.isAlive());
		int stopped = written.get();
		// The device sends tone every 40 ms, so no new bytes in 300 ms shows that nothing still
		// plays.
		Thread.sleep(300);
		assertEquals(stopped, written.get());

		// Pausing the screen ends the sound as well, and resuming it brings the sound back.
		click(video, R.id.btn_audio);
		waitFor(() -> written.get() > stopped);
		player = video.apthread;
		// Pausing through the tab host's controller must end the player thread, and resuming
		// brings sound back without another click.
		launched.pause();
		player.join(20000);
		assertFalse(player.isAlive());
		int paused = written.get();
		launched.resume();
		waitFor(() -> written.get() > paused);
	}

	@Test
	public void talkSendsTheMicrophonesSoundToTheCameraAndReleasesItWhenStoppedOrPaused() throws InterruptedException {
		AtomicReference<AudioRecord> microphone = new AtomicReference<>();
		// Every AudioRecord the app makes is recorded here and fed 40 ms blocks of the byte 7.
		ShadowAudioRecord.setSourceProvider(record -> {
			microphone.set(record);
			return new ShadowAudioRecord.AudioRecordSource() {
				@Override
				public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
					SystemClock.sleep(40);
					Arrays.fill(data, offset, offset + size, (byte) 7);
					return size;
				}
			};
		});
		CameraVideo video = play("123456");
		int since = device.length();
		click(video, R.id.btn_talk);
		// Waits until the device reports a talk message with 640 bytes of data.
		waitFor(() -> printed(since, "talk 640 bytes"));
		AudioRecord first = microphone.get();
		click(video, R.id.btn_talk);
		// Talk off releases the microphone, which then reports STATE_UNINITIALIZED.
		waitFor(() -> first.getState() == AudioRecord.STATE_UNINITIALIZED);

		click(video, R.id.btn_talk);
		// The new talk sets arthread on its own time, so it is awaited before pause must end that
		// thread.
		waitFor(() -> video.arthread != null);
		Thread recording = video.arthread;
		launched.pause();
		recording.join(20000);
		assertFalse(recording.isAlive());
	}

	@Test
	public void aWrongPasswordShowsNoVideo() {
		int since = device.length();
		CameraVideo video = play("654321");
		// started turning false after the device's refusal shows that the screen gave up.
		waitFor(() -> printed(since, "login admin refused") && !video.camera.started);
		assertEquals("LOGIN_REFUSED", video.camera.camera_status.toString());
		// No frame is ever shown for a refused login.
		assertNull(frame(video));
	}

	@Test
	public void turningToLandscapeHidesTheReturnButton() {
		CameraVideo video = play("123456");
		// The new qualifiers are passed as a configuration change through the tab host, which
		// hands it to the video screen, and in landscape that screen hides return.
		RuntimeEnvironment.setQualifiers("+land");
		launched.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
		assertEquals(View.GONE, video.findViewById(R.id.btn_return).getVisibility());
	}
}
