/*
 * A runnable entry rather than a check. It serves a folder (system property updates, default
 * stubs/updates) on the local update server, prepares the device and creates Ofm_Lunch. For up to
 * a minute it then prints each new text of four views, each dialog shown and each activity
 * started. Dialogs are also printed from the text watchers, so they come out in order with the
 * texts. Once ofm_android is started, it is built, its device ID and assets folder are printed,
 * and the loop ends.
 */
package org.cocos2dx.ofm;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.TextView;

import java.nio.file.Paths;
import java.util.List;

import org.cocos2dx.ofm.uc.R;
import org.eclipse.jetty.server.Server;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * 启动程序：Robolectric 在这里扮演 Android。开启替身更新服务器，像手机一样准备存储卡和设备号，
 * 启动 Ofm_Lunch，最多一分钟内打印界面上每一条新的文字、每个弹出的对话框和它启动的每个界面。
 * mvn -q test -Dtest=LauncherStart [-Dupdates=目录]
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherStart {

	/**
	 * Parallel to NAMES: the view at index i is printed with the label at the same index.
	 */
	private static final int[] VIEWS = {R.id.helpinfo, R.id.curVersion, R.id.destVersion, R.id.curProcess};
	private static final String[] NAMES = {"helpinfo", "curVersion", "destVersion", "curProcess"};
	/**
	 * Index into ShadowDialog.getShownDialogs(); it is static so TextPrinter and the loop share it
	 * and no dialog is printed twice.
	 */
	private static int dialogs = 0;     //已打印的对话框数

	@Test
	public void start() throws Exception
	{
		String updates = System.getProperty("updates", "stubs/updates");
		Server server = UpdateServer.start(Paths.get(updates), 0);
		System.out.println("[更新服务器] http://localhost:" + UpdateServer.PORT + "/ -> " + updates);
		Device.prepare();
		try {
			// Watchers are attached after create() but before start and resume, so texts set
			// during those steps are printed.
			ActivityController<Ofm_Lunch> controller = Robolectric.buildActivity(Ofm_Lunch.class).create();
			Ofm_Lunch launcher = controller.get();
			for( int i = 0; i < VIEWS.length; i++ )
				((TextView) launcher.findViewById(VIEWS[i])).addTextChangedListener(new TextPrinter(NAMES[i]));
			try {
				controller.start().postCreate(null).resume().visible();
			} catch (UnsatisfiedLinkError e) {
				// Loading the game's native library fails here; the error is printed and the run
				// goes on.
				printLinkError(e);
			}
			long end = System.currentTimeMillis() + 60000;
			while( System.currentTimeMillis() < end )
			{
				printNewDialogs();
				// getNextStartedActivity consumes the intent, so each started activity is printed
				// once.
				Intent started = shadowOf(launcher).getNextStartedActivity();
				if( started != null )
				{
					System.out.println("[启动] " + started);
					if( started.getComponent() != null && started.getComponent().getClassName().equals(ofm_android.class.getName()) )
					{
						Robolectric.buildActivity(ofm_android.class, started).setup();
						System.out.println("[游戏] ofm_android 已创建, 设备号 " + JniTestHelper.GetDeviceImei()
								+ ", 资源目录 " + JniTestHelper.GetAssetsDir());
						break;
					}
				}
				Thread.sleep(50);
				// Runs queued main-thread work each round; a link error is printed, not thrown.
				UnsatisfiedLinkError e = Device.idle();
				if( e != null )
					printLinkError(e);
			}
		} finally {
			server.stop();
		}
	}

	//对话框在界面文字之间按出现的顺序打印
	private static void printNewDialogs()
	{
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// Casts each one to AlertDialog, which also covers ProgressDialog, its subclass.
		while( dialogs < shown.size() )
			printDialog((AlertDialog) shown.get(dialogs++));
	}

	private static void printLinkError(UnsatisfiedLinkError e)
	{
		System.out.println("[原生库] 游戏的原生库不在此: " + e);
	}

	//打印界面上每一条新的文字
	private static class TextPrinter implements TextWatcher
	{
		private final String name;
		private String last = null;

		TextPrinter(String name)  {this.name = name;}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		public void onTextChanged(CharSequence s, int start, int before, int count) {}
		public void afterTextChanged(Editable s)
		{
			printNewDialogs();
			// Repeated identical texts for the same view are skipped.
			if( !s.toString().equals(last) )
				System.out.println("[" + name + "] " + s);
			last = s.toString();
		}
	}

	private static void printDialog(AlertDialog dialog)
	{
		StringBuilder sb = new StringBuilder("[对话框] " + shadowOf(dialog).getTitle() + " | " + shadowOf(dialog).getMessage() + " |");
		for( int which : new int[] {AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_POSITIVE} )
		{
			Button button = dialog.getButton(which);
			// A button slot that was never set comes back null or hidden, so only visible buttons
			// are listed.
			if( button != null && button.getVisibility() == Button.VISIBLE )
				sb.append(" [").append(button.getText()).append("]");
		}
		System.out.println(sb);
	}
}
