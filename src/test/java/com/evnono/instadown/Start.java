/*
 * Runs the app's download flow without a device, both as a manual entry point and as the helper
 * that HomeTest uses. download replaces the AsyncTask executor so that each task finishes before
 * execute returns, then sets the link, taps Download and drains the main looper. savedFolder names
 * the folder where Home's saved files are looked for.
 */
package com.evnono.instadown;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Starts the app under Robolectric: mvn -q test -Dtest=Start -Durl=<a post page's link>. It types
 * the link into Home's field, taps Download, waits for the downloads and prints the status line and
 * the saved files.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() {
		// Without a url property the link is empty.
		Home home = download(System.getProperty("url", ""));
		System.out.println(home.MyLoading.getText());
		File[] saved = savedFolder().listFiles();
		// listFiles gives null when the folder does not exist, as when nothing was saved, so an
		// empty array is used instead.
		for (File file : saved == null ? new File[0] : saved) {
			System.out.println(file + " (" + file.length() + " bytes)");
		}
	}

	static File savedFolder() {
		return new File(Environment.getExternalStorageDirectory(), "com.evnono.instadown/instadown");
	}

	/** Launches Home, types the link, taps Download and waits until every download task is done. */
	static Home download(String url) {
		return download(Robolectric.buildActivity(Home.class).setup().get(), url);
	}

	/** Types the link into this Home, taps Download and waits until every download task is done. */
	static Home download(Home home, String url) {
		// Each task runs on a thread of its own, and execute returns once it is done.
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			Thread worker = new Thread(task);
			worker.start();
			try {
				// Joining makes the task finish before execute returns, so its results are already
				// posted when the looper is idled below.
				worker.join();
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		});
		home.MyDownloadUrl.setText(url);
		home.findViewById(R.id.DownloadButton).performClick();
		// Idling runs the callbacks the tasks posted to the main thread before the caller reads
		// the status and share button.
		shadowOf(Looper.getMainLooper()).idle();
		return home;
	}
}
