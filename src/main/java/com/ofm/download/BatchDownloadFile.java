/*
 * Downloads one URL with several threads into a file of the full length, and can resume after a
 * stop. run() asks the server for the length with HEAD. It then either reloads the per-part ranges
 * from the .position file or splits the length into mThreadNum parts. downloadParts() starts one
 * DownloadPart per range and joins them all. Each part writes at its own offset and calls
 * addProgress, which advances that part's start, adds to mCurLength and rewrites the whole
 * .position file under this object's lock.
 */
package com.ofm.download;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

//多线程下载一个文件：每个线程用Range请求下载自己的一段，写到文件中对应的位置
//各线程的进度保存在 <文件名>.position，文件和.position都在时从该处继续下载
public class BatchDownloadFile extends Thread {

	/**
	 * Static, so one flag stops every part of every instance; each part checks it before every
	 * read, and DownloadUtils.download clears it before a new start.
	 */
	public static volatile boolean stopDownload = false;   //取消下载

	private String mUrl;
	private File mFile;
	private File mPositionFile;
	private int mThreadNum;
	/**
	 * A part with mStartPos[i] > mEndPos[i] has nothing left; these two arrays are exactly what
	 * the .position file stores.
	 */
	private long[] mStartPos = null;     //各线程下一个要下载的字节
	private long[] mEndPos = null;       //各线程最后一个字节
	private volatile int mWholeLength = 0;
	/**
	 * Bytes already on disk; other threads poll it through getCurLength() while the parts add to
	 * it.
	 */
	private volatile int mCurLength = 0;
	/**
	 * Set at the end of run() on every outcome, including a failed HEAD or an IOException, so it
	 * means stopped rather than succeeded.
	 */
	private volatile boolean mFinished = false;

	public BatchDownloadFile(String url, String filePath, int threadNum)
	{
		mUrl = url;
		mFile = new File(filePath);
		mPositionFile = new File(filePath + ".position");
		mThreadNum = threadNum;
	}

	public boolean isFinished()  {return mFinished;}
	public int getWholeLength()  {return mWholeLength;}
	public int getCurLength()    {return mCurLength;}

	public void run()
	{
		try {
			// A length of -1 (no 200 reply, or no length header) or 0 skips everything but marking
			// finished, so no file is created.
			mWholeLength = getRemoteLength();
			if( mWholeLength > 0 && !stopDownload )
			{
				// Resumes only when both files exist and the .position file parses; readPosition
				// is not called otherwise, thanks to the short-circuit. Any other case starts over
				// with a fresh split.
				if( !mFile.exists() || !mPositionFile.exists() || !readPosition() )
					splitFile();
				downloadParts();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		mFinished = true;
	}

	//服务器上文件的长度 失败时-1
	private int getRemoteLength() throws IOException
	{
		HttpURLConnection conn = (HttpURLConnection) new URL(mUrl).openConnection();
		conn.setRequestMethod("HEAD");
		int length = -1;
		if( conn.getResponseCode() == HttpURLConnection.HTTP_OK )
			length = conn.getContentLength();
		conn.disconnect();
		return length;
	}

	//按线程数分段，新建文件
	private void splitFile() throws IOException
	{
		mStartPos = new long[mThreadNum];
		mEndPos = new long[mThreadNum];
		// Integer split; the last part also takes the remainder. Example: 25165831 bytes over 5
		// threads gives a block of 5033166, starts 0, 5033166 … 20132664, and the last part ends
		// at 25165830, so it is 5033167 bytes. With fewer bytes than threads the block is 0, so
		// every part but the last gets end -1 and is empty.
		long block = mWholeLength / mThreadNum;
		for( int i = 0; i < mThreadNum; i++ )
		{
			mStartPos[i] = i * block;
			mEndPos[i] = (i == mThreadNum - 1) ? mWholeLength - 1 : (i + 1) * block - 1;
		}
		RandomAccessFile raf = new RandomAccessFile(mFile, "rw");
		// Sizes the file to the full length so each part can seek to its offset and write out of
		// order.
		raf.setLength(mWholeLength);
		raf.close();
		mCurLength = 0;
		// Saves the fresh ranges before any part starts, so even an immediate stop leaves a
		// resumable state.
		savePosition();
	}

	//读取上次的进度
	private boolean readPosition()
	{
		try {
			DataInputStream in = new DataInputStream(new FileInputStream(mPositionFile));
			int n = in.readInt();
			mStartPos = new long[n];
			mEndPos = new long[n];
			long left = 0;
			for( int i = 0; i < n; i++ )
			{
				mStartPos[i] = in.readLong();
				mEndPos[i] = in.readLong();
				left += mEndPos[i] - mStartPos[i] + 1;
			}
			in.close();
			// Done bytes are the total minus what the ranges still cover. For example, one range
			// 100-199 left out of 1000 gives 900. The part count n comes from the file, so a
			// resume keeps the old split whatever threadNum was passed.
			mCurLength = (int) (mWholeLength - left);
			return true;
		} catch (IOException e) {
			// Any read failure, such as a truncated file, makes run() split afresh.
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Rewrites the whole file each time: an int count, then a start/end long pair per part. It is
	 * synchronized, so parts never write it at the same time.
	 */
	private synchronized void savePosition() throws IOException
	{
		DataOutputStream out = new DataOutputStream(new FileOutputStream(mPositionFile));
		out.writeInt(mStartPos.length);
		for( int i = 0; i < mStartPos.length; i++ )
		{
			out.writeLong(mStartPos[i]);
			out.writeLong(mEndPos[i]);
		}
		out.close();
	}

	/**
	 * Called only after a buffer is written, so the saved start never passes bytes that are really
	 * on disk; the file is rewritten once per read of up to 8 KB.
	 */
	private synchronized void addProgress(int part, int len) throws IOException
	{
		mStartPos[part] += len;
		mCurLength += len;
		savePosition();
	}

	//每段一个线程，全部结束后删除.position
	private void downloadParts() throws IOException
	{
		Thread[] parts = new Thread[mStartPos.length];
		for( int i = 0; i < parts.length; i++ )
		{
			parts[i] = new DownloadPart(i);
			parts[i].start();
		}
		boolean bAllDone = true;
		for( int i = 0; i < parts.length; i++ )
		{
			try {
				parts[i].join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// A range left non-empty means its part was stopped or failed, so the .position file
			// stays for the next run.
			if( mStartPos[i] <= mEndPos[i] )
				bAllDone = false;
		}
		if( bAllDone )
			mPositionFile.delete();
	}

	//下载一段的线程
	class DownloadPart extends Thread
	{
		private int mPart;

		DownloadPart(int part)  {mPart = part;}

		public void run()
		{
			// The range was finished in an earlier run.
			if( mStartPos[mPart] > mEndPos[mPart] )
				return;
			try {
				HttpURLConnection conn = (HttpURLConnection) new URL(mUrl).openConnection();
				// Inclusive on both ends, the same form as the mStartPos/mEndPos pair.
				conn.setRequestProperty("Range", "bytes=" + mStartPos[mPart] + "-" + mEndPos[mPart]);
				InputStream in = conn.getInputStream();
				RandomAccessFile raf = new RandomAccessFile(mFile, "rw");
				raf.seek(mStartPos[mPart]);
				byte[] buffer = new byte[8 * 1024];
				int len;
				// The flag is checked before each read, so a stop takes effect after at most one
				// more buffer, and that buffer is still recorded by addProgress.
				while( !stopDownload && (len = in.read(buffer)) != -1 )
				{
					raf.write(buffer, 0, len);
					addProgress(mPart, len);
				}
				raf.close();
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
