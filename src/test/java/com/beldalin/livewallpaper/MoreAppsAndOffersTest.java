/*
 * Tests the Settings more-apps list and the offer dialogs against an HTTP server process started
 * from stubs/Backend.java on a free local port. That server reads its files from a class-wide
 * temporary folder. Before each test the folder is rewritten with the settings flags (panda.json),
 * two list apps (apps.json) and two offers. Util's static addresses, flags and last-update time
 * are reset at the same time. Settings runs on a paused AsyncTask executor so background and UI
 * steps happen in a fixed order. Offer dialogs are awaited by polling the main looper until a time
 * limit.
 */
package com.beldalin.livewallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceCategory;

import com.beldalin.livewallpaper.asteroid.HowToActivity;
import com.pridatra.mediation.Util;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The more-apps list and the offers through the backend stand-in of stubs/, on a free port, with this test's data. */
@RunWith(RobolectricTestRunner.class)
public class MoreAppsAndOffersTest {

	/**
	 * As a ClassRule, the folder lives across all tests, so the server process started once keeps
	 * reading it while setUp rewrites the files in place.
	 */
	@ClassRule
	public static TemporaryFolder data = new TemporaryFolder();
	private static Process backend;
	private static String url;

	/**
	 * %s takes the server URL, so the image link points at this server. Each offer ends in a
	 * newline because the server reads one offer per line.
	 */
	private static final String STAR = "{\"title\":\"Star\",\"desc\":\"Stars\",\"urlImg\":\"%s/images/a.png\",\"urlApp\":\"market://details?id=star\"}\n";
	private static final String PLANET = "{\"title\":\"Planet\",\"desc\":\"Planets\",\"urlImg\":\"%s/images/b.png\",\"urlApp\":\"market://details?id=planet\"}\n";

	@BeforeClass
	public static void startBackend() throws Exception {
		int port;
		// Binding port 0 gets a free port, and the socket closes again before the server process
		// binds that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		url = "http://127.0.0.1:" + port;
		new File(data.getRoot(), "images").mkdir();
		Files.copy(Paths.get("src/main/res/drawable/frame0.png"), new File(data.getRoot(), "images/a.png").toPath());
		Files.copy(Paths.get("src/main/res/drawable/frame1.png"), new File(data.getRoot(), "images/b.png").toPath());
		// The server runs as a single-file Java program on this test's own JDK, with port and
		// folder as arguments. inheritIO sends its output to the test log.
		backend = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"stubs/Backend.java", "" + port, data.getRoot().getPath()).inheritIO().start();
		// The loop tries up to 300 times, 100 ms apart (about 30 seconds), until a connection
		// succeeds.
		for (int i = 0; i < 300; i++) {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				return;
			} catch (Exception notYet) {
				Thread.sleep(100);
			}
		}
		throw new AssertionError("the backend stand-in did not start");
	}

	@AfterClass
	public static void stopBackend() {
		backend.destroy();
	}

	@Before
	public void setUp() throws Exception {
		write("panda.json", panda(true, true));
		write("apps.json", "{\"apps\":[{\"app\":{\"id\":\"a\",\"title\":\"Comet\",\"desc\":\"Comets\",\"package\":\"com.comet\"}},"
				+ "{\"app\":{\"id\":\"b\",\"title\":\"Ocean\",\"desc\":\"Waves\",\"package\":\"com.ocean\"}}]}");
		// Both %s take the same URL, so the offers' image links point at this run's port.
		write("offers", String.format(STAR + PLANET, url, url));
		// Util's state is static: each test starts with nothing loaded
		Util.server = url;
		Util.offerwall = url;
		Util.onstart = false;
		Util.insettings = false;
		// The field is private, so it is reached by reflection, and setLong takes null as the
		// target because the field is static.
		Field last = Util.class.getDeclaredField("lastSettingsUpdate");
		last.setAccessible(true);
		last.setLong(null, 0);
	}

	private static void write(String name, String text) throws Exception {
		Files.write(new File(data.getRoot(), name).toPath(), text.getBytes("UTF-8"));
	}

	/**
	 * Only onstart and insettings vary between tests; every other flag is written as false.
	 */
	private static String panda(boolean onstart, boolean insettings) {
		return "{\"onstart\":" + onstart + ",\"insettings\":" + insettings
				+ ",\"appwall\":false,\"bubble\":false,\"push\":false,\"icon\":false,\"newusers\":false,\"prolab\":false}";
	}

	/** Polls the main looper until a dialog shows, or the time is up. */
	private static AlertDialog waitForDialog(long millis) throws InterruptedException {
		// This returns null if no dialog appears within millis. The 20 ms sleep gives network
		// threads time between looper idles.
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end
				&& ShadowAlertDialog.getLatestAlertDialog() == null;) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Opens Settings and runs its background tasks (the list, then the icons) to the end. */
	private static PreferenceCategory openSettingsList() {
		// The paused executor holds AsyncTask work until runAll is called, so the test decides
		// when background steps run.
		PausedExecutorService executor = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(executor);
		Settings settings = Robolectric.setupActivity(Settings.class);
		executor.runAll();
		// the background work alone leaves the list as it is: the UI thread builds it
		assertEquals(0, ((PreferenceCategory) settings.findPreference("targetCategory")).getPreferenceCount());
		// Idling lets finished tasks post their results and queue follow-up tasks such as the
		// icons, and runAll then runs those. The loop stops once a pass runs no task.
		do {
			shadowOf(Looper.getMainLooper()).idle();
		} while (executor.runAll() > 0);
		// A last idle delivers the results of the final tasks to the UI.
		shadowOf(Looper.getMainLooper()).idle();
		return (PreferenceCategory) settings.findPreference("targetCategory");
	}

	@Test
	public void settingsListsTheAppsAndATapOpensTheMarket() {
		PreferenceCategory list = openSettingsList();
		// The two apps of apps.json appear in file order: Comet, then Ocean.
		assertEquals(2, list.getPreferenceCount());
		assertEquals("Comet", list.getPreference(0).getTitle());
		assertEquals("Waves", list.getPreference(1).getSummary());
		assertNotNull(list.getPreference(0).getIcon());
		assertNotNull(list.getPreference(1).getIcon());
		Preference ocean = list.getPreference(1);
		// Calling the listener directly must report the click as handled. The market URL is built
		// from Ocean's package, com.ocean.
		assertTrue(ocean.getOnPreferenceClickListener().onPreferenceClick(ocean));
		assertEquals("market://details?id=com.ocean", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
	}

	@Test
	public void offerOnStartShowsAnOfferWhoseButtonOpensIt() throws Exception {
		HowToActivity activity = Robolectric.setupActivity(HowToActivity.class);
		AlertDialog dialog = waitForDialog(10000);
		String title = shadowOf(dialog).getTitle().toString();
		assertTrue(Arrays.asList("Star", "Planet").contains(title));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("market://details?id=" + title.toLowerCase(), shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void offerInSettingsShowsAnOffer() throws Exception {
		// With onstart false and insettings true, only the settings path can show an offer.
		write("panda.json", panda(false, true));
		openSettingsList();
		assertTrue(Arrays.asList("Star", "Planet").contains(shadowOf(waitForDialog(10000)).getTitle().toString()));
	}

	@Test
	public void offerWithoutAFieldIsSkipped() throws Exception {
		// Renaming urlApp in Star's line leaves Star without that field, so Planet is the only
		// offer expected.
		write("offers", String.format(STAR.replace(",\"urlApp\"", ",\"no\"") + PLANET, url, url));
		Robolectric.setupActivity(HowToActivity.class);
		assertEquals("Planet", shadowOf(waitForDialog(10000)).getTitle().toString());
	}

	@Test
	public void falseFlagOrEmptyOfferWallShowsNothing() throws Exception {
		write("panda.json", panda(false, true));
		// With onstart false, the how-to screen must show nothing within 2 seconds.
		Robolectric.setupActivity(HowToActivity.class);
		assertNull(waitForDialog(2000));

		// insettings is still true, but an empty offers file gives no app to show.
		write("offers", "");
		openSettingsList();
		assertNull(waitForDialog(2000));
	}

	@Test
	public void backendDownLeavesTheListEmptyAndShowsNothing() throws Exception {
		// Port 9 on localhost, where nothing in this test listens, makes both the list and the
		// offers fail to load.
		Util.server = "http://127.0.0.1:9";
		Util.offerwall = Util.server;
		assertEquals(0, openSettingsList().getPreferenceCount());
		assertNull(waitForDialog(2000));
	}
}
