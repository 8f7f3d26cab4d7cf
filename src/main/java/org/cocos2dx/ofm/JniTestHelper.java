/*
 * Static bridge between native code and the Android side. Init, InitActivity and SetAssetsDir
 * store a UI handler, the activity and an asset path in static fields. Tip dialogs are posted to
 * that handler as what-1 messages carrying a DialogMessage. URLs open through ACTION_VIEW intents.
 * openUrl and GetDeviceImei do nothing or return null until InitActivity has run.
 */
package org.cocos2dx.ofm;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import org.cocos2dx.lib.Cocos2dxActivity;

public class JniTestHelper {
	
	public static Cocos2dxActivity ative = null;
	public static String assetsDir = null;
	private static Handler mHandler = null;
	
	public static void Init(Handler mh){
		mHandler = mh;
	}
	
	public static void InitActivity(Cocos2dxActivity at){
		ative = at;
	}
	
	public static void SetAssetsDir(String path){
		assetsDir = path;
	}
	
		
	/**
	 * Hands the dialog to the handler's thread through sendToTarget. Init must have been called
	 * first, or mHandler is null and this throws.
	 */
	private static void showTipDialog(String title,String text){

		Message msg = mHandler.obtainMessage();
		msg.what = 1;
		
		DialogMessage dm = new  DialogMessage();
		dm.title = title;
		dm.msg = text;
		
		msg.obj = dm;
		msg.sendToTarget();
	}	
	private static void openUrl(String url){
		if(ative != null){
			Uri uri = Uri.parse(url);
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			ative.startActivity(it);
		}
		
	}
	
	public static void Alipay_Android(final int serverID,final int pid, final double coins,final String userName){
	}
	
	public static String GetDeviceImei(){
		if( ative == null){
			return null;
		}
		// The activity check only gates the read; the value itself comes from
		// ofm_android.sDeviceImei.
		return ofm_android.sDeviceImei;
	}

	public static String GetAssetsDir(){
		return assetsDir;
	}

	
	//jni to exit app
	public static native void exitApp();
	public static native void setPackageName(String PackageName);
	
	
}
