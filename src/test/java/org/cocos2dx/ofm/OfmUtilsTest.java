/*
 * Checks Ofm_Utils.unzip. An entry whose name climbs out of the target with ../ is not written,
 * while the plain entry is. The call returns 1 for this archive, and a missing archive gives -1.
 */
package org.cocos2dx.ofm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

//补丁解压的规则
public class OfmUtilsTest {

	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void unzipSkipsEntriesOutsideAndReportsMissingArchive() throws Exception
	{
		File out = tmp.newFolder("out");
		File zip = tmp.newFile("p.zip");
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip));
		zos.putNextEntry(new ZipEntry("../evil.txt"));
		zos.write(1);
		zos.putNextEntry(new ZipEntry("good.txt"));
		zos.write(2);
		zos.close();

		assertEquals(1, Ofm_Utils.unzip(zip.getPath(), out.getPath()));
		assertTrue(new File(out, "good.txt").exists());
		// evil.txt would land in the temporary root if ../ were followed.
		assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
		assertEquals(-1, Ofm_Utils.unzip(new File(tmp.getRoot(), "none.zip").getPath(), out.getPath()));
	}
}
