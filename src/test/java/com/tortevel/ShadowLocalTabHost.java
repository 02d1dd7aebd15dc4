package com.tortevel;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Lets the real TabHost run in place of Robolectric's own shadow, which starts no tab content. */
@Implements(TabHost.class)
public class ShadowLocalTabHost extends ShadowViewGroup {
}
