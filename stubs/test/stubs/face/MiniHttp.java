/*
 * Each accepted socket gets its own daemon thread, which parses one request with read(), passes it
 * to the Handler and writes a reply that closes the connection. With a TLS factory, a CONNECT
 * request is answered with 200, and the same socket is then wrapped and serves one more request
 * inside the tunnel.
 */
package stubs.face;

import java.io.*;
import java.net.*;
import java.nio.charset.Charset;
import java.util.*;
import java.util.regex.*;
import javax.net.ssl.*;
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * The HTTP/1.1 server under FaceServiceStub, on loopback. It reads a request line as an old web
 * server did: raw UTF-8 and spaces in the query are kept. The host comes from an absolute
 * (proxy) target or the Host header; bodies by Content-Length or chunked; query, url-encoded and
 * multipart fields are decoded as UTF-8. One request per connection. Given a TLS factory, it answers
 * CONNECT (a proxy's https tunnel) and serves the request inside over TLS with that factory's
 * certificate (stubs.platform uses it).
 */
public final class MiniHttp {

	public interface Handler { Reply handle(Req req) throws Exception; }

	/** host is "name[:port]" without ":80"; path has no query; files are the file parts by field. */
	public static final class Req {
		public String method, host, path;
		/** Whether the request came inside a CONNECT tunnel, over TLS. */
		public boolean tls;
		public final Map<String, String> headers = new HashMap<>(), params = new LinkedHashMap<>(), fileNames = new HashMap<>();
		public final Map<String, byte[]> files = new LinkedHashMap<>();
	}

	public static final class Reply {
		public final int status; public final String type; public final byte[] body;
		public Reply(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }
	}

	private final ServerSocket socket = new ServerSocket();

	MiniHttp(int port, Handler handler) throws IOException { this(port, handler, null); }

	public MiniHttp(int port, Handler handler, SSLSocketFactory tls) throws IOException {
		socket.setReuseAddress(true);
		socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		daemon(() -> {
			while (!socket.isClosed()) {
				try {
					Socket s = socket.accept();
					daemon(() -> serve(s, handler, tls));
				} catch (IOException e) { return; }
			}
		});
	}

	public int port() { return socket.getLocalPort(); }

	public void close() { try { socket.close(); } catch (IOException ignored) { } }

	private static void daemon(Runnable r) {
		Thread t = new Thread(r, "face-stub");
		t.setDaemon(true);
		t.start();
	}

	private static void serve(Socket s, Handler handler, SSLSocketFactory tls) {
		try (Socket c = s) {
			c.setSoTimeout(30000);
			OutputStream out = c.getOutputStream();
			Req req = new Req();
			req.tls = c instanceof SSLSocket;
			Reply r;
			try {
				if (!read(req, c.getInputStream(), out)) return;
				if (tls != null && req.method.equals("CONNECT")) {
					out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(ISO_8859_1));
					out.flush();
					SSLSocket t = (SSLSocket) tls.createSocket(c, req.host, c.getPort(), true);
					t.setUseClientMode(false);
					serve(t, handler, null);
					return;
				}
				r = handler.handle(req);
			} catch (Exception e) {
				r = new Reply(500, "text/plain", String.valueOf(e).getBytes(UTF_8));
			}
			// Any status other than 200 or 404, such as the 400 and 500 sent here, goes out with
			// the reason text "Error" and not the phrase that HTTP names for it, such as "Bad
			// Request" or "Internal Server Error"; clients that read only the number see no
			// difference.
			out.write(("HTTP/1.1 " + r.status + (r.status == 200 ? " OK" : r.status == 404 ? " Not Found" : " Error")
					+ "\r\nContent-Type: " + r.type + "\r\nContent-Length: " + r.body.length
					+ "\r\nConnection: close\r\n\r\n").getBytes(ISO_8859_1));
			if (!"HEAD".equals(req.method)) out.write(r.body);
			out.flush();
		} catch (IOException ignored) { }
	}

	/** Reads one request; false when the connection ended before a request line. */
	private static boolean read(Req req, InputStream in, OutputStream out) throws IOException {
		String line = readLine(in, UTF_8);
		int first = line == null ? -1 : line.indexOf(' '), last = first < 0 ? -1 : line.lastIndexOf(' ');
		if (first < 0) return false;
		req.method = line.substring(0, first);
		String target = last > first && line.startsWith("HTTP/", last + 1) ? line.substring(first + 1, last) : line.substring(first + 1);
		for (String h; (h = readLine(in, ISO_8859_1)) != null && !h.isEmpty(); ) {
			int c = h.indexOf(':');
			if (c > 0) req.headers.put(h.substring(0, c).trim().toLowerCase(Locale.ROOT), h.substring(c + 1).trim());
		}
		String host = req.headers.get("host");
		if (target.regionMatches(true, 0, "http://", 0, 7)) {
			int slash = target.indexOf('/', 7);
			host = target.substring(7, slash < 0 ? target.length() : slash);
			target = slash < 0 ? "/" : target.substring(slash);
		}
		host = host == null ? "" : host.toLowerCase(Locale.ROOT);
		req.host = host.endsWith(":80") ? host.substring(0, host.length() - 3) : host;
		int q = target.indexOf('?');
		req.path = decode(q < 0 ? target : target.substring(0, q), false);
		if (q >= 0) form(target.substring(q + 1), req.params);
		if ("100-continue".equalsIgnoreCase(req.headers.get("expect"))) {
			out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(ISO_8859_1));
			out.flush();
		}
		byte[] body = readBody(req.headers, in);
		String type = req.headers.getOrDefault("content-type", ""), lower = type.toLowerCase(Locale.ROOT);
		if (body.length == 0) return true;
		if (lower.startsWith("application/x-www-form-urlencoded")) form(new String(body, UTF_8), req.params);
		else if (lower.startsWith("multipart/")) {
			Matcher m = Pattern.compile("(?i)boundary=\"?([^\";]+)").matcher(type);
			if (m.find()) multipart(body, ("--" + m.group(1).trim()).getBytes(ISO_8859_1), req);
		} else req.files.put("", body);
		return true;
	}

	private static byte[] readBody(Map<String, String> headers, InputStream in) throws IOException {
		if (!headers.getOrDefault("transfer-encoding", "").toLowerCase(Locale.ROOT).contains("chunked")) {
			String length = headers.get("content-length");
			return readN(in, length == null ? 0 : Integer.parseInt(length.trim()));
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (String size; (size = readLine(in, ISO_8859_1)) != null; readLine(in, ISO_8859_1)) {
			int n = Integer.parseInt(size.split(";")[0].trim(), 16);
			if (n == 0) {
				for (String t; (t = readLine(in, ISO_8859_1)) != null && !t.isEmpty(); ) { }
				break;
			}
			out.write(readN(in, n));
		}
		return out.toByteArray();
	}

	private static byte[] readN(InputStream in, int n) throws IOException {
		byte[] b = new byte[n];
		for (int off = 0, r; off < n; off += r) {
			if ((r = in.read(b, off, n - off)) < 0) throw new EOFException("body ended early");
		}
		return b;
	}

	private static String readLine(InputStream in, Charset cs) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1 && c != '\n') {
			if (buf.size() > 65536) throw new IOException("line too long");
			buf.write(c);
		}
		if (c == -1 && buf.size() == 0) return null;
		byte[] b = buf.toByteArray();
		return new String(b, 0, b.length > 0 && b[b.length - 1] == '\r' ? b.length - 1 : b.length, cs);
	}

	/** Adds the fields of "a=1&b=2" to into, percent-decoded as UTF-8 ('+' is a space). */
	public static void form(String s, Map<String, String> into) {
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			if (!pair.isEmpty()) into.put(decode(eq < 0 ? pair : pair.substring(0, eq), true), eq < 0 ? "" : decode(pair.substring(eq + 1), true));
		}
	}

	/** Lenient percent-decoding: malformed escapes and raw characters stay as they are. */
	static String decode(String s, boolean plus) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < s.length(); ) {
			int cp = s.codePointAt(i);
			if (cp == '%' && i + 2 < s.length() && Character.digit(s.charAt(i + 1), 16) >= 0 && Character.digit(s.charAt(i + 2), 16) >= 0) {
				out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
				i += 3;
				continue;
			}
			byte[] b = cp == '+' && plus ? new byte[] {' '} : new String(Character.toChars(cp)).getBytes(UTF_8);
			out.write(b, 0, b.length);
			i += Character.charCount(cp);
		}
		return new String(out.toByteArray(), UTF_8);
	}

	private static void multipart(byte[] body, byte[] delim, Req req) {
		byte[] blank = {'\r', '\n', '\r', '\n'};
		for (int pos = indexOf(body, delim, 0), next; pos >= 0; pos = next) {
			int start = pos + delim.length + 2;
			if (start > body.length || body[start - 2] == '-' || (next = indexOf(body, delim, start)) < 0) return;
			int headEnd = indexOf(body, blank, start);
			if (headEnd < 0 || headEnd >= next) continue;
			String head = new String(body, start, headEnd - start, UTF_8), name = attr(head, "name"), file = attr(head, "filename");
			byte[] content = Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, next - 2));
			if (name == null) name = "";
			if (file == null) req.params.put(name, new String(content, UTF_8));
			else {
				req.files.put(name, content);
				req.fileNames.put(name, file);
			}
		}
	}

	private static String attr(String head, String key) {
		Matcher m = Pattern.compile("(?i)[;\\s]" + key + "=\"([^\"]*)\"").matcher(head);
		return m.find() ? m.group(1) : null;
	}

	private static int indexOf(byte[] data, byte[] pat, int from) {
		outer:
		for (int i = Math.max(0, from); i <= data.length - pat.length; i++) {
			for (int j = 0; j < pat.length; j++) if (data[i + j] != pat[j]) continue outer;
			return i;
		}
		return -1;
	}
}
