/*
 * A bilingual French/Arabic after-sales client: a native home screen with a serial-number warranty
 * lookup, and buttons that open portal pages in a WebView that may only navigate to one HTTPS host
 * under /sav/. File requests from the WebView are answered by camera or video capture, a native
 * voice recorder, or the system document picker. Capture output is written as sav-<uuid> files in
 * the cache directory, served through the nested Capture provider, and returned through the single
 * pending files callback by done(). Alerts are polled every 15 s while the activity is started and
 * by a periodic job otherwise; both paths share the static active flag and one single-thread
 * executor. home() and open() increment epoch so that late results meant for an earlier screen are
 * dropped.
 */
package dz.nsa.sav.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Root for both page loads and API calls: open() appends a page path plus a lang query, while
     * lookup() and poll() append api/sav/ paths, so the trailing slash is required.
     */
    static final String BASE = "https://service-portal.example/sav/";
    /**
     * action() uses WHITE text on BLUE buttons and INK text on every other colour.
     */
    static final int INK = 0xFF103447, WHITE = 0xFFFFFFFF, GOLD = 0xFFFFB600, BLUE = 0xFF006D8B;
    /**
     * files is the one outstanding WebView chooser callback, and while it is non-null new chooser
     * requests are refused. audio holds the single WebView microphone request that is waiting for
     * the runtime permission.
     */
    ValueCallback<Uri[]> files; WebView page; PermissionRequest audio;
    /**
     * captureFile holds the camera capture or the voice recording. epoch counts screen rebuilds so
     * background work can tell whether its views are still shown.
     */
    Uri cameraUri; File captureFile; LinearLayout root; boolean arabic; int epoch;
    /**
     * nativeRecorder is non-null only while a recording runs; stopVoice() clears it first, so
     * repeated calls from the listeners or the dialog return early.
     */
    MediaRecorder nativeRecorder; AlertDialog voiceDialog;
    /**
     * active is static so AlertJob can see whether the in-app poller is running and skip its own
     * poll.
     */
    static volatile boolean active; static final String CHANNEL = "sav_events";
    /**
     * AUTH is the Capture provider's authority. uri() builds capture URIs with it, Capture rejects
     * any other authority, and onActivityResult refuses a returned URI that carries it.
     */
    static final String AUTH = "dz.nsa.sav.mobile.capture"; static final String MIC = "android.permission.RECORD_AUDIO"; static final String NOTIFY = "android.permission.POST_NOTIFICATIONS";
    /**
     * A single thread runs every poll from both the timer and the job one after another, so two
     * polls never update the stored id lists at the same time.
     */
    static final ExecutorService alerts = Executors.newSingleThreadExecutor();
    final Handler timer = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself every 15 s until active becomes false. It hands only the application context
     * to the executor, so a slow poll does not hold on to the activity.
     */
    final Runnable check = new Runnable() { @Override public void run() { if (!active) { return; } Context app = getApplicationContext(); alerts.execute(() -> poll(app)); timer.postDelayed(this, 15000); } };

    /**
     * Accepts only https URLs whose raw authority is exactly the portal host, so a port or
     * user-info part fails. The path must start with /sav/ and contain no ".." and no backslash.
     * For example, /sav/gestion passes, while /sav/../x or an http link is rejected.
     */
    static boolean safe(Uri u) { return u != null && "https".equals(u.getScheme()) && "service-portal.example".equals(u.getEncodedAuthority()) && u.getPath().startsWith("/sav/") && !u.getPath().contains("..") && !u.getPath().contains("\\"); }
    /**
     * Only the file name goes into the URI; Capture.file() resolves that name back inside the
     * cache directory after checking it against the sav-<uuid> pattern.
     */
    static Uri uri(File f) { return Uri.parse("content://" + AUTH + "/" + f.getName()); }
    /**
     * Clears files before invoking the callback, so the page can open a new chooser from inside
     * it. It revokes any read and write grants given to the camera app. A null result reaches the
     * page as a cancelled selection.
     */
    void done(Uri result) { ValueCallback<Uri[]> cb = files; files = null; if (cameraUri != null) { revokeUriPermission(cameraUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION); } captureFile = null; cameraUri = null; if (cb != null) { cb.onReceiveValue(result == null ? null : new Uri[] { result }); } }
    /**
     * Always cancels the pending chooser first. The dialog is shown only while the activity is
     * alive, because building one on a finishing activity would fail.
     */
    void problem(String text) { done(null); if (!isFinishing() && !isDestroyed()) { new AlertDialog.Builder(this).setMessage(text).setPositiveButton(android.R.string.ok, null).show(); } }

    /**
     * Creates an empty, uniquely named cache file and passes its URI both as EXTRA_OUTPUT and as
     * ClipData, so the grant flags give the camera app write access to it. Video is limited to
     * 99,000,000 bytes. Any failure, including createNewFile returning false, cancels the chooser
     * through problem(). The result arrives under request code 6.
     */
    void launchCamera(boolean video) { try { captureFile = new File(getCacheDir(), "sav-" + java.util.UUID.randomUUID() + (video ? ".mp4" : ".jpg")); if (!captureFile.createNewFile()) { throw new IOException(); } cameraUri = uri(captureFile); Intent camera = new Intent(video ? MediaStore.ACTION_VIDEO_CAPTURE : MediaStore.ACTION_IMAGE_CAPTURE); camera.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri); camera.setClipData(ClipData.newRawUri("Acme SAV", cameraUri)); camera.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION); if (video) { camera.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 99_000_000L); } startActivityForResult(camera, 6); } catch (Exception e) { problem(localized("Caméra inaccessible. Vérifiez l’application Appareil photo.", "تعذّر فتح الكاميرا. تحقق من تطبيق الكاميرا.")); } }
    /**
     * Reached from the chooser, or from the permission result for code 8; the files check drops
     * the call when the chooser is already gone. The recorder writes AAC at 64 kbit/s and stops
     * with send=true at 7,600,000 bytes. A recorder error cancels and reports. If setup throws,
     * the recorder is released before reporting. The dialog's buttons and its cancel all end in
     * stopVoice().
     */
    void beginVoice() { if (files == null) { return; } if (checkSelfPermission(MIC) != PackageManager.PERMISSION_GRANTED) { problem(localized("Autorisez le microphone dans Paramètres > Applications > Acme SAV Mobile > Autorisations.", "اسمح بالميكروفون من الإعدادات ← التطبيقات ← Acme SAV Mobile ← الأذونات.")); return; } try { captureFile = new File(getCacheDir(), "sav-" + java.util.UUID.randomUUID() + ".m4a"); nativeRecorder = new MediaRecorder(); nativeRecorder.setAudioSource(MediaRecorder.AudioSource.MIC); nativeRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4); nativeRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC); nativeRecorder.setAudioEncodingBitRate(64000); nativeRecorder.setMaxFileSize(7_600_000); nativeRecorder.setOutputFile(captureFile.getAbsolutePath()); nativeRecorder.setOnInfoListener((r, what, extra) -> { if (r == nativeRecorder && what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) { stopVoice(true); } }); nativeRecorder.setOnErrorListener((r, what, extra) -> { if (r == nativeRecorder) { stopVoice(false); problem(localized("Enregistrement interrompu. Réessayez.", "توقف التسجيل. أعد المحاولة.")); } }); nativeRecorder.prepare(); nativeRecorder.start(); voiceDialog = new AlertDialog.Builder(this).setTitle(localized("Enregistrement en cours", "التسجيل جارٍ")).setMessage(localized("Parlez puis arrêtez pour écouter le message avant envoi.", "تحدث ثم أوقف التسجيل للاستماع قبل الإرسال.")).setPositiveButton(localized("Arrêter", "إيقاف"), (d, w) -> stopVoice(true)).setNegativeButton(localized("Annuler", "إلغاء"), (d, w) -> stopVoice(false)).setOnCancelListener(d -> stopVoice(false)).show(); } catch (Exception e) { if (nativeRecorder != null) { nativeRecorder.release(); nativeRecorder = null; } problem(localized("Micro indisponible. Fermez les autres applications qui utilisent le micro et réessayez.", "الميكروفون غير متاح. أغلق التطبيقات التي تستخدمه ثم أعد المحاولة.")); } }
    /**
     * stop() throws when nothing usable was captured, so that case is recorded as not stopped, and
     * release() runs either way. Only recordings between 100 and 8,000,000 bytes are returned; a
     * 50-byte file, for example, is reported as invalid. With send=false the chooser is simply
     * cancelled.
     */
    void stopVoice(boolean send) { MediaRecorder r = nativeRecorder; if (r == null) { return; } nativeRecorder = null; if (voiceDialog != null) { voiceDialog.dismiss(); voiceDialog = null; } boolean stopped = true; try { r.stop(); } catch (RuntimeException e) { stopped = false; } finally { r.release(); } if (!send) { done(null); return; } if (!stopped || captureFile == null || captureFile.length() < 100 || captureFile.length() > 8_000_000) { problem(localized("Enregistrement invalide. Réessayez en parlant quelques secondes.", "أعد التسجيل وتحدث لبضع ثوان.")); return; } done(uri(captureFile)); }
    /**
     * Posting check right away makes the first poll run as soon as the screen becomes visible,
     * rather than 15 s later.
     */
    @Override protected void onStart() { super.onStart(); active = true; timer.post(check); }

    /**
     * Creates the high-importance alert channel, then schedules the periodic job only when none is
     * pending under that id. 15 * 60_000 ms is 15 minutes, and the job persists across reboots. On
     * API 33 and above it asks for notification permission at most once, since the "asked"
     * preference is set before the request.
     */
    void setupAlerts() { NotificationManager manager = getSystemService(NotificationManager.class); NotificationChannel channel = new NotificationChannel(CHANNEL, "Acme SAV", NotificationManager.IMPORTANCE_HIGH); channel.enableVibration(true); manager.createNotificationChannel(channel); JobScheduler scheduler = getSystemService(JobScheduler.class); if (scheduler.getPendingJob(1512) == null) { scheduler.schedule(new JobInfo.Builder(1512, new ComponentName(this, AlertJob.class)).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPeriodic(15 * 60_000).setPersisted(true).build()); } if (Build.VERSION.SDK_INT >= 33 && checkSelfPermission(NOTIFY) != PackageManager.PERMISSION_GRANTED && !getPreferences(MODE_PRIVATE).getBoolean("asked", false)) { getPreferences(MODE_PRIVATE).edit().putBoolean("asked", true).apply(); requestPermissions(new String[] { NOTIFY }, 12); } }
    // Polls the alerts endpoint with the WebView session cookie and notifies when a scope gains new ids.
    static void poll(Context app) { HttpURLConnection c = null; try { CookieManager jar = CookieManager.getInstance(); String cookies = jar.getCookie(BASE + "api/sav/alerts"); if (cookies == null || (!cookies.contains("sav_client=") && !cookies.contains("sav_admin="))) { return; } c = (HttpURLConnection) new URL(BASE + "api/sav/alerts").openConnection(); c.setInstanceFollowRedirects(false); c.setConnectTimeout(5000); c.setReadTimeout(7000); c.setUseCaches(false); c.setRequestProperty("Cookie", cookies); if (c.getResponseCode() != 200) { return; } ByteArrayOutputStream output = new ByteArrayOutputStream(); try (InputStream input = c.getInputStream()) { byte[] block = new byte[4096]; int n; while ((n = input.read(block)) != -1) { if (output.size() + n > 65536) { return; } output.write(block, 0, n); } } JSONArray scopes = new JSONObject(output.toString("UTF-8")).getJSONArray("scopes"); if (!cookies.equals(jar.getCookie(BASE + "api/sav/alerts"))) { return; } SharedPreferences store = app.getSharedPreferences("sav-alerts", MODE_PRIVATE); NotificationManager manager = app.getSystemService(NotificationManager.class); boolean arabic = app.getSharedPreferences("MainActivity", MODE_PRIVATE).getBoolean("arabic", "ar".equals(java.util.Locale.getDefault().getLanguage())); for (int i = 0; i < scopes.length(); i++) { JSONObject scope = scopes.getJSONObject(i); String role = scope.getString("role"), key = scope.getString("scope"); JSONArray ids = scope.getJSONArray("ids"); String old = store.getString(key, null); if (!ids.toString().equals(old)) { boolean changed = old != null; if (changed) { changed = false; for (int j = 0; j < ids.length(); j++) { if (!old.contains("\"" + ids.getString(j) + "\"")) { changed = true; break; } } } if (changed && manager.areNotificationsEnabled()) { String label = role.equals("client") ? (arabic ? "الزبون" : "Client") : role.equals("gestion") ? (arabic ? "المسؤول" : "Responsable") : (arabic ? "الفني" : "Technicien"); PendingIntent open = PendingIntent.getActivity(app, 0, new Intent(app, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE); Notification alert = new Notification.Builder(app, CHANNEL).setSmallIcon(android.R.drawable.ic_dialog_info).setContentTitle("Acme SAV · " + label).setContentText(arabic ? "لديك تحديث جديد" : "Nouvelle activité dans votre espace").setVisibility(Notification.VISIBILITY_PRIVATE).setContentIntent(open).setAutoCancel(true).build(); manager.notify(role.hashCode(), alert); } store.edit().putString(key, ids.toString()).apply(); } } } catch (Exception ignored) { } finally { if (c != null) { c.disconnect(); } } }
    /**
     * Clearing active lets AlertJob take over polling. A recording in progress is discarded and
     * its chooser cancelled, not sent.
     */
    @Override protected void onStop() { active = false; timer.removeCallbacks(check); if (nativeRecorder != null) { stopVoice(false); } super.onStop(); }

    /**
     * dp() scales by screen density; at density 2.75, dp(12) = round(33.0) = 33 pixels.
     */
    String localized(String fr, String ar) { return arabic ? ar : fr; } int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }
    /**
     * Deletes capture files in the cache that match the sav-<uuid> pattern and are older than
     * 86,400,000 ms, which is 24 h. The language comes from the saved choice, falling back to the
     * device locale. On API 35 and above the root is padded by the system window insets, so
     * content stays clear of the bars.
     */
    @Override protected void onCreate(Bundle state) { super.onCreate(state); File[] old = getCacheDir().listFiles(); if (old != null) { for (File item : old) { if (item.getName().matches("sav-[0-9a-f-]{36}[.](jpg|mp4|m4a)") && item.lastModified() < System.currentTimeMillis() - 86_400_000L) { item.delete(); } } } arabic = getPreferences(MODE_PRIVATE).getBoolean("arabic", "ar".equals(java.util.Locale.getDefault().getLanguage())); getWindow().setStatusBarColor(INK); getWindow().setNavigationBarColor(INK); root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(INK); if (Build.VERSION.SDK_INT >= 35) { root.setOnApplyWindowInsetsListener((v, insets) -> { v.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom()); return insets; }); } setContentView(root); setupAlerts(); home(); }
    /**
     * Text of size 20 and above is bolded and serves as a heading. Direction follows the chosen
     * language.
     */
    TextView label(LinearLayout parent, String text, int size, int colour) { TextView view = new TextView(this); view.setText(text); view.setTextSize(size); view.setTextColor(colour); view.setPadding(0, dp(8), 0, dp(8)); view.setTextDirection(arabic ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR); if (size >= 20) { view.setTypeface(null, android.graphics.Typeface.BOLD); } parent.addView(view); return view; }
    /**
     * Draws a ripple over a rounded shape filled with the given colour. Each button fills the
     * parent's width with a 10 dp top margin, so callers change the layout params afterwards when
     * they want another width.
     */
    Button action(LinearLayout parent, String text, int colour, View.OnClickListener listener) { Button button = new Button(this); button.setText(text); button.setAllCaps(false); button.setTextSize(16); button.setTypeface(null, android.graphics.Typeface.BOLD); button.setTextColor(colour == BLUE ? WHITE : INK); GradientDrawable shape = new GradientDrawable(); shape.setColor(colour); shape.setCornerRadius(dp(12)); button.setBackground(new android.graphics.drawable.RippleDrawable(android.content.res.ColorStateList.valueOf(0x28000000), shape, null)); button.setOnClickListener(listener); button.setMinHeight(dp(50)); button.setPadding(dp(12), dp(8), dp(12), dp(8)); LinearLayout.LayoutParams size = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); size.topMargin = dp(10); parent.addView(button, size); return button; }

    /**
     * Incrementing epoch makes lookups still running drop their results. Destroying the WebView
     * and setting page to null makes back presses fall through to the default behaviour. The
     * language button saves the new choice and rebuilds this screen.
     */
    void home() { epoch++; root.removeAllViews(); if (page != null) { page.destroy(); page = null; } root.setLayoutDirection(arabic ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR); ScrollView scroll = new ScrollView(this); scroll.setBackgroundColor(0xFFF2F6F8); root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)); LinearLayout content = new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL); content.setPadding(dp(22), dp(14), dp(22), dp(28)); scroll.addView(content); LinearLayout top = new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL); content.addView(top); ImageView logo = new ImageView(this); logo.setImageDrawable(getApplicationInfo().loadIcon(getPackageManager())); top.addView(logo, dp(76), dp(76)); top.addView(new Space(this), new LinearLayout.LayoutParams(0, 1, 1)); Button language = action(top, localized("العربية", "Français"), WHITE, v -> { arabic = !arabic; getPreferences(MODE_PRIVATE).edit().putBoolean("arabic", arabic).apply(); home(); }); language.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
        // open("") loads the portal root itself, with only the lang query added.
        label(content, localized("Service après-vente", "خدمة ما بعد البيع"), 28, INK); action(content, localized("Déclarer ou suivre une panne", "الإبلاغ عن عطل أو متابعة الطلب"), GOLD, v -> open(""));
        // The serial is trimmed and must be at least 3 characters. The lookup runs on a plain
        // thread while the button and field are disabled, which prevents duplicate requests. The
        // result is applied only if epoch still equals the captured generation. For example,
        // switching language mid-lookup raises epoch, so the reply is ignored and the old views
        // are left as they were.
        label(content, localized("Mon équipement", "معدّتي"), 21, INK); EditText serial = new EditText(this); serial.setSingleLine(true); serial.setHint(localized("N° de série ou de châssis", "الرقم التسلسلي أو رقم الهيكل")); serial.setTextDirection(View.TEXT_DIRECTION_LTR); serial.setMinHeight(dp(52)); serial.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS); serial.setFilters(new android.text.InputFilter[] { new android.text.InputFilter.LengthFilter(100) }); content.addView(serial); Button lookup = action(content, localized("Vérifier la garantie", "التحقق من الضمان"), BLUE, null); TextView result = label(content, "", 16, INK); result.setTextIsSelectable(true); lookup.setOnClickListener(v -> { String value = serial.getText().toString().trim(); if (value.length() < 3) { serial.setError(localized("3 caractères minimum", "أدخل ٣ أحرف على الأقل")); return; } int generation = epoch; lookup.setEnabled(false); serial.setEnabled(false); result.setText(localized("Recherche…", "جارٍ البحث…")); new Thread(() -> { String text; try { text = lookup(value); } catch (Exception e) { text = localized("Recherche indisponible. Réessayez.", "تعذّر البحث. حاول مجددًا."); } String message = text; runOnUiThread(() -> { if (epoch != generation || isDestroyed()) { return; } result.setText(message); lookup.setEnabled(true); serial.setEnabled(true); }); }).start(); });
        // The team buttons open the technicien and gestion portal pages. The last button opens the
        // system notification settings for this package.
        label(content, localized("Équipe Acme", "فريق Acme"), 21, INK); action(content, localized("Technicien", "الفني"), WHITE, v -> open("technicien")); action(content, localized("Responsable SAV", "مسؤول خدمة ما بعد البيع"), WHITE, v -> open("gestion")); action(content, localized("Réglages des notifications", "إعدادات الإشعارات"), WHITE, v -> startActivity(new Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS).putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, getPackageName())));
        label(content, localized("Connexion Internet requise   ·   1.2", "يتطلب اتصالاً بالإنترنت   ·   1.2"), 13, BLUE); }

    /**
     * POSTs {"query": value} as JSON without following redirects. Any non-200 response throws, and
     * the caller then shows the "unavailable" text. Bodies over 262,144 bytes are rejected. Each
     * match becomes its designation plus a warranty line, where a date shaped YYYY-MM-DD… is
     * rewritten as DD/MM/YYYY. A missing or null warrantyUntil asks the user to confirm with
     * after-sales, and an empty matches array gives the "not found" text.
     */
    String lookup(String value) throws Exception { HttpURLConnection connection = (HttpURLConnection) new URL(BASE + "api/sav/equipment/lookup").openConnection(); try { connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(9000); connection.setReadTimeout(12000); connection.setUseCaches(false); connection.setRequestMethod("POST"); connection.setDoOutput(true); connection.setRequestProperty("Content-Type", "application/json"); try (OutputStream out = connection.getOutputStream()) { out.write(new JSONObject().put("query", value).toString().getBytes("UTF-8")); } if (connection.getResponseCode() != 200) { throw new IOException(); } ByteArrayOutputStream output = new ByteArrayOutputStream(); try (InputStream input = connection.getInputStream()) { byte[] block = new byte[4096]; int n; while ((n = input.read(block)) != -1) { output.write(block, 0, n); if (output.size() > 262144) { throw new IOException(); } } } JSONArray matches = new JSONObject(output.toString("UTF-8")).getJSONArray("matches"); if (matches.length() == 0) { return localized("Équipement introuvable. Vérifiez le numéro.", "لم نجد المعدّة. تحقق من الرقم."); } StringBuilder text = new StringBuilder(); for (int i = 0; i < matches.length(); i++) { JSONObject item = matches.getJSONObject(i); JSONObject delivery = item.optJSONObject("delivery"); String end = delivery == null || delivery.isNull("warrantyUntil") ? "" : delivery.optString("warrantyUntil"); if (end.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}.*")) { end = end.substring(8, 10) + "/" + end.substring(5, 7) + "/" + end.substring(0, 4); } text.append(item.optString("designation")).append("\n").append(end.isEmpty() ? localized("Garantie à confirmer auprès du SAV", "يرجى تأكيد الضمان مع المصلحة") : localized("Fin de garantie • ", "انتهاء الضمان • ") + end).append("\n"); } return text.toString().trim(); } finally { connection.disconnect(); } }

    /**
     * Rebuilds root as a back bar, a thin progress bar and a WebView that takes the remaining
     * height. The bar goes through exitPage() for confirmation. JavaScript and DOM storage are on.
     * File and content access, mixed content and third-party cookies are off.
     */
    void open(String path) { epoch++; root.removeAllViews(); TextView bar = label(root, localized("   ←   Accueil Acme SAV", "   →   الصفحة الرئيسية"), 16, WHITE); bar.setMinHeight(dp(48)); bar.setGravity(Gravity.CENTER_VERTICAL); bar.setOnClickListener(v -> exitPage()); ProgressBar loading = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal); root.addView(loading, ViewGroup.LayoutParams.MATCH_PARENT, dp(3)); page = new WebView(this); root.addView(page, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1)); page.setLayoutDirection(View.LAYOUT_DIRECTION_LOCALE); WebSettings s = page.getSettings(); s.setJavaScriptEnabled(true); s.setUserAgentString(s.getUserAgentString() + " NSASAV/1.1 NSASAV/1.2"); s.setDomStorageEnabled(true); s.setAllowFileAccess(false); s.setAllowContentAccess(false); s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW); CookieManager.getInstance().setAcceptThirdPartyCookies(page, false);
        // Returning true cancels a navigation, so any URL that fails safe() simply does nothing.
        // Load errors prompt only for the current page's main frame; subresource and stale-view
        // errors are ignored. Retry reloads the page and the other button returns home.
        page.setWebViewClient(new WebViewClient() { @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) { return !safe(r.getUrl()); } @Override public void onReceivedError(WebView v, WebResourceRequest r, WebResourceError e) { if (v != page || !r.isForMainFrame()) { return; } new AlertDialog.Builder(MainActivity.this).setMessage(localized("Connexion impossible. Vérifiez Internet.", "تعذّر الاتصال. تحقق من الإنترنت.")).setPositiveButton(localized("Réessayer", "إعادة المحاولة"), (d, w) -> v.reload()).setNegativeButton(localized("Accueil", "الرئيسية"), (d, w) -> home()).show(); } });
        // The chooser is refused when one is already pending, when the request comes from a stale
        // view, or when the page is off the portal. In capture mode, the first image/ or video/
        // accept type opens the camera, and an audio/ type starts native recording, asking for the
        // mic under code 8 if needed. Otherwise the document picker opens under code 5. Returning
        // true means the callback will be answered later. Mic requests must come from the https
        // portal origin, include audio capture, and arrive while no other request is pending.
        page.setWebChromeClient(new WebChromeClient() { @Override public void onProgressChanged(WebView v, int progress) { loading.setProgress(progress); loading.setVisibility(progress == 100 ? View.INVISIBLE : View.VISIBLE); } @Override public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> callback, FileChooserParams params) { if (files != null || v != page || v.getUrl() == null || !safe(Uri.parse(v.getUrl()))) { callback.onReceiveValue(null); return true; } files = callback; if (params.isCaptureEnabled()) { for (String accepted : params.getAcceptTypes()) { if (accepted.startsWith("image/") || accepted.startsWith("video/")) { launchCamera(accepted.startsWith("video/")); return true; } if (accepted.startsWith("audio/")) { if (checkSelfPermission(MIC) == PackageManager.PERMISSION_GRANTED) { beginVoice(); } else { requestPermissions(new String[] { MIC }, 8); } return true; } } } Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"); pick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE); try { startActivityForResult(pick, 5); } catch (ActivityNotFoundException e) { files = null; callback.onReceiveValue(null); } return true; } @Override public void onPermissionRequest(PermissionRequest request) { if (page == null || !"https".equals(request.getOrigin().getScheme()) || !"service-portal.example".equals(request.getOrigin().getAuthority()) || !java.util.Arrays.asList(request.getResources()).contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE) || audio != null) { request.deny(); return; } audio = request; if (checkSelfPermission(MIC) == PackageManager.PERMISSION_GRANTED) { finishMic(); } else { requestPermissions(new String[] { MIC }, 7); } } @Override public void onPermissionRequestCanceled(PermissionRequest request) { if (request == audio) { audio = null; } } });
        // The lang query tells the portal which language the native screens are showing.
        page.loadUrl(BASE + path + "?lang=" + (arabic ? "ar" : "fr")); }

    /**
     * Grants only while a WebView is still shown and the permission is held, and denies otherwise.
     * audio is cleared in both cases, so the next request can be accepted.
     */
    void finishMic() { if (audio != null) { if (page != null && checkSelfPermission(MIC) == PackageManager.PERMISSION_GRANTED) { audio.grant(new String[] { PermissionRequest.RESOURCE_AUDIO_CAPTURE }); } else { audio.deny(); } audio = null; } }
    /**
     * Code 7 completes a WebView mic request. Code 8 retries native recording, and beginVoice()
     * checks the permission again and cancels the chooser if it was refused.
     */
    @Override public void onRequestPermissionsResult(int code, String[] names, int[] grants) { super.onRequestPermissionsResult(code, names, grants); if (code == 7) { finishMic(); } if (code == 8) { beginVoice(); } }
    @Override protected void onActivityResult(int code, int result, Intent data) { super.onActivityResult(code, result, data); if (code == 6 && files != null) { if (result != RESULT_OK) { done(null); return; } if (captureFile != null && captureFile.length() > 0) { done(cameraUri); return; } Uri selected = data == null ? null : data.getData(); if (selected == null || !"content".equals(selected.getScheme()) || AUTH.equals(selected.getAuthority()) || checkUriPermission(selected, android.os.Process.myPid(), android.os.Process.myUid(), Intent.FLAG_GRANT_READ_URI_PERMISSION) != PackageManager.PERMISSION_GRANTED) { problem(localized("Aucun média reçu. Reprenez la capture.", "لم يتم استلام الملف. أعد التصوير.")); return; } done(selected); return; } else if (code == 5 && files != null) { ArrayList<Uri> allowed = new ArrayList<>(); if (result == RESULT_OK && data != null) { ClipData clip = data.getClipData(); for (int i = 0; i < (clip == null ? 1 : clip.getItemCount()); i++) { Uri item = clip == null ? data.getData() : clip.getItemAt(i).getUri(); if (item != null && "content".equals(item.getScheme())) { allowed.add(item); } } } files.onReceiveValue(allowed.isEmpty() ? null : allowed.toArray(new Uri[0])); files = null; } }

    /**
     * Leaving the WebView discards its state, so the user must confirm before home() rebuilds the
     * screen.
     */
    void exitPage() { new AlertDialog.Builder(this).setMessage(localized("Revenir à l’accueil ? Les saisies non enregistrées seront perdues.", "العودة للرئيسية؟ ستفقد المدخلات غير المحفوظة.")).setNegativeButton(android.R.string.cancel, null).setPositiveButton(localized("Revenir", "عودة"), (d, w) -> home()).show(); }
    /**
     * While a portal page is shown, back asks for confirmation instead of closing the activity.
     */
    @Override public void onBackPressed() { if (page == null) { super.onBackPressed(); } else { exitPage(); } }
    /**
     * Cancels any recording and any pending chooser so the page is not left waiting. Increments
     * epoch so lookup threads discard their results, then detaches and destroys the WebView.
     */
    @Override protected void onDestroy() { stopVoice(false); if (files != null) { done(null); } epoch++; if (page != null) { root.removeAllViews(); page.destroy(); } super.onDestroy(); }

    // Serves capture files from the cache directory to camera apps and the WebView.
    public static class Capture extends ContentProvider { @Override public boolean onCreate() { return true; } File file(Uri value) { String name = value.getLastPathSegment(); if (!AUTH.equals(value.getAuthority()) || name == null || !name.matches("sav-[0-9a-f-]{36}[.](jpg|mp4|m4a)")) { throw new SecurityException(); } return new File(getContext().getCacheDir(), name); } @Override public String getType(Uri value) { String name = file(value).getName(); return name.endsWith(".jpg") ? "image/jpeg" : name.endsWith(".m4a") ? "audio/mp4" : "video/mp4"; } @Override public ParcelFileDescriptor openFile(Uri value, String mode) throws FileNotFoundException { File item = file(value); if (!item.isFile()) { throw new FileNotFoundException(); } return ParcelFileDescriptor.open(item, ParcelFileDescriptor.parseMode(mode)); } @Override public Cursor query(Uri value, String[] columns, String select, String[] args, String sort) { File item = file(value); columns = columns == null ? new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE } : columns; MatrixCursor cursor = new MatrixCursor(columns); MatrixCursor.RowBuilder row = cursor.newRow(); for (String column : columns) { row.add(OpenableColumns.DISPLAY_NAME.equals(column) ? item.getName() : OpenableColumns.SIZE.equals(column) ? item.length() : null); } return cursor; } @Override public Uri insert(Uri value, ContentValues values) { throw new UnsupportedOperationException(); } @Override public int delete(Uri value, String select, String[] args) { throw new UnsupportedOperationException(); } @Override public int update(Uri value, ContentValues values, String select, String[] args) { throw new UnsupportedOperationException(); } }
    /**
     * When the activity is active, the job returns false and does no work, because the timer is
     * already polling. Otherwise it polls on the shared executor, returns true, and calls
     * jobFinished without asking for a reschedule once the poll ends. onStopJob returning false
     * means an interrupted run is not retried.
     */
    public static class AlertJob extends JobService { @Override public boolean onStartJob(JobParameters parameters) { if (active) { return false; } alerts.execute(() -> { try { poll(getApplicationContext()); } finally { jobFinished(parameters, false); } }); return true; } @Override public boolean onStopJob(JobParameters parameters) { return false; } }
}
