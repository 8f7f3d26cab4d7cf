/*
 * Puts Robolectric into the state a phone would be in for the launcher: mounted external storage,
 * the phone-state permission and a fixed device ID. It also clears Ofm_Lunch.SavePath so each run
 * starts without a save path.
 */
package org.cocos2dx.ofm;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

//测试与启动共用：像手机一样准备存储卡和设备号，并推动主线程消息
public class Device {

	public static final String IMEI = "860000000000001";

	public static void prepare()
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(IMEI);
		Ofm_Lunch.SavePath = null;
	}

	//处理主线程消息，加载游戏原生库失败后继续处理余下的消息；返回该错误，没有时返回null
	public static UnsatisfiedLinkError idle()
	{
		UnsatisfiedLinkError error = null;
		// An UnsatisfiedLinkError from one message aborts idle(), so the loop drains the rest;
		// only the last error is returned.
		while( true )
		{
			try {
				shadowOf(Looper.getMainLooper()).idle();
				return error;
			} catch (UnsatisfiedLinkError e) {
				error = e;
			}
		}
	}
}
