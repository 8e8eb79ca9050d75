/*
 * Shadows for TabHost and TabHost.TabSpec that declare no methods of their own, so wherever they
 * take the place of Robolectric's shadows, every call reaches the framework's own tab code.
 */
package com.calmero;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own TabHost shadows put the tab indicators on top of the content and never into
 * the tab bar. These shadows implement nothing, so the framework's TabHost runs as on a device.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
