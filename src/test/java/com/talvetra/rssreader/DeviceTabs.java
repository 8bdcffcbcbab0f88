package com.talvetra.rssreader;

import android.app.ActivityGroup;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The host's part: Robolectric stands its own fakes in for TabHost, its TabSpec, ActivityGroup and
 * TabActivity, which add no tab views and start no tab activities. These empty shadows (named in
 * robolectric.properties) take their place, so the framework's own classes run as on a device.
 */
public final class DeviceTabs {

	private DeviceTabs() {
	}

	@Implements(TabHost.class)
	public static class DeviceTabHost extends ShadowViewGroup {
	}

	/** LocalActivityManager starts tab activities through ActivityThread, which asks this with no system context here. */
	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
	public static class DeviceSdkSandboxActivityAuthority {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			return false;
		}
	}

	@Implements(TabHost.TabSpec.class)
	public static class DeviceTabSpec {
	}

	@Implements(ActivityGroup.class)
	public static class DeviceActivityGroup extends ShadowActivity {
	}

	@Implements(TabActivity.class)
	public static class DeviceTabActivity extends DeviceActivityGroup {
	}
}
