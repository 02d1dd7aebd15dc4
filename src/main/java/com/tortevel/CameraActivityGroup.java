/*
 * Runs the app's screens as child activities inside one container view and switches between them
 * when the matching notification is posted on the default NSNotificationCenter. Each show method
 * fills a Bundle and calls switchToNewView. That method empties the container, pushes the class of
 * the child being left onto ActivityStack unless returning is set, then starts the target through
 * the local activity manager and adds its window. OnReturnAction pops that stack and re-shows the
 * popped screen with returning set, so the re-show is not pushed again.
 */
package com.tortevel;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.Window;

import com.misc.objc.NSNotification;
import com.misc.objc.NSNotificationCenter;
import com.misc.objc.NSSelector;

import java.util.Map;
import java.util.Stack;

import net.reecam.IpCamera;

public class CameraActivityGroup extends ActivityGroup {
	public static final String ACTION_SHOW_VIDEO = "show video";
	public void showCameraVideoView(NSNotification note)
	{
		IpCamera camera = (IpCamera)note.object();
		DomainToIPSet domainToIp=new DomainToIPSet();
		// A domain that the lookup redirects to another address is played through a copy at that
		// address, so the saved camera keeps its domain.
		String host= domainToIp.GetIpFromDomain(camera.getHost());
		if (!host.equals(camera.getHost()))
			camera = new IpCamera(camera.getIdentity(), camera.getName(), host, camera.getPort(), camera.getUser(),
					camera.getPwd(), Integer.parseInt(camera.getAudio_buffer_time()));
		// The camera is passed whole, so the video screen sees the rewritten host while the id
		// stays the saved one.
		Bundle bundle = new Bundle();
		bundle.putString(CameraList.CAMERA_ID, camera.getIdentity());
		bundle.putSerializable("camera", camera);
		switchToNewView(CameraVideo.class, bundle);
	}
	
	public static final String ACTION_SHOW_PROPERTY = "show property";
	public void showCameraPropertyView(NSNotification note)
	{
		Bundle bundle = new Bundle();
		// called with a null notification when returning from another view
		IpCamera camera = note != null ? (IpCamera)note.object() : null;
		// A null object, as posted by the add button in CameraList, leaves the bundle without
		// camera keys.
		if (camera != null){
			bundle.putString(CameraList.CAMERA_ID, camera.getIdentity());
			bundle.putSerializable("camera", camera);
		}
		// The host, id and port posted with the camera reach the form under the keys it reads.
		if (note != null && note.userInfo() != null)
			for (Map.Entry<String, Object> param : note.userInfo().entrySet())
				bundle.putString(param.getKey(), (String) param.getValue());
		switchToNewView(CameraProperty.class, bundle);
	}
	
	public static final String ACTION_SHOW_SEARCH = "show search";
	public void showSearchCameraView(NSNotification note)
	{
		switchToNewView(CameraSearch.class, null);
	}
	
	public static final String ACTION_RETURN = "return";
	public void OnReturnAction(NSNotification note)
	{
		// Stack.pop throws EmptyStackException if nothing was pushed, as when a return is posted
		// while the first list is showing.
		Class<?> cls = ActivityStack.pop();
		Log.e("stack", "pop "+ cls.toString());
		// Set before the re-show so switchToNewView does not push the screen being left; a popped
		// class other than these three, such as CameraVideo, is dropped and the view stays as it
		// was.
		returning = true;
		if (cls.equals(CameraList.class)){
			showCameraListView(null);
		}else if (cls.equals(CameraSearch.class)){
			showSearchCameraView(null);
		}else if (cls.equals(CameraProperty.class)){
			showCameraPropertyView(null);
		}
		returning = false;
	}
	
	public static final String ACTION_SHOW_LIST = "show list";
	public void showCameraListView(NSNotification note)
	{
		container.removeAllViews();
		switchToNewView(CameraList.class, null);
	}
	
	/**
	 * CameraList observes the two edit names; the group itself subscribes to none of these four.
	 */
	public static final String ACTION_SHOW_FULLSCREEN_VIDEO = "show fullscreen video";
	public static final String ACTION_PREVIEW = "preview";
	public static final String ACTION_BEGIN_EDIT = "begin edit";
	public static final String ACTION_FINISH_EDIT = "finish edit";
	
	private ViewGroup container;
	private String curActivity;
	/**
	 * Classes of the screens left by forward switches, newest on top; returning marks that a pop
	 * is being replayed.
	 */
	private Stack<Class<?>> ActivityStack= new Stack<Class<?>>();
	private boolean returning = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.viewgroup);
		
		container = (ViewGroup) findViewById(R.id.linearLayout1);
		container.setBackgroundColor(Color.rgb(0x55, 0x55, 0x55));
		
		this.curActivity = null;
		this.showCameraListView(null);
		
		
		NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
		nc.addObserver(this, new NSSelector("showCameraVideoView"), ACTION_SHOW_VIDEO, null);
		nc.addObserver(this, new NSSelector("showCameraPropertyView"), ACTION_SHOW_PROPERTY, null);
		nc.addObserver(this, new NSSelector("showSearchCameraView"), ACTION_SHOW_SEARCH, null);
		nc.addObserver(this, new NSSelector("OnReturnAction"), ACTION_RETURN, null);
		nc.addObserver(this, new NSSelector("showCameraListView"), ACTION_SHOW_LIST, null);
		
	}
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		NSNotificationCenter.defaultCenter().removeObserver(this);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Every touch reaching the group goes to the visible child and is reported as consumed.
		Activity child=this.getLocalActivityManager().getCurrentActivity();
		child.onTouchEvent(event);
		return true;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// The visible child gets no configuration change of its own, so it is handed on here.
		Activity child=this.getLocalActivityManager().getCurrentActivity();
		child.onConfigurationChanged(newConfig);
	}
	
	protected void switchToNewView(Class<?> cls, Bundle bundle)
	{
		// Both paths leave cleartop true, so every switch made through here adds
		// FLAG_ACTIVITY_CLEAR_TOP.
		boolean cleartop = true;
		if (cls.equals(CameraProperty.class) ||
			cls.equals(CameraVideo.class))
		{
			cleartop = true;
		}
		switchToNewView(cls, bundle, cleartop);
	}
	
	protected void switchToNewView(Class<?> cls, Bundle bundle, boolean cleartop)
	{
		container.removeAllViews();
		
		// The class string is the activity id, so each screen class keeps one slot in the local
		// activity manager, reused by later switches to it.
		curActivity = cls.toString();
		
		// Read before startActivity, while it is still the child being left; afterwards it would
		// be the new screen.
		Activity current = getCurrentActivity();
		if (current!=null && returning == false){
			ActivityStack.push(current.getClass());
			Log.e("stack", "push "+ current.toString());
		}
		
		Intent intent = new Intent(this, cls);
		if (cleartop)
		{
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}
		
		if (null != bundle){
			intent.putExtras(bundle);
		}
		
		Window childActivity = getLocalActivityManager().startActivity(curActivity, intent);
		container.addView(childActivity.getDecorView());
	}
}
