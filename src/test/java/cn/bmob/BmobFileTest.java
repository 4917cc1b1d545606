/*
 * Robolectric tests of file upload against the test server that init() starts. A saved file's URL
 * must serve its bytes, and must come back unchanged after the file is stored on an object and
 * fetched again. Files that are too big or absent must fail with code 999 when constructed.
 */
package cn.bmob;

import static cn.bmob.SdkTestSupport.*;
import static org.junit.Assert.*;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BmobFileTest {

	@Before
	public void setUp() throws Exception {
		init();
	}

	@Test
	public void uploadGivesUrlThatServesTheFile() throws Exception {
		File f = new File(context().getCacheDir(), "hello.txt");
		Files.write(f.toPath(), "hello file".getBytes(StandardCharsets.UTF_8));
		BmobFile file = new BmobFile("Photos", f);
		file.save();
		assertEquals("hello.txt", file.getName());
		String url = file.getFileNameUrl();
		// The URL is expected to sit under the test server's file base.
		assertTrue(url, url.startsWith(server.fileUrl + "/"));
		try (InputStream in = new URL(url).openStream()) {
			assertEquals("hello file", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		BmobObject o = new BmobObject("Album");
		o.put("cover", file);
		o.save();
		assertEquals(url, new BmobQuery("Album").get(o.getObjectId()).getBmobFile("cover").getFileNameUrl());
	}

	@Test
	public void oversizedOrMissingFileIsRefusedBeforeAnyRequest() throws Exception {
		File big = new File(context().getCacheDir(), "big.bin");
		try (RandomAccessFile raf = new RandomAccessFile(big, "rw")) {
			// Exactly maxFileSize is accepted; one byte more is refused in the loop below, before
			// any request.
			raf.setLength(Bmob.maxFileSize);
			new BmobFile("Photos", big);
			raf.setLength(Bmob.maxFileSize + 1L);
		}
		for (File f : new File[] { big, new File(context().getCacheDir(), "missing.txt") }) {
			try {
				new BmobFile("Photos", f);
				fail();
			} catch (BmobException e) {
				assertEquals(999, e.getCode());
			}
		}
	}
}
