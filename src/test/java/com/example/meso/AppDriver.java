package com.example.meso;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.Scanner;

/** Drives the app as Android would: the launcher activity first, then each Intent it starts. */
public final class AppDriver {
    private AppDriver() {
    }

    /** The host's part: the device's media player knows every sound. */
    public static void prepareDevice() {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(100, 0));
    }

    /** Starts the manifest's LAUNCHER activity. */
    public static Activity launch() {
        prepareDevice();
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return start(launcher);
    }

    /** Starts the level map the way a user reaches it: Welcome, then the splash's 3 s. */
    public static Nivelet_Activity launchLevelMap() {
        Activity welcome = launch();
        idle(3000);
        Nivelet_Activity map = (Nivelet_Activity) follow(welcome);
        idle(2000);
        return map;
    }

    /** Builds, starts and resumes the activity that the Intent names. */
    public static Activity start(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the activity that the given one asked for last. */
    public static Activity follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) {
            throw new AssertionError(from.getClass().getSimpleName() + " started no activity");
        }
        return start(next);
    }

    /** The button of the level at the given place in nivelet.json (the strip is filled column by column). */
    public static View levelButton(Nivelet_Activity map, int index) {
        ViewGroup strip = (ViewGroup) ((ViewGroup) map.horizontalScroll.getChildAt(0)).getChildAt(0);
        for (int column = 0; column < strip.getChildCount(); column++) {
            ViewGroup buttons = (ViewGroup) ((ViewGroup) strip.getChildAt(column)).getChildAt(0);
            if (index < buttons.getChildCount()) {
                return buttons.getChildAt(index);
            }
            index -= buttons.getChildCount();
        }
        throw new AssertionError("no such level");
    }

    /** Taps a level, then Start in its popup; gives the Intent of the test screen it starts, or null. */
    public static Intent startLevel(Nivelet_Activity map, int index) {
        levelButton(map, index).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.startTestButton).performClick();
        return shadowOf(map).getNextStartedActivity();
    }

    /** Starts the screen that the map's Intent names, on the first of its tests of the given kind. */
    public static Activity startScreen(Intent fromMap, String klasa) throws JSONException {
        JSONArray tests = new JSONArray(fromMap.getStringExtra("Testet"));
        for (int i = 0; i < tests.length(); i++) {
            if (tests.getJSONObject(i).getString("klasa").equals(klasa)) {
                Intent intent = new Intent(fromMap).putExtra("randomIndex", i);
                intent.setClassName(RuntimeEnvironment.getApplication(), "com.example.meso.Nivelet." + klasa + "." + klasa);
                return start(intent);
            }
        }
        throw new AssertionError("no test of kind " + klasa);
    }

    /** The test a test screen shows: its entry in the run's Testet. */
    public static JSONObject currentTest(Activity screen) throws JSONException {
        Intent intent = screen.getIntent();
        return new JSONArray(intent.getStringExtra("Testet")).getJSONObject(intent.getIntExtra("randomIndex", 0));
    }

    /** A view that a shown popup window holds, the latest first, or null. */
    public static View popupView(int id) {
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        String[] names = windows.getViewRootNames();
        for (int i = names.length - 1; i >= 0; i--) {
            View found = windows.getRootView(names[i]).findViewById(id);
            if (found != null && found.isShown()) {
                return found;
            }
        }
        return null;
    }

    /** Taps a test screen's exit button and yes in the question it asks; gives the map it goes back to. */
    public static Nivelet_Activity exitToMap(Activity screen) {
        screen.findViewById(R.id.exit_test).performClick();
        android.app.Dialog ask = ShadowDialog.getLatestDialog();
        if (!screen.getString(R.string.dil_nga_testi).contentEquals(((TextView) ask.findViewById(R.id.txt_dia)).getText())) {
            throw new AssertionError("the exit dialog asks no question");
        }
        ask.findViewById(R.id.yes).performClick();
        if (!screen.isFinishing()) {
            throw new AssertionError("the test screen stays");
        }
        return (Nivelet_Activity) follow(screen);
    }

    /** The preferences the app stores under that name. */
    public static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** The text of one of the app's assets. */
    public static String asset(String name) throws IOException {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(name)) {
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    /** Lets the main looper's virtual time pass. */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
