/*
 * Runs BatchDownloadFile through DownloadUtils against a local Jetty server. One test stops a
 * five-thread download midway and alters a byte it knows was already fetched. It then checks that
 * the resume leaves that byte alone, which proves that only the missing ranges are fetched again.
 * The other test checks that a refused connection and a missing file both finish without creating
 * a file.
 */
package org.cocos2dx.ofm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ofm.download.BatchDownloadFile;
import com.ofm.download.DownloadUtils;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import org.eclipse.jetty.server.Server;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

//多线程下载：分段、停止、续传、连接失败
public class DownloadTest {

	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void downloadsWithThreadsStopsAndResumes() throws Exception
	{
		// Seven bytes over 24 MiB: the five-way split leaves a remainder for the last part, and
		// the file is large enough to stop midway.
		byte[] data = new byte[24 * 1024 * 1024 + 7];
		new Random(1).nextBytes(data);
		Path served = tmp.newFolder().toPath();
		Files.write(served.resolve("big.bin"), data);
		String save = tmp.newFolder().getPath();
		File file = new File(save, "big.bin");
		File position = new File(save, "big.bin.position");
		Server server = UpdateServer.start(served, 0);
		try {
			// The port matches UpdateServer.PORT, and the 0 passed to start means Range requests
			// are not delayed.
			DownloadUtils.download("http://localhost:18080/big.bin", "big.bin", save, 5);
			waitFor(() -> DownloadUtils.GetCurLength() > 0);
			BatchDownloadFile.stopDownload = true;
			waitFor(DownloadUtils::IsFinished);
			// A stop leaves progress below the total and keeps the .position file.
			assertTrue(DownloadUtils.GetCurLength() < data.length);
			assertTrue(position.exists());

			//找一段已下载的开头，改掉它：续传不会再下载这个字节
			DataInputStream in = new DataInputStream(new FileInputStream(position));
			assertEquals(5, in.readInt());
			// begin is where part i would start if untouched: 0 for the first, else the previous
			// end plus one. The first part whose saved start is past begin has downloaded its
			// first byte, and changed becomes that offset. For example, if part 0 is untouched and
			// part 1 saved 5040000, changed is 5033166. GetCurLength() > 0 guarantees that one
			// part has moved.
			long begin = 0, changed = -1;
			for( int i = 0; i < 5; i++ )
			{
				long start = in.readLong(), end = in.readLong();
				if( start > begin && changed < 0 )
					changed = begin;
				begin = end + 1;
			}
			in.close();
			RandomAccessFile raf = new RandomAccessFile(file, "rw");
			raf.seek(changed);
			// Flipping every bit makes the byte differ from the server's copy.
			raf.write(data[(int) changed] ^ 0xFF);
			raf.close();

			DownloadUtils.download("http://localhost:18080/big.bin", "big.bin", save, 5);
			waitFor(DownloadUtils::IsFinished);
			assertEquals(data.length, DownloadUtils.GetWholeLength());
			assertEquals(data.length, DownloadUtils.GetCurLength());
			assertFalse(position.exists());
			byte[] got = Files.readAllBytes(file.toPath());
			// The flipped byte survived, so that range was not fetched again; once it is restored,
			// the rest must match the served data exactly.
			assertEquals((byte) (data[(int) changed] ^ 0xFF), got[(int) changed]);
			got[(int) changed] = data[(int) changed];
			assertArrayEquals(data, got);
		} finally {
			server.stop();
		}
	}

	@Test
	public void refusedOrMissingFileFinishesWithoutFile() throws Exception
	{
		String save = tmp.newFolder().getPath();
		// No server runs yet, so the connection is refused; run() catches the IOException and
		// still marks the task finished.
		DownloadUtils.download("http://localhost:18080/none.apk", "none.apk", save, 5);
		waitFor(DownloadUtils::IsFinished);
		assertFalse(new File(save, "none.apk").exists());

		// An empty folder gives no 200 reply to HEAD, so the length is -1 and nothing is written.
		Server server = UpdateServer.start(tmp.newFolder().toPath(), 0);
		try {
			DownloadUtils.download("http://localhost:18080/none.apk", "none.apk", save, 5);
			waitFor(DownloadUtils::IsFinished);
			assertFalse(new File(save, "none.apk").exists());
		} finally {
			server.stop();
		}
	}

	private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException
	{
		// Polls every millisecond and fails after 30 seconds.
		long end = System.currentTimeMillis() + 30000;
		while( !done.getAsBoolean() )
		{
			assertTrue("超时", System.currentTimeMillis() < end);
			Thread.sleep(1);
		}
	}
}
