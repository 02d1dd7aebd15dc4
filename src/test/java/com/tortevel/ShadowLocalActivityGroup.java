package com.tortevel;

import android.app.Activity;
import android.app.ActivityGroup;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/** Gives ActivityGroup.getCurrentActivity back its real answer, which Robolectric's own shadow replaces. */
@Implements(ActivityGroup.class)
public class ShadowLocalActivityGroup extends ShadowActivity {
	@Implementation
	protected Activity getCurrentActivity() {
		return ((ActivityGroup) realActivity).getLocalActivityManager().getCurrentActivity();
	}
}
