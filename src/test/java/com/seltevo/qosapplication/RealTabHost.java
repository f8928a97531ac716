package com.seltevo.qosapplication;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own ShadowTabHost puts the tab indicators into the TabHost and leaves the
 * TabWidget empty, where MainActivity styles them. These shadows, without methods, let the real
 * TabHost and TabSpec run instead.
 */
public class RealTabHost {

    @Implements(TabHost.class)
    public static class Host extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }
}
