/*
 * Plays level 4 under Robolectric through its three word screens. Each screen is started by
 * AppDriver.startScreen from the one intent that starting level 4 on the map returns, so every
 * attempt begins from the same run of three tests. Answers are given by tapping or touch-dragging
 * the word with a given text. Each outcome is read back from the result popup, the heart or flower
 * image, and, through movesOn, the intent of the following test. The last test answers whatever
 * screen comes first right three times and expects the end popup to lead back to the map.
 */
package com.example.meso.Nivelet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.meso.AppDriver;
import com.example.meso.Nivelet.Cila_Fjale_Eshte_Vendosur_Gabim.Cila_Fjale_Eshte_Vendosur_Gabim;
import com.example.meso.Nivelet.Selektoni_fjalen_nga_teksti.Selektoni_fjalen_nga_teksti;
import com.example.meso.Nivelet_Activity;
import com.example.meso.R;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Level 4 (kafshet), Fillestar: one test of each of the three word screens, reached from the map. */
@RunWith(RobolectricTestRunner.class)
public class WordScreensTest {
    /**
     * Screen names handed to AppDriver.startScreen; S and C name the imported screen classes, V
     * the drag screen that answerRight reaches in its last branch.
     */
    private static final String S = "Selektoni_fjalen_nga_teksti", C = "Cila_Fjale_Eshte_Vendosur_Gabim",
            V = "Vendos_Fjalen_Ne_Vendin_E_Duhur";

    @Test
    public void selektoniFjalen() throws Exception {
        Intent run = openLevel();
        AppDriver.exitToMap(AppDriver.startScreen(run, S));

        Activity wrong = AppDriver.startScreen(run, S);
        word(wrong, "dog").performClick();
        AppDriver.idle(1600);
        assertEquals("Gabim!", resultText());
        assertEquals(R.drawable.aaa_life_used, imageOf(wrong, R.id.heart_1));
        // A wrong answer keeps the test and adds no progress.
        movesOn(wrong, 3, false);

        Activity right = AppDriver.startScreen(run, S);
        word(right, "cat").performClick();
        AppDriver.idle(600);
        assertEquals("Saktë!", resultText());
        movesOn(right, 2, true);
    }

    @Test
    public void cilaFjaleEshteGabim() throws Exception {
        Intent run = openLevel();
        AppDriver.exitToMap(AppDriver.startScreen(run, C));

        Activity screen = AppDriver.startScreen(run, C);
        // The screen starts with three flowers; a wrong tap takes one but, while flowers remain,
        // leaves the test open for another try.
        assertEquals(R.drawable.aaa_flower_3, imageOf(screen, R.id.flower_icon));
        word(screen, "fish").performClick();
        assertEquals(R.drawable.aaa_flower_2, imageOf(screen, R.id.flower_icon));
        AppDriver.idle(600);
        word(screen, "sky").performClick();
        AppDriver.idle(600);
        assertEquals("Saktë!", resultText());
        movesOn(screen, 2, true);

        // Out of flowers: the test is failed and costs a life.
        screen = AppDriver.startScreen(run, C);
        // Three wrong taps take the flowers from 3 to 0, and the third ends the test as failed.
        for (String w : new String[] {"The", "swims", "in"}) {
            word(screen, w).performClick();
            AppDriver.idle(600);
        }
        assertEquals("Gabim!", resultText());
        assertEquals(R.drawable.aaa_flower_0, imageOf(screen, R.id.flower_icon));
        movesOn(screen, 3, false);
    }

    @Test
    public void vendosFjalenMeTerheqje() throws Exception {
        Intent run = openLevel();
        Activity screen = AppDriver.startScreen(run, V);
        drag(screen, "dog");
        AppDriver.idle(600);
        AppDriver.exitToMap(screen); // while the result shows: the run stops there
        // 3000 ms covers the 3 s after the result popup at which the next test would start, so a
        // null next activity shows that leaving for the map cancelled it.
        AppDriver.idle(3000);
        assertNull(shadowOf(screen).getNextStartedActivity());

        screen = AppDriver.startScreen(run, V);
        assertEquals("Qeni ha mish", ((TextView) screen.findViewById(R.id.perkthimi_textview)).getText().toString());
        drag(screen, "cat");
        assertEquals(R.drawable.aaa_flower_2, imageOf(screen, R.id.flower_icon));
        AppDriver.idle(600);
        drag(screen, "dog");
        AppDriver.idle(600);
        assertEquals("Saktë!", resultText());
        movesOn(screen, 2, true);
    }

    @Test
    public void rightAnswersEndTheLevelInTheEndPopup() throws Exception {
        // Starts whichever test the run puts first; answerRight picks the right answer by the
        // screen's type.
        Activity screen = AppDriver.start(openLevel());
        // left counts the tests still to answer: after each of the first two the next screen is
        // followed, and after the third only the end popup comes.
        for (int left = 3; left > 0; left--) {
            answerRight(screen);
            // The result popup shows after 500 ms and the next test (or the end popup) 3 s later.
            AppDriver.idle(600);
            AppDriver.idle(3000);
            if (left > 1) {
                screen = AppDriver.follow(screen);
            }
        }
        AppDriver.idle(600);
        View done = AppDriver.popupView(R.id.perfundoj);
        assertNotNull("end popup", done);
        done.performClick();
        assertEquals(Nivelet_Activity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    /** From the map: tap the locked level 4 and Start, which spends a mjalta. */
    private static Intent openLevel() {
        Nivelet_Activity map = AppDriver.launchLevelMap();
        Intent run = AppDriver.startLevel(map, 4);
        // startLevel gives null when the level could not start, which fails the test here.
        assertNotNull("level 4 did not start", run);
        return run;
    }

    /**
     * The right words, cat, sky and dog, must match level 4's Fillestar data; any screen that is
     * neither of the first two types is answered by a drag.
     */
    private static void answerRight(Activity screen) throws Exception {
        if (screen instanceof Selektoni_fjalen_nga_teksti) {
            word(screen, "cat").performClick();
        } else if (screen instanceof Cila_Fjale_Eshte_Vendosur_Gabim) {
            word(screen, "sky").performClick();
        } else {
            drag(screen, "dog");
        }
    }

    /** After the result popup: the next test starts with the remaining tests and the bar grown (or not). */
    private static void movesOn(Activity screen, int testsLeft, boolean advanced) throws Exception {
        // By the end of this wait the screen must have finished and started the next test, whose
        // Testet extra is a JSON array of the tests still to play.
        AppDriver.idle(3000);
        assertTrue(screen.isFinishing());
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(testsLeft, new JSONArray(next.getStringExtra("Testet")).length());
        // Missing extras read as 0, so no progresToAdd counts as not advanced; with progressWidth
        // 120 and progresToAdd 40 the next bar must be 160 wide.
        int from = next.getIntExtra("progressWidth", 0), step = next.getIntExtra("progresToAdd", 0);
        assertEquals(advanced, step > 0);
        Activity following = AppDriver.start(next);
        AppDriver.idle(800);
        assertEquals(from + step, following.findViewById(R.id.progressBar).getLayoutParams().width);
    }

    /** The shown word (button, tile or draggable word) with exactly this text. */
    private static TextView word(Activity screen, String text) {
        TextView found = find(screen.getWindow().getDecorView(), text);
        assertNotNull(text, found);
        return found;
    }

    /**
     * Depth-first in child order, returning the first shown TextView, Buttons included, whose text
     * equals the given text exactly; isShown also skips views under a hidden parent.
     */
    private static TextView find(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Drags the word by touch onto the sentence's empty slot, as a finger would. */
    private static void drag(Activity screen, String text) {
        AppDriver.idle(20);
        View word = word(screen, text);
        ViewGroup sentence = screen.findViewById(R.id.fjaliaQeDoTeKrijohet);
        // The slot is the last child of the sentence whose text is empty, since the loop does not
        // stop at the first one.
        View slot = null;
        for (int i = 0; i < sentence.getChildCount(); i++) {
            if (((TextView) sentence.getChildAt(i)).getText().length() == 0) {
                slot = sentence.getChildAt(i);
            }
        }
        int[] w = new int[2], s = new int[2];
        word.getLocationInWindow(w);
        slot.getLocationInWindow(s);
        float x = w[0] + word.getWidth() / 2f, y = w[1] + word.getHeight() / 2f;
        // The word follows the finger 50 dp higher.
        float lift = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, screen.getResources().getDisplayMetrics());
        // The finger ends 50 dp below the slot's top-left and 10 px in: at density 2 a slot at
        // (300, 400) takes the finger to (310, 500).
        float toX = s[0] + 10, toY = s[1] + lift;
        touch(screen, MotionEvent.ACTION_DOWN, x, y);
        touch(screen, MotionEvent.ACTION_MOVE, toX, toY);
        AppDriver.idle(20);
        touch(screen, MotionEvent.ACTION_UP, toX, toY);
    }

    /**
     * Each event takes the current uptime as both down and event time; dispatchTouchEvent has
     * returned before recycle, so the event goes back to the pool at once.
     */
    private static void touch(Activity screen, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        screen.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * Robolectric's shadow records the resource a drawable was created from, so the result
     * compares directly with R.drawable ids.
     */
    private static int imageOf(Activity screen, int id) {
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static String resultText() {
        View text = AppDriver.popupView(R.id.saktPaSakte);
        assertNotNull("result popup", text);
        return ((TextView) text).getText().toString();
    }
}
