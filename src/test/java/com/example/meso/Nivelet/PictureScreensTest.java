/*
 * Plays level 5, which starts locked, through its three kinds of picture screen. Each kind is
 * checked for exiting back to the map, for a wrong answer and for a right one, by reading the
 * Intents a screen starts, the result popup, stored preferences and the progress bar's width. A
 * further test answers every test right and checks the level's rewards. answer reads the right
 * reply from the screen's current test in its Testet extra and gives it, or a wrong one, the way
 * each screen takes input, including a drag and drop.
 */
package com.example.meso.Nivelet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.os.SystemClock;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.meso.AppDriver;
import com.example.meso.Nivelet.Qka_Shihni_Ne_Foto.Qka_Shihni_Ne_Foto;
import com.example.meso.Nivelet.Selektoni_foton_e_duhur.Selektoni_foton_e_duhur;
import com.example.meso.Nivelet_Activity;
import com.example.meso.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowWindowManagerGlobal;

/** The picture screens of level 5 (numrat), played from the level map. */
@RunWith(RobolectricTestRunner.class)
public class PictureScreensTest {

    @Test
    public void qkaShihniNeFoto() throws Exception {
        exitWrongAndRight("Qka_Shihni_Ne_Foto");
    }

    @Test
    public void selektoniFotonEDuhur() throws Exception {
        exitWrongAndRight("Selektoni_foton_e_duhur");
    }

    @Test
    public void terhiqFotonMbiFjale() throws Exception {
        exitWrongAndRight("Terhiq_Foton_Mbi_Fjale");
    }

    @Test
    public void rightAnswersEndTheLevelAndRewardIt() throws Exception {
        // Starts the first test the map's Intent names, then answers right until a screen starts
        // nothing more.
        Activity screen = AppDriver.start(lockedLevelFromMap());
        for (int solved = 1; ; solved++) {
            answer(screen, true);
            AppDriver.idle(5000);
            // peek leaves the Intent queued so follow can still start it; no next screen after 5 s
            // means the level is done, after exactly 3 tests.
            if (shadowOf(screen).peekNextStartedActivity() == null) {
                assertEquals(3, solved);
                break;
            }
            screen = AppDriver.follow(screen);
        }
        ((Button) AppDriver.popupView(R.id.perfundoj)).performClick();
        // The finish button of the popup shown at the end leads back to the map.
        assertEquals(Nivelet_Activity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // The spent mjalta comes back, a copeza is added to the default 1, the level is no longer
        // marked ready, and all 3 hearts are recorded.
        assertEquals(3, AppDriver.prefs("toolbar_memory").getInt("mjalta_fillestar", 0));
        assertEquals(2, AppDriver.prefs("toolbar_memory").getInt("copeza_fillestar", 0));
        assertFalse(AppDriver.prefs("shared_level").getBoolean("isReady_numratFillestar", true));
        assertEquals(3, AppDriver.prefs("diamonds_shared").getInt("hearts_finished_numrat", 0));
    }

    /** Level 5 is locked: Start spends a mjalta and opens its first test. */
    private static Intent lockedLevelFromMap() {
        Intent test = AppDriver.startLevel(AppDriver.launchLevelMap(), 5);
        assertNotNull(test);
        // One of the 3 default mjalta is spent.
        assertEquals(2, AppDriver.prefs("toolbar_memory").getInt("mjalta_fillestar", 3));
        return test;
    }

    private static void exitWrongAndRight(String klasa) throws Exception {
        Activity screen = AppDriver.startScreen(lockedLevelFromMap(), klasa);

        // The exit button asks first; Po leads back to the map, where the level is now open.
        Intent fromMap = AppDriver.startLevel(AppDriver.exitToMap(screen), 5);
        // The count stays at 2, since starting the reopened level costs nothing.
        assertEquals(2, AppDriver.prefs("toolbar_memory").getInt("mjalta_fillestar", 3));

        // A wrong answer costs a heart and keeps the test.
        screen = AppDriver.startScreen(fromMap, klasa);
        answer(screen, false);
        // 1.6 s lets the answer's result popup appear.
        AppDriver.idle(1600);
        assertEquals("Gabim!", ((TextView) AppDriver.popupView(R.id.saktPaSakte)).getText().toString());
        // The wrong answer has already been counted in diamonds_shared and has marked the first
        // heart as used.
        assertEquals(2, AppDriver.prefs("diamonds_shared").getInt("diamonds", 0));
        assertEquals(R.drawable.aaa_life_used, drawableId((ImageView) screen.findViewById(R.id.heart_1)));
        AppDriver.idle(3000);
        // After 3 s more, the screen restarts itself with the same three tests and nothing added
        // to the bar.
        Intent again = shadowOf(screen).getNextStartedActivity();
        assertEquals(3, new JSONArray(again.getStringExtra("Testet")).length());
        assertEquals(0, again.getIntExtra("progresToAdd", -1));

        // A right answer removes the test and moves on with the bar advanced.
        screen = AppDriver.startScreen(again, klasa);
        answer(screen, true);
        AppDriver.idle(1600);
        assertEquals("Saktë!", ((TextView) AppDriver.popupView(R.id.saktPaSakte)).getText().toString());
        assertEquals(2, AppDriver.prefs("diamonds_shared").getInt("diamonds", 0));
        AppDriver.idle(3000);
        // peek leaves the Intent for follow; the next run no longer holds a test of this kind.
        Intent next = shadowOf(screen).peekNextStartedActivity();
        assertFalse(next.getStringExtra("Testet").contains(klasa));
        // The bar's target width is the width carried over plus the step added; after 1 s the 500
        // ms animation has reached it.
        int to = next.getIntExtra("progressWidth", 0) + next.getIntExtra("progresToAdd", 0);
        assertTrue(next.getIntExtra("progresToAdd", 0) > 0);
        Activity following = AppDriver.follow(screen);
        AppDriver.idle(1000);
        assertEquals(to, following.findViewById(R.id.progressBar).getLayoutParams().width);
    }

    /** Picks the right (or a wrong) answer of the screen's current test as a user would. */
    private static void answer(Activity screen, boolean right) throws Exception {
        Intent intent = screen.getIntent();
        JSONObject test = new JSONArray(intent.getStringExtra("Testet")).getJSONObject(intent.getIntExtra("randomIndex", 0));
        // The first right photo's name is resolved to its drawable id so that the screen's images
        // can be compared with it.
        int photo = screen.getResources().getIdentifier(test.getJSONArray("foto_sakt").getString(0), "drawable", screen.getPackageName());
        if (screen instanceof Qka_Shihni_Ne_Foto) {
            String word = test.getJSONArray("pergjigjja_e_sakte").getString(0);
            for (int id : new int[] {R.id.qka_gjendet_ne_foto_button1, R.id.qka_gjendet_ne_foto_button2, R.id.qka_gjendet_ne_foto_button3}) {
                Button button = screen.findViewById(id);
                // equals(word) == right picks the button with the right word when right is true,
                // and the first other button otherwise.
                if (button.getText().toString().equals(word) == right) {
                    button.performClick();
                    return;
                }
            }
        } else if (screen instanceof Selektoni_foton_e_duhur) {
            int[] photos = {R.id.foto1, R.id.foto2, R.id.foto3, R.id.foto4};
            for (int id : photos) {
                ImageView image = screen.findViewById(id);
                // The click goes to the image's parent rather than to the image itself.
                if ((drawableId(image) == photo) == right) {
                    ((View) image.getParent()).performClick();
                    return;
                }
            }
        } else {
            for (int id : new int[] {R.id.terhiq_foto_1, R.id.terhiq_foto_2, R.id.terhiq_foto_3}) {
                ImageView image = screen.findViewById(id);
                if ((drawableId(image) == photo) == right) {
                    drop((View) image.getParent(), screen.findViewById(R.id.fjalaEsakteTerhiq));
                    return;
                }
            }
        }
        throw new AssertionError("no such answer on " + screen);
    }

    /**
     * Presses on the photo, which starts the drag, and lets it go over the word: the window gets
     * the drag's start, then the drop at the word's centre, then its end, as on a device.
     */
    private static void drop(View photo, View word) {
        // Cleared so that the clip read below can only come from the drag this touch starts.
        ShadowWindowManagerGlobal.clearLastDragClipData();
        long now = SystemClock.uptimeMillis();
        // A press at 10,10 inside the photo; the screen starts its drag from this touch, which the
        // non-null clip then confirms.
        photo.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        ClipData clip = ShadowWindowManagerGlobal.getLastDragClipData();
        assertNotNull("the drag started", clip);
        int[] at = new int[2];
        word.getLocationInWindow(at);
        View window = word.getRootView();
        for (int action : new int[] {DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DROP, DragEvent.ACTION_DRAG_ENDED}) {
            // Only the drop carries the clip data; all three events give the photo as local state
            // and the word's centre in window coordinates.
            window.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action).setLocalState(photo)
                    .setClipDescription(clip.getDescription()).setClipData(action == DragEvent.ACTION_DROP ? clip : null)
                    .setX(at[0] + word.getWidth() / 2f).setY(at[1] + word.getHeight() / 2f).build());
        }
    }

    private static int drawableId(ImageView image) {
        // Gives the drawable resource the image was created from, as Robolectric records it.
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }
}
