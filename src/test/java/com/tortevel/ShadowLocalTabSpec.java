package com.tortevel;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/** Lets the real TabHost.TabSpec run in place of Robolectric's own shadow, which keeps its content from the tab host. */
@Implements(TabHost.TabSpec.class)
public class ShadowLocalTabSpec {
}
