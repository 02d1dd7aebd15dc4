package com.tortevel;

import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.TabHost;

import com.misc.objc.NSNotification;
import com.misc.objc.NSNotificationCenter;
import com.misc.objc.NSSelector;

/**
 * The app's start: tab one holds the camera screens of CameraActivityGroup, tab two the live grid
 * of VideoList. "show video" brings tab one to front, where the group shows that camera's video.
 */
public class CameraTab extends TabActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		TabHost tabs = getTabHost();
		tabs.addTab(tabs.newTabSpec("list").setIndicator(getString(R.string.cameralist))
				.setContent(new Intent(this, CameraActivityGroup.class)));
		tabs.addTab(tabs.newTabSpec("video").setIndicator(getString(R.string.cameravideo))
				.setContent(new Intent(this, VideoList.class)));
		// Registered after the group's own observer, which tab one's start has just added, so the
		// group has switched to the video when its tab comes to front.
		NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("showCameraTab"),
				CameraActivityGroup.ACTION_SHOW_VIDEO, null);
	}
	
	public void showCameraTab(NSNotification note)
	{
		getTabHost().setCurrentTab(0);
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
		// Like the group, hands touches and configuration changes on to the current tab's activity.
		getCurrentActivity().onTouchEvent(event);
		return true;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		getCurrentActivity().onConfigurationChanged(newConfig);
	}
}
