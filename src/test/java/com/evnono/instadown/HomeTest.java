/*
 * Drives Home under Robolectric against a local HTTP server that serves small post pages and a
 * five-byte media file. It checks the status text, the share button, the saved file, the media
 * store insert and the screens the buttons open. serve starts a fresh server before each test and
 * stop shuts it down after, so each test sees its own port in base. Downloads go through
 * Start.download, which waits for the background tasks and the main looper, so the assertions run
 * on finished results. The private helpers require exactly one saved file and exactly one media
 * store insert.
 */
package com.evnono.instadown;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver.InsertStatement;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
	/**
	 * These are the bytes served at /media, and the saved file must match them byte for byte.
	 */
	private static final byte[] MEDIA = {1, 2, 3, 4, 5};
	private HttpServer server;
	private String base;

	@Before
	public void serve() throws Exception {
		// Port 0 lets the system pick a free port, so the real address is only known after start.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Routes by path: /video gets an og:video tag ahead of the og:image tag, /none gets no
		// tag, /broken points its tag at /gone, which answers 404, and /media answers with the
		// MEDIA bytes; any other path, such as /photo, gets the image-only page pointing at
		// /media.
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// base is read here when a request arrives, by which time serve has set it; %s becomes
			// video or image.
			String media = "<meta property=\"og:%s\" content=\"" + base
					+ (path.equals("/broken") ? "/gone" : "/media") + "\">";
			String page = "<html><head>" + (path.equals("/video") ? String.format(media, "video") : "")
					+ (path.equals("/none") ? "" : String.format(media, "image")) + "</head><body></body></html>";
			byte[] body = path.equals("/media") ? MEDIA : page.getBytes(StandardCharsets.UTF_8);
			// The exact body length is sent, so the client gets a fixed-length response.
			exchange.sendResponseHeaders(path.equals("/gone") ? 404 : 200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	@Test
	public void launchShowsTheFormWithShareHidden() {
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		// Before any download the status line holds a single space.
		assertEquals(" ", home.MyLoading.getText().toString());
		assertEquals(View.INVISIBLE, home.MyShareButton.getVisibility());
		assertEquals("Download", ((Button) home.findViewById(R.id.DownloadButton)).getText().toString());
	}

	@Test
	public void photoPageSavesThePictureAndRegistersAnImage() throws Exception {
		Home home = Start.download(base + "/photo");
		assertSavedAndRegistered(home, "jpg", MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/jpeg");
		assertEquals("File saved", home.MyLoading.getText().toString());
		assertEquals("File Downloaded", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, home.MyShareButton.getVisibility());
	}

	@Test
	public void videoTagWinsOverImageAndRegistersAVideo() throws Exception {
		// The /video page carries both tags, so an mp4 in the video table shows the video tag is
		// chosen over the image tag.
		Home home = Start.download(base + "/video");
		assertSavedAndRegistered(home, "mp4", MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "video/mp4");
	}

	@Test
	public void shareSendsTheSavedFileWithItsType() {
		Home home = Start.download(base + "/video");
		home.MyShareButton.performClick();
		// The share click starts a chooser that wraps the send intent, so the send intent is read
		// from its EXTRA_INTENT.
		Intent chooser = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("video/mp4", share.getType());
		assertEquals(Uri.fromFile(savedFile("mp4")), share.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void badLinkOrUnreachableServerEndsInConnectionError() {
		// With the server stopped, a blank link and an unreachable server must both end in the
		// same error; the url serves as the failure message.
		server.stop(0);
		for (String url : new String[] {"  ", base + "/photo"}) {
			Home home = Start.download(url);
			assertEquals(url, "Connection Error", home.MyLoading.getText().toString());
			assertEquals(View.INVISIBLE, home.MyShareButton.getVisibility());
		}
	}

	@Test
	public void pageWithoutMediaOrAFailedDownloadEndsInConnectionErrorWithShareHidden() {
		for (String path : new String[] {"/none", "/broken"}) {
			// A photo download first leaves the share button shown and a saved status, so this
			// checks that a failing download hides the button again rather than never showing it.
			Home home = Start.download(Start.download(base + "/photo"), base + path);
			assertEquals(path, "Connection Error", home.MyLoading.getText().toString());
			assertEquals(path, View.INVISIBLE, home.MyShareButton.getVisibility());
		}
	}

	@Test
	public void tappingOutsideTheFieldHidesTheKeyboard() {
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		InputMethodManager keyboard = (InputMethodManager) home.getSystemService(Context.INPUT_METHOD_SERVICE);
		keyboard.showSoftInput(home.MyDownloadUrl, 0);
		assertTrue(shadowOf(keyboard).isSoftInputVisible());
		home.findViewById(R.id.LinearLayout1).performClick();
		assertFalse(shadowOf(keyboard).isSoftInputVisible());
	}

	@Test
	public void aboutButtonOpensAboutWithItsLogoAndText() {
		About about = open(R.id.AboutButton, About.class);
		assertEquals(R.drawable.logo, shownDrawable(about));
		String text = ((TextView) about.findViewById(R.id.textView1)).getText().toString();
		assertTrue(text, text.contains("evnono"));
	}

	@Test
	public void exampleButtonOpensExampleWithItsPicture() {
		assertEquals(R.drawable.example, shownDrawable(open(R.id.ExampleButton, Example.class)));
	}

	/** Taps the button on Home, checks it starts the screen and launches that screen. */
	private static <T extends Activity> T open(int button, Class<T> screen) {
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		home.findViewById(button).performClick();
		Intent started = shadowOf(home).getNextStartedActivity();
		assertEquals(screen.getName(), started.getComponent().getClassName());
		// The screen is built from the intent Home started, as the system would launch it.
		return Robolectric.buildActivity(screen, started).setup().get();
	}

	private static int shownDrawable(Activity screen) {
		// The shadow reports which drawable resource the image was created from, so it can be
		// compared with R.drawable ids.
		return shadowOf(((ImageView) screen.findViewById(R.id.imageView1)).getDrawable()).getCreatedFromResId();
	}

	private static File savedFile(String extension) {
		File[] saved = Start.savedFolder().listFiles();
		assertEquals(1, saved.length);
		// A name such as instadown123456789.jpg passes: the prefix, exactly nine digits, a dot and
		// the extension.
		assertTrue(saved[0].getName(), saved[0].getName().matches("instadown\\d{9}\\." + extension));
		return saved[0];
	}

	/** Checks the one saved file holds the served bytes and is the one media store insert. */
	private static void assertSavedAndRegistered(Home home, String extension, Uri table, String type)
			throws Exception {
		File saved = savedFile(extension);
		assertArrayEquals(MEDIA, Files.readAllBytes(saved.toPath()));
		// Robolectric records each insert into the content resolver; exactly one means the file
		// was registered once, in the expected table, with its MIME type and absolute path.
		List<InsertStatement> inserts = shadowOf(home.getContentResolver()).getInsertStatements();
		assertEquals(1, inserts.size());
		assertEquals(table, inserts.get(0).getUri());
		ContentValues values = inserts.get(0).getContentValues();
		assertEquals(type, values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
		assertEquals(saved.getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
	}
}
