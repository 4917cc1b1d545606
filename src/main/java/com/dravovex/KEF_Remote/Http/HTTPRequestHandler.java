package com.dravovex.KEF_Remote.Http;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

/**
 * Answers GET /KEFMEDIA/<URL-encoded absolute path> (the links UPNPServer.Utility builds) with the
 * file's bytes, its MIME type and the DLNA headers. A ".lpcm" link is the ".wav" file of the same
 * name (ContentDirectory offers it with every "wav" in the link replaced by "lpcm"), sent as
 * audio/L16. A "Range: bytes=first-[last]" request gets that part (DLNA.ORG_OP=01). Anything else
 * is 404.
 */
public class HTTPRequestHandler implements HttpRequestHandler {

	private static final String PREFIX = "/KEFMEDIA/";
	private static final String LPCM = "audio/L16;rate=44100;channels=2";
	private static final String FLAGS = ";DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01700000000000000000000000000000";
	private static final String[] TYPES = {"mp3", "audio/mpeg", "wav", "audio/x-wav", "flac", "audio/flac",
			"m4a", "audio/mp4", "aac", "audio/aac", "ogg", "audio/ogg", "wma", "audio/x-ms-wma",
			"png", "image/png", "jpg", "image/jpeg", "jpeg", "image/jpeg"};
	private static final String[] PROFILES = {"audio/mpeg", "MP3", "audio/L16", "LPCM", "audio/x-ms-wma", "WMABASE",
			"image/jpeg", "JPEG_TN", "image/png", "PNG_TN"};

	/** The DLNA fourth field of protocolInfo (and contentFeatures.dlna.org header) for a MIME type. */
	public static String getDLNAHeaderValue(String mime) {
		for (int i = 0; mime != null && i < PROFILES.length; i += 2) {
			if (mime.startsWith(PROFILES[i])) {
				return "DLNA.ORG_PN=" + PROFILES[i + 1] + FLAGS;
			}
		}
		return FLAGS.substring(1);
	}

	private static String mimeOf(String path) {
		String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase();
		for (int i = 0; i < TYPES.length; i += 2) {
			if (TYPES[i].equals(ext)) {
				return TYPES[i + 1];
			}
		}
		return "application/octet-stream";
	}

	@Override
	public void handle(HttpRequest request, HttpResponse response, HttpContext context) throws IOException {
		String uri = request.getRequestLine().getUri();
		String path = uri.startsWith(PREFIX) ? URLDecoder.decode(uri.substring(PREFIX.length()), "UTF-8") : "";
		boolean lpcm = path.endsWith(".lpcm");
		File file = new File(lpcm ? path.replace("lpcm", "wav") : path);
		if (!file.isAbsolute() || !file.isFile()) {
			response.setStatusCode(HttpStatus.SC_NOT_FOUND);
			return;
		}
		String mime = lpcm ? LPCM : mimeOf(path);
		long first = 0, length = file.length();
		Header range = request.getFirstHeader("Range");
		if (range != null && range.getValue().matches("bytes=\\d+-\\d*")) {
			String[] r = range.getValue().substring(6).split("-", -1);
			first = Long.parseLong(r[0]);
			long last = r[1].isEmpty() ? length - 1 : Math.min(Long.parseLong(r[1]), length - 1);
			response.setStatusCode(HttpStatus.SC_PARTIAL_CONTENT);
			response.setHeader("Content-Range", "bytes " + first + "-" + last + "/" + length);
			length = Math.max(0, last - first + 1);
		}
		InputStream in = new FileInputStream(file);
		in.skip(first);
		InputStreamEntity entity = new InputStreamEntity(in, length);
		entity.setContentType(mime);
		response.setHeader("contentFeatures.dlna.org", getDLNAHeaderValue(mime));
		response.setHeader("transferMode.dlna.org", "Streaming");
		response.setEntity(entity);
	}
}
