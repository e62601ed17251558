package com.peltavan.naruto;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README): Robolectric launches GameMainActivity as Android would, then this calls the bridge
 * as the game's Unity scripts do. Run by its own command only, with stubs/daq_server.py listening.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
	@Test
	public void runAsTheGame() throws Exception {
		GameMainActivity activity = Robolectric.buildActivity(GameMainActivity.class).setup().get();
		GameMainActivity.init("GameRoot");
		System.out.println("getDeviceLanguage: " + GameMainActivity.getDeviceLanguage());
		System.out.println("getChannelName: " + GameMainActivity.getChannelName());
		System.out.println("getResourceServerIp: " + GameMainActivity.getResourceServerIp());
		System.out.println("collectMobileNetworkType: " + GameMainActivity.collectMobileNetworkType());
		GameMainActivity.collectRegistEvent();
		GameMainActivity.getHeightOfKeyboard();
		activity.getWindow().getDecorView().getViewTreeObserver().dispatchOnGlobalLayout();
		Thread.sleep(2000); // the registration event is posted from its own thread
	}
}
