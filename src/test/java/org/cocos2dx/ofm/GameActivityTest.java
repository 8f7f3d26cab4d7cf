/*
 * Creates ofm_android under Robolectric and calls JniTestHelper's private methods by reflection,
 * as the native side would. It checks that the device ID comes through, that showTipDialog ends as
 * a dialog with one confirm button, and that openUrl starts an ACTION_VIEW intent for the URL.
 */
package org.cocos2dx.ofm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

//游戏界面，以及游戏原生端经 JniTestHelper 的调用
@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

	@Test
	public void nativeSideCallsReachTheGameActivity() throws Exception
	{
		Device.prepare();
		// Reset, so the null check below shows that creating the activity is what supplies the ID.
		JniTestHelper.ative = null;
		assertNull(JniTestHelper.GetDeviceImei());

		ofm_android game = Robolectric.buildActivity(ofm_android.class).setup().get();
		assertEquals(Device.IMEI, JniTestHelper.GetDeviceImei());

		callNative("showTipDialog", "提示", "背包已满");
		// The dialog only exists after the main looper has run.
		Device.idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("提示", shadowOf(dialog).getTitle().toString());
		assertEquals("背包已满", shadowOf(dialog).getMessage().toString());
		assertEquals("确定", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

		callNative("openUrl", "http://localhost:18080/pay.html");
		Intent view = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse("http://localhost:18080/pay.html"), view.getData());
	}

	//原生端调用 JniTestHelper 的私有方法
	private static void callNative(String name, String... args) throws Exception
	{
		// Every argument is a String, so the lookup uses the same count of String.class types.
		Class<?>[] types = new Class<?>[args.length];
		java.util.Arrays.fill(types, String.class);
		Method m = JniTestHelper.class.getDeclaredMethod(name, types);
		m.setAccessible(true);
		m.invoke(null, (Object[]) args);
	}
}
