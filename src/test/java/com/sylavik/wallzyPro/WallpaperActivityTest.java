/*
 * Robolectric tests drive WallpaperActivity through each way of opening a wallpaper and each
 * action on its screen, with setUp calling TestSupport.useServer before any activity is built.
 * Most tests open the screen through controller, which sets up the activity and then blocks in
 * TestSupport.waitFor until a wallpaper, the visible details group and a non-empty title are all
 * present, so assertions never see a half-loaded screen. WallzyApplication's current wallpaper and
 * PreferenceStore values carry over between tests. Tests therefore reset them first, or read a
 * counter before acting and expect it one higher. The last two tests check the static id code,
 * size formatting and DownloadTask's remaining-time text without any loading.
 */
package com.sylavik.wallzyPro;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.services.FileDownloadService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WallpaperActivityTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestSupport.useServer();
        // Storage permissions are granted before any activity starts, since several tests write,
        // read and delete wallpaper files.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * setup() runs the lifecycle up to resume, but the wallpaper arrives asynchronously, so
     * waitFor polls all three conditions. The controller itself is returned so tests can later
     * pause, resume or send a new intent to the same activity.
     */
    private ActivityController<WallpaperActivity> controller(Intent intent) throws Exception {
        ActivityController<WallpaperActivity> c = Robolectric.buildActivity(WallpaperActivity.class, intent).setup();
        TestSupport.waitFor(() -> c.get().wallpaper != null
                && c.get().detailsGroup.getVisibility() == View.VISIBLE
                && ((TextView) c.get().findViewById(R.id.title)).getText().length() > 0);
        return c;
    }

    private WallpaperActivity open(Intent intent) throws Exception {
        return controller(intent).get();
    }

    /**
     * The first test shows that an id of -1 falls back to WallzyApplication's current wallpaper
     * instead of a lookup.
     */
    private static Intent byId(int id) {
        return new Intent().putExtra("wallpaperInApp", true).putExtra("wallpaperId", id);
    }

    private static String shownTitle(WallpaperActivity a) {
        return ((TextView) a.findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void opensFromListJsonLinkAndAtRandom() throws Exception {
        // The current wallpaper is cleared so that 104 can only come from the id extra, not from
        // the fallback.
        WallzyApplication.setCurrentWallpaper(null);
        WallpaperActivity byIdFallback = open(byId(104));
        assertEquals("104", byIdFallback.wallpaper.id);
        assertEquals(byIdFallback.wallpaper.title, shownTitle(byIdFallback));

        WallzyApplication.setCurrentWallpaper(byIdFallback.wallpaper);
        // With 104 set as current, id -1 still yields 104, which proves the fallback path.
        assertEquals("104", open(byId(-1)).wallpaper.id);
        // Cleared again so that the JSON, link and random cases below cannot pick up 104.
        WallzyApplication.setCurrentWallpaper(null);

        // Wallpaper 110 is first opened by id only to get its JSON; the second screen must rebuild
        // it from the "json" extra alone.
        Intent json = new Intent().putExtra("json", open(byId(110)).wallpaper.toJson().toString());
        WallpaperActivity fromJson = open(json);
        assertEquals("110", fromJson.wallpaper.id);
        assertEquals(View.VISIBLE, fromJson.findViewById(R.id.textView).getVisibility());
        assertEquals("Look Up", ((TextView) fromJson.findViewById(R.id.textView)).getText().toString());
        Typeface font = ((TextView) fromJson.findViewById(R.id.textView)).getTypeface();
        assertNotNull(font);
        assertNotSame(Typeface.DEFAULT, font);
        // no collection: the category link still shows
        assertTrue(fromJson.findViewById(R.id.labelCategory).isShown());
        assertFalse(fromJson.findViewById(R.id.labelCollection).isShown());

        // The view link's path is "WA" followed by encodeWallId(107); decoding it must give back
        // id 107.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://wallpapers.example/WA" + WallpaperActivity.encodeWallId(107)));
        assertEquals("107", open(link).wallpaper.id);

        // An intent with no extras opens a random wallpaper, so any id from 101 to 112 passes.
        ActivityController<WallpaperActivity> c = controller(new Intent());
        WallpaperActivity random = c.get();
        int id = Integer.parseInt(random.wallpaper.id);
        assertTrue(id >= 101 && id <= 112);
        assertEquals(random.wallpaper.title, shownTitle(random));

        // the shown screen asked for another random one
        random.wallpaper = null;
        c.newIntent(new Intent());
        TestSupport.waitFor(() -> random.wallpaper != null && random.detailsGroup.getVisibility() == View.VISIBLE);
    }

    @Test
    public void failedFirstLoadOffersRetry() throws Exception {
        // The working base URL is kept so it can be restored before the retry.
        String base = ApiRequest.getBaseUrl();
        WallzyApplication.setCurrentWallpaper(null);
        WallpaperActivity a;
        // the API answers nothing while the screen opens, then refuses
        try (ServerSocket silent = new ServerSocket(0)) {
            PreferenceStore.getInstance().putString(ApiRequest.KEY_BASE_URL, "http://127.0.0.1:" + silent.getLocalPort());
            a = Robolectric.buildActivity(WallpaperActivity.class, byId(105)).setup().get();
        }
        // Failure is detected by the snackbar's action view appearing, not by a state flag.
        TestSupport.waitFor(() -> a.findViewById(android.support.design.R.id.snackbar_action) != null);
        TextView retry = a.findViewById(android.support.design.R.id.snackbar_action);
        assertEquals("Retry", retry.getText().toString());

        // The base URL is restored before the click so that the retried request reaches a server
        // that answers.
        PreferenceStore.getInstance().putString(ApiRequest.KEY_BASE_URL, base);
        retry.performClick();
        TestSupport.waitFor(() -> a.wallpaper != null && "105".equals(a.wallpaper.id));
        assertEquals(a.wallpaper.title, shownTitle(a));
    }

    @Test
    public void favoriteByButtonAndDoubleTapIsStored() throws Exception {
        PreferenceStore prefs = PreferenceStore.getInstance();
        // Both counters are read first because the store outlives each test; only the +1 step is
        // asserted.
        int added = prefs.getInt(PreferenceStore.FAVORITE_ADDED), removed = prefs.getInt(PreferenceStore.FAVORITE_REMOVED);
        WallpaperActivity a = open(byId(102));
        a.findViewById(R.id.favorite_group).performClick();
        assertTrue(DataStore.getInstance(app).contains(a.wallpaper));
        assertEquals(added + 1, prefs.getInt(PreferenceStore.FAVORITE_ADDED));

        long t = SystemClock.uptimeMillis();
        // Down at 0 ms, up at 10 ms, down at 100 ms: the second down comes 90 ms after the up,
        // inside Android's double-tap window, so it counts as a double tap that removes the
        // favorite.
        for (int[] e : new int[][]{{0, MotionEvent.ACTION_DOWN}, {10, MotionEvent.ACTION_UP}, {100, MotionEvent.ACTION_DOWN}}) {
            a.thumbnailDrawee.dispatchTouchEvent(MotionEvent.obtain(t, t + e[0], e[1], 10, 10, 0));
        }
        assertFalse(DataStore.getInstance(app).contains(a.wallpaper));
        assertEquals(removed + 1, prefs.getInt(PreferenceStore.FAVORITE_REMOVED));
    }

    @Test
    public void shareSendsALinkThatOpensTheSameWallpaper() throws Exception {
        WallpaperActivity a = open(byId(108));
        a.findViewById(R.id.shareWallButton).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        String link = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(link, link.startsWith("http://wallpapers.example/WA"));

        assertEquals("108", open(new Intent(Intent.ACTION_VIEW, Uri.parse(link))).wallpaper.id);
    }

    @Test
    public void saveDownloadsSetAppliesAndDeleteRemoves() throws Exception {
        // The host's part: FileDownloader's in-process service is started by hand.
        FileDownloader.setup(app);
        FileDownloader.getImpl().bindService();
        // The service intent that bindService left with the application is started by hand as
        // FileDownloader's shared main-process service.
        Robolectric.buildService(FileDownloadService.SharedMainProcessService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);

        WallpaperActivity a = open(byId(101));
        File file = new File(a.wallpaper.getFilePath(app));
        // The file is deleted so the save click must really download it.
        file.delete();
        a.findViewById(R.id.save_wallpaper_group).performClick();
        // FileDownloader hands its callbacks to the main thread with a short delay.
        Callable<Boolean> saved = () -> {
            // Each poll moves the main looper 50 ms ahead so FileDownloader's delayed callbacks
            // run. The delete group turning visible marks the save as finished.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return a.deleteWallpaperGroup.getVisibility() == View.VISIBLE;
        };
        TestSupport.waitFor(saved);
        assertTrue(file.length() > 0);
        try (InputStream served = new URL(a.wallpaper.downloadUrl).openStream()) {
            // Lengths are compared so the saved file must match what the server sends for
            // downloadUrl.
            assertEquals(Files.readAllBytes(file.toPath()).length, readAll(served).length);
        }
        assertTrue(DataStore.getInstance(app).contains(a.wallpaper));

        // The set counter is read first; the wait below passes only once it has gone up by exactly
        // one.
        int sets = PreferenceStore.getInstance().getInt(PreferenceStore.WALLPAPER_SET);
        a.findViewById(R.id.set_wallpaper_group).performClick();
        TestSupport.waitFor(() -> PreferenceStore.getInstance().getInt(PreferenceStore.WALLPAPER_SET) == sets + 1);
        assertNotNull(shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM));

        a.findViewById(R.id.delete_wallpaper_group).performClick();
        assertFalse(file.exists());
        // After delete, the save group is visible again, so the screen is back in its unsaved
        // state.
        assertEquals(View.VISIBLE, a.saveWallpaperGroup.getVisibility());

        // customize on the unsaved wallpaper downloads it, then opens the editor once
        a.findViewById(R.id.customize_wallpaper_group).performClick();
        TestSupport.waitFor(saved);
        assertEquals(WallpaperEditerActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // A second null start proves the editor was opened exactly once after the download.
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    private static byte[] readAll(InputStream in) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // The loop stops at end of stream (-1) or a zero-length read; the whole body is held in
        // memory.
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    @Test
    public void reviewPromptAfterConfiguredSetsOnlyOnce() throws Exception {
        // The store outlives each test's application, so the count starts from nothing here.
        PreferenceStore.getInstance().putInt(PreferenceStore.WALLPAPER_SET, 0);
        PreferenceStore.getInstance().putBoolean("app_review_dialog_shown", false);
        ActivityController<WallpaperActivity> c = controller(byId(106));
        WallpaperActivity a = c.get();
        File file = new File(a.wallpaper.getFilePath(app));
        try (InputStream in = new URL(a.wallpaper.downloadUrl).openStream()) {
            // The file is written directly so that each set applies a saved wallpaper without a
            // download.
            Files.write(file.toPath(), readAll(in));
        }
        // The threshold comes from remote config; the loop sets the wallpaper exactly that many
        // times. Before each set, a resume must not show a dialog yet.
        long needed = FirebaseRemoteConfig.getInstance().getLong("show_dialog_after");
        for (int i = 1; i <= needed; i++) {
            c.pause().resume();
            assertNull(ShadowDialog.getLatestDialog());
            a.setWallpaperGroup.performClick();
            final int sets = i;
            TestSupport.waitFor(() -> PreferenceStore.getInstance().getInt(PreferenceStore.WALLPAPER_SET) == sets);
        }
        // The first resume after the threshold is reached must show the review dialog.
        c.pause().resume();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.negative_btn).performClick();
        dialog.findViewById(R.id.negative_btn).performClick();
        assertFalse(dialog.isShowing());

        c.pause().resume();
        // A further resume adds no dialog, so across the whole test exactly one was shown.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void wallIdCodeRoundTrips() {
        // Single letters cover 0–25 and two letters start at 26. Two letters give 676 codes
        // (26–701), so three start at 702. Three give 17576 (702–18277), so 18278 is the first
        // four-letter code.
        assertEquals("A", WallpaperActivity.encodeWallId(0));
        assertEquals("Z", WallpaperActivity.encodeWallId(25));
        assertEquals("AA", WallpaperActivity.encodeWallId(26));
        assertEquals("AB", WallpaperActivity.encodeWallId(27));
        assertEquals("AAA", WallpaperActivity.encodeWallId(702));
        // A negative id keeps its sign as a leading minus.
        assertEquals("-A", WallpaperActivity.encodeWallId(-1));
        // The list covers both sides of each length boundary, plus Integer.MAX_VALUE to catch
        // overflow in the round trip.
        for (int id : new int[]{0, 1, 25, 26, 27, 701, 702, 18277, 18278, Integer.MAX_VALUE}) {
            assertEquals(id, WallpaperActivity.decodeWallId(WallpaperActivity.encodeWallId(id)));
        }
    }

    @Test
    public void sizesAndRemainingTimeReadInTheirUnits() throws Exception {
        // Units step at 1024: 1023 stays in bytes while 1024 becomes 1.00 KB. 3500000 / 1048576 ≈
        // 3.338, which prints as 3.34 MB with two decimals.
        assertEquals("1023.00 bytes", WallpaperActivity.formatFileSize(1023, 2));
        assertEquals("1.00 KB", WallpaperActivity.formatFileSize(1024, 2));
        assertEquals("3.34 MB", WallpaperActivity.formatFileSize(3500000, 2));
        assertEquals("1.5 GB", WallpaperActivity.formatFileSize(1.5 * 1024 * 1024 * 1024, 1));

        WallpaperActivity a = open(byId(101));
        // DownloadTask is an inner class, so it needs an opened activity as its outer instance.
        WallpaperActivity.DownloadTask task = a.new DownloadTask("u", "p", new ProgressBar(a));
        // The unit is singular at 0 ("0 sec") but plural at 59. 119 s truncates to 1 min rather
        // than rounding to 2.
        assertEquals("0 sec", task.formatRemaining(0));
        assertEquals("59 secs", task.formatRemaining(59));
        assertEquals("1 min", task.formatRemaining(119));
        assertEquals("2 hours", task.formatRemaining(7200));
        assertEquals("1 day", task.formatRemaining(86400));
        assertEquals("3 weeks", task.formatRemaining(3 * 604800));
        // About 2.147e9 seconds comes out as 68 whole years.
        assertEquals("68 years", task.formatRemaining(Integer.MAX_VALUE - 1));
    }
}
