/*
 * Loads the native library "diffjni2" when the class first loads, then exposes a native method
 * that builds a new APK from an old APK and a patch.
 */
package tu.bingbing.bsdiff;

public class BsdiffBusiness {

	static {
		try {
			System.loadLibrary("diffjni2");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public native String applyPatchToOldApk(String oldApk, String patch,
			String newApk);
}
