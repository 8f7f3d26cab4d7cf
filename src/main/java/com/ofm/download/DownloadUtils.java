/*
 * Static front end over BatchDownloadFile: download() starts a background task and returns at
 * once, and the getters poll the latest task. Before any download, they report finished with zero
 * lengths.
 */
package com.ofm.download;

import java.io.File;

//下载入口 同一时间一个下载任务 启动器查询它的进度
public class DownloadUtils {

	private static BatchDownloadFile sCurDownload = null;   //当前下载任务

	//开始下载 url 到 savePath/fileName，threadNum 个线程，立即返回
	public static void download(String url, String fileName, String savePath, int threadNum)
	{
		// Without this, a stop left by an earlier cancel would end the new parts at once.
		BatchDownloadFile.stopDownload = false;    //上次取消留下的标记
		sCurDownload = new BatchDownloadFile(url, savePath + File.separator + fileName, threadNum);
		sCurDownload.start();
	}

	//下载完成、失败或被停止
	public static boolean IsFinished()
	{
		return sCurDownload == null || sCurDownload.isFinished();
	}

	//文件总长度
	public static int GetWholeLength()
	{
		return sCurDownload == null ? 0 : sCurDownload.getWholeLength();
	}

	//已下载长度
	public static int GetCurLength()
	{
		return sCurDownload == null ? 0 : sCurDownload.getCurLength();
	}
}
