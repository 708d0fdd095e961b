/*
 * Answers an HTTP request by streaming the card file held in the static processingFile, so a
 * player can read it progressively. processingFile must be set before a request arrives. handle
 * reads a start offset from the Range header and picks a content type from the file name. It then
 * sets an entity whose producer copies the card file from that offset to its end only when the
 * server writes the body. A nonzero start turns the reply into a 206 partial response with a
 * Content-Range.
 */
package com.quavania.android.aws.webserver;

import android.content.Context;
import android.os.Handler;

import com.peldenex.wifi.api.DXTWiFiSD;
import com.peldenex.wifi.api.DXTdebug;
import com.peldenex.wificloud.WiFiSDConfiguration;

import de.zalteno.fs.FsDirectoryEntry;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.entity.ContentProducer;
import org.apache.http.entity.EntityTemplate;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

public class ProgressiveStreamHandler implements HttpRequestHandler, WiFiSDConfiguration {
	private Context context = null;
	public static FsDirectoryEntry processingFile;
	public static boolean complete;
	public static Handler processingHandler;

	public ProgressiveStreamHandler(Context context) {
		this.context = context;
	}

	@Override
	public void handle(HttpRequest request, HttpResponse response, HttpContext httpContext) throws HttpException, IOException {
		Header headRange = request.getFirstHeader("Range");
		long start = 0;
		if ((headRange != null) && (headRange.getValue() != "")) {
			String value = headRange.getValue().toLowerCase();
			int ibytes = value.indexOf("bytes=");
			int iMinus = value.indexOf("-");
			// Only the first number of "bytes=N-..." is used and any end position is ignored, so
			// the body always runs to the end of the file. A value that does not parse, such as
			// the empty start of "bytes=-500", leaves start at 0 and sends the whole file.
			if ((ibytes != -1) && (iMinus != -1)) {
				String sBegin = null;
				try {
					sBegin = value.substring(ibytes + "bytes=".length(), iMinus);
					start = Long.parseLong(sBegin);
					DXTdebug.debug_http("KTC: startPosition=" + start);
				} catch (Exception e) {
					e.printStackTrace();
					start = 0;
				}
			}
		}
		// Names that match none of the endings below are still labelled video/mp4.
		String contentType = "video/mp4";

		String filename = processingFile.getName().toLowerCase();
		if (filename.endsWith("mp4") || filename.endsWith("m4v")) {
			contentType = "video/mp4";
		} else if (filename.endsWith("3gp") || filename.endsWith("3g2")) {
			contentType = "video/3gpp";
		} else if (filename.endsWith("mp3")) {
			contentType = "audio/mp3";
		}

		final long startPosition = start;

		EntityTemplate body = new EntityTemplate(new ContentProducer() {

			public void writeTo(final OutputStream outstream) throws IOException {
				try {
					// An error, such as the client disconnecting or a failed card read, ends the
					// connection before the body's end, so the client sees the body cut short.
					DXTWiFiSD.sdCard.writeFileTo(outstream, processingFile, startPosition, processingFile.getFile().getLength());
				} catch (Exception e) {
					DXTdebug.debug_exception("KTC: error:" + e.getLocalizedMessage());
					throw new IOException(e);
				}
			}
		});
		body.setContentType(contentType);
		response.setEntity(body);
		response.setHeader("Accept-Ranges", "bytes");
		if (start > 0) {
			try {
				// Example: Range "bytes=500-" on a 1000-byte file gives "bytes 500-999/1000" with
				// status 206.
				String lastBytePos = processingFile.getFile().getLength() - 1L + "";
				String ContentRange = "bytes " + start + "-" + lastBytePos + "/";
				ContentRange += processingFile.getFile().getLength();
				response.setHeader("Content-Range", ContentRange);
				response.setStatusCode(206);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
