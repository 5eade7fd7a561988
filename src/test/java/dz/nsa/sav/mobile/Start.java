/*
 * The start: launches the real MainActivity under Robolectric, its host here, and prints what the
 * screen shows. -Dserial=… types into the serial field, -Dcookie=… puts a portal session cookie in
 * the WebView's jar as a sign-in on the portal would, and -Dpress="A;B" presses buttons or dialog
 * buttons by their text, "back" the back key and "wait" lets 15 s pass for the next alert poll;
 * the screen is printed again after each step.
 */
package dz.nsa.sav.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class Start {
    MainActivity activity;

    @Test public void start() throws Exception {
        if (!System.getProperty("cookie", "").isEmpty()) { CookieManager.getInstance().setCookie(MainActivity.BASE, System.getProperty("cookie")); }
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        if (!System.getProperty("serial", "").isEmpty()) { find(activity.getWindow().getDecorView(), EditText.class, "").setText(System.getProperty("serial")); }
        settle(); show();
        for (String step : System.getProperty("press", "").split(";")) {
            if (step.isBlank()) { continue; }
            System.out.println("\n> " + step);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            TextView button = dialog != null && dialog.isShowing() ? find(dialog.getWindow().getDecorView(), TextView.class, step) : null;
            if (button == null) { button = find(activity.getWindow().getDecorView(), TextView.class, step); }
            if (step.equals("back")) { activity.onBackPressed(); }
            else if (step.equals("wait")) { Thread.sleep(15000); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15)); }
            else if (button == null) { throw new AssertionError("No button " + step); }
            else { button.performClick(); }
            settle(); show();
        }
    }

    /** Lets the lookup thread and the alert poll finish and their results reach the screen. */
    void settle() throws Exception {
        for (int i = 0; i < 200; i++) { MainActivity.alerts.submit(() -> { }).get(); shadowOf(Looper.getMainLooper()).idle(); if (find(activity.getWindow().getDecorView(), View.class, null) == null) { return; } Thread.sleep(100); }
    }

    /** The first shown view of the type that is disabled, or that is clickable and reads the text. */
    static <T extends View> T find(View view, Class<T> type, String text) {
        if (type.isInstance(view) && view.getVisibility() == View.VISIBLE && (text == null ? !view.isEnabled() : view.isClickable() && view instanceof TextView t && text.equals(name(t)))) { return type.cast(view); }
        for (int i = 0; view instanceof ViewGroup group && i < group.getChildCount(); i++) { T found = find(group.getChildAt(i), type, text); if (found != null) { return found; } }
        return null;
    }

    /** A text without the back bar's arrow. */
    static String name(TextView view) { return view.getText().toString().replaceAll("[←→]", "").strip(); }

    void show() {
        StringBuilder out = new StringBuilder(activity.root.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL ? "(right to left)\n" : "");
        print(activity.getWindow().getDecorView(), out);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) { out.append("dialog:\n"); print(dialog.getWindow().getDecorView(), out); }
        for (Intent next = shadowOf(activity).getNextStartedActivity(); next != null; next = shadowOf(activity).getNextStartedActivity()) { out.append("opens: ").append(next.getAction()).append(' ').append(next.getExtras()).append('\n'); }
        for (Notification alert : shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications()) { out.append("notification: ").append(alert.extras.getString(Notification.EXTRA_TITLE)).append(" · ").append(alert.extras.getString(Notification.EXTRA_TEXT)).append('\n'); }
        System.out.print(out);
    }

    static void print(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) { return; }
        if (view instanceof WebView page) { out.append("[page ").append(shadowOf(page).getLastLoadedUrl()).append("]\n"); }
        else if (view instanceof EditText field) { out.append("[field: ").append(field.length() > 0 ? field.getText() : field.getHint()).append(field.getError() == null ? "" : " ⚠ " + field.getError()).append("]\n"); }
        else if (view instanceof TextView button && button.isClickable() && !button.isTextSelectable()) { out.append("[").append(name(button)).append("]\n"); }
        else if (view instanceof TextView text && text.length() > 0) { out.append(text.getText()).append('\n'); }
        else if (view instanceof ImageView image && image.getDrawable() != null) { out.append("(logo)\n"); }
        for (int i = 0; view instanceof ViewGroup group && i < group.getChildCount(); i++) { print(group.getChildAt(i), out); }
    }
}
