/*
 * Drives Ofm_Lunch through each launcher path under Robolectric against a local server. serve()
 * writes a version.xml built from its arguments into a fresh folder and starts the server on it.
 * launch() builds the activity and keeps any native-library load error. runUntil() runs the main
 * looper until a condition holds, failing after 30 seconds with the current progress text.
 * tearDown stops only the latest server, so a test that switches servers stops the old one itself.
 */
package org.cocos2dx.ofm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.TextView;

import com.ofm.download.DownloadUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.cocos2dx.ofm.uc.R;
import org.eclipse.jetty.server.Server;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

//启动器的各个流程，经由 Ofm_Lunch 对着替身更新服务器运行
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

	/**
	 * Same port as UpdateServer.PORT; used in version.xml and for the download URLs.
	 */
	private static final String BASE = "http://localhost:18080/";
	/**
	 * MIME type that the install intent must carry.
	 */
	private static final String INSTALL_TYPE = "application/vnd.android.package-archive";

	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private Server server = null;
	private Ofm_Lunch launcher = null;
	/**
	 * Last native-library load error seen from setup or the looper;
	 * upToDateSavesVersionAndStartsGame requires one.
	 */
	private UnsatisfiedLinkError linkError = null;
	private SharedPreferences prefs;

	@Before
	public void setUp()
	{
		Device.prepare();
		// The preference file name and the key are both Ofm_Lunch.VERSION.
		prefs = RuntimeEnvironment.getApplication().getSharedPreferences(Ofm_Lunch.VERSION, Context.MODE_PRIVATE);
	}

	@After
	public void tearDown() throws Exception
	{
		if( server != null )
			server.stop();
	}

	@Test
	public void firstStartUnpacksAssetsAndReportsNoServer() throws Exception
	{
		// No server is started, so fetching the version list fails, yet the bundled assets must
		// already be unpacked.
		launch();
		runUntil(() -> text(R.id.curProcess).equals("获取版本更新列表失败 请查看网络是否稳定"));

		// Device.prepare cleared SavePath, so this value was set by the launcher during this run.
		assertEquals(Environment.getExternalStorageDirectory() + "/ofm", Ofm_Lunch.SavePath);
		assertEquals(Ofm_Lunch.SavePath + "/assets", JniTestHelper.GetAssetsDir());
		assertArrayEquals(bundled("version.meta"), read(Ofm_Lunch.SavePath + "/assets/version.meta"));
		assertArrayEquals(bundled("notify.meta"), read(Ofm_Lunch.SavePath + "/assets/notify.meta"));
		assertEquals("当前版本:1.0.0", text(R.id.curVersion));
		String help = text(R.id.helpinfo);
		assertTrue(help, help.startsWith("给你讲点事儿O(∩_∩)O~： "));
		String tip = help.substring("给你讲点事儿O(∩_∩)O~： ".length());
		// The text after the fixed prefix must be non-empty and appear as an id attribute in the
		// bundled notify.meta.
		assertTrue(help, !tip.isEmpty() && new String(bundled("notify.meta"), "UTF-8").contains("id=\"" + tip + "\""));
	}

	@Test
	public void upToDateSavesVersionAndStartsGame() throws Exception
	{
		// ServerOpen 1 and an entry whose version equals destVersion and the bundled 1.0.0, so
		// nothing is downloaded.
		serve("1", "NULL", version("1.0.0", "1.0.0", "APK", "NULL"));
		launch();
		runUntil(this::gameStarted);

		assertEquals("1.0.0", prefs.getString(Ofm_Lunch.VERSION, null));
		assertEquals("即将开始游戏 祝您愉快...", text(R.id.curProcess));
		assertEquals("最新版本:1.0.0", text(R.id.destVersion));
		// Starting the game must have tried and failed to load its native library.
		assertNotNull("游戏原生库不在此，加载应失败", linkError);
	}

	@Test
	public void newerBundledVersionReplacesOldAssets() throws Exception
	{
		// An older install: an assets folder holding version 0.9.0 and an extra file, plus the
		// stored preference.
		File assets = new File(Environment.getExternalStorageDirectory(), "ofm/assets");
		assets.mkdirs();
		Files.writeString(new File(assets, "version.meta").toPath(), "<data version=\"0\" versionstring=\"0.9.0\" size=\"1\"/>");
		Files.writeString(new File(assets, "old.txt").toPath(), "old");
		prefs.edit().putString(Ofm_Lunch.VERSION, "0.9.0").commit();

		launch();
		runUntil(() -> text(R.id.curVersion).equals("当前版本:1.0.0"));

		// Older assets are removed as a whole, not just overwritten.
		assertFalse(new File(assets, "old.txt").exists());
		assertArrayEquals(bundled("version.meta"), read(assets + "/version.meta"));
	}

	@Test
	public void closedServerShowsMaintenance() throws Exception
	{
		// ServerOpen 0 stops at the maintenance text even though the version is current.
		serve("0", "NULL", version("1.0.0", "1.0.0", "APK", "NULL"));
		launch();
		runUntil(() -> text(R.id.curProcess).equals("服务器正在维护  请留意官网公告..."));
		assertFalse(gameStarted());
	}

	@Test
	public void unlistedVersionOffersFullDownloadOrRefuses() throws Exception
	{
		byte[] full = randomBytes(300 * 1024);
		// The installed 1.0.0 matches no entry's version, and DownLoadURL points at a full
		// package.
		Path dir = serve("1", BASE + "full.apk", version("0.1.0", "1.0.1", "APK", "NULL"));
		Files.write(dir.resolve("full.apk"), full);
		launch();
		// Once this dialog shows, its negative button is clicked to start the full download.
		runUntil(() -> message(ShadowDialog.getLatestDialog()).equals("检测为古老版本 请重新下载"));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		runUntil(() -> installStarted() != null);
		assertArrayEquals(full, read(Ofm_Lunch.SavePath + "/new.apk"));

		// Second round with the same unlisted version but DownLoadURL NULL, so the launcher can
		// only refuse.
		server.stop();
		serve("1", "NULL", version("0.1.0", "1.0.1", "APK", "NULL"));
		launch();
		runUntil(() -> message(ShadowDialog.getLatestDialog()).equals("此版本无法进入游戏，请重新下载游戏！"));
		runUntil(() -> text(R.id.curProcess).equals("此版本无法进入游戏，请重新下载游戏！"));
	}

	@Test
	public void fullPackageIsDownloadedAndInstalled() throws Exception
	{
		byte[] apk = randomBytes(1024 * 1024 + 3);
		// An APK entry for the installed version names the package, served under BASE, which
		// version.xml gives as both LunchApk and LunchPatch.
		Path dir = serve("1", "NULL", version("1.0.0", "1.0.1", "APK", "mfcq.apk"));
		Files.write(dir.resolve("mfcq.apk"), apk);
		launch();
		runUntil(() -> installStarted() != null);
		// The first dialog shown is the download progress dialog.
		Dialog progress = ShadowDialog.getShownDialogs().get(0);
		assertEquals("正在下载最新包 请稍后......", shadowOf((ProgressDialog) progress).getTitle());

		Intent install = installStarted();
		assertEquals(INSTALL_TYPE, install.getType());
		// The package is saved as new.apk in SavePath, and the install intent points at that file.
		assertEquals(Uri.fromFile(new File(Ofm_Lunch.SavePath, "new.apk")), install.getData());
		assertArrayEquals(apk, read(Ofm_Lunch.SavePath + "/new.apk"));
	}

	@Test
	public void patchIsUnpackedCopiedAndGameStarts() throws Exception
	{
		byte[] so = randomBytes(5000);
		// 1.0.0 is patched by p1.zip to 1.0.1, and the 1.0.1 entry has no patch, so updating ends
		// there and the game starts.
		Path dir = serve("1", "NULL", version("1.0.0", "1.0.1", "PATCH", "p1.zip")
				+ version("1.0.1", "1.0.1", "PATCH", "NULL"));
		// The new meta carries 1.0.1, which curVersion must show afterwards.
		String newMeta = "<data version=\"2\" versionstring=\"1.0.1\" size=\"3\"/>";
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		ZipOutputStream out = new ZipOutputStream(zip);
		//空文件夹在前，且无上级目录条目
		out.putNextEntry(new ZipEntry("patch/assets/empty/"));
		addEntry(out, "patch/assets/version.meta", newMeta.getBytes("UTF-8"));
		addEntry(out, "patch/assets/map.dat", "map".getBytes("UTF-8"));
		addEntry(out, "patch/lib/libhellocpp.so", so);
		out.close();
		Files.write(dir.resolve("p1.zip"), zip.toByteArray());

		launch();
		runUntil(this::gameStarted);

		String save = Ofm_Lunch.SavePath;
		assertEquals(newMeta, new String(read(save + "/assets/version.meta"), "UTF-8"));
		assertEquals("map", new String(read(save + "/assets/map.dat"), "UTF-8"));
		// Files under patch/lib end up in the app's private files folder, and files under
		// patch/assets end up in SavePath/assets.
		assertArrayEquals(so, read(new File(launcher.getFilesDir(), "libhellocpp.so").getPath()));
		// Both the downloaded zip and the unpacked folder are removed afterwards.
		assertFalse(new File(save, "ofm_patch.zip").exists());
		assertFalse(new File(save, "patch").exists());
		assertEquals("当前版本:1.0.1", text(R.id.curVersion));
		assertEquals("1.0.1", prefs.getString(Ofm_Lunch.VERSION, null));
	}

	@Test
	public void cancelStopsDownloadWithoutInstall() throws Exception
	{
		// rangeDelay 5000 holds each Range request for 5 seconds, so the cancel lands while parts
		// are still waiting. The HEAD request carries no Range header and is answered at once.
		Path dir = serve("1", "NULL", version("1.0.0", "1.0.1", "APK", "mfcq.apk"), 5000);
		Files.write(dir.resolve("mfcq.apk"), randomBytes(100000));
		launch();
		cancelDownload();
		runUntil(DownloadUtils::IsFinished);
		// This extra second lets a late install intent show up before asserting there is none.
		long end = System.currentTimeMillis() + 1000;     //监听线程每300ms检查一次
		runUntil(() -> System.currentTimeMillis() > end);
		assertNull(installStarted());
		assertEquals("下载被中断！请重新启动下载，建议wifi链接！", text(R.id.curProcess));

		server.stop();
		// A cancel during a PATCH download instead ends in a dialog, and the game must not start.
		dir = serve("1", "NULL", version("1.0.0", "1.0.1", "PATCH", "p1.zip"), 5000);
		Files.write(dir.resolve("p1.zip"), randomBytes(100000));
		launch();
		cancelDownload();
		runUntil(() -> message(ShadowDialog.getLatestDialog()).equals("您取消了资源更新 请退出后重新下载......"));
		assertFalse(gameStarted());
	}

	@Test
	public void backKeyAsksBeforeLeaving() throws Exception
	{
		launch();
		runUntil(() -> text(R.id.curProcess).equals("获取版本更新列表失败 请查看网络是否稳定"));
		assertTrue(launcher.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("确定离开游戏？", message(dialog));
		// In this dialog the positive button is the cancel one; clicking it must close the dialog
		// and keep the launcher running.
		assertEquals("取消", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Device.idle();
		assertFalse(dialog.isShowing());
		assertFalse(launcher.isFinishing());
	}

	//下载框一出现就点取消
	private void cancelDownload() throws Exception
	{
		runUntil(LauncherTest::downloadShown);
		((ProgressDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Device.idle();
	}

	private static boolean downloadShown()
	{
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Only a ProgressDialog that is still showing counts as the download box.
		return dialog instanceof ProgressDialog && dialog.isShowing();
	}

	private void launch()
	{
		ActivityController<Ofm_Lunch> controller = Robolectric.buildActivity(Ofm_Lunch.class);
		// Taken before setup, so the activity is available even when setup throws.
		launcher = controller.get();
		try {
			// Covers create through resume; a native-library error there is kept, so the test goes
			// on.
			controller.setup();
		} catch (UnsatisfiedLinkError e) {
			linkError = e;
		}
	}

	private Path serve(String serverOpen, String downLoadURL, String versions) throws Exception
	{
		return serve(serverOpen, downLoadURL, versions, 0);
	}

	private Path serve(String serverOpen, String downLoadURL, String versions, long rangeDelay) throws Exception
	{
		Path dir = tmp.newFolder().toPath();
		// LunchApk and LunchPatch are both BASE and PayURL is NULL; DownLoadURL, ServerOpen and
		// the Version elements come from the arguments.
		Files.writeString(dir.resolve("version.xml"), "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
				+ "<Ofm_Luncher LunchApk=\"" + BASE + "\" LunchPatch=\"" + BASE + "\" PayURL=\"NULL\" DownLoadURL=\""
				+ downLoadURL + "\" ServerOpen=\"" + serverOpen + "\">" + versions + "</Ofm_Luncher>");
		// Replaces the field, so tearDown stops only the most recent server.
		server = UpdateServer.start(dir, rangeDelay);
		return dir;
	}

	private static String version(String ver, String dest, String type, String patch)
	{
		return "<Version version=\"" + ver + "\" destVersion=\"" + dest + "\" type=\"" + type + "\" patch=\"" + patch + "\"/>";
	}

	private void runUntil(BooleanSupplier done) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 30000;
		while( true )
		{
			// The looper runs before every check, since the launcher's results arrive as posted
			// work; link errors are kept in linkError.
			UnsatisfiedLinkError e = Device.idle();
			if( e != null )
				linkError = e;
			if( done.getAsBoolean() )
				return;
			assertTrue("超时: " + text(R.id.curProcess), System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	private boolean gameStarted()
	{
		// peek leaves the intent queued, so repeated checks keep seeing it.
		Intent next = shadowOf(launcher).peekNextStartedActivity();
		return next != null && next.getComponent() != null
				&& next.getComponent().getClassName().equals(ofm_android.class.getName());
	}

	private Intent installStarted()
	{
		Intent next = shadowOf(launcher).peekNextStartedActivity();
		return next != null && Intent.ACTION_VIEW.equals(next.getAction()) ? next : null;
	}

	private String text(int id)
	{
		return ((TextView) launcher.findViewById(id)).getText().toString();
	}

	private static String message(Dialog dialog)
	{
		// Anything but a showing AlertDialog gives an empty string, so runUntil conditions can
		// compare without null checks.
		if( !(dialog instanceof AlertDialog) || !dialog.isShowing() )
			return "";
		CharSequence msg = shadowOf((AlertDialog) dialog).getMessage();
		return msg == null ? "" : msg.toString();
	}

	private byte[] bundled(String name) throws Exception
	{
		// Bytes as bundled in the app's assets, to compare with what was unpacked.
		return launcher.getAssets().open(name).readAllBytes();
	}

	private static byte[] read(String path) throws Exception
	{
		return Files.readAllBytes(new File(path).toPath());
	}

	private static byte[] randomBytes(int n)
	{
		byte[] b = new byte[n];
		// The length is the seed, so a given size always yields the same bytes.
		new Random(n).nextBytes(b);
		return b;
	}

	private static void addEntry(ZipOutputStream out, String name, byte[] data) throws Exception
	{
		out.putNextEntry(new ZipEntry(name));
		out.write(data);
		out.closeEntry();
	}
}
