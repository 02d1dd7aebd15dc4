/*
 * Opens the second tab with five cameras spread over both device ports and checks the paged grid
 * of live cells. Then a cell tap must bring the first tab forward with that camera's video, and
 * return must lead back to the list.
 */
package com.tortevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.widget.GridView;
import android.widget.ImageView;

import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class VideoListTest extends AppDriver {
	/**
	 * True only when each of the given number of cells shows CONNECTED and PLAYING and the first
	 * cell shows a frame 320 pixels wide.
	 */
	private static boolean live(GridView grid, int cells) {
		if (!rows(grid, R.id.camera_status).equals(Collections.nCopies(cells, "CONNECTED"))
				|| !rows(grid, R.id.video_status).equals(Collections.nCopies(cells, "PLAYING")))
			return false;
		Object image = ((ImageView) grid.getChildAt(0).findViewById(R.id.iv)).getDrawable();
		return image instanceof BitmapDrawable && ((BitmapDrawable) image).getBitmap().getWidth() == 320;
	}

	@Test
	public void secondTabShowsPagesOfLiveCamerasAndACellTapShowsItsVideoInTheFirst() {
		for (int i = 1; i <= 5; i++)
			app().AddTempCamera(camera("Cam" + i, PORTS[i % 2], "123456"));
		CameraActivityGroup group = launch();
		CameraTab tabs = launched.get();
		tabs.getTabWidget().getChildTabViewAt(1).performClick();
		VideoList videos = (VideoList) tabs.getCurrentActivity();
		GridView grid = (GridView) videos.findViewById(R.id.gridView1);
		// The first page holds four cells, so Cam5 is alone on the next page.
		waitFor(() -> live(grid, 4));
		assertEquals(List.of("Cam1", "Cam2", "Cam3", "Cam4"), rows(grid, R.id.tv));

		click(videos, R.id.btn_next);
		waitFor(() -> rows(grid, R.id.tv).equals(List.of("Cam5")) && live(grid, 1));
		click(videos, R.id.btn_prev);
		waitFor(() -> rows(grid, R.id.tv).size() == 4 && live(grid, 4));

		tap(grid, 1);
		// The cell tap makes the group's tab current again, showing the tapped Cam2.
		assertSame(group, tabs.getCurrentActivity());
		CameraVideo video = (CameraVideo) screen(group);
		assertEquals("Cam2", video.camera.getName());
		click(video, R.id.btn_return);
		assertTrue(screen(group) instanceof CameraList);
	}
}
