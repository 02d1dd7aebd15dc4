/*
 * Shows the cameras kept by CameraApp as rows in a ListView and turns button presses into
 * notifications that CameraActivityGroup acts on. ShowCameraList rebuilds camera_list with one map
 * per camera from the app's temp and offline queues. Both adapters read that same list, so
 * swapping adapters switches between plain and editable rows without copying. The add, search and
 * play buttons post show-property, show-search and show-video. Row clicks record nselected for
 * play, and per-row edit and delete arrive as a click button notification.
 */
package com.tortevel;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.misc.objc.NSDictionary;
import com.misc.objc.NSNotification;
import com.misc.objc.NSNotificationCenter;
import com.misc.objc.NSSelector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.reecam.IpCamera;

public class CameraList extends Activity
{
	/**
	 * Keys of each row map: the adapters bind state, ip, delete and edit to views, CAMERA_OBJECT
	 * carries the IpCamera itself, and the group uses CAMERA_ID as a bundle key.
	 */
	static final String CAMERA_STATE = "camera_state";
	static final String CAMERA_IP = "camera_ip";
	static final String CAMERA_PORT = "camera_port";
	static final String CAMERA_ID = "camera_id";
	static final String CAMERA_EDIT = "camera_edit";
	static final String CAMERA_DELETE = "camera_delete";
	static final String CAMERA_OBJECT = "camera_object";
	

	IpCamera camera = null;
	/**
	 * Row position of the last click, -1 before any; it is not reset when the rows are rebuilt, so
	 * play checks it against the current size.
	 */
	int nselected=-1;
	private List<Map<String, Object>> camera_list = new ArrayList<Map<String, Object>>();
	
	private SimpleAdapter nonedit_adapter;
	private EditableAdapter edit_adapter;

	private int showtype = SHOWALL;
	/**
	 * Bit flags; SHOWALL, 255, has the bits of the other three set.
	 */
	private static final int SHOWONLINE = 1; 
	private static final int SHOWOFFLINE = 2;
	private static final int SHOWALARM = 4;
	private static final int SHOWALL = 255;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		
		setContentView(R.layout.cameralist);
		
		ImageButton btn = (ImageButton)this.findViewById(R.id.btn_addnew);
		btn.setBackgroundColor(Color.rgb(0x55, 0x55, 0x55));
		btn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
				// No camera object, so the group opens the property form empty.
				nc.postNotification(CameraActivityGroup.ACTION_SHOW_PROPERTY, null, null);
			}
		});
		
		btn = (ImageButton)this.findViewById(R.id.button_search);
		btn.setBackgroundColor(Color.rgb(0x55, 0x55, 0x55));
		btn.setOnClickListener(addcamera_listener);
		
		btn = (ImageButton)this.findViewById(R.id.button_play);
		btn.setBackgroundColor(Color.rgb(0x55, 0x55, 0x55));
		btn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if (nselected>=0)
				{
					NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
					int count=camera_list.size();
					if (nselected<count)
					{
					Map<String, Object>	item = camera_list.get(nselected);
					if (item!=null)
					{
					IpCamera camera = (IpCamera)item.get(CAMERA_OBJECT);
					if (camera!=null)
					{
						String Name = camera.getName();
						String host = camera.getHost();
						String port =  camera.getPort();
						
						// A row with an empty name, host or port does not play.
						if (Name.equals("")||host.equals("")||port.equals(""))
							return;
						// only play cameras whose port is a valid number
						try
						{
							// A port such as 80a fails here and nothing is posted.
							Integer.parseInt(port);
						}
						catch (NumberFormatException e) {
							return;
						}
						// The group resolves the host and opens the video screen for this camera.
						nc.postNotification(CameraActivityGroup.ACTION_SHOW_VIDEO, camera, null);
					}
					}
					}
				}
			}
		});

		// Both adapters wrap camera_list, so a rebuild or removal shows in whichever is attached.
		edit_adapter = new EditableAdapter(this,
				camera_list,
				R.layout.lvitem,
				new String[] {CAMERA_STATE, CAMERA_IP, CAMERA_DELETE, CAMERA_EDIT},
				new int[] { R.id.state, R.id.ip, R.id.delete, R.id.edit }
		);

		nonedit_adapter = new SimpleAdapter(this,
				camera_list,
				R.layout.lvitem_new,
				new String[] {CAMERA_STATE, CAMERA_IP},
				new int[] { R.id.state, R.id.ip }
		);
		
		ListView lv = (ListView) findViewById(R.id.listView1_Cameras);
		lv.setAdapter(nonedit_adapter);
		lv.setOnItemClickListener(lv_item_click_listener);
		lv.setBackgroundColor(Color.rgb(0x55, 0x55, 0x55));
		
		// Sets the non-edit adapter again and wires the edit button to begin editing.
		OnFinishEditCameraList(null);
		
		ShowCameraList();
		
		NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
		// Either change triggers a full rebuild through refresh_lv.
		nc.addObserver(this, new NSSelector("OnCameraStatusChanged"), CameraApp.IpCameraStatusChanged, null);
		nc.addObserver(this, new NSSelector("OnCameraStatusChanged"), CameraApp.IpCameraAddOrDelete, null);
		
		nc.addObserver(this, new NSSelector("OnBeginEditCameraList"), CameraActivityGroup.ACTION_BEGIN_EDIT, null);
		nc.addObserver(this, new NSSelector("OnFinishEditCameraList"), CameraActivityGroup.ACTION_FINISH_EDIT, null);
		
		nc.addObserver(this, new NSSelector("OnListButtonClicked"), "click button", null);
	}
	
	
	public void OnBeginEditCameraList(NSNotification note)
	{
		ListView lv = (ListView) findViewById(R.id.listView1_Cameras);
		// Editable rows; the edit button now saves, and its next press finishes editing, so the
		// button alternates between the two modes.
		lv.setAdapter(edit_adapter);
		
		ImageButton btn = (ImageButton) findViewById(R.id.btn_edit);
		btn.setBackgroundColor(Color.rgb(0x55, 0x55, 0x55));
		btn.setImageResource(R.drawable.baocun);
		btn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				OnFinishEditCameraList(null);
			}
		});

	}
	
	public void OnFinishEditCameraList(NSNotification note)
	{
		ListView lv = (ListView) findViewById(R.id.listView1_Cameras);
		lv.setAdapter(nonedit_adapter);
		
		ImageButton btn = (ImageButton) this.findViewById(R.id.btn_edit);
		btn.setBackgroundColor(Color.rgb(0x55, 0x55, 0x55));
		btn.setImageResource(R.drawable.bianz);
		btn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				OnBeginEditCameraList(null);
			}
		});
	}
	
	public void OnListButtonClicked(NSNotification note)
	{
		// The userInfo must carry an Integer under button id and the object must be the row map;
		// other ids are ignored.
		int btn_id = (Integer)note.userInfo().get("button id");
		ListView lv = (ListView) findViewById(R.id.listView1_Cameras);
		
		NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
		NSDictionary params = new NSDictionary(); 
		
		if (btn_id == R.id.edit)
		{
			// Host, id and port travel as userInfo, which the group copies into the bundle for the
			// property form.
			IpCamera camera = (IpCamera)((Map<String, Object>)note.object()).get(CAMERA_OBJECT);
			params.put("host", camera.getHost());
			params.put("id", camera.getIdentity());
			params.put("port", camera.getPort());
			
			nc.postNotification(CameraActivityGroup.ACTION_SHOW_PROPERTY, camera, params);
		}
		else if (btn_id == R.id.delete)
		{
			IpCamera camera = (IpCamera)((Map<String, Object>)note.object()).get(CAMERA_OBJECT);

			// Removed from the saved and temporary lists first, then the row map itself is dropped
			// and the attached adapter redrawn.
			CameraApp app = (CameraApp) getApplicationContext();
			app.DeleteCamera(camera);
			app.DeleteTempCamera(camera);
			
			camera_list.remove(note.object());
			((BaseAdapter)lv.getAdapter()).notifyDataSetChanged();
		}
	}
	
	private AdapterView.OnItemClickListener lv_item_click_listener = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
			nselected=position;
			// Colours the clicked row blue and every other shown child transparent.
			for (int i = 0; i < parent.getChildCount(); i++) {
				int index = i;
           	 	String product = Build.PRODUCT;  
           	 	String versionRelease = Build.VERSION.RELEASE;   
           	 	// child views are walked in reverse order except on these devices
           	 	if (product.contains("meizu_m9") || versionRelease.contains("4.1.1"))
				{
					index = i;
				}
				else
				{
					// Elsewhere the children are walked from the end; with three visible children
					// and position 0, i=0 paints child 2 blue and the rest transparent.
					index = parent.getChildCount() - i - 1;
				}
					
				View v = parent.getChildAt(index);
				if (position == i) {
					v.setBackgroundColor(Color.BLUE);
				} else {
					v.setBackgroundColor(Color.TRANSPARENT);
				}
			}
		}

	};
	

	
	protected void ShowCameraList()
	{
		Iterator<IpCamera> it;
		CameraApp app = (CameraApp)getApplicationContext();
		
		
		// The rows are rebuilt from scratch on every refresh, temp queue first, then the offline
		// queue.
		camera_list.clear();
		
		
		it = app.camera_temp_list.iterator();
		while (it.hasNext())
		{
			IpCamera camera = it.next();
			Map<String, Object> map = new HashMap<String, Object>();
			{
				// Every temp camera gets the online icon.
				map.put(CAMERA_STATE, android.R.drawable.presence_online);
			}
			map.put(CAMERA_IP, camera.getName());
			map.put(CAMERA_EDIT, R.drawable.ic_menu_edit);
			map.put(CAMERA_DELETE, android.R.drawable.ic_delete);
			
			map.put(CAMERA_OBJECT, camera);
			
			camera_list.add(map);
		}
		
		
		it = app.camera_offline_list.iterator();
		while (it.hasNext())
		{
			IpCamera camera = it.next();
			Map<String, Object> map = new HashMap<String, Object>();
			{
				Log.e("CAMERA LIST", "offline "+camera.getHost());
				// Offline queue cameras get the offline icon.
				map.put(CAMERA_STATE, android.R.drawable.presence_offline);				
			}
			map.put(CAMERA_IP, camera.getName());
			map.put(CAMERA_EDIT, R.drawable.ic_menu_edit);
			map.put(CAMERA_DELETE, android.R.drawable.ic_delete);
			
			map.put(CAMERA_OBJECT, camera);
			
			camera_list.add(map);
		}
	
		ListView lv = (ListView)findViewById(R.id.listView1_Cameras);
		((BaseAdapter) lv.getAdapter()).notifyDataSetChanged();
	}
	
	/**
	 * Created with the activity, so its messages run ShowCameraList on the UI thread that made it,
	 * whatever thread posted the notification.
	 */
	Handler refresh_lv = new Handler()
	{
		public void handleMessage(Message m)
		{
			ShowCameraList();
		}
	};
	
	public void OnCameraStatusChanged(NSNotification note)
	{
		// The note's contents are ignored; only a refresh is queued.
		Message msg = refresh_lv.obtainMessage();
		refresh_lv.sendMessage(msg);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// Rebuilds the rows each time the screen comes back to the front, so changes made by other
		// screens show.
		ShowCameraList();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// The group makes a new list each time it returns to it, so this one stops answering.
		NSNotificationCenter.defaultCenter().removeObserver(this);
	}


	/**
	 * Listener of the search button, which asks the group for the search screen.
	 */
	View.OnClickListener addcamera_listener = new View.OnClickListener() {
		public void onClick(View v) {
			NSNotificationCenter.defaultCenter().postNotification(CameraActivityGroup.ACTION_SHOW_SEARCH, null, null);
		}
	};
}
