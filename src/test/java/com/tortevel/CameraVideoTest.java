package com.tortevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

public class CameraVideoTest extends AppDriver {
	private CameraActivityGroup group;

	/** Selects the saved camera's row in the list, then plays it. */
	private CameraVideo play(String pwd) {
		app().AddTempCamera(camera("Door", PORTS[0], pwd));
		group = launch();
		tap((ListView) screen(group).findViewById(R.id.listView1_Cameras), 0);
		click(screen(group), R.id.button_play);
		CameraVideo video = (CameraVideo) screen(group);
		if (pwd.equals("123456"))
			waitFor(() -> video.camera.camera_status.toString().equals("CONNECTED"));
		return video;
	}

	private static Bitmap frame(CameraVideo video) {
		Object image = ((ImageView) video.findViewById(R.id.imageView1)).getDrawable();
		return image instanceof BitmapDrawable ? ((BitmapDrawable) image).getBitmap() : null;
	}

	@Test
	public void playShowsTheCamerasFramesAndReturnGoesBackToTheList() {
		CameraVideo video = play("123456");
		waitFor(() -> frame(video) != null);
		assertEquals("320x240", frame(video).getWidth() + "x" + frame(video).getHeight());
		click(video, R.id.btn_return);
		assertTrue(screen(group) instanceof CameraList);
	}

	@Test
	public void ptzButtonsAndASwipeSendTheirCommandThenTheStop() {
		CameraVideo video = play("123456");
		int[] buttons = { R.id.btn_up, R.id.btn_down, R.id.btn_left, R.id.btn_right, 0 };
		String[] commands = { "T_DOWN", "T_UP", "P_RIGHT", "P_LEFT", "P_RIGHT" };
		for (int i = 0; i < buttons.length; i++) {
			int since = device.length();
			String command = "ptz " + commands[i];
			if (buttons[i] != 0) {
				click(video, buttons[i]);
			} else {
				long t = SystemClock.uptimeMillis();
				for (int[] step : new int[][] { { MotionEvent.ACTION_DOWN, 250 }, { MotionEvent.ACTION_MOVE, 150 }, { MotionEvent.ACTION_UP, 50 } })
					launched.get().dispatchTouchEvent(MotionEvent.obtain(t, t += 20, step[0], step[1], 200, 0));
			}
			waitFor(() -> printed(since, "ptz PT_STOP") && device.indexOf(command, since) >= 0
					&& device.indexOf(command, since) < device.indexOf("ptz PT_STOP", since));
		}
	}

	@Test
	public void soundOnReachesTheAudioTrackAndSoundOffStopsIt() throws InterruptedException {
		AtomicInteger written = new AtomicInteger();
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> written.addAndGet(data.length));
		CameraVideo video = play("123456");
		click(video, R.id.btn_audio);
		waitFor(() -> written.get() > 0);
		Thread player = video.apthread;
		click(video, R.id.btn_audio);
		player.join(20000);
		assertFalse(player.isAlive());
		int stopped = written.get();
		Thread.sleep(300);
		assertEquals(stopped, written.get());
	}

	@Test
	public void talkSendsTheMicrophonesSoundToTheCamera() {
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				SystemClock.sleep(40);
				Arrays.fill(data, offset, offset + size, (byte) 7);
				return size;
			}
		});
		CameraVideo video = play("123456");
		int since = device.length();
		click(video, R.id.btn_talk);
		waitFor(() -> printed(since, "talk 640 bytes"));
		click(video, R.id.btn_talk);
	}

	@Test
	public void aWrongPasswordShowsNoVideo() {
		int since = device.length();
		CameraVideo video = play("654321");
		waitFor(() -> printed(since, "login admin refused") && !video.camera.started);
		assertEquals("LOGIN_REFUSED", video.camera.camera_status.toString());
		assertNull(frame(video));
	}

	@Test
	public void turningToLandscapeHidesTheReturnButton() {
		CameraVideo video = play("123456");
		RuntimeEnvironment.setQualifiers("+land");
		launched.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
		assertEquals(View.GONE, video.findViewById(R.id.btn_return).getVisibility());
	}
}
