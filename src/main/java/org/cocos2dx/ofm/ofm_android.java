/*
 * Game activity. On creation it stores the device ID in a static field and hands its Handler and
 * itself to JniTestHelper. The Handler turns messages with what 1, carrying a DialogMessage, into
 * a dialog with the icon, a title, text and one confirm button.
 */
package org.cocos2dx.ofm;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.ofm.uc.R;

//游戏界面 由启动器启动
public class ofm_android extends Cocos2dxActivity {

	/**
	 * Static, so it stays readable without the activity; it is null until onCreate has run.
	 */
	public static String sDeviceImei = null;   //设备号

	//处理游戏native端发来的消息
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg)
		{
			if( msg.what == 1 )      //显示提示框
			{
				DialogMessage dm = (DialogMessage) msg.obj;
				new AlertDialog.Builder(ofm_android.this)
					.setIcon(R.drawable.icon)
					.setTitle(dm.title)
					.setMessage(dm.msg)
					.setPositiveButton("确定", null)
					.show();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		sDeviceImei = tm.getDeviceId();

		JniTestHelper.Init(mHandler);
		JniTestHelper.InitActivity(this);
	}
}
