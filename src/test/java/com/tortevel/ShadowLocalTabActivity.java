package com.tortevel;

import android.app.TabActivity;

import org.robolectric.annotation.Implements;

/** Lets the real TabActivity run in place of Robolectric's own shadow, which shows no tab content. */
@Implements(TabActivity.class)
public class ShadowLocalTabActivity extends ShadowLocalActivityGroup {
}
