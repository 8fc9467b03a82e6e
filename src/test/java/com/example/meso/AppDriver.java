/*
 * Plays the app through Robolectric as a device would. launch resolves the launcher activity,
 * start builds and resumes whatever activity an Intent names, and follow takes the next Intent a
 * screen started and destroys that screen if it is finishing. Every started activity is kept with
 * its controller in a shared map, so that destroy can later end its lifecycle and then check by
 * reflection that it left no media player unreleased. Other helpers tap through the level map and
 * test screens, read popups, preferences and assets, and move the main looper's virtual clock.
 */
package com.example.meso;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

/** Drives the app as Android would: the launcher activity first, then each Intent it starts. */
public final class AppDriver {
    /**
     * Shared by all calls in a run; start adds an entry and only destroy removes it, so activities
     * that are never destroyed stay here.
     */
    private static final Map<Activity, ActivityController<? extends Activity>> CONTROLLERS = new HashMap<>();

    private AppDriver() {
    }

    /** The host's part: the device's media player knows every sound. */
    public static void prepareDevice() {
        // Each data source is given a 100 ms duration and no preparation delay, so the shadow
        // player accepts any sound the app loads.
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
        // Advances virtual time past the splash's delay so that its start of the map runs; follow
        // then builds that map.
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
            // setup() takes the activity through create, start, postCreate, resume and visible, as
            // a launch on a device does.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            CONTROLLERS.put(controller.get(), controller);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the activity that the given one asked for last; a finishing one is then destroyed. */
    public static Activity follow(Activity from) {
        // getNextStartedActivity takes the Intent off the shadow's queue, so a later call sees the
        // next one or null.
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) {
            throw new AssertionError(from.getClass().getSimpleName() + " started no activity");
        }
        Activity started = start(next);
        if (from.isFinishing()) {
            destroy(from);
        }
        return started;
    }

    /** Destroys a finished activity, as Android does; it must then hold no player that is not released. */
    public static void destroy(Activity finished) {
        // remove gives null for an activity not started through start, and the chained call then
        // throws a NullPointerException.
        CONTROLLERS.remove(finished).pause().stop().destroy();
        // Walks from the activity's own class up to, but not including, Activity, so player fields
        // declared in the app's base classes are checked as well.
        for (Class<?> type = finished.getClass(); type != Activity.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                // Only fields declared exactly as MediaPlayer are checked; a field typed as a
                // subclass is passed over.
                if (field.getType() == MediaPlayer.class) {
                    field.setAccessible(true);
                    try {
                        MediaPlayer player = (MediaPlayer) field.get(finished);
                        // END is the state a player reaches after release(); a null field counts
                        // as holding nothing.
                        if (player != null && shadowOf(player).getState() != ShadowMediaPlayer.State.END) {
                            throw new AssertionError(type.getSimpleName() + "." + field.getName() + " is not released");
                        }
                    } catch (IllegalAccessException e) {
                        throw new AssertionError(e);
                    }
                }
            }
        }
    }

    /** The button of the level at the given place in nivelet.json (the strip is filled column by column). */
    public static View levelButton(Nivelet_Activity map, int index) {
        ViewGroup strip = (ViewGroup) ((ViewGroup) map.horizontalScroll.getChildAt(0)).getChildAt(0);
        for (int column = 0; column < strip.getChildCount(); column++) {
            ViewGroup buttons = (ViewGroup) ((ViewGroup) strip.getChildAt(column)).getChildAt(0);
            if (index < buttons.getChildCount()) {
                return buttons.getChildAt(index);
            }
            // Skips this column's buttons. With three buttons per column, index 4 misses the first
            // column, becomes 1, and gives the second column's second button.
            index -= buttons.getChildCount();
        }
        throw new AssertionError("no such level");
    }

    /** Taps a level, then Start in its popup; gives the Intent of the test screen it starts, or null. */
    public static Intent startLevel(Nivelet_Activity map, int index) {
        levelButton(map, index).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.startTestButton).performClick();
        // Null when Start opened nothing, as when a locked level is refused.
        return shadowOf(map).getNextStartedActivity();
    }

    /** Starts the screen that the map's Intent names, on the first of its tests of the given kind. */
    public static Activity startScreen(Intent fromMap, String klasa) throws JSONException {
        JSONArray tests = new JSONArray(fromMap.getStringExtra("Testet"));
        for (int i = 0; i < tests.length(); i++) {
            if (tests.getJSONObject(i).getString("klasa").equals(klasa)) {
                // Copies the map's Intent with all its extras and points randomIndex at the chosen
                // test; the kind names both the package and the class of its screen.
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
        // Root views are listed in the order they were added, so walking backwards finds the
        // newest window first.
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
        // The dialog's text must be the exit question's string, so any other dialog fails here.
        if (!screen.getString(R.string.dil_nga_testi).contentEquals(((TextView) ask.findViewById(R.id.txt_dia)).getText())) {
            throw new AssertionError("the exit dialog asks no question");
        }
        ask.findViewById(R.id.yes).performClick();
        if (!screen.isFinishing()) {
            throw new AssertionError("the test screen stays");
        }
        return (Nivelet_Activity) follow(screen);
    }

    /** The player that the owner (a screen or an adapter) keeps in its field sound. */
    public static MediaPlayer sound(Object owner) throws ReflectiveOperationException {
        // getDeclaredField looks only at the owner's own class, not its superclasses, and throws
        // NoSuchFieldException when the field is missing.
        Field sound = owner.getClass().getDeclaredField("sound");
        sound.setAccessible(true);
        return (MediaPlayer) sound.get(owner);
    }

    /** The preferences the app stores under that name. */
    public static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** The text of one of the app's assets. */
    public static String asset(String name) throws IOException {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(name)) {
            // The delimiter \A matches only at the start of input, so next() returns the whole
            // stream as one token; an empty asset throws NoSuchElementException.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    /** Lets the main looper's virtual time pass. */
    public static void idle(long millis) {
        // idleFor moves the clock forward and runs every task that falls due within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
