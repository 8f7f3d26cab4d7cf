/*
 * Native hooks that report a login result: a session id and name on success, or a failure.
 */
package cn.uc.gamesdk.jni;

public class DjJniCallBack {
	public static native void nativeLoginCallBack_success(final String sid, String name);
	public static native void nativeLoginCallBack_error();
}
