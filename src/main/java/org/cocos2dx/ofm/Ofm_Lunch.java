/*
 * Runs a launcher screen that brings the game's local resources up to the server's version before
 * it starts the game activity. onCreate resolves the installed apk path and a save directory, then
 * posts MSG_CheckOrStart to mHandler. Every step is a message whose case either starts a worker
 * thread or updates the UI, and each worker reports back by posting the next message. The check
 * compares bundled and extracted resource versions and extracts assets when there are none; it
 * then fetches an XML version list and, by the entry for the current version, starts the game,
 * downloads a full apk to install, or downloads a patch zip that is copied over the assets before
 * the check runs again. Static fields carry the server URLs, save path and version list between
 * these steps.
 */
package org.cocos2dx.ofm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.ofm.download.BatchDownloadFile;
import com.ofm.download.DownloadUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.cocos2dx.ofm.uc.R;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import tu.bingbing.bsdiff.BsdiffBusiness;

/**
 * getAssetsOutDir is static but reads a string resource through sMyInstance, so an instance must
 * exist before it runs.
 */
public class Ofm_Lunch extends Activity {

	/**
	 * Serves both as the SharedPreferences file name and as the key of the saved version string; a
	 * missing key makes onCreate delete the extracted assets.
	 */
	public static final String VERSION = "version"; // 用來保存程序版本編號的鍵值
	/**
	 * Filled in onCreate from a string resource; GetServiceVersion opens this URL.
	 */
	public static String UpdataInfoList = null;  //版本列表文件  调用函数设置
	/**
	 * Base URL read from attribute 0 of the Ofm_Luncher tag; AnylizeVsion appends ServerApk to it,
	 * and btnGoDownLoad replaces it with DownLoadURL.
	 */
	public static String LunchApk=null;   //主apk地址				一对一
	/**
	 * Base URL from attribute 1 of Ofm_Luncher; the matching entry's patch file name is appended
	 * before download.
	 */
	public static String LunchPatch=null;   //补丁地址			一对多
	public static String PayURL=null;
	public static String DownLoadURL=null;
	/**
	 * AnylizeVsion treats null as "0" and shows the maintenance message.
	 */
	public static String ServerOpen=null;    //0：服务器维护中  1:服务器开启
	public static String ServerApk = "mfcq.apk";        //服务器apk名字				一对一
	/**
	 * Only CopyApkToSdcard writes this name under SavePath.
	 */
	public static String SaveApk="ofm.apk";         //拷贝到sdcard的apk名字
	/**
	 * Target of both the full-apk download and the patch merge; InstallApk opens it and
	 * clearTemplateData deletes it.
	 */
	public static String NewApk="new.apk";         //下载或者补丁后的新包名字
	/**
	 * Null until getAssetsOutDir runs once; later calls return the cached value.
	 */
	public static String SavePath=null;
	public static String NewPatch="ofm_patch.patch";       //新的补丁文件
	/**
	 * Downloaded patch archive under SavePath; it is unzipped into SavePath and then deleted by
	 * clearTemplateData.
	 */
	public static String PatchZip="ofm_patch.zip";         //补丁新的zip
	/**
	 * Directory the patch zip is expected to produce under SavePath; its assets subfolder is the
	 * copy source.
	 */
	public static String UnzipPath="patch";                                        //补丁包解压的文件名
	/**
	 * Passed to DownloadUtils.download as the number of download threads.
	 */
	public static int ThreadNum = 5;                                               //多线程下载线程数量
	/**
	 * Each code is a case in mHandler; a few of them (copy, copy done, list fetch failed) do
	 * nothing when handled.
	 */
	public static final int MSG_CopyApkThread=0;                //复制线程消息
	public static final int MSG_UpdataApkThread=1;              //补丁合并线程消息
	public static final int MSG_StartGameActivity=2;            //开始游戏消息
	public static final int MSG_InstallNewApk=3;                //安装新包消息
	public static final int MSG_DownLoadApk=4;                  //下载apk
	public static final int MSG_DownLoadPatch=5;                //下载补丁
	public static final int MSG_APKLoaded=6;                    //下载完成
	public static final int MSG_PatchLoaded=7;                  //下载完成
	public static final int MSG_UpdataApkOK=8;                  //合并完成
	public static final int MSG_CopyApkOK=9;                    //拷贝完成
	public static final int MSG_HelpInfo=10;                    //帮助信息广播
	public static final int MSG_GetServerVersionOK=11;          //获取服务器列表
	public static final int MSG_GetServerVersionFail=12;        //获取列表失败
	public static final int MSG_UnzipPatchAndCopy=13;           //解压补丁
	public static final int MSG_CheckOrStart=14;                //无包解压，有包补丁
	public static final int MSG_ShowProcessInfo=15;             //显示当前进度信息
	public static final int MSG_GotoDownLoad=16;                //本地版本过老
	public static String ACTION = "android.intent.action.PACKAGE_REMOVED";
	
	//当前下载任务
	private ProgressDialog mDialog = null;
	/**
	 * Loop condition of HelpInfoThread; onDestroy clears it, so the thread exits within one
	 * 5-second sleep.
	 */
	private boolean bShowHelpInfo = true;
	
	//安装界面帮助信息
	private TextView helpInfoView = null;
	private TextView curVertion = null;
	private TextView destVersion = null;
	private TextView curProcess = null;
	/**
	 * Written by HelpInfoThread before it posts MSG_HelpInfo and read by the handler on the main
	 * thread.
	 */
	private int nHelpInfoIndex = 0;
	
	/**
	 * Set by the progress dialog's cancel button; the loaded cases check it to skip install or
	 * unzip, and no code resets it.
	 */
	private boolean bDownInterrupt = false; //是否中断
	
	//XML支持类
	public class ServerVersionInfo
	{
		/**
		 * One Version element of the server list: the local version string it applies to, the
		 * version it leads to, the patch file name or "NULL", and the update type "APK" or
		 * "PATCH".
		 */
		private String sVersion = null;
		private String sDestVersion = null;
		private String sPatchFile = null;
		private String sUpdataType = null;
		public void setVersion(String sv)          {sVersion = sv;}
		public String GetVersion()                 {return sVersion;}
		public void setDestVersion(String dsv)     {sDestVersion = dsv;}
		public String GetDestVersion()             {return sDestVersion;}
		public void SetPatchFile(String spf)       {sPatchFile = spf;}
		public String GetPatchFile()               {return sPatchFile;}
		public void SetUpdataType(String sut)      {sUpdataType = sut;}
		public String GetUpdataType()              {return sUpdataType;}
	}
	/**
	 * Replaced by a new list at the start of each parse in GetServiceVersion.
	 */
	public static List<ServerVersionInfo> VersionList = null;
	
	
	//包信息
	public static String CurApkPath=null;
	public static String CurApkVersion=null;
	/**
	 * Must be set before getAssetsOutDir when external storage isn't mounted, since the fallback
	 * path embeds it.
	 */
	public static String CurPackageName=null;
	
	/**
	 * Reset to 0 each time ShowProgressDialog builds a dialog.
	 */
	public static int progressIndex=0;  //进度条进度
	
	public static List<String> helpInfoList = null;  //帮助信息
	
	/**
	 * Written from any thread by SetCurrentProcessInfo and read on the main thread by
	 * ShowCurrentProcess; a later write can land before an earlier message is handled, so the view
	 * shows the latest text.
	 */
	public static String sProcessInfo = "";   //当前进度信息
	
	//实例指针
	public static Ofm_Lunch  sMyInstance = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the screen on for long extractions and downloads.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_update);
		
		//长亮
		Window           mWindow = getWindow();
	    WindowManager.LayoutParams mParams = mWindow.getAttributes();
	    mParams.dimAmount = 0.0f;
	    mWindow.setAttributes(mParams);
		
		// Must be set before the check flow reaches the server query thread.
		UpdataInfoList =  getString(R.string.ServerVersionURL);
		
		// Assigned before getAssetsOutDir, which reads R.string.AssetsDir through this instance.
		sMyInstance = this;
		
		//取得保存变量ID  键值
		localDataBase = getSharedPreferences(VERSION, MODE_PRIVATE);
		
		SetCurrentProcessInfo("获取apk信息...");
		//获取当前包信息
		boolean bGetCurInfo = GetCurApkInfo();
		if( bGetCurInfo )
		{
			CurPackageName = getPackageName();
			SetCurrentProcessInfo("获取本地路径...");
			SavePath = getAssetsOutDir();
			Ofm_Utils.setCurrentActivity(this);
			Ofm_Utils.setPackageName(CurPackageName);
			Ofm_Utils.SetAssetsPath(SavePath);
			// Native code is pointed at the assets subfolder of the same save directory.
			JniTestHelper.SetAssetsDir( SavePath + "/assets");
			
			// Runs before the first message is posted, because handler cases use curVertion,
			// destVersion and curProcess found here.
			InitHelpInfo();         //初始化显示信息  出进度条就开始初始化
			
			//没有保存过版本号时删除assets目录，重新进行检测
			if( localDataBase != null )
			{
				String oldversion = localDataBase.getString( VERSION, null);
				// No saved version means the current version was never confirmed as latest, so the
				// check starts from an empty assets directory.
				if( oldversion == null )
				{
					Ofm_Utils.RemoveDir(SavePath + File.separator + "assets");
				}
			}
			//检测启动
			ProcessCommond(MSG_CheckOrStart);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	//显示当前进度
	private void ShowCurrentProcess()
	{
		// curProcess stays null until InitHelpInfo has run, so early progress messages show
		// nothing.
		if( curProcess != null )
			curProcess.setText(sProcessInfo);
	}
	/**
	 * Picks the next step from the bundled resource version and the extracted one. -1 means
	 * nothing extracted, so assets are unzipped on a thread that reposts MSG_CheckOrStart; a
	 * bundled version above the extracted one (say 12 over 10) deletes the assets and rechecks;
	 * otherwise the server list is fetched.
	 */
	private void ProcessAppVersion()
	{
		// Removes any leftover new apk, its .position file, patch zip and unzip folder before each
		// check.
		clearTemplateData();  //清除上次残留数据
		
		SetCurrentProcessInfo("正在获取当前版本信息...");	
		
		//获取当前app中解压的资源版本和外部保存的版本
		int curAppVersion = Ofm_Utils.getAppResVersion();
		// Its return value isn't used; the two getters below are read after it.
		Ofm_Utils.getLocalResVersion();
		nVersionCode = Ofm_Utils.GetCurVersionNum();
		sVersionStr = Ofm_Utils.GetCurVersionString();
		
		if( nVersionCode == -1 )
		{
			curVertion.setText("当前版本:-1  需要重新解压程序包  请放心 不耗费流量哦");	
			Thread unzipApkThread = new UnzipApkListener();
			unzipApkThread.start();
		}
		else if( curAppVersion > nVersionCode )
		{
			//清理
			SetCurrentProcessInfo("清理老版本资源文件夹...");	
			Ofm_Utils.RemoveDir(SavePath + File.separator + "assets");	 //删除资源重新检测启动	
			ProcessCommond(MSG_CheckOrStart);								
		}
		else
		{
			curVertion.setText("当前版本:" + sVersionStr);		
			SetCurrentProcessInfo("正在检测网络信息   建议wifi进行游戏 请稍后......");
			Thread serverVersionThread = new ServerVersionListener();
	        serverVersionThread.start();
			return;
		}
        
	}
	
	
	//处理指令类
	public void ProcessCommond( int nCommond )
	{
		// obtainMessage ties the message to mHandler, and sendToTarget queues it on the main
		// thread, so worker threads can call this and their work runs there in posting order.
		final Message message = mHandler.obtainMessage();
		message.what = nCommond;
		message.sendToTarget();
	}
	/**
	 * Created during construction on the main thread, so every case runs there and may touch
	 * views.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) 
		{
			switch (msg.what) 
			{
			case MSG_UnzipPatchAndCopy:
				Thread unzipThread = new UnzipPatchAndCopyListener();
		        unzipThread.start();
				break;
			case MSG_GetServerVersionFail:    //获取列表失败
				break;
			case MSG_CheckOrStart:    //检测是否存在更新包
				ProcessAppVersion();
				break;
			case MSG_GetServerVersionOK:    //获取服务器列表
				AnylizeVsion();
				break;
			case MSG_HelpInfo:    //更新帮助信息
				String sInfo = helpInfoList.get(nHelpInfoIndex);
				helpInfoView.setText("给你讲点事儿O(∩_∩)O~： " + sInfo);
				break;
			case MSG_CopyApkOK:     //数据拷贝完成
				break;
			// After a merge the new apk is sent straight to the installer.
			case MSG_UpdataApkOK:
				ProcessCommond(MSG_InstallNewApk);
				break;
			case MSG_StartGameActivity:          //开始游戏
				SetCurrentProcessInfo("即将开始游戏 祝您愉快...");	
				StartGameActivity();
				break;
			case MSG_UpdataApkThread:          //定位合并线程
				Thread patchThread = new PatchThread();
				patchThread.start();
				break;
			case MSG_CopyApkThread:
				break;
			case MSG_InstallNewApk:          //安装新apk
				if(mDialog!=null)
					mDialog.dismiss();
				InstallApk();
				break;
			case MSG_DownLoadApk:          //开始下载apk
				DownLoadFullApkFile();
				break;
			case MSG_DownLoadPatch:          //开始下载补丁
				DownLoadPatchFile();
				break;
			case MSG_APKLoaded:
				System.out.println(LunchApk + "下载完成");
				if(mDialog!=null)
					mDialog.dismiss();
				// After a cancel, neither install nor any further message follows; the launcher
				// stays on screen.
				if( bDownInterrupt == false)
					ProcessCommond(Ofm_Lunch.MSG_InstallNewApk);
				break;
			case MSG_PatchLoaded:
				if(mDialog!=null)
					mDialog.dismiss();
				if( bDownInterrupt == false)
				{
					SetCurrentProcessInfo("更新包下载完成 正在解压更新包 请稍后......");	
					ProcessCommond(MSG_UnzipPatchAndCopy);
				}
				else
				{
					ShowProgressDialog("您取消了资源更新 请退出后重新下载......", 1);
				}
				break;
			case MSG_ShowProcessInfo:
				ShowCurrentProcess();
				break;
			case MSG_GotoDownLoad:
				GotoDownLoadNewVersion();
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Switches the download source to the server's full-download URL, then downloads to NewApk and
	 * later installs it.
	 */
	private DialogInterface.OnClickListener btnGoDownLoad = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			LunchApk = DownLoadURL;
			ProcessCommond(Ofm_Lunch.MSG_DownLoadApk);
		}
	};
    //开始游戏按钮
	private DialogInterface.OnClickListener btnClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			Intent intent = new Intent();
			intent.setClass(Ofm_Lunch.this, ofm_android.class);
			startActivity(intent);
			System.load(Ofm_Utils.getAppPrivateFileDir() + "libhellocpp.so");
			finish();
		}
	};
	
	//拷贝apk线程
	class CopyApkThread extends Thread {
		public void run() {
			Message message = mHandler.obtainMessage();	
			CopyApkToSdcard();
			message.what = MSG_CopyApkThread ;
			message.sendToTarget();
		}
	}
	//生成新APK文件类
	class PatchThread extends Thread
	{
		/**
		 * Posts MSG_UpdataApkOK after ProgressPatch returns by either path, so the install step
		 * always follows.
		 */
		public void run() {
			Message message = mHandler.obtainMessage();
			ProgressPatch();
			message.what = MSG_UpdataApkOK;
			message.sendToTarget();
		}
	}
	//解压包
	class UnzipApkListener extends Thread
	{
		public void run()
		{
			//弹出解压信息
			SetCurrentProcessInfo("正在解压......请稍后......");	
			// After extraction the check runs again and is expected to find a version and go on to
			// the server query.
			Ofm_Utils.unzipAndCopyAssetsTo();
			ProcessCommond(MSG_CheckOrStart);
		}
	}
	//解压百分比监听
	class UnzipApkPercentListener extends Thread
	{
		public void run()
		{
			// Polls once a second until the copy counter equals 10000.
			while( Ofm_Utils.m_CopyCount != 10000 )          //判断文件拷贝完毕
			{
				//计算百分比
				float fPercent = 0;
				if( Ofm_Utils.m_FilesCount != 0 )
				{
					// Copied over total times 100, capped at 100; e.g. 45 of 200 files gives 22.5,
					// shown as "22.5" by the one-decimal format.
					fPercent = (float) ((float)Ofm_Utils.m_CopyCount / Ofm_Utils.m_FilesCount * 100.0);
					if( fPercent >= 100.0 )
						fPercent = 100.0f;
				}
				//精确一位小数点
				DecimalFormat  fnum = new DecimalFormat("##0.0");
				String str = fnum.format(fPercent);
				SetCurrentProcessInfo("正在解压：  " + str + "%    马上就好 请稍后......");	
				
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	//解压包并拷贝到资源文件类
	class UnzipPatchAndCopyListener extends Thread
	{
		public void run()
		{
			//清空上次残余，解压补丁和覆盖资源
			boolean bResult = UnzipPatchAndCopyFileToLocal();
			// Only success reruns the check; on failure the error text set inside stays on screen.
			if( bResult )
				ProcessCommond(MSG_CheckOrStart);
		}
	}
	//显示帮助信息线程
	class HelpInfoThread extends Thread
	{
		public void run()
		{
			while( bShowHelpInfo )
			{
				Random rand = new Random();
				// Picks a random tip index below the list size for the next handler update.
				nHelpInfoIndex = rand.nextInt(helpInfoList.size());
				ProcessCommond(MSG_HelpInfo);
				
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		
	}
	//下载监听线程
	class DownloadApkListener extends Thread {
		/**
		 * Every 300 ms copies total and current length from DownloadUtils into the dialog, and
		 * posts MSG_APKLoaded once IsFinished reports true.
		 */
		public void run() {
			while(true)
			{
				if(!DownloadUtils.IsFinished()) {                  // 下载未完成
					if( mDialog != null )
					{
						mDialog.setMax(DownloadUtils.GetWholeLength());   //设置进度大小
						mDialog.setProgress(DownloadUtils.GetCurLength());	
					}
				} 
				else {
					break;
				}
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			ProcessCommond(MSG_APKLoaded);
		}
	}
	//下载补丁包线程
	class DownloadPatchListener extends Thread {
		/**
		 * Same polling as DownloadApkListener, but ends by posting MSG_PatchLoaded so the patch is
		 * unzipped.
		 */
		public void run() {
			while(true)
			{
				if(!DownloadUtils.IsFinished()) {                  // 下载未完成
					if( mDialog != null )
					{
						mDialog.setMax(DownloadUtils.GetWholeLength());   //设置进度大小
						mDialog.setProgress(DownloadUtils.GetCurLength());	
					}
				} 
				else {
					break;
				}
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			ProcessCommond(MSG_PatchLoaded);
		}
	}
	//解压包并拷贝到资源文件
	private boolean UnzipPatchAndCopyFileToLocal()
	{
		// Clears the old unzip folder, unzips PatchZip into SavePath, copies its assets over
		// SavePath/assets and re-copies the so files; -1 from unzip means the zip is missing, and
		// any exception returns false with an error message.
		boolean bResult = false;
		try {
			//清除残余文件
			SetCurrentProcessInfo("清空残留数据...");	
			Ofm_Utils.RemoveDir(SavePath + File.separator + UnzipPath);
			
			//解压文件 拷贝并清空所有内存
			SetCurrentProcessInfo("正在解压  请稍后...");	
			
			//检测文件是否存在
			int nResult = Ofm_Utils.unzip(SavePath + File.separator + PatchZip, SavePath);
			if( nResult == -1 )
			{
				SetCurrentProcessInfo("更新包不存在 请检查网络重新更新 建议wifi进行游戏...");	
			}
			else
			{
				SetCurrentProcessInfo("解压成功 正在拷贝文件 请稍后...");	
				Ofm_Utils.CopyPatchToAssets(SavePath + "/"+UnzipPath+"/assets", SavePath + "/assets");
				//重新拷贝so库
				Ofm_Utils.copyPatchSoFiles();
				
				SetCurrentProcessInfo("拷贝成功 清理缓存...");	
				//清理数据，直接加载游戏
				clearTemplateData();//清理下载的压缩包
				bResult = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			SetCurrentProcessInfo("解压或拷贝更新包失败 请退出后重新更新...");	
		}
		return bResult;
	}
	//合并文件 生成新的apk
	private void ProgressPatch()
	{
		// Applies the bsdiff patch NewPatch to the installed apk at CurApkPath to produce NewApk;
		// if either input file is missing it returns without output.
		String oldApkDir = CurApkPath;
		String newApkDir = SavePath + File.separator + NewApk;
		String patchDir = SavePath + File.separator + NewPatch;
		File oldfile = new File(oldApkDir);
		if (!oldfile.exists()) 
		{
			return;
		}
		File newfile = new File(patchDir);
		if (!newfile.exists()) 
		{
			return;
		}
		BsdiffBusiness mBusiness = new BsdiffBusiness();
		mBusiness.applyPatchToOldApk(oldApkDir, newApkDir, patchDir);
	}
	//启动新的apk
	private void StartGameActivity()
	{
		try {
			Thread.sleep(2000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		// Starts the game activity, loads the native library from the app's private files dir,
		// then finishes so Back doesn't return here.
		Intent intent = new Intent();
		intent.setClass(Ofm_Lunch.this, ofm_android.class);
		startActivity(intent);
		
		System.load(Ofm_Utils.getAppPrivateFileDir() + "libhellocpp.so");
		
		finish();
	}
	
	private void GotoDownLoadNewVersion()
	{
		//版本过老
		AlertDialog dialog;
		// The string "NULL" from the server marks that no download link exists; then only an OK
		// button is offered.
		if( !DownLoadURL.equals("NULL")  )
		{
			dialog = new AlertDialog.Builder(this)
			.setMessage("检测为古老版本 请重新下载")
			.setNegativeButton("走起！下载去！", btnGoDownLoad)
			.setPositiveButton("暂且先算了吧", null).create();
		}
		else
		{
			dialog = new AlertDialog.Builder(this)
			.setMessage("此版本无法进入游戏，请重新下载游戏！")
			.setPositiveButton("确定", null).create();
			SetCurrentProcessInfo("此版本无法进入游戏，请重新下载游戏！");
		}
		// Not cancelable, so the user must press a button; declining leaves the launcher screen as
		// it is.
		dialog.setCancelable(false);
		Window           mWindow = dialog.getWindow();
		WindowManager.LayoutParams mParams = mWindow.getAttributes();
		// With mask FLAG_DIM_BEHIND only that bit changes, and the flags argument lacks it, so
		// dimming is cleared; dimAmount 0 keeps the background undimmed.
		mWindow.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
	            WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		mParams.dimAmount = 0.0f;
		mWindow.setAttributes(mParams);
		mWindow.setGravity(Gravity.CENTER);
		dialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 0 && resultCode == RESULT_OK) {
			finish();
		}
	}
	//安装下载好的新包
	private void InstallApk()
	{
		// ACTION_VIEW with the package-archive MIME type hands the file Uri of NewApk to the
		// system installer.
		String newApkDir = SavePath + File.separator + NewApk;
		Intent intent = new Intent(Intent.ACTION_VIEW);
		Uri data = Uri.fromFile(new File(newApkDir));
		String type = "application/vnd.android.package-archive";
		intent.setDataAndType(data, type);
		
		startActivity(intent);
	}
	
	//拷贝原始包到SD卡上
	protected boolean CopyApkToSdcard()
	{
		// Copies the installed apk into SavePath in 1 KB chunks; mkdir creates only the last
		// directory level, and any IOException returns false.
		boolean copyIsFinish = false;
		try {
			String dir = CurApkPath;
			File oriFile = new File(dir);
			InputStream inFile = new FileInputStream(oriFile);
			String path = SavePath + "/" + SaveApk;
			
			File fileDir = new File(SavePath);
			if(!fileDir.exists())
			{
				fileDir.mkdir();
			}
			
			File file = new File(path);
			file.createNewFile();
			FileOutputStream fos = new FileOutputStream(file);
			byte[] temp = new byte[1024];
			int i = 0;
			while ((i = inFile.read(temp)) > 0) 
			{
				fos.write(temp, 0, i);	
			}
			fos.close();
			inFile.close();
			copyIsFinish =true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return copyIsFinish;
	}
	
	//清除模板文件
	protected void clearTemplateData() 
	{
		
		// 删除文件
		File f = new File(SavePath+File.separator+NewApk);
		if (f != null)
		{
			if(f.exists())
			f.delete();
		}
		// 删除文件
		File f1 = new File(SavePath+File.separator+NewApk+".position");
		if(f1 != null){
			if(f1.exists())
			f1.delete();
		}
		
		File f2 = new File(SavePath+File.separator+PatchZip);
		if(f2 != null)
		{
			if(f2.exists())
				f2.delete();
		}
		
		//删除文件夹
		Ofm_Utils.RemoveDir(SavePath + File.separator + UnzipPath);	
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Ends HelpInfoThread's loop.
		bShowHelpInfo = false;
	}
	
	//将服务器文件下载保存到本地
	private boolean getRemoteFile( String strUrl, String fileName) throws IOException{
		URL url = new URL(strUrl);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		DataInputStream input = new DataInputStream(conn.getInputStream());
		DataOutputStream output = new DataOutputStream
				(new FileOutputStream(fileName));
		byte[] buffer = new byte[1024];
		while(true){
			int count = input.read(buffer);
			if(count<=0){
				break;
			}
			output.write(buffer, 0, count);
		}
		output.close();
		input.close();
		return true;
	}
	//获得服务器端版本信息
	protected boolean GetServiceVersion() {

		// Fetches the list over HTTP and parses it with a pull parser; a connection failure
		// returns false before parsing.
		String url = UpdataInfoList;
		FileInputStream fis = null;  
		boolean isOpened = false;
		InputStream is = null;
		try {
			//HTTP获取
			try {
				URL urlRequest = new URL(url);
				HttpURLConnection connection = (HttpURLConnection) urlRequest.openConnection();
				is = connection.getInputStream();
			} catch (Exception e) {
				System.out.println(e);
				return false;
			}
			if( is != null )
			{
				//分析XML
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				factory.setNamespaceAware(true);
				XmlPullParser xpp = factory.newPullParser();
				xpp.setInput(is, "utf-8");
				   
				int type = xpp.getEventType();
				String output = null;
				while(type != XmlPullParser.END_DOCUMENT) 
				{
					switch(type) 
					{
						case XmlPullParser.START_DOCUMENT:
							// A new list per parse, so a refetch drops the previous entries.
							VersionList = new ArrayList<ServerVersionInfo>();
							break;    
						case XmlPullParser.START_TAG:	
							if( "Ofm_Luncher".equals(xpp.getName()) )
							{
								// Attributes are read by position, not name: launch apk base,
								// patch base, pay URL, download URL, server-open flag.
								LunchApk = xpp.getAttributeValue(0);
								LunchPatch = xpp.getAttributeValue(1);
								PayURL = xpp.getAttributeValue(2);
								DownLoadURL = xpp.getAttributeValue(3);
								ServerOpen = xpp.getAttributeValue(4);	
							}
							if( "Version".equals(xpp.getName()) )
							{
								// Positions 0 to 3 are local version, target version, update type
								// and patch file name, in that order.
								String ver = xpp.getAttributeValue(0);
								output += ver;
								String dVer = xpp.getAttributeValue(1);
								output += dVer;
								String sType = xpp.getAttributeValue(2);
								output += sType;
								String patch = xpp.getAttributeValue(3);
								output += patch;
								output += '\n';	
								
								//new版本信息
								ServerVersionInfo newVer = new ServerVersionInfo();
								newVer.setVersion(ver);
								newVer.setDestVersion(dVer);
								newVer.SetPatchFile(patch);
								newVer.SetUpdataType(sType);
								VersionList.add(newVer);
							}
							break;        
						case XmlPullParser.TEXT:
							if( xpp.getText().endsWith("") )
							{
								
							}
							break;
						case XmlPullParser.END_TAG:
							break;
					}    
					// Advances the parser; the loop ends at END_DOCUMENT.
					xpp.next();    
					type = xpp.getEventType();    
				}
				System.out.println(output);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				if( is != null )    is.close();  
				if( isOpened == true)        fis.close();
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}
	//版本服务类
	class ServerVersionListener extends Thread
	{
		/**
		 * Runs the network fetch off the main thread and reports the result by message.
		 */
		public void run()
		{
			SetCurrentProcessInfo("正在获取版本更新列表 请稍后......");	
			boolean bGetVersion = GetServiceVersion();
			if( bGetVersion == false )
			{
				SetCurrentProcessInfo("获取版本更新列表失败 请查看网络是否稳定");	
				ProcessCommond(MSG_GetServerVersionFail);
			}
			else
				ProcessCommond(MSG_GetServerVersionOK);
		}
	}
	/**
	 * Set in ProcessAppVersion; sVersionStr must equal a server Version attribute exactly to
	 * match, and it is what gets saved once current.
	 */
	private int nVersionCode = -1;
	private String sVersionStr = "";
	//分析版本
	protected boolean AnylizeVsion()
	{
		// The first entry whose version equals sVersionStr wins. No entry shows the old-version
		// dialog; patch "NULL" saves the version and starts the game; "APK" downloads the full
		// apk; "PATCH" downloads base plus patch name, e.g. entry "1.0.2" with PATCH and file
		// "p.zip" downloads LunchPatch + "p.zip".
		if( VersionList == null || VersionList.size() == 0 )
		{
			SetCurrentProcessInfo("没有获取到版本列表 请检查网络 建议wifi进行游戏......");	
			return false;
		}
		else
		{
			//检测是否开启
			if( ServerOpen == null || ServerOpen.equals("0") )
			{
				SetCurrentProcessInfo("服务器正在维护  请留意官网公告...");	
				return false;
			}
			
			SetCurrentProcessInfo("正在分析更新列表 请稍后......");	
			String sCurVer = sVersionStr;
			String sPatch = null;
			String sType = null;
			String sDestVer = null;
			for( ServerVersionInfo svi : VersionList )
			{
				if( svi.GetVersion().equals(sCurVer) )
				{
					sPatch = svi.GetPatchFile();
					sType = svi.GetUpdataType();
					sDestVer = svi.GetDestVersion();
					break;
				}
			}
			
			if( sPatch == null && sType == null )
			{
				ProcessCommond(MSG_GotoDownLoad);
				return false;
			}
			else
			{
				//更新最新的版本
				destVersion.setText("最新版本:" + sDestVer);
				
				// The only place the version key is written, so onCreate keeps the assets on later
				// starts.
				if( sPatch.equals("NULL") )             //已经是当前最新版本 修改版本号并启动游戏
				{		
					//保存当前版本号，再启动
					if( localDataBase != null )
					{
						 SharedPreferences.Editor editor = localDataBase.edit();
						 editor.putString(VERSION, sVersionStr);
						 editor.commit();
					}
					ProcessCommond(MSG_StartGameActivity);
				}
				else if( sType.equals("APK") )      //apk 安装包
				{
					// Appends to the static base, so a second pass in the same process appends
					// again.
					LunchApk += ServerApk;
					ProcessCommond(MSG_DownLoadApk);
				}
				else if( sType.equals("PATCH") )    //补丁包
				{
					LunchPatch += sPatch;
					ProcessCommond(MSG_DownLoadPatch);
				}
			}
		}
		return true;
	}
	//获取当前app信息
	private boolean GetCurApkInfo()
	{
		// publicSourceDir is the installed apk file that patching and copying read.
		PackageManager pm = this.getPackageManager();
		try {
			PackageInfo packageInfo = pm.getPackageInfo(this.getPackageName(), PackageManager.GET_CONFIGURATIONS | PackageManager.GET_META_DATA);
			CurApkPath = packageInfo.applicationInfo.publicSourceDir;
			CurApkVersion = packageInfo.versionName;
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return false;
		}
	}
	//获取本地文件 可读路径
	public static String getAssetsOutDir()
	{
		// Cached after the first call. With external storage mounted the path is the external root
		// plus "/" plus the AssetsDir resource; otherwise it is under the app's files directory.
		if( SavePath != null )
		{
			return SavePath;
		}
		
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			if (Environment.MEDIA_MOUNTED
					.endsWith(Environment.getExternalStorageState())) {
				// 获取外部存储的路径
				String basepath = Environment.getExternalStorageDirectory() + "/";
				SavePath = basepath + sMyInstance.getString(R.string.AssetsDir);
			}
		} else {
			SavePath = "/data/data/" + CurPackageName + "/files/" + sMyInstance.getString(R.string.AssetsDir);
		}
		
		return SavePath;
	}
	
	//下载完整apk文件
	private void DownLoadFullApkFile()
	{
		// mkdir makes only the last level; the download starts before the dialog, and the listener
		// thread polls it.
		File fileDir = new File(SavePath);
		if(!fileDir.exists())
			fileDir.mkdir();
		DownloadUtils.download(LunchApk, NewApk, SavePath, ThreadNum);	

		ShowProgressDialog("正在下载最新包 请稍后......",0);
		Thread downloadTread = new DownloadApkListener();
		downloadTread.start();
	}
	//下载补丁文件
	private void DownLoadPatchFile()
	{
		File fileDir = new File(SavePath);
		if(!fileDir.exists())
			fileDir.mkdir();
		DownloadUtils.download(LunchPatch, PatchZip, SavePath, ThreadNum);	
		
		ShowProgressDialog("正在下载更新包 请稍后......",0);
		Thread downloadTread = new DownloadPatchListener();
		downloadTread.start();
	}
	//初始化帮助信息
	private void InitHelpInfo()
	{
		// The list is created empty before InitMiniTipInfo, and the views are looked up here;
		// handler cases using them run only after onCreate returns, since messages queue on the
		// main thread.
		helpInfoList = new ArrayList<String>();
		Ofm_Utils.InitMiniTipInfo();
		helpInfoView = (TextView) findViewById(R.id.helpinfo);
		Thread helpThread = new HelpInfoThread();
		helpThread.start();
		
		curVertion = (TextView) findViewById(R.id.curVersion);
		curVertion.setText("当前版本:...");	
		destVersion = (TextView) findViewById(R.id.destVersion);
		destVersion.setText("最新版本:...");	
		curProcess = (TextView) findViewById(R.id.curProcess);
	}
	//显示当前执行任务信息
	public void SetCurrentProcessInfo( String strProcess )
	{
		// Callable from worker threads: only the static string is written here, and the view
		// update is posted.
		sProcessInfo = strProcess;
		ProcessCommond(MSG_ShowProcessInfo);	
	}
	//显示下载或更新框
	protected void ShowProgressDialog(String sTitle, int nType)
	{
		// Type 0 is a horizontal bar with a cancel button; type 1 is a spinner with no button
		// that, being non-cancelable, stays until the app exits.
		progressIndex = 0;                          //数据初始化  将滚动条循环利用
		mDialog = new ProgressDialog(this);
		mDialog.setIcon(R.drawable.icon);
		if( nType == 0 )
		{
			
			mDialog.setTitle(sTitle);
			mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mDialog.setMax(100);
			mDialog.setProgress(progressIndex);
			mDialog.setCancelable(false);            //屏蔽返回键
			mDialog.setIndeterminate(false);
			mDialog.setButton("取消",            //添加按钮自带事件删除下载
				new DialogInterface.OnClickListener() {       
					public void onClick(DialogInterface dialog, int whichButton) {
						// Flags the download library to stop and marks the interruption, so the
						// later loaded message skips its next step.
						BatchDownloadFile.stopDownload = true;
						bDownInterrupt = true;
						//停止当前工作
						SetCurrentProcessInfo("下载被中断！请重新启动下载，建议wifi链接！");	
						mDialog.cancel();
					}
				});
		}else if( nType == 1){
			mDialog.setMessage(sTitle);
			mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mDialog.setCancelable(false);            //屏蔽返回键
			mDialog.setIndeterminate(false);
		}
		
        Window           mWindow = mDialog.getWindow();
        WindowManager.LayoutParams mParams = mWindow.getAttributes();
        mWindow.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        mParams.dimAmount = 0.0f;
        mWindow.setAttributes(mParams);
        // Same flag effect as in GotoDownLoadNewVersion; the dialog sits at the bottom so the tips
        // and version text stay visible.
        mWindow.setGravity(Gravity.BOTTOM);
        
		mDialog.show();
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean bResult;
		// Back always asks for confirmation and returns true, so the activity isn't closed by the
		// default handler.
		if ((keyCode == KeyEvent.KEYCODE_BACK))
		{
			new AlertDialog.Builder(Ofm_Lunch.this)
				.setIcon(R.drawable.icon)
				.setTitle("玛法传奇")
				.setMessage("确定离开游戏？")
				.setNegativeButton("确定",         
					new DialogInterface.OnClickListener() {       
						public void onClick(DialogInterface dialog, int whichButton) {
							finish();
							// After finish, System.exit ends the whole process, stopping the
							// worker threads too.
							System.exit(0);
						}
				})
				
				.setPositiveButton("取消", 
					new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int whichButton){
							
						}
				})
				.show();
				bResult = true;
		}
		else
			bResult = super.onKeyDown(keyCode, event);
		
		return bResult;
	}
	
	    //本地版本号保存
		public static SharedPreferences localDataBase = null;
}
