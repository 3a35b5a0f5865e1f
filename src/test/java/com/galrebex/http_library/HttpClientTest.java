/*
 * Tests of HttpClient against a FaceServiceStub started fresh on loopback for each test. Plain GET
 * returns a Response, and error statuses and refused connections become HttpException. post()
 * sends paths of existing files as file parts and everything else as text fields, and
 * createHttpURLConnectionPost uploads one picture and returns the body. The stub records each
 * request, so the tests check what arrived as well as what came back.
 */
package com.galrebex.http_library;

import com.galrebex.error.ConnectionFailException;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import stubs.face.FaceServiceStub;

import static org.junit.Assert.*;

/** Against the face service stand-in on loopback, reached straight at 127.0.0.1 (routed by path). */
@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {

	/**
	 * Holds the picture files and removes them after each test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private FaceServiceStub server;
	private String base;
	private final HttpClient client = new HttpClient();

	@Before
	public void setUp() throws Exception {
		server = new FaceServiceStub().start();
		base = "http://127.0.0.1:" + server.getPort();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private File picture(String name, int size) throws Exception {
		byte[] b = new byte[size];
		b[0] = (byte) 0xff; // a JPEG's first bytes are all the service looks at
		b[1] = (byte) 0xd8;
		for (int i = 2; i < size; i++) {
			// Filler bytes, i * 31 cut to a byte, so the file has the asked size.
			b[i] = (byte) (i * 31);
		}
		File f = folder.newFile(name);
		Files.write(f.toPath(), b);
		return f;
	}

	/**
	 * Returns the status of the HttpException the GET must throw; fail throws, so the return 0 is
	 * never reached.
	 */
	private int statusOf(String url) {
		try {
			client.get(url);
			fail("no HttpException for " + url);
			return 0;
		} catch (HttpException e) {
			return e.getStatusCode();
		}
	}

	@Test
	public void getReturnsTheBodyAndErrorStatusesBecomeHttpException() throws Exception {
		Response r = client.get(base + "/ranking/get_all_stars/?count=2");
		assertEquals(2, r.asJSONObject().getJSONArray("result").length());
		assertTrue(r.asString(), r.asString().contains(FaceServiceStub.starName("101")));

		assertEquals(404, statusOf(base + "/no/such/page"));
		assertEquals(400, statusOf(base + "/client/get_id/"));
		int closed;
		// Binding port 0 picks a free port, and closing it leaves nothing listening there, so the
		// GET gets status -1 instead of an HTTP code.
		try (ServerSocket s = new ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		assertEquals(-1, statusOf("http://127.0.0.1:" + closed + "/"));
	}

	@Test
	public void postSendsExistingFilesAsFilePartsAndOtherValuesAsFields() throws Exception {
		File he = picture("he.jpg", 3000), she = picture("she.jpg", 2000);
		// The two existing files arrive as file parts, recorded as name and size; the path of a
		// missing file and a directory path arrive as plain text.
		Response r = client.post(base + "/search/couple_match/", Arrays.asList(
				new BasicNameValuePair("pic1", he.getAbsolutePath()),
				new BasicNameValuePair("pic2", she.getAbsolutePath()),
				new BasicNameValuePair("client_id", "用户 1&x=2"),
				new BasicNameValuePair("note", new File(folder.getRoot(), "gone.jpg").getAbsolutePath()),
				new BasicNameValuePair("dir", folder.getRoot().getAbsolutePath())));
		assertFalse(r.asString(), r.asJSONObject().getBoolean("is_error"));

		Map<String, String> got = server.lastRequest("/search/couple_match/");
		assertEquals("file:he.jpg:3000", got.get("pic1"));
		assertEquals("file:she.jpg:2000", got.get("pic2"));
		assertEquals("用户 1&x=2", got.get("client_id"));
		assertEquals(new File(folder.getRoot(), "gone.jpg").getAbsolutePath(), got.get("note"));
		assertEquals(folder.getRoot().getAbsolutePath(), got.get("dir"));
	}

	@Test
	public void uploadSendsThePictureAndReturnsTheBody() throws Exception {
		File me = picture("me.jpg", 5000);
		// The body of a successful upload comes back as a string; a 404 here throws
		// ConnectionFailException rather than HttpException.
		String body = client.createHttpURLConnectionPost(null, new URL(base + "/search/get_match_stars/"),
				me.getAbsolutePath());
		JSONObject answer = new JSONObject(body);
		assertFalse(body, answer.getBoolean("is_error"));
		assertEquals(3, answer.getJSONObject("result").getJSONArray("faces").length());
		assertEquals("file:me.jpg:5000", server.lastRequest("/search/get_match_stars/").get("pic"));

		try {
			client.createHttpURLConnectionPost(null, new URL(base + "/no/such/page"), me.getAbsolutePath());
			fail("no ConnectionFailException for a 404");
		} catch (ConnectionFailException expected) {
		}
	}
}
