package com.dravovex.KEF_Remote.Http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.dravovex.KEF_Remote.UPNPServer.Utility;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HTTPRequestHandlerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * 22 bytes written to every file, so full and ranged bodies can be compared exactly.
	 */
	private static final byte[] BYTES = "0123456789 music bytes".getBytes();

	@Before
	public void start() throws IOException {
		HTTPServerData.HOST = "127.0.0.1";
		// Port 0 lets the server take a free port; the last test reads HTTPServerData.PORT
		// afterwards to reach it.
		HTTPServerData.PORT = 0;
		HTTPServer.start();
	}

	@After
	public void stop() {
		HTTPServer.stop();
	}

	private File file(String dir, String name) throws IOException {
		File f = new File(tmp.newFolder(dir), name);
		Files.write(f.toPath(), BYTES);
		return f;
	}

	private static HttpURLConnection get(String link, String range) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(link).openConnection();
		if (range != null) {
			c.setRequestProperty("Range", range);
		}
		return c;
	}

	private static byte[] body(HttpURLConnection c) throws IOException {
		try (InputStream in = c.getInputStream()) {
			return in.readAllBytes();
		}
	}

	@Test
	public void servesTheFileOfALinkWithItsTypeAndDlnaHeaders() throws IOException {
		String link = Utility.createLink(file("My Music", "Song 1.mp3"));
		HttpURLConnection c = get(link, null);
		assertEquals(200, c.getResponseCode());
		assertEquals("audio/mpeg", c.getContentType());
		assertEquals(HTTPRequestHandler.getDLNAHeaderValue("audio/mpeg"), c.getHeaderField("contentFeatures.dlna.org"));
		// The first field of the DLNA features value names the MP3 profile.
		assertEquals("DLNA.ORG_PN=MP3", c.getHeaderField("contentFeatures.dlna.org").split(";")[0]);
		assertArrayEquals(BYTES, body(c));

		// The range is inclusive: bytes 3, 4 and 5 of the content are "345", answered with 206 and
		// "bytes 3-5/22".
		c = get(link, "bytes=3-5");
		assertEquals(206, c.getResponseCode());
		assertEquals("bytes 3-5/" + BYTES.length, c.getHeaderField("Content-Range"));
		assertEquals("345", new String(body(c)));
	}

	@Test
	public void servesAWavUnderItsLpcmLinkAsL16() throws IOException {
		// ContentDirectory makes the link by replacing every "wav" in the wav's link.
		String link = Utility.createLink(file("wav files", "take.wav")).replace("wav", "lpcm");
		HttpURLConnection c = get(link, null);
		assertEquals(200, c.getResponseCode());
		// Under the lpcm link the same bytes come as 16-bit PCM, 44.1 kHz, two channels.
		assertEquals("audio/L16;rate=44100;channels=2", c.getContentType());
		assertArrayEquals(BYTES, body(c));
	}

	@Test
	public void answersNotFoundForAMissingFileOrAnotherPath() throws IOException {
		File missing = new File(tmp.getRoot(), "gone.mp3");
		assertEquals(404, get(Utility.createLink(missing), null).getResponseCode());
		// A path outside the media prefix gets 404 even though it carries a file path.
		assertEquals(404, get("http://127.0.0.1:" + HTTPServerData.PORT + "/other" + missing, null).getResponseCode());
	}
}
