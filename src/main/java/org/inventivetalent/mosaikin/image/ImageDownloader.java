package org.inventivetalent.mosaikin.image;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import org.inventivetalent.mosaikin.security.UrlAllowlist;

public final class ImageDownloader {

	/**
	 * Maximum number of HTTP redirects we'll follow per fetch.
	 */
	private static final int MAX_REDIRECTS = 5;

	public enum SourceKind {
		PNG, JPEG, GIF, WEBP, BMP, TIFF, FRAME_ARCHIVE
	}

	public static final class Fetched {
		public final SourceKind            kind;
		public final DecodedImage          decoded;
		/** {@code Params.EMPTY} unless {@link #kind} is {@link SourceKind#FRAME_ARCHIVE}. */
		public final FrameArchiveDecoder.Params archiveParams;

		Fetched(SourceKind kind, DecodedImage decoded, FrameArchiveDecoder.Params archiveParams) {
			this.kind = kind;
			this.decoded = decoded;
			this.archiveParams = archiveParams;
		}
	}

	private final    long         maxBytes;
	private final    String       userAgent;
	private final    UrlAllowlist httpAllowlist;
	private final    UrlAllowlist zipAllowlist;
	private static final int DEFAULT_MULTIFRAME_DELAY_MS = 100;

	/**
	 * Convenience constructor using {@code new UrlAllowlist(false, List.of())} for both
	 * the HTTP and the ZIP allowlist.
	 */
	public ImageDownloader(long maxBytes, String userAgent) {
		this(maxBytes, userAgent, new UrlAllowlist(false, List.of()), new UrlAllowlist(false, List.of()));
	}

	public ImageDownloader(long maxBytes, String userAgent,
	                       UrlAllowlist httpAllowlist, UrlAllowlist zipAllowlist) {
		this.maxBytes = maxBytes;
		this.userAgent = userAgent;
		this.httpAllowlist = httpAllowlist;
		this.zipAllowlist = zipAllowlist;
	}

	public Fetched fetch(String url) throws IOException {
		URL u = URI.create(url).toURL();
		String protocol = u.getProtocol() == null ? "" : u.getProtocol().toLowerCase(Locale.ROOT);
		if ("file".equals(protocol)) {
			// Local files bypass the HTTP allowlist, and fetchFromStream skips the ZIP host check for them.
			try (InputStream raw = new BufferedInputStream(u.openStream(), 64)) {
				return fetchFromStream(raw, url, null);
			}
		}
		String httpReject = httpAllowlist.reject(url);
		if (httpReject != null) {
			throw new IOException("URL not on allowlist: " + httpReject);
		}
		return fetchHttp(url, u, 0);
	}

	/**
	 * HTTP fetch with manual redirect handling. We disable HttpURLConnection's
	 * automatic redirect-following and walk redirects ourselves so each hop is
	 * re-checked against the allowlist. Capped at {@link #MAX_REDIRECTS}.
	 */
	private Fetched fetchHttp(String originalUrl, URL u, int hopCount) throws IOException {
		// The requested URL is hop 0, so five redirects are followed. A sixth is refused before
		// any connection is opened.
		if (hopCount > MAX_REDIRECTS) {
			throw new IOException("Too many redirects (>" + MAX_REDIRECTS + ") fetching: " + originalUrl);
		}
		HttpURLConnection conn = (HttpURLConnection) u.openConnection();
		conn.setConnectTimeout(15_000);
		conn.setReadTimeout(30_000);
		// Automatic following would request the next hop before the allowlist check below could
		// run on it.
		conn.setInstanceFollowRedirects(false);
		conn.setRequestProperty("User-Agent", userAgent);
		conn.setRequestProperty("Accept", "image/*, application/zip;q=0.9, */*;q=0.1");
		try {
			int status = conn.getResponseCode();
			if (status == HttpURLConnection.HTTP_MOVED_PERM
					|| status == HttpURLConnection.HTTP_MOVED_TEMP
					|| status == 307 /* Temporary Redirect */
					|| status == 308 /* Permanent Redirect */) {
				String location = conn.getHeaderField("Location");
				if (location == null || location.isBlank()) {
					throw new IOException("Redirect with no Location header from: " + u);
				}
				// Resolving against the current hop keeps its scheme and host for a relative
				// Location such as "/a.png".
				URL next = u.toURI().resolve(location).toURL(); // Location may be relative
				String reject = httpAllowlist.reject(next.toString());
				if (reject != null) {
					// Include the host it redirected from so the user can see where the chain left the list.
					throw new IOException("Redirect to non-allowlisted host: " + reject
							+ " (redirected from " + u.getHost() + ")");
				}
				// originalUrl is passed on unchanged so the too-many-redirects message names the
				// URL the caller asked for.
				return fetchHttp(originalUrl, next, hopCount + 1);
			}
			// Any status other than the four redirect codes ends up here. HttpURLConnection's
			// getInputStream throws IOException for 4xx and 5xx responses.
			try (InputStream raw = new BufferedInputStream(conn.getInputStream(), 64)) {
				return fetchFromStream(raw, u.toString(), conn.getContentType());
			}
		} catch (URISyntaxException e) {
			throw new IOException("Unparseable redirect URI: " + e.getMessage(), e);
		} finally {
			// This runs only after the recursive call for the next hop returns, so every
			// connection in a redirect chain stays open until the last hop finishes.
			conn.disconnect();
		}
	}

	/**
	 * Peeks the first 16 bytes (mark/reset) to sniff the source type and enforce the
	 * ZIP allowlist on remote archives before the body is read; the body read itself is capped in
	 * {@code readBounded}.
	 */
	private Fetched fetchFromStream(InputStream buffered, String url, String contentType) throws IOException {
		// mark(32) covers the 16 peeked bytes, and the 64-byte buffer holds them, so reset()
		// rewinds to the start and readBounded receives the whole body, header included.
		buffered.mark(32);
		byte[] peek = buffered.readNBytes(16);
		buffered.reset();
		// This sniff sees only the first 16 bytes and the response content type. decode() sniffs
		// the full body again, which gives the same result because no signature check needs more
		// than 12 bytes.
		SourceKind earlyKind = sniff(peek, contentType);
		// The prefix match ignores case, so "FILE:" URLs also skip the ZIP check, in line with the
		// lowercased protocol test in fetch().
		if (earlyKind == SourceKind.FRAME_ARCHIVE && !url.regionMatches(true, 0, "file:", 0, 5)) {
			String zipReject = zipAllowlist.reject(url);
			if (zipReject != null) {
				throw new IOException("ZIP download from non-allowlisted host: "
						+ zipReject + ". Add the host to security.zipAllowlist.hosts in config.yml.");
			}
		}
		return decode(readBounded(buffered, maxBytes), contentType);
	}

	private Fetched decode(byte[] bytes, String contentType) throws IOException {
		SourceKind kind = sniff(bytes, contentType);
		// Archives carry their own parameters, so they bypass the switch and return those instead
		// of Params.EMPTY.
		if (kind == SourceKind.FRAME_ARCHIVE) {
			FrameArchiveDecoder.Decoded d = FrameArchiveDecoder.decode(new ByteArrayInputStream(bytes));
			return new Fetched(kind, d.image(), d.params());
		}
		DecodedImage image = switch (kind) {
			// ImageIO.read picks whichever reader accepts the bytes, so kind is used here only for
			// the error message.
			case PNG, JPEG, WEBP, BMP -> decodeSingleFrame(bytes, kind);
			case GIF                   -> GifDecoder.decode(new ByteArrayInputStream(bytes));
			case TIFF                  -> MultiFrameImageIoDecoder.decode(new ByteArrayInputStream(bytes), "tiff", DEFAULT_MULTIFRAME_DELAY_MS);
			case FRAME_ARCHIVE         -> throw new IllegalStateException("unreachable"); // handled above
		};
		return new Fetched(kind, image, FrameArchiveDecoder.Params.EMPTY);
	}

	/** Decodes a single frame with whatever ImageIO reader accepts the bytes. */
	private static DecodedImage decodeSingleFrame(byte[] bytes, SourceKind kind) throws IOException {
		BufferedImage single = ImageIO.read(new ByteArrayInputStream(bytes));
		if (single == null) {
			throw new IOException("Unable to decode image as " + kind + " (no ImageIO reader accepted the bytes — is the format shaded in?)");
		}
		// A still image is one frame with a delay of 0.
		return new DecodedImage(Collections.singletonList(single), new int[]{ 0 });
	}

	/**
	 * Reads up to {@code max} bytes into a byte array, aborting early if the cap is
	 * exceeded, so the cap is enforced while streaming rather than after the full
	 * body has been buffered in memory.
	 */
	private static byte[] readBounded(InputStream in, long max) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		long total = 0;
		int n;
		// With a non-empty buffer, read blocks until at least one byte arrives or returns -1, so
		// the loop ends only at end of stream.
		while ((n = in.read(buf)) > 0) {
			total += n;
			// The check runs before write, so the over-limit chunk is never buffered. For example,
			// with max 10000 and full 8192-byte chunks, the second chunk brings the total to 16384
			// and throws.
			if (total > max) {
				throw new IOException(
						"Source image exceeds maximum allowed bytes (" + max + "); got at least " + total);
			}
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	/**
	 * Streams an HTTP archive just far enough for {@link FrameArchiveDecoder#peekParams}
	 * to read its parameters. Redirects are not followed, so only the URL the caller checked is
	 * requested (a redirected archive gets its hints at confirm); caps: 15s connect
	 * timeout, 30s read timeout, {@code maxBytes} stream ceiling.
	 *
	 * @return the parameters read from the archive
	 */
	public static FrameArchiveDecoder.Params peekRemoteArchive(String url, long maxBytes, String userAgent)
	        throws IOException {
		HttpURLConnection conn = (HttpURLConnection) URI.create(url).toURL().openConnection();
		conn.setConnectTimeout(15_000);
		conn.setReadTimeout(30_000);
		conn.setInstanceFollowRedirects(false);
		conn.setRequestProperty("User-Agent", userAgent);
		conn.setRequestProperty("Accept", "application/zip, */*;q=0.1");
		try (InputStream raw = conn.getInputStream();
		     InputStream bounded = new BufferedInputStream(new BoundedInputStream(raw, maxBytes))) {
			return FrameArchiveDecoder.peekParams(bounded);
		} finally {
			conn.disconnect();
		}
	}

	/** Caps {@code InputStream} reads to {@code max} bytes, throwing once the cap is reached. */
	private static final class BoundedInputStream extends InputStream {
		private final InputStream delegate;
		private final long        max;
		private       long        read;

		BoundedInputStream(InputStream delegate, long max) {
			this.delegate = delegate;
			this.max = max;
		}

		@Override
		public int read() throws IOException {
			if (read >= max) throw new IOException("Source exceeds " + max + " bytes");
			int b = delegate.read();
			// End of stream (-1) does not advance the counter.
			if (b >= 0) read++;
			return b;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			if (read >= max) throw new IOException("Source exceeds " + max + " bytes");
			// Clamps each request to the remaining allowance. For example, with max 100 and 90
			// already read, a request for 8192 bytes gets at most 10. Only the following call
			// throws.
			int allowed = (int) Math.min(len, max - read);
			int n = delegate.read(b, off, allowed);
			if (n > 0) read += n;
			return n;
		}

		@Override public void close() throws IOException { delegate.close(); }
	}

	private static SourceKind sniff(byte[] b, String contentType) {
		if (b.length >= 6 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F' && b[3] == '8' && (b[4] == '7' || b[4] == '9') && b[5] == 'a') {
			return SourceKind.GIF;
		}
		if (b.length >= 8 && (b[0] & 0xFF) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') {
			return SourceKind.PNG;
		}
		if (b.length >= 3 && (b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xD8 && (b[2] & 0xFF) == 0xFF) {
			return SourceKind.JPEG;
		}
		if (b.length >= 12 && b[0] == 'R' && b[1] == 'I' && b[2] == 'F' && b[3] == 'F'
				&& b[8] == 'W' && b[9] == 'E' && b[10] == 'B' && b[11] == 'P') {
			return SourceKind.WEBP;
		}
		if (b.length >= 2 && b[0] == 'B' && b[1] == 'M') {
			return SourceKind.BMP;
		}
		if (b.length >= 4 && ((b[0] == 'I' && b[1] == 'I' && (b[2] & 0xFF) == 0x2A && b[3] == 0)
				|| (b[0] == 'M' && b[1] == 'M' && b[2] == 0 && (b[3] & 0xFF) == 0x2A))) {
			return SourceKind.TIFF;
		}
		if (b.length >= 4 && b[0] == 'P' && b[1] == 'K' && (b[2] & 0xFF) == 0x03 && (b[3] & 0xFF) == 0x04) {
			return SourceKind.FRAME_ARCHIVE;
		}
		// Fall back to content-type.
		if (contentType != null) {
			String ct = contentType.toLowerCase(Locale.ROOT);
			if (ct.contains("gif")) return SourceKind.GIF;
			if (ct.contains("png")) return SourceKind.PNG;
			if (ct.contains("jpeg") || ct.contains("jpg")) return SourceKind.JPEG;
			if (ct.contains("webp")) return SourceKind.WEBP;
			if (ct.contains("bmp")) return SourceKind.BMP;
			if (ct.contains("tiff")) return SourceKind.TIFF;
			if (ct.contains("zip")) return SourceKind.FRAME_ARCHIVE;
		}
		// Unrecognised input goes to decodeSingleFrame, where any ImageIO reader may accept it; if
		// none does, an IOException is thrown.
		return SourceKind.PNG; // default when nothing matched
	}

}
