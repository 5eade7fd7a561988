/*
 * One short test a job, through MainActivity, Capture and AlertJob as the manifest registers them,
 * then the rules the jobs rest on. Lookup and alerts go through the portal stand-in in stubs/, which
 * the README's test command starts.
 */
package dz.nsa.sav.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;
import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Each test builds the activity and drives it through real views, dialogs, WebView clients and
 * shadows, then checks what the screen prints, which intents start and what the page's callbacks
 * receive.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Only a microphone request from PORTAL for AUDIO is expected to be granted. The tests change
     * one part at a time, such as the scheme, the host or the resource, and expect a denial.
     */
    static final String AUDIO = PermissionRequest.RESOURCE_AUDIO_CAPTURE, PORTAL = "https://service-portal.example/";
    /**
     * Set by start(). A second start() replaces it, so view, screen and started read only the
     * newest activity.
     */
    MainActivity activity;
    /**
     * Each value the page's file callback receives, appended in call order, with null for a cancel
     * or a refusal. Tests index it by that order: in the first picker test, entry 0 is the refused
     * second chooser and entry 1 is the picked files.
     */
    final List<Uri[]> answers = new ArrayList<>();
    final Context app = RuntimeEnvironment.getApplication();

    /** The user has answered the notification prompt, which would otherwise hold back later permission requests. */
    @Before public void reset() { MainActivity.active = false; shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(MainActivity.NOTIFY); }

    /**
     * setup() runs the whole launch lifecycle, so work done on create or resume, such as cleanup,
     * the permission prompt and job scheduling, has happened before it returns.
     */
    MainActivity start() { activity = Robolectric.buildActivity(MainActivity.class).setup().get(); return activity; }
    /**
     * Start.find returns only a shown, clickable text view whose text equals the argument once
     * arrows and outer spaces are stripped. The assert message names the missing button.
     */
    TextView view(String text) { TextView view = Start.find(activity.getWindow().getDecorView(), TextView.class, text); assertNotNull(text, view); return view; }
    /**
     * Start.print gives one line per shown view: a button appears as "[text]", plain text as is,
     * and an image as "(logo)". Assertions match substrings of these lines.
     */
    String screen() { StringBuilder out = new StringBuilder(); Start.print(activity.getWindow().getDecorView(), out); return out.toString(); }
    /**
     * Idling the main looper runs whatever the click posted, so the next assertion sees its
     * result.
     */
    void press(int which) { ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick(); shadowOf(Looper.getMainLooper()).idle(); }
    String message() { return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString(); }
    /**
     * Pops the next activity started for a result. It returns null when nothing was started, which
     * one test relies on.
     */
    IntentForResult started() { return shadowOf(activity).getNextStartedActivityForResult(); }
    void grantMic() { shadowOf(activity.getApplication()).grantPermissions(MainActivity.MIC); }
    List<Notification> alerts() { return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications(); }

    /** Types the serial on a new home screen, presses the lookup and waits for its answer. */
    String lookup(String serial) throws Exception {
        // An empty text matches the first shown, clickable field with no text, which on a new home
        // screen is the serial field.
        start(); Start.find(activity.getWindow().getDecorView(), EditText.class, "").setText(serial); view("Vérifier la garantie").performClick();
        // Waits at most 300 × 50 ms, about 15 s, while "Recherche…" shows. Each pass idles the
        // main looper so the answer posted from the lookup thread reaches the views.
        for (int i = 0; i < 300 && screen().contains("Recherche…"); i++) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle(); }
        return screen();
    }

    /** The page asks for files, as a file input would; answers collects what it is given. */
    void choose(boolean capture, String type) {
        // The callback is answers::add, so every answer the activity gives, null included, lands
        // in answers. Of the parameters, only the accept type and the capture flag vary; title,
        // filename hint and intent are null.
        shadowOf(activity.page).getWebChromeClient().onShowFileChooser(activity.page, answers::add, new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN_MULTIPLE; }
            @Override public String[] getAcceptTypes() { return new String[] { type }; }
            @Override public boolean isCaptureEnabled() { return capture; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; } });
    }

    /**
     * main sets isForMainFrame. Only main-frame requests are expected to lead to navigation checks
     * or error dialogs.
     */
    static WebResourceRequest request(String url, boolean main) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return main; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); } };
    }

    /** A page's microphone request; answer records what the app said. */
    static class Mic extends PermissionRequest {
        /**
         * answer stays null until grant or deny is called, so null means the request is still
         * waiting.
         */
        final String origin, resource; String answer;
        Mic(String origin, String resource) { this.origin = origin; this.resource = resource; }
        @Override public Uri getOrigin() { return Uri.parse(origin); }
        @Override public String[] getResources() { return new String[] { resource }; }
        @Override public void grant(String[] resources) { answer = "granted"; }
        @Override public void deny() { answer = "denied"; }
    }

    /**
     * A launch removes stale capture files, asks for the notification permission once and keeps
     * one alert job.
     */
    @Test public void launchShowsHomeAndSetsUpAlertsOnce() throws Exception {
        // The old file's time is set 90,000,000 ms (25 hours) back and the fresh one's is now, so
        // launch must delete captures somewhere between those ages.
        File old = new File(app.getCacheDir(), "sav-" + UUID.randomUUID() + ".jpg"), fresh = new File(app.getCacheDir(), "sav-" + UUID.randomUUID() + ".m4a");
        assertTrue(old.createNewFile() && fresh.createNewFile() && old.setLastModified(System.currentTimeMillis() - 90_000_000L));
        // Denying the notification permission for this test makes the launch request it, with
        // request code 12.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(MainActivity.NOTIFY);
        start();
        assertFalse(old.exists()); assertTrue(fresh.exists());
        assertTrue(screen(), screen().startsWith("(logo)\n[العربية]\nService après-vente\n[Déclarer ou suivre une panne]\nMon équipement\n"));
        assertTrue(screen().endsWith("Connexion Internet requise   ·   1.2\n"));
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(MainActivity.CHANNEL));
        assertEquals(12, shadowOf(activity).getLastRequestedPermission().requestCode);
        // A second launch must not ask again and must not add a job: exactly one job is pending,
        // with id 1512.
        start();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals(1, app.getSystemService(JobScheduler.class).getAllPendingJobs().size());
        assertNotNull(app.getSystemService(JobScheduler.class).getPendingJob(1512));
        Locale device = Locale.getDefault();
        // Clearing the "MainActivity" preferences removes any saved language, so an Arabic device
        // locale alone must give the Arabic title. finally restores the locale for later tests.
        try { Locale.setDefault(new Locale("ar")); app.getSharedPreferences("MainActivity", 0).edit().clear().commit(); assertTrue(start() != null && screen().contains("خدمة ما بعد البيع")); } finally { Locale.setDefault(device); }
    }

    @Test public void languageButtonSwitchesSavesAndTurnsRightToLeft() {
        // The next start() finds a "Français" button, which shows that the Arabic choice was saved
        // and the new activity loaded it.
        start(); view("العربية").performClick();
        assertTrue(screen().contains("خدمة ما بعد البيع\n"));
        assertEquals(View.LAYOUT_DIRECTION_RTL, activity.root.getLayoutDirection());
        start(); view("Français").performClick();
        assertTrue(screen().contains("Service après-vente\n"));
        assertEquals(View.LAYOUT_DIRECTION_LTR, activity.root.getLayoutDirection());
    }

    @Test public void lookupShowsDesignationAndWarrantyEnd() throws Exception {
        // A lower-case serial still matches, and the designation and the warranty end each get
        // their own line.
        assertTrue(lookup("ch88412a").contains("\nTracteur agricole 85 CV\nFin de garantie • 31/03/2027\n"));
    }

    @Test public void lookupRefusesShortQueriesAndReportsMissesAndFailures() throws Exception {
        // " ab " is four characters raw but two after trimming, so the 3-character rule must apply
        // to the trimmed text. "ab" finds the field because Start.name strips the spaces.
        lookup(" ab ");
        assertEquals("3 caractères minimum", Start.find(activity.getWindow().getDecorView(), EditText.class, "ab").getError().toString());
        assertTrue(lookup("XX-999").contains("\nÉquipement introuvable. Vérifiez le numéro.\n"));
        // An item that is found but has no warranty date shows a request to confirm with the
        // after-sales service instead of a date.
        assertTrue(lookup("MP-5-2019-1190").contains("\nMotopompe 5 CV\nGarantie à confirmer auprès du SAV\n"));
        String port = System.getProperty("https.proxyPort");
        // With https.proxyPort set to 1 the lookup is expected to fail and show the retry message.
        // The old value goes back in finally.
        try { System.setProperty("https.proxyPort", "1"); assertTrue(lookup("CH88412A").contains("\nRecherche indisponible. Réessayez.\n")); } finally { System.setProperty("https.proxyPort", port); }
    }

    @Test public void buttonsOpenPortalPagesAndLoadErrorsOfferRetryOrHome() {
        start();
        // Each row gives a button text and the path after BASE. Every load carries lang=fr while
        // the screen is in French. home() before each click makes the home buttons reachable
        // again.
        for (String[] page : new String[][] { { "Déclarer ou suivre une panne", "" }, { "Technicien", "technicien" }, { "Responsable SAV", "gestion" } }) {
            activity.home(); view(page[0]).performClick();
            assertEquals(MainActivity.BASE + page[1] + "?lang=fr", shadowOf(activity.page).getLastLoadedUrl());
        }
        WebViewClient client = shadowOf(activity.page).getWebViewClient();
        // true keeps the WebView from loading the off-portal address, while a portal path returns
        // false and loads normally.
        assertTrue(client.shouldOverrideUrlLoading(activity.page, request("https://example.com/sav/", true)));
        assertFalse(client.shouldOverrideUrlLoading(activity.page, request(MainActivity.BASE + "technicien", true)));
        // A failed sub-resource such as an image must show no dialog; only a main-frame failure
        // offers retry or home.
        client.onReceivedError(activity.page, request(MainActivity.BASE + "logo.png", false), null);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        client.onReceivedError(activity.page, request(MainActivity.BASE + "gestion", true), null);
        assertEquals("Connexion impossible. Vérifiez Internet.", message());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, shadowOf(activity.page).getReloadInvocations());
        client.onReceivedError(activity.page, request(MainActivity.BASE + "gestion", true), null);
        press(AlertDialog.BUTTON_NEGATIVE);
        assertNull(activity.page);
        // After switching language, the technician button reads Arabic and its load carries
        // lang=ar.
        view("العربية").performClick(); view("الفني").performClick();
        assertEquals(MainActivity.BASE + "technicien?lang=ar", shadowOf(activity.page).getLastLoadedUrl());
    }

    @Test public void safeAcceptsOnlyPortalPathsOverHttps() {
        assertTrue(MainActivity.safe(Uri.parse("https://service-portal.example/sav/gestion")));
        // Rejected in turn: plain http, an explicit port, user info, another host, a path outside
        // /sav/, a path using "..", and a backslash.
        for (String url : new String[] { "http://service-portal.example/sav/", "https://service-portal.example:8443/sav/", "https://user@service-portal.example/sav/", "https://other.example/sav/", "https://service-portal.example/admin/", "https://service-portal.example/sav/../admin", "https://service-portal.example/sav/a\\b" }) {
            assertFalse(url, MainActivity.safe(Uri.parse(url)));
        }
    }

    /**
     * Leaving through the back bar or the back key asks first. Negative keeps the page, positive
     * returns home, and back on the home screen finishes the activity.
     */
    @Test public void leavingAPageAsksFirst() {
        start(); view("Technicien").performClick();
        view("Accueil Acme SAV").performClick();
        press(AlertDialog.BUTTON_NEGATIVE);
        assertNotNull(activity.page);
        activity.onBackPressed();
        press(AlertDialog.BUTTON_POSITIVE);
        assertNull(activity.page);
        assertTrue(screen().contains("Service après-vente\n"));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test public void pageGetsFilesFromPickerCameraOrVoice() throws Exception {
        start(); view("Déclarer ou suivre une panne").performClick();
        choose(false, "*/*");
        choose(false, "*/*");
        // The second chooser, opened while the first waits, is answered null at once. The first
        // stays open and later receives the picked files.
        assertEquals(1, answers.size()); assertNull(answers.get(0));
        IntentForResult pick = started();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction()); assertEquals(5, pick.requestCode);
        assertTrue(pick.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        // The picker returns a content and a file URI, but only the content URI reaches the page.
        ClipData clip = ClipData.newRawUri("", Uri.parse("content://docs/1")); clip.addItem(new ClipData.Item(Uri.parse("file:///sdcard/2")));
        Intent picked = new Intent(); picked.setClipData(clip);
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, picked);
        assertArrayEquals(new Uri[] { Uri.parse("content://docs/1") }, answers.get(1));

        choose(true, "image/*");
        IntentForResult camera = started();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction()); assertEquals(6, camera.requestCode);
        // The camera is told to write to a capture URI whose last segment is a file name in the
        // cache directory. The test writes there, as the camera would.
        Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Files.write(new File(app.getCacheDir(), photo.getLastPathSegment()).toPath(), new byte[] { 1, 2, 3 });
        // RESULT_OK with no data still answers with the output URI given to the camera.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[] { photo }, answers.get(2));

        grantMic(); choose(true, "audio/*");
        // 5000 bytes lies inside the accepted 100 to 8,000,000 range, so the dialog's positive
        // button returns the recording's URI.
        Files.write(activity.captureFile.toPath(), new byte[5000]);
        Uri voice = MainActivity.uri(activity.captureFile);
        press(AlertDialog.BUTTON_POSITIVE);
        assertArrayEquals(new Uri[] { voice }, answers.get(3));
        // The name is "sav-", a 36-character UUID and ".m4a", the same pattern Capture checks.
        assertTrue(voice.getLastPathSegment().matches("sav-[0-9a-f-]{36}[.]m4a"));
    }

    @Test public void chooserCancelsAndFailuresAnswerThePageWithNull() {
        start(); view("Technicien").performClick();
        choose(true, "video/*");
        IntentForResult video = started();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, video.intent.getAction());
        shadowOf(activity).receiveResult(video.intent, Activity.RESULT_CANCELED, null);
        choose(true, "audio/*");
        // Without the microphone permission, an audio capture first requests it with code 8. A
        // denial shows a dialog asking for the microphone and answers the page with null.
        assertEquals(8, started().requestCode);
        activity.onRequestPermissionsResult(8, new String[] { MainActivity.MIC }, new int[] { PackageManager.PERMISSION_DENIED });
        assertTrue(message().startsWith("Autorisez le microphone"));
        // Once the page's URL is off the portal, the chooser opens nothing and answers null.
        activity.page.loadUrl("https://other.example/sav/");
        choose(false, "*/*");
        assertNull(started());
        assertEquals(Arrays.asList(null, null, null), answers);
    }

    @Test public void voiceKeepsOnlyRecordingsFrom100BytesTo8MB() throws Exception {
        start(); view("Technicien").performClick(); grantMic();
        // 99 is one byte below the 100-byte minimum and 8,000,001 is one above 8,000,000; both
        // must be refused with the same message.
        for (long size : new long[] { 99, 8_000_001 }) {
            choose(true, "audio/*");
            try (RandomAccessFile file = new RandomAccessFile(activity.captureFile, "rw")) { file.setLength(size); }
            press(AlertDialog.BUTTON_POSITIVE);
            assertEquals("Enregistrement invalide. Réessayez en parlant quelques secondes.", message());
        }
        assertEquals(Arrays.asList(null, null), answers);
    }

    @Test public void microphoneGoesToThePortalAfterTheRuntimePermission() {
        start(); view("Technicien").performClick();
        Mic mic = new Mic(PORTAL, AUDIO);
        shadowOf(activity.page).getWebChromeClient().onPermissionRequest(mic);
        // The page's request is held while the runtime permission is requested with code 7, then
        // granted when the result comes back granted.
        assertEquals(7, shadowOf(activity).getLastRequestedPermission().requestCode);
        grantMic(); activity.onRequestPermissionsResult(7, new String[] { MainActivity.MIC }, new int[] { PackageManager.PERMISSION_GRANTED });
        assertEquals("granted", mic.answer);
    }

    @Test public void microphoneIsDeniedToOtherOriginsResourcesAndWhileOneWaits() {
        start(); view("Technicien").performClick();
        WebChromeClient chrome = shadowOf(activity.page).getWebChromeClient();
        Mic waiting = new Mic(PORTAL, AUDIO);
        chrome.onPermissionRequest(waiting);
        // Denied at once: plain http, another host, the camera resource, and a second portal audio
        // request while the first still waits.
        for (Mic mic : new Mic[] { new Mic("http://service-portal.example/", AUDIO), new Mic("https://other.example/", AUDIO), new Mic(PORTAL, PermissionRequest.RESOURCE_VIDEO_CAPTURE), new Mic(PORTAL, AUDIO) }) {
            chrome.onPermissionRequest(mic);
            assertEquals(mic.origin + mic.resource, "denied", mic.answer);
        }
        // A denied runtime result also denies the waiting request, so it is never left unanswered.
        activity.onRequestPermissionsResult(7, new String[] { MainActivity.MIC }, new int[] { PackageManager.PERMISSION_DENIED });
        assertEquals("denied", waiting.answer);
    }

    @Test public void captureServesTypeContentNameAndSize() throws Exception {
        ContentResolver resolver = app.getContentResolver();
        // The type follows the extension, column 0 of the query row is the file name, and column 1
        // is its size, 3 bytes here.
        for (String[] kind : new String[][] { { ".jpg", "image/jpeg" }, { ".mp4", "video/mp4" }, { ".m4a", "audio/mp4" } }) {
            File file = new File(app.getCacheDir(), "sav-" + UUID.randomUUID() + kind[0]);
            Files.write(file.toPath(), new byte[] { 1, 2, 3 });
            Uri uri = MainActivity.uri(file);
            assertEquals(kind[1], resolver.getType(uri));
            try (InputStream in = resolver.openInputStream(uri)) { assertArrayEquals(new byte[] { 1, 2, 3 }, in.readAllBytes()); }
            try (Cursor row = resolver.query(uri, null, null, null, null)) { assertTrue(row.moveToFirst()); assertEquals(file.getName(), row.getString(0)); assertEquals(3, row.getLong(1)); }
        }
    }

    @Test public void captureRefusesOtherNamesAndAuthorities() {
        ContentResolver resolver = app.getContentResolver();
        // Refused names: a file without the prefix, an unlisted extension, and "sav-1.jpg", whose
        // middle is not a UUID.
        for (String name : new String[] { "secret.txt", "sav-" + UUID.randomUUID() + ".png", "sav-1.jpg" }) {
            assertThrows(name, SecurityException.class, () -> resolver.getType(Uri.parse("content://" + MainActivity.AUTH + "/" + name)));
        }
        // A Capture registered under another authority refuses even a well-formed name.
        MainActivity.Capture other = Robolectric.setupContentProvider(MainActivity.Capture.class, "other.capture");
        assertThrows(SecurityException.class, () -> other.getType(Uri.parse("content://other.capture/sav-" + UUID.randomUUID() + ".jpg")));
    }

    @Test public void newRequestOnTheSessionPostsAnAlertFromTheScreenOrTheJob() throws Exception {
        CookieManager.getInstance().setCookie(MainActivity.BASE, "sav_client=client-amine");
        SharedPreferences store = app.getSharedPreferences("sav-alerts", 0);
        // Storing one id means any id the poll returns beyond it counts as new and is expected to
        // post a notification.
        store.edit().putString("client:amine", "[\"R-090\"]").commit();
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        // Submitting an empty task and waiting on it is how the test waits for the poll queued on
        // alerts.
        MainActivity.alerts.submit(() -> { }).get();
        assertEquals(1, alerts().size());
        Notification alert = alerts().get(0);
        assertEquals("Acme SAV · Client", alert.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(MainActivity.class.getName(), shadowOf(alert.contentIntent).getSavedIntent().getComponent().getClassName());
        // The screen is stopped before the job runs, because with the activity active the job does
        // no work (see the end of the next test).
        screen.stop();
        app.getSystemService(NotificationManager.class).cancelAll();
        store.edit().putString("client:amine", "[\"R-090\"]").commit();
        MainActivity.AlertJob job = Robolectric.buildService(MainActivity.AlertJob.class).create().get();
        // true means the work continues in the background. The job is expected to report itself
        // finished after the queued poll completes.
        assertTrue(job.onStartJob(null));
        MainActivity.alerts.submit(() -> { }).get();
        assertEquals(1, alerts().size());
        assertTrue(shadowOf(job).getIsJobFinished());
    }

    @Test public void alertsNeedASessionAndPostOnlyForNewIds() throws Exception {
        SharedPreferences store = app.getSharedPreferences("sav-alerts", 0);
        CookieManager.getInstance().setCookie(MainActivity.BASE, "theme=dark");
        // A cookie with no session name leaves the store empty, so polling needs a signed-in
        // session.
        MainActivity.poll(app);
        assertTrue(store.getAll().isEmpty());
        CookieManager.getInstance().setCookie(MainActivity.BASE, "sav_admin=admin-sara");
        MainActivity.poll(app);
        assertEquals("[\"R-101\",\"R-102\"]", store.getString("gestion", null));
        // A stored list that already holds every returned id yields no notification.
        store.edit().putString("gestion", "[\"R-101\",\"R-102\",\"R-099\"]").commit();
        MainActivity.poll(app);
        assertTrue(alerts().isEmpty());
        // With only R-101 stored, R-102 is new, so the next poll posts one notification with the
        // manager title.
        store.edit().putString("gestion", "[\"R-101\"]").commit();
        MainActivity.poll(app);
        assertEquals("Acme SAV · Responsable", alerts().get(0).extras.getString(Notification.EXTRA_TITLE));
        MainActivity.active = true;
        // While the activity is active, onStartJob returns false and starts no background work.
        assertFalse(Robolectric.buildService(MainActivity.AlertJob.class).create().get().onStartJob(null));
    }

    @Test public void notificationSettingsOpenForThisPackage() {
        start();
        view("Réglages des notifications").performClick();
        // The settings intent must name this package, so the system opens this app's notification
        // page.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, next.getAction());
        assertEquals("dz.nsa.sav.mobile", next.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }
}
