/*
 * A screen that starts a camera search when it is created and lists each found device once, keyed
 * by its id. Tapping a row builds an IpCamera from that row, adds it to the application's
 * temporary cameras and posts "show property" with the camera and its host, id and port. The other
 * buttons post "return", re-run the search, or post an empty "show property".
 */
package com.tortevel;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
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

public class CameraSearch extends Activity{
	/**
	 * The rows have the same map shape as CameraProperty's search list and back tv_adapter.
	 */
	List<Map<String, Object>> searched_list = new ArrayList<Map<String, Object>>();
	SimpleAdapter tv_adapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.searchlist);
		
		ListView lv =(ListView) findViewById(R.id.listView_camera_found);
		tv_adapter = new SimpleAdapter(this, searched_list,R.layout.lvitem_new,
				new String[] { "camera_state", "camera_ip" }, new int[] { R.id.state, R.id.ip });
		lv.setAdapter(tv_adapter);

		// The observers are added before search() is called, so camera.found notifications from
		// this search have a receiver.
		NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
		nc.addObserver(this, new NSSelector("OnDeviceFound"), "camera.found",
				null);
		nc.addObserver(this, new NSSelector("OnSearchDeviceEnd"),
				"camera.endofsearch", null);
		IpCamera.search();
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The keys host and id are the same strings as CameraProperty's PROPERTY_HOST and
				// PROPERTY_ID.
				NSDictionary params = new NSDictionary();
				Map<String, Object> map = searched_list.get(position);
				params.put("host", map.get("camera_ip"));
				params.put("id", map.get("camera_id"));
				params.put("port", map.get("camera_port"));
				NSNotificationCenter nc = NSNotificationCenter.defaultCenter();		
				CameraApp app = (CameraApp)getApplicationContext();
				// The device IP serves as both name and host, and the last argument is 100, where
				// CameraProperty's Preview passes 1000.
				IpCamera camera = new IpCamera((String) map.get("camera_id"),(String) map.get("camera_ip"), (String) map.get("camera_ip"),
						(String) map.get("camera_port"), 
						"admin", "123456", 100);
				// The camera is already in the temporary set when "show property" is posted, with
				// the camera as sender and params as user info.
				app.AddTempCamera(camera);
				nc.postNotification("show property",camera,params);
			}
		});
		Button btn = (Button)findViewById(R.id.btn_return);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NSNotificationCenter.defaultCenter().postNotification("return",null,null);
			}
		});
		btn = (Button)findViewById(R.id.btn_refresh);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The list is cleared only when search() returns a positive count.
				if(IpCamera.search()>0){
					searched_list.clear();
					ListView lv =(ListView) findViewById(R.id.listView_camera_found);
					((BaseAdapter) lv.getAdapter()).notifyDataSetChanged();
				}
			}
		});	
		btn = (Button)findViewById(R.id.btn_manual);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Posts with no camera and no parameters, unlike a row click.
				NSNotificationCenter.defaultCenter().postNotification("show property",null,null);
			}
		});
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The group makes a new search screen each time it shows one, so this one stops answering.
		NSNotificationCenter.defaultCenter().removeObserver(this);
	}

	public void OnSearchDeviceEnd(NSNotification note) {
		// Logs the camera_num value at error level under the tag "search".
		Log.e("search", note.userInfo().get("camera_num").toString());
	}

	public void OnDeviceFound(NSNotification note) {
		final String id = note.userInfo().objectForKey("dev_id").toString();
		final String devip = note.userInfo().objectForKey("dev_ip").toString();
		final String devport = note.userInfo().objectForKey("dev_port").toString();
		ListView lv = (ListView) findViewById(R.id.listView_camera_found);
		lv.post(new Runnable() {
			@Override
			public void run() {
				// No null checks are needed here, because every row is added below with a non-null
				// camera_id.
				Iterator<Map<String, Object>> it = searched_list.iterator();
				while(it.hasNext()){
					Map<String, Object> map = it.next();								
					if(map.get("camera_id").equals(id))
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
}
