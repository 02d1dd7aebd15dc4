/*
 * Drives the camera list that the launched group shows first. The tests cover adding a camera
 * through the empty form, the form's refusals, edit mode with each row's edit and delete buttons,
 * tapping a row in a list longer than the screen, and reading a broken config. Each test saves
 * cameras with AddTempCamera or types them into the form. It then asserts on the latest toast, the
 * list's row texts and the app's camera_list.
 */
package com.tortevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageButton;
import android.widget.ListView;

import java.io.FileOutputStream;
import java.util.List;

import net.reecam.IpCamera;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class CameraListTest extends AppDriver {
	/**
	 * Looks in whatever screen the group shows now; screen idles the main looper first, so a
	 * screen started by the last click is the one searched.
	 */
	private static ListView cameras(CameraActivityGroup group) {
		return (ListView) screen(group).findViewById(R.id.listView1_Cameras);
	}

	@Test
	public void addButtonOpensEmptyFormWhosePreviewAddsTheCamera() {
		CameraActivityGroup group = launch();
		click(screen(group), R.id.btn_addnew);
		CameraProperty form = (CameraProperty) screen(group);
		// The form that btn_addnew opens has every field blank, so the three joined texts give an
		// empty string.
		assertEquals("", text(form, R.id.Name) + text(form, R.id.host) + text(form, R.id.port));

		fill(form, "Door", "127.0.0.1", "8081");
		// Preview is the step that saves the camera, so the toast is checked before return brings
		// the list back with the new row.
		click(form, R.id.btn_preview);
		assertEquals("Add device successful!", ShadowToast.getTextOfLatestToast());
		click(form, R.id.btn_return);
		assertEquals(List.of("Door"), rows(cameras(group), R.id.ip));
	}

	@Test
	public void previewRefusesIncompleteBadPortOrDuplicateName() {
		// Door is saved before launch so that the third case below hits a name that already
		// exists.
		app().AddTempCamera(camera("Door", PORTS[0], "123456"));
		CameraActivityGroup group = launch();
		click(screen(group), R.id.btn_addnew);
		CameraProperty form = (CameraProperty) screen(group);
		// Each case is name, host, port and the expected toast: an empty host, a port with a
		// letter in it, and the saved name with a new host and port.
		String[][] cases = { { "Gate", "", "8081", "Invalid Setting" }, { "Gate", "127.0.0.1", "80a", "Invalid Port Setting" },
				{ "Door", "10.0.0.9", "81", "device exist,add failed!" } };
		for (String[] c : cases) {
			fill(form, c[0], c[1], c[2]);
			click(form, R.id.btn_preview);
			assertEquals(c[3], ShadowToast.getTextOfLatestToast());
		}
		// None of the three refusals adds a camera, so only the Door saved beforehand is left.
		assertEquals(1, app().camera_list.size());
	}

	@Test
	public void editButtonTogglesEditMode() {
		CameraActivityGroup group = launch();
		ImageButton edit = (ImageButton) screen(group).findViewById(R.id.btn_edit);
		click(screen(group), R.id.btn_edit);
		// The button's icon shows the mode, baocun while editing and bianz otherwise, and only
		// edit mode gives the list an EditableAdapter.
		assertEquals(R.drawable.baocun, shadowOf(edit.getDrawable()).getCreatedFromResId());
		assertTrue(cameras(group).getAdapter() instanceof EditableAdapter);
		click(screen(group), R.id.btn_edit);
		assertEquals(R.drawable.bianz, shadowOf(edit.getDrawable()).getCreatedFromResId());
		assertTrue(!(cameras(group).getAdapter() instanceof EditableAdapter));
	}

	@Test
	public void rowEditOpensFilledFormAndPreviewReplacesTheCameraKeepingItsId() {
		app().AddTempCamera(camera("Door", PORTS[0], "123456"));
		CameraActivityGroup group = launch();
		click(screen(group), R.id.btn_addnew);
		click(screen(group), R.id.btn_return);
		click(screen(group), R.id.btn_edit);
		// The row's edit view posts click button through EditableAdapter, and the form that opens
		// holds that row's camera.
		cameras(group).getChildAt(0).findViewById(R.id.edit).performClick();
		CameraProperty form = (CameraProperty) screen(group);
		assertEquals("Door 127.0.0.1 " + PORTS[0] + " admin 123456", form(form));

		fill(form, "Gate", "127.0.0.1", String.valueOf(PORTS[1]));
		click(form, R.id.btn_preview);
		assertEquals("Add device successful!", ShadowToast.getTextOfLatestToast());
		IpCamera saved = app().camera_list.get(0);
		// Worked: after the edit, the first camera is named Gate, keeps id-Door as its identity
		// and has the second port, and the list still holds one camera, so preview replaced it
		// rather than adding one.
		assertEquals("Gate id-Door " + PORTS[1] + " 1", saved.getName() + " " + saved.getIdentity() + " " + saved.getPort()
				+ " " + app().camera_list.size());
		click(form, R.id.btn_return);
		assertEquals(List.of("Gate"), rows(cameras(group), R.id.ip));
	}

	@Test
	public void rowDeleteRemovesTheCameraAndANewStartListsOnlyTheRest() {
		CameraActivityGroup group = launch();
		click(screen(group), R.id.btn_addnew);
		// Both cameras are previewed from the same form, which stays open between them, so two are
		// saved.
		for (String name : new String[] { "Door", "Yard" }) {
			fill(screen(group), name, "127.0.0.1", "8081");
			click(screen(group), R.id.btn_preview);
		}
		click(screen(group), R.id.btn_return);
		click(screen(group), R.id.btn_edit);
		cameras(group).getChildAt(0).findViewById(R.id.delete).performClick();
		// performClick alone doesn't idle the main looper as click does, so the idle is needed
		// before the rows are read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(List.of("Yard"), rows(cameras(group), R.id.ip));
		// Door was the first row, so Yard is left, and both camera_list and camera_temp_list hold
		// one entry.
		assertEquals("Yard 1 1", app().camera_list.get(0).getName() + " " + app().camera_list.size() + " " + app().camera_temp_list.size());

		// relaunch clears both lists and runs onCreate again, so the list shown by the next launch
		// comes from the saved file.
		relaunch();
		assertEquals(List.of("Yard"), rows(cameras(launch()), R.id.ip));
	}

	@Test
	public void aTappedRowOfAListLongerThanTheScreenIsTheOnePlayed() {
		for (int i = 1; i <= 30; i++)
			app().AddTempCamera(camera("Cam" + i, PORTS[0], "123456"));
		CameraActivityGroup group = launch();
		ListView list = cameras(group);
		// Thirty rows don't fit, so fewer child views exist than cameras; child 2 at the top of
		// the list is the third camera, Cam3.
		assertTrue(list.getChildCount() < 30);
		tap(list, 2);
		click(screen(group), R.id.button_play);
		assertEquals("Cam3", ((CameraVideo) screen(group)).camera.getName());
	}

	@Test
	public void unreadableConfigGivesAnEmptyList() throws Exception {
		// Mode 0 overwrites config.txt with XML cut off inside an attribute value.
		try (FileOutputStream config = app().openFileOutput("config.txt", 0)) {
			config.write("<cameras><camera id=".getBytes());
		}
		// The config file is read again at relaunch, and the failed parse ends with an empty list.
		assertEquals(0, relaunch().camera_list.size());
	}
}
