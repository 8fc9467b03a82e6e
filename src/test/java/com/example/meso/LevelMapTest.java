/*
 * Tests the level map. Each test starts from a fresh launch through the welcome screen and checks
 * the map's state through its views, dialogs, toasts and stored preferences, and through the
 * alarms and notifications it schedules. A test sets up its case by seeding preferences before a
 * launch, and a test that relaunches sees what the earlier launch stored. The private helpers tap
 * drawer rows, read a text view from a view, dialog or activity, and build date strings in the
 * form the map stores.
 */
package com.example.meso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowDialog.getLatestDialog;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuView;
import androidx.recyclerview.widget.RecyclerView;

import com.example.meso.Nivelet.Meso_Fjalet_E_Testit.Meso_Fjalet_E_Testit;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/** The level map's jobs, each reached from the app's start as a user would. */
@RunWith(RobolectricTestRunner.class)
public class LevelMapTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The two preference files the map reads and writes; values are committed before a relaunch so
     * that the next launch reads them.
     */
    private final SharedPreferences toolbar = app.getSharedPreferences("toolbar_memory", Context.MODE_PRIVATE);
    private final SharedPreferences level = app.getSharedPreferences("shared_level", Context.MODE_PRIVATE);

    /** Taps the drawer's row of the item, as a user would: the drawer marks it when the tap is taken. */
    private static void drawer(Nivelet_Activity map, int item) {
        RecyclerView rows = map.findViewById(com.google.android.material.R.id.design_navigation_view);
        // Two passes. The first searches the rows already laid out. If the item is not among them,
        // the list is scrolled to its end and the looper idled so the lower rows get bound, and
        // the second pass searches again before giving up.
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < rows.getChildCount(); i++) {
                View row = rows.getChildAt(i);
                // Header and separator rows are not menu item views, so they are skipped.
                if (row instanceof MenuView.ItemView && ((MenuView.ItemView) row).getItemData().getItemId() == item) {
                    row.performClick();
                    return;
                }
            }
            rows.scrollToPosition(rows.getAdapter().getItemCount() - 1); // the lower rows, as a user scrolls
            AppDriver.idle(0);
        }
        throw new AssertionError("no drawer row for " + item);
    }

    /**
     * Only a View, a Dialog or an Activity is expected; any other object fails its cast.
     */
    private static String text(Object in, int id) {
        View v = in instanceof View ? ((View) in).findViewById(id)
                : in instanceof Dialog ? ((Dialog) in).findViewById(id) : ((Activity) in).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    /**
     * Gives the date offset days from now as dd/MM/yyyy, the form the streak's date is stored in;
     * day(-1) is yesterday.
     */
    private static String day(int offset) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, offset);
        return new SimpleDateFormat("dd/MM/yyyy").format(cal.getTime());
    }

    @Test
    public void streakStartsGrowsOnTheNextDayAndRestartsAfterAGap() {
        Nivelet_Activity map = AppDriver.launchLevelMap();
        // A first launch stores today and starts the streak at 1.
        assertEquals(day(0), toolbar.getString("flaka_data", null));
        assertEquals("1", text(map, R.id.flaka_number));

        // Last visit yesterday with a streak of 4: the launch adds a day, shows 5, and shows the
        // streak toast.
        toolbar.edit().putString("flaka_data", day(-1)).putInt("flaka_num", 4).commit();
        map = AppDriver.launchLevelMap();
        assertEquals("5", text(map, R.id.flaka_number));
        assertNotNull(ShadowToast.getLatestToast().getView().findViewById(R.id.num_flaka));

        // A last visit three days ago leaves a gap, so the streak goes back to 1.
        toolbar.edit().putString("flaka_data", day(-3)).commit();
        assertEquals("1", text(AppDriver.launchLevelMap(), R.id.flaka_number));
    }

    @Test
    public void goingDownRebuildsTheStripForThatDifficulty() {
        // The map opens on Mesatar with 4 copeza and 2 mjalta stored for Fillestar, which the
        // header must show after switching down.
        level.edit().putString("Activity_string", "Mesatar").commit();
        toolbar.edit().putInt("copeza_fillestar", 4).putInt("mjalta_fillestar", 2).commit();
        Nivelet_Activity map = AppDriver.launchLevelMap();
        drawer(map, R.id.niveli_fillestar);
        // Lets the delayed work that the drawer tap posts, and the strip's rebuild, run before
        // anything is checked.
        AppDriver.idle(300 + 2000);
        assertEquals("Fillestar", text(map, R.id.niveli_emri));
        assertEquals("2", text(map, R.id.mjalta_number));
        assertEquals("4", text(map, R.id.copeza_number));
        NavigationView nav = map.findViewById(R.id.nav_view);
        ImageView icon = nav.getHeaderView(0).findViewById(R.id.fotoLevel);
        // getCreatedFromResId tells which drawable resource an image was loaded from.
        assertEquals(R.drawable.aaa_niveli_fillestar_icon, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.aaa_button_bg_v1,
                shadowOf(AppDriver.levelButton(map, 0).getBackground()).getCreatedFromResId());
        assertEquals(View.VISIBLE, map.horizontalScroll.getVisibility());
    }

    @Test
    public void goingUpNeedsCopezaOfHalfTheLevels() {
        // 8 levels: getNumberOfLevels() is 6, so 3 copeza are needed; the default 1 is refused.
        Nivelet_Activity map = AppDriver.launchLevelMap();
        drawer(map, R.id.niveli_mesatar);
        AppDriver.idle(300);
        // This popup is a PopupWindow, not a Dialog, so it is read from the application's shadow.
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        View view = popup.getContentView();
        // Trimmed so that spacing around the number does not matter.
        assertEquals("2", text(view, R.id.copeza_count).trim());
        assertTrue(text(view, R.id.info).contains("2 copëza në nivelin fillestar"));
        // Closing the refusal leaves the map on Fillestar, and the drawer's checked item goes back
        // to it.
        view.findViewById(R.id.mbylle).performClick();
        assertFalse(popup.isShowing());
        assertEquals("Fillestar", text(map, R.id.niveli_emri));
        assertEquals(R.id.niveli_fillestar, ((NavigationView) map.findViewById(R.id.nav_view)).getCheckedItem().getItemId());

        // Three copeza meet the need, so the same tap now switches the map and its drawer to
        // Mesatar.
        toolbar.edit().putInt("copeza_fillestar", 3).commit();
        map = AppDriver.launchLevelMap();
        drawer(map, R.id.niveli_mesatar);
        AppDriver.idle(300);
        assertEquals("Mesatar", text(map, R.id.niveli_emri));
        assertEquals(R.id.niveli_mesatar, ((NavigationView) map.findViewById(R.id.nav_view)).getCheckedItem().getItemId());
    }

    @Test
    public void statisticsShowTheSixCounts() {
        // Only two counts are seeded; the other four show the defaults, 3 mjalta and 1 copeza per
        // level.
        toolbar.edit().putInt("mjalta_mesatar", 7).putInt("copeza_avancuar", 5).commit();
        drawer(AppDriver.launchLevelMap(), R.id.statistic_app);
        Dialog dialog = getLatestDialog();
        assertEquals("3", text(dialog, R.id.niveli_fillestar_mjalta_textView));
        assertEquals("1", text(dialog, R.id.niveli_fillestar_kupeza_textView));
        assertEquals("7", text(dialog, R.id.niveli_mesatar_mjalta_textView));
        assertEquals("1", text(dialog, R.id.niveli_mesatar_kupeza_textView));
        assertEquals("3", text(dialog, R.id.niveli_avancuar_mjalta_textView));
        assertEquals("5", text(dialog, R.id.niveli_avancuar_kupeza_textView));
        dialog.findViewById(R.id.close_statistic_popup).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void shareAndOtherLanguageOpenTheirIntents() {
        Nivelet_Activity map = AppDriver.launchLevelMap();
        drawer(map, R.id.share_app);
        // Share opens a chooser whose wrapped EXTRA_INTENT is the ACTION_SEND that carries the
        // share text.
        Intent chooser = shadowOf(map).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(map.getString(R.string.share_content), chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(map.getString(R.string.share_body_url), send.getStringExtra(Intent.EXTRA_TEXT));

        drawer(map, R.id.meso_gjuhen_ndryshe);
        // The other-language row opens a view Intent on the link string.
        Intent view = shadowOf(map).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(map.getString(R.string.linki_apittjeter)), view.getData());
    }

    @Test
    public void infoPopupCloses() {
        drawer(AppDriver.launchLevelMap(), R.id.info_app);
        Dialog dialog = getLatestDialog();
        dialog.findViewById(R.id.close_infoapp_popup).performClick();
        assertFalse(dialog.isShowing());
    }

    private static void setReminder(Dialog popup, int daySwitch, int hour, int minute) {
        // Tapping a day's switch opens a time picker; the time is set on it and confirmed with its
        // positive button.
        popup.findViewById(daySwitch).performClick();
        TimePickerDialog picker = (TimePickerDialog) getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void remindersSetAWeeklyAlarmPerWeekdayThatPostsTheNotification() throws Exception {
        Nivelet_Activity map = AppDriver.launchLevelMap();
        drawer(map, R.id.notification_app);
        Dialog popup = getLatestDialog();
        setReminder(popup, R.id.switch_id_sunday, 0, 7); // the week's first moments: already past
        setReminder(popup, R.id.switch_id_thursday, 18, 30);
        assertEquals("0:07", text(popup, R.id.sunday_time));
        assertEquals("0:07", app.getSharedPreferences("notification", 0).getString("sunday_notification", null));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // One alarm for each day switched on.
        assertEquals(2, alarms.getScheduledAlarms().size());
        for (ShadowAlarmManager.ScheduledAlarm set : alarms.getScheduledAlarms()) { // each the next such weekday
            // Both triggers fall within the coming week, so even Sunday at 0:07 is set for a
            // future day.
            long ahead = set.getTriggerAtMs() - System.currentTimeMillis();
            assertTrue(ahead > 0 && ahead <= AlarmManager.INTERVAL_DAY * 7);
        }

        // Switching Sunday off clears its time and, as checked after the popup is reopened, leaves
        // one alarm.
        popup.findViewById(R.id.switch_id_sunday).performClick();
        assertEquals("", text(popup, R.id.sunday_time));
        popup.findViewById(R.id.close_notification_popup).performClick();
        // Reopening the popup shows Thursday's switch and time as they were stored.
        drawer(map, R.id.notification_app);
        popup = getLatestDialog();
        assertTrue(((Switch) popup.findViewById(R.id.switch_id_thursday)).isChecked());
        assertEquals("18:30", text(popup, R.id.thursday_time));

        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The alarm repeats weekly, and its PendingIntent targets AlarmReceiver.
        assertEquals(AlarmManager.INTERVAL_DAY * 7, alarm.getIntervalMs());
        assertEquals(AlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(Calendar.THURSDAY, at.get(Calendar.DAY_OF_WEEK));
        assertEquals(18, at.get(Calendar.HOUR_OF_DAY));

        // Fires the PendingIntent by hand; the short idle lets the broadcast reach the receiver,
        // which posts the notification.
        alarm.operation.send();
        AppDriver.idle(10);
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(4); // Thursday's notificationId
        assertEquals(app.getString(R.string.app_name), shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.koha_per_te_mesuar), shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.aaa_logo_katror, shown.getSmallIcon().getResId());
        assertEquals(Welcome.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());

        // Turning the last day off cancels its alarm, so none is left.
        popup.findViewById(R.id.switch_id_thursday).performClick();
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void backAsksBeforeClosing() {
        Nivelet_Activity map = AppDriver.launchLevelMap();
        // A back press is sent as a down event and an up event, which the map answers with the
        // close question.
        pressBack(map);
        Dialog dialog = getLatestDialog();
        assertEquals(map.getString(R.string.mbylle_aplikacionin), text(dialog, R.id.txt_dia));
        // No dismisses the question and leaves the map open; Yes finishes it.
        dialog.findViewById(R.id.no).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(map.isFinishing());
        pressBack(map);
        getLatestDialog().findViewById(R.id.yes).performClick();
        assertTrue(map.isFinishing());
        // Destroying the finished map also checks that it released its media players.
        AppDriver.destroy(map);
    }

    private static void pressBack(Activity map) {
        map.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        map.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void startOnAnOpenLevelStoresTheStateAndStartsItsTests() throws Exception {
        Nivelet_Activity map = AppDriver.launchLevelMap();
        // The strip's scroll position is what Start stores as pozicioni_fundit.
        map.horizontalScroll.scrollTo(40, 0);
        AppDriver.levelButton(map, 0).performClick();
        Dialog popup = getLatestDialog();
        assertEquals(map.getString(R.string.niveli_pershendetjet), text(popup, R.id.levelName));
        assertEquals(View.INVISIBLE, popup.findViewById(R.id.relativi_mjalt).getVisibility());
        popup.findViewById(R.id.startTestButton).performClick();
        // Start on the first level, which is open, stores the scroll, the difficulty and, for this
        // level, the text null as its id.
        assertEquals(40, level.getInt("pozicioni_fundit", -1));
        assertEquals("Fillestar", level.getString("Activity_string", null));
        assertEquals("null", level.getString("niveli_id", null));
        assertStartedATestScreen(map);
    }

    @Test
    public void startOnALockedLevelSpendsAMjaltaOrRefusesWithoutOne() throws Exception {
        Nivelet_Activity map = AppDriver.launchLevelMap();
        // The second level is locked: Start spends one of the 3 default mjalta, unlocks the level
        // and stores its id.
        AppDriver.levelButton(map, 1).performClick();
        Dialog popup = getLatestDialog();
        assertEquals(View.VISIBLE, popup.findViewById(R.id.relativi_mjalt).getVisibility());
        popup.findViewById(R.id.startTestButton).performClick();
        assertEquals(2, toolbar.getInt("mjalta_fillestar", -1));
        assertFalse(level.getBoolean("isLocked_familjaFillestar", true));
        assertEquals("familja", level.getString("niveli_id", null));
        assertStartedATestScreen(map);

        // With no mjalta left, Start on the third level opens nothing, shows the refusal toast,
        // and leaves the level locked and the map open.
        toolbar.edit().putInt("mjalta_fillestar", 0).commit();
        map = AppDriver.launchLevelMap();
        assertNull(AppDriver.startLevel(map, 2));
        ViewGroup toast = (ViewGroup) ShadowToast.getLatestToast().getView();
        // The toast's second child is its text view.
        assertEquals(map.getString(R.string.skemjalta), ((TextView) toast.getChildAt(1)).getText().toString());
        assertTrue(level.getBoolean("isLocked_ushqimiFillestar", true));
        assertFalse(map.isFinishing());
    }

    @Test
    public void seeTheWordsOpensTheLevelsWordList() {
        Nivelet_Activity map = AppDriver.launchLevelMap();
        AppDriver.levelButton(map, 0).performClick();
        // The popup's other button opens the word list for the level's difficulty and name.
        getLatestDialog().findViewById(R.id.seeTestButton).performClick();
        Intent words = shadowOf(map).getNextStartedActivity();
        assertEquals(Meso_Fjalet_E_Testit.class.getName(), words.getComponent().getClassName());
        assertEquals("fillestar", words.getStringExtra("niveli"));
        assertEquals("pershendetjet", words.getStringExtra("niveli_string"));
    }

    /** Start opened one of the level's test screens and closed the map. */
    private static void assertStartedATestScreen(Nivelet_Activity map) {
        Intent started = shadowOf(map).getNextStartedActivity();
        // Each test screen's class name begins with the app's path string.
        assertTrue(started.getComponent().getClassName().startsWith(map.getString(R.string.path_app_name)));
        assertTrue(map.isFinishing());
    }
}
