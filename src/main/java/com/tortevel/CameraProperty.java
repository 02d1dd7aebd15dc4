/*
 * A form for one camera's name, host, port, user and password, optionally pre-filled from a
 * serialized IpCamera passed in the launching intent. A LAN search fills a list from camera.found
 * notifications, and tapping a row copies that device's address and port into the form. Preview
 * checks the fields, deletes the camera the form was opened with from the application's temporary
 * cameras, and adds a new IpCamera built from the form. The return button posts a "return"
 * notification, and the observers are removed in onDestroy.
 */
package com.tortevel;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.misc.objc.NSNotification;
import com.misc.objc.NSNotificationCenter;
import com.misc.objc.NSSelector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.reecam.IpCamera;

public class CameraProperty extends Activity{
	/**
	 * PROPERTY_HOST and PROPERTY_ID are the extras keys this form reads, alongside the serialized
	 * camera stored under "camera".
	 */
	static final String PROPERTY_NAME = "name";
	static final String PROPERTY_HOST = "host";
	static final String PROPERTY_ID = "id";
	static final String PROPERTY_PORT = "port";
	static final String PROPERTY_USER = "user";
	static final String PROPERTY_AUDIO_TIME = "audio";
	static final String PROPERTY_PWD = "password";
	/**
	 * Id given to the camera built in OnPreview; it stays empty when the form opens without a
	 * camera or without an id extra.
	 */
	String id_camera = "";
	/**
	 * Camera the form was opened with; OnPreview deletes it before adding the edited one, and sets
	 * it to null once an add succeeds.
	 */
	IpCamera camera = null;
	SimpleAdapter tv_adapter;

	/**
	 * One map per found device, with keys camera_state, camera_ip, camera_id and camera_port; it
	 * backs tv_adapter and is changed only on the UI thread, each change followed by a redraw.
	 */
	List<Map<String, Object>> searched_list = new ArrayList<Map<String, Object>>();	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cameraproperty);
		Bundle bundle = getIntent().getExtras();
		camera = (IpCamera)bundle.getSerializable("camera");
		if(camera != null){
			EditText et = (EditText)findViewById(R.id.host);
			et.setText(camera.getHost());
			et = (EditText)findViewById(R.id.port);
			et.setText(camera.getPort());
			et = (EditText)findViewById(R.id.user);
			et.setText(camera.getUser());
			et = (EditText)findViewById(R.id.password);
			et.setText(camera.getPwd());			
			
			// The name falls back to the host only when the extras also carry a host string;
			// otherwise the field keeps its layout default.
			et = (EditText)findViewById(R.id.Name);
			if(camera.getName()!=null && !camera.getName().equals("")){
				et.setText(camera.getName());
			}else{
				if(bundle.getString(CameraProperty.PROPERTY_HOST)!=null){
					et.setText(camera.getHost());
				}
			}
			
			id_camera = bundle.getString(PROPERTY_ID );
			if(id_camera == null)
				id_camera = "";
		}
		ImageButton btn = (ImageButton)findViewById(R.id.btn_return);
		btn.setBackgroundColor(Color.rgb(85, 85, 85));
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NSNotificationCenter.defaultCenter().postNotification("return",null,null);		
			}
		});
		btn =(ImageButton) findViewById(R.id.btn_preview);
		btn.setBackgroundColor(Color.rgb(85, 85, 85));
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passing null is enough, because OnPreview never reads its argument.
				OnPreview(null);
			}
		});
	
		ListView lv =(ListView) findViewById(R.id.listView_seach);
		// Only camera_state (a drawable id) and camera_ip are displayed; camera_id and camera_port
		// stay in each row map for de-duplication and the item click.
		tv_adapter = new SimpleAdapter(this, searched_list,R.layout.lvitem_new,
				new String[] { "camera_state", "camera_ip" }, new int[] { R.id.state, R.id.ip });
		lv.setAdapter(tv_adapter);
		lv.setBackgroundColor(Color.rgb(85, 85, 85));

		// The selector strings match the public handler names below, so renaming a handler means
		// changing its string too.
		NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
		nc.addObserver(this, new NSSelector("OnDeviceFound"), "camera.found",
				null);
		nc.addObserver(this, new NSSelector("OnSearchDeviceEnd"),
				"camera.endofsearch", null);
		
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position indexes searched_list directly because the adapter is built over
				// that list; user and password are set to fixed values.
				Map<String, Object> map = searched_list.get(position);
				EditText et = (EditText)findViewById(R.id.Name);
				et.setText(((String) map.get("camera_ip")));
				et = (EditText)findViewById(R.id.host);
				et.setText(((String) map.get("camera_ip")));
				et = (EditText)findViewById(R.id.port);
				et.setText(((String) map.get("camera_port")));
				et = (EditText)findViewById(R.id.user);
				et.setText("admin");
				et = (EditText)findViewById(R.id.password);
				et.setText("123456");
			}			
		});
		ImageButton imgbtn =(ImageButton) findViewById(R.id.button_search);
		imgbtn.setBackgroundColor(Color.rgb(85,85,85));
		imgbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Old results are dropped, and the list redrawn, only when search() returns a
				// positive count; new rows arrive through OnDeviceFound.
				if(IpCamera.search()>0){
					searched_list.clear();
					ListView lv =(ListView) findViewById(R.id.listView_seach);
					((BaseAdapter) lv.getAdapter()).notifyDataSetChanged();
				}
			}
		});
	}
	public void OnPreview(NSNotification note){
		// audio_buffer_time is fixed at "1000" and becomes the int 1000 in the IpCamera
		// constructor.
		String Name,host,port,user,pass,audio_buffer_time = "1000";
		EditText et = (EditText)findViewById(R.id.Name);
		Name = et.getText().toString();
		et = (EditText)findViewById(R.id.host);
		host = et.getText().toString();
		et = (EditText)findViewById(R.id.port);
		port = et.getText().toString();
		et = (EditText)findViewById(R.id.user);
		user = et.getText().toString() ;
		et = (EditText)findViewById(R.id.password);
		pass = et.getText().toString() ;
		
		// Name, host and port must be non-empty; user and password may be left empty.
		if(Name.equals("") || host.equals("") || port.equals("")){
			Toast.makeText(CameraProperty.this, "Invalid Setting", Toast.LENGTH_SHORT ).show();
			return;
		}
		// The port only has to parse as an int: "8080" passes, while "80a" shows the port toast
		// and returns before any camera is deleted.
		try{
			Integer.parseInt(port);			
		}catch(NumberFormatException e){
			Toast.makeText(CameraProperty.this, "Invalid Port Setting", Toast.LENGTH_SHORT ).show();
			return;
		}

		CameraApp app = (CameraApp)getApplicationContext();
		if(camera!=null)
		{
			// The camera that opened the form is removed first so an edit replaces it, and put
			// back below when the edit is refused.
			app.DeleteTempCamera(camera);
		}
		// The new camera keeps id_camera, so an edit reuses the id the form was opened with.
		IpCamera newCamera = new  IpCamera(id_camera, Name, host, port, user, pass,Integer.parseInt(audio_buffer_time));
		if(app.AddTempCamera(newCamera))
		{
			Toast.makeText(CameraProperty.this,"Add device successful!", Toast.LENGTH_SHORT ).show();
			// clearing the field stops a second Preview from deleting the replaced camera again
			camera = null;
		}else{
			Toast.makeText(CameraProperty.this,"device exist,add failed!", Toast.LENGTH_SHORT ).show();
			if(camera!=null)
				app.AddTempCamera(camera);
		}
	}
	/**
	 * Registered for camera.endofsearch, but it does nothing.
	 */
	public void OnSearchDeviceEnd(NSNotification note) {

	}
	/**
	 * Reads dev_id, dev_ip and dev_port from the user info, then hands all list work to the UI
	 * thread through View.post.
	 */
	public void OnDeviceFound(NSNotification note) {
		final String id = note.userInfo().objectForKey("dev_id").toString();
		final String devip = note.userInfo().objectForKey("dev_ip").toString();
		final String devport = note.userInfo().objectForKey("dev_port").toString();
		ListView lv = (ListView) findViewById(R.id.listView_seach);
		lv.post(new Runnable() {
			@Override
			public void run() {
				// A row with the same camera_id returns without adding, so a device found twice
				// yields one row; rows without an id are skipped, and a null row ends the scan,
				// after which the device is added.
				Iterator<Map<String, Object>> it = searched_list.iterator();
				Object obj;
				while(it.hasNext()){
					Map<String, Object> map = it.next();			
					if(map==null)
						break;
					obj = map.get("camera_id");
					if(obj == null)
						continue;
					if(obj.equals(id))
						return;//already data in list
				}
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("camera_state",android.R.drawable.presence_online);
				map.put("camera_ip", devip);
				map.put("camera_id",id);
				map.put("camera_port", devport);
				searched_list.add(map);
				tv_adapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	protected void onStop() { 
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The group makes a new form each time it shows one, so this one stops answering.
		NSNotificationCenter.defaultCenter().removeObserver(this);
	}

}
