/*
 * Shows a paged grid of IP cameras, one cell per camera with its name, camera status, video status
 * and latest image. onResume fills the shared cells list with the current page's cameras from the
 * application's camera_list, subscribes to each camera's image and status notifications, and
 * starts or resumes their video once the grid is laid out. onPause drops every subscription and
 * stops video on the page's cameras; the page buttons change curPage and then run onPause and
 * onResume to swap pages. Notification handlers pass updates to showInCell, which writes into the
 * camera's grid child on the UI thread.
 */
package com.tortevel;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.misc.objc.NSData;
import com.misc.objc.NSNotification;
import com.misc.objc.NSNotificationCenter;
import com.misc.objc.NSSelector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.reecam.IpCamera;

public class VideoList extends Activity {
	/**
	 * Zero-based page index; the page's first camera sits at curPage * rows * columns in
	 * camera_list, so page 1 of a 2×2 grid starts at index 4.
	 */
	private int curPage = 0;
	private int rows = 2, columns = 2;
	/**
	 * One map per shown cell, shared with the adapter; index i here is grid position i. The
	 * "object" key holds the IpCamera and is not bound to any view.
	 */
	private List<Map<String, Object>> cells = new ArrayList<Map<String, Object>>();
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.videolist);
		
		GridView gv = (GridView)findViewById(R.id.gridView1);
		curPage = 0;
		// The adapter keeps this same list, so onResume refills it in place and calls
		// notifyDataSetChanged instead of building a new adapter.
		SimpleAdapter adapter = new SimpleAdapter(this, cells, R.layout.gvitem,
				new String[] {"title", "camera_status", "video_status", "image"},
				new int[] {R.id.tv, R.id.camera_status, R.id.video_status, R.id.iv});
		gv.setAdapter(adapter);
		
    	gv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
    		public void onItemClick(AdapterView<?> parent, View v, int position,
    				long id){
    			Toast.makeText(VideoList.this, position + "", Toast.LENGTH_SHORT).show();
    			// position indexes cells, the list the adapter displays.
    			IpCamera camera = (IpCamera) cells.get(position).get("object");
    			NSNotificationCenter.defaultCenter().postNotification("show video", camera, null);
    		}
    	});
	    
	    Button btn = (Button)findViewById(R.id.btn_prev);
	    btn.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		if (curPage > 0) {
	    			curPage--;
	    			// Pausing first unsubscribes and stops video on the old page's cameras;
	    			// resuming then builds and subscribes the new page.
	    			onPause();
	    			onResume();
	    		}
	    		else
	    			Toast.makeText(VideoList.this, "this is the first page", Toast.LENGTH_SHORT);
	    	}
	    });
        btn = (Button)findViewById(R.id.btn_next);
	    btn.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		CameraApp app = (CameraApp)getApplicationContext();
	    		// Moves on only if a camera lies past this page: with 2×2 and 5 cameras, page 0
	    		// gives 4 < 5 so page 1 opens, while page 1 gives 8 < 5 and stays.
	    		if ((curPage + 1) * rows * columns < app.camera_list.size()) {
	    			curPage++;
	    			onPause();
	    			onResume();
	    		}
	    		else
	    			Toast.makeText(VideoList.this, "this is the last page", Toast.LENGTH_SHORT);
	    	}
	    });
    }

	/**
	 * Finds the camera with equals among the cells and returns the grid child at that index, or
	 * null when the camera is not on this page.
	 */
	public View getCameraView(IpCamera camera) {
		GridView gv = (GridView)findViewById(R.id.gridView1);
		for (Iterator<Map<String, Object>> it = cells.iterator(); it.hasNext(); ) {
			Map<String, Object> map = it.next();
			IpCamera temp = (IpCamera) map.get("object");
			if (temp.equals(camera))
				return gv.getChildAt(cells.indexOf(map));
		}
		return null;
	}
	
	/**
	 * Child 2 of a cell is the video status text; a STOPPED report for a camera that is still
	 * started asks for playback again.
	 */
	public void OnVideoStatusChanged(NSNotification note) {
		IpCamera camera = (IpCamera)note.object();
		final String status = note.userInfo().get("status").toString();
		showInCell(camera, 2, status);
		if (status.equals("STOPPED") && camera.started)
			camera.play_video();
	}

	/**
	 * Child 1 is the camera status text; playback is requested whenever the camera reports
	 * CONNECTED.
	 */
	public void OnCameraStatusChanged(NSNotification note) {
		IpCamera camera = (IpCamera)note.object();
		final String status = note.userInfo().get("status").toString();
		showInCell(camera, 1, status);
    	if (status.equals("CONNECTED"))
    		camera.play_video();
	}
	
	/**
	 * Decodes the bytes under "data" into a bitmap for child 3 of the camera's cell.
	 */
	public void OnImageChanged(NSNotification note) {
		IpCamera camera = (IpCamera)note.object();
		NSData data = (NSData)note.userInfo().get("data");
		Bitmap bitmap;
		try {
			bitmap = BitmapFactory.decodeByteArray(data.bytes(), 0, data.length());
		}
		catch (OutOfMemoryError e) {
			// re-register the image observer and let the collector free memory
			NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
	    	nc.removeObserver(this, "IPCamera_Image_Notification", camera);
			nc.addObserver(this, new NSSelector("OnImageChanged"), "IPCamera_Image_Notification", camera);
			System.gc();
			// The frame is dropped, so the cell keeps its previous image.
			return;
		}
		showInCell(camera, 3, bitmap);
	}
	
	/**
	 * Camera threads post the notifications while the UI thread lays the grid out, so the camera's
	 * cell is looked up and its child at that position changed on the UI thread, while the camera
	 * still has a cell on this page.
	 */
	private void showInCell(final IpCamera camera, final int child, final Object content) {
		runOnUiThread(new Runnable() {
			public void run() {
				ViewGroup vg = (ViewGroup)getCameraView(camera);
				if (vg == null)
					return;
				// Bitmaps go to an ImageView child; any other content is cast to String for a
				// TextView child.
				if (content instanceof Bitmap)
					((ImageView)vg.getChildAt(child)).setImageBitmap((Bitmap)content);
				else
					((TextView)vg.getChildAt(child)).setText((String)content);
			}
		});
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
    	// Removes every registration of this activity, for all cameras and notification names.
    	nc.removeObserver(this);
    	// Only the video stops; cameras stay started, so onResume calls play_video for them rather
    	// than start.
    	for (Iterator<Map<String, Object>> it = cells.iterator(); it.hasNext(); ) {
    		IpCamera camera = (IpCamera)it.next().get("object");
    		camera.stop_video();
    	}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		cells.clear();
		CameraApp app = (CameraApp)getApplicationContext();
		NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
	    // Index in camera_list of this page's first camera.
	    int no_in_list = curPage * rows * columns;
	    int no_in_page = 0;
	    // Stops at rows * columns cells or at the list's end, so a last page may be short: 5
	    // cameras on page 1 of a 2×2 grid give one cell.
	    for (no_in_page = 0;
	    			no_in_page < rows * columns && no_in_list + no_in_page < app.camera_list.size(); no_in_page++) {
	    	IpCamera camera = app.camera_list.get(no_in_list + no_in_page);
	    	Map<String, Object> cell = new HashMap<String, Object>();
	    	cell.put("title", camera.getName());
    		cell.put("camera_status", camera.camera_status.toString());
    		cell.put("video_status", camera.video_status.toString());
    		// Stock thumbnail shown until the first frame arrives.
    		cell.put("image", android.R.drawable.gallery_thumb);
    		cell.put("object", camera);
    		cells.add(cell);
    		nc.addObserver(this, new NSSelector("OnImageChanged"), "IPCamera_Image_Notification", camera);
    		nc.addObserver(this, new NSSelector("OnCameraStatusChanged"), "IPCamera_CameraStatusChanged_Notification", camera);
    		nc.addObserver(this, new NSSelector("OnVideoStatusChanged"), "IPCamera_VideoStatusChanged_Notification", camera);
	    }
	    Button btn = (Button)findViewById(R.id.btn_next);
		// After the loop no_in_page is the count shown; with 5 cameras, page 0 gives 0 + 4 < 5, so
		// Next stays enabled.
		if (no_in_list + no_in_page >= app.camera_list.size())
			btn.setEnabled(false);
		else
			btn.setEnabled(true);
		btn = (Button)findViewById(R.id.btn_prev);
		if (curPage == 0)
			btn.setEnabled(false);
		else
			btn.setEnabled(true);
		
		GridView gv = (GridView)findViewById(R.id.gridView1);
		((BaseAdapter)gv.getAdapter()).notifyDataSetChanged();
    	// Cameras not yet started are started; started ones only resume the video that onPause
    	// stopped. Posted, so that it runs once the grid has laid out the cells that the camera
    	// notifications update.
    	gv.post(new Runnable() {
    		public void run() {
    			for (Iterator<Map<String, Object>> it = cells.iterator(); it.hasNext(); ) {
    				IpCamera camera = (IpCamera)it.next().get("object");
    				if (! camera.started)
    					camera.start();
    				else
    					camera.play_video();
    			}
    		}
    	});
	}
}
