/*
 * Plays whole runs over the typing screens through static helpers that TestScreensTest also
 * imports. nextPiece reads from the screen's views what the answer still needs. choice finds a
 * visible button that shows that piece, or one that does not. answerRight taps right choices until
 * nextPiece returns null, and loseTest taps wrong ones count_flower times. The two tests check how
 * a won run ends (rewards, ready flag, hearts left) and how a run ends once all three hearts are
 * lost.
 */
package com.example.meso.Nivelet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.example.meso.AppDriver;
import com.example.meso.Nivelet.Selektoni_Karakteret_Qe_Mungojn.Selektoni_Karakteret_Qe_Mungojn;
import com.example.meso.Nivelet_Activity;
import com.example.meso.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** A level's run over the screens Perkthe_Fjalen, Perkthe_Fjaline and Selektoni_Karakteret_Qe_Mungojn. */
@RunWith(RobolectricTestRunner.class)
public class TestRunTest {

    @Test
    public void aLockedReadyLevelPlayedRightEndsWithItsRewardsOnTheMap() throws Exception {
        Nivelet_Activity map = AppDriver.launchLevelMap();
        Intent run = AppDriver.startLevel(map, 1); // familja: locked, opened with a mjalta (3 -> 2)
        Activity screen = AppDriver.start(run);
        // The run's tests: the loop answers tests - 1 of them and follows each into the next
        // screen, and the last one is answered after the loop.
        int tests = new JSONArray(run.getStringExtra("Testet")).length();
        for (int i = 1; i < tests; i++) {
            answerRight(screen);
            AppDriver.idle(3500);
            screen = AppDriver.follow(screen);
        }
        answerRight(screen);
        // 4500 ms covers the last result popup and the end popup that replaces it.
        AppDriver.idle(4500);
        PopupWindow end = latestPopup();
        assertTrue(end.isShowing());
        end.getContentView().findViewById(R.id.perfundoj).performClick();

        Nivelet_Activity back = (Nivelet_Activity) AppDriver.follow(screen);
        // mjalta is back at 3 after the run, even though opening the level spent one.
        assertEquals("3", ((TextView) back.findViewById(R.id.mjalta_number)).getText().toString());
        assertEquals("2", ((TextView) back.findViewById(R.id.copeza_number)).getText().toString());
        // The default is true, so a key that was never written also fails this check.
        assertFalse(AppDriver.prefs("shared_level").getBoolean("isReady_familjaFillestar", true));
        // hearts_finished_familja is 3 because no life was lost during the run.
        assertEquals(3, AppDriver.prefs("diamonds_shared").getInt("hearts_finished_familja", 0));
    }

    @Test
    public void withNoHeartsLeftTheVideoOfferShowsAndItsBackButtonReturnsToTheMap() throws Exception {
        Activity screen = AppDriver.start(AppDriver.startLevel(AppDriver.launchLevelMap(), 0));
        // hearts counts 2 and then 1, the lives expected after each lost test out of three.
        for (int hearts = 2; hearts > 0; hearts--) {
            loseTest(screen);
            assertEquals(hearts, AppDriver.prefs("diamonds_shared").getInt("diamonds", -1));
            screen = AppDriver.follow(screen); // the lost test stays in the run
        }
        // The third loss brings diamonds to 0, and the offer popup shows instead of a next screen.
        loseTest(screen);
        assertEquals(0, AppDriver.prefs("diamonds_shared").getInt("diamonds", -1));
        PopupWindow offer = latestPopup();
        assertTrue(offer.isShowing());
        offer.getContentView().findViewById(R.id.video_button).performClick(); // the stand-in has no video
        assertEquals(screen.getString(R.string.video_not_loaded), ShadowToast.getTextOfLatestToast());
        offer.getContentView().findViewById(R.id.back_button).performClick();
        assertTrue(AppDriver.follow(screen) instanceof Nivelet_Activity);
    }

    static PopupWindow latestPopup() {
        // Gives the application's most recently shown popup window, whichever screen opened it.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** The piece (letter or word) the answer waits for next, or null when it is whole. */
    static String nextPiece(Activity screen) throws JSONException {
        if (screen instanceof Selektoni_Karakteret_Qe_Mungojn) {
            // On the letters screen, the first empty cell i means letter i of the answer comes
            // next. For the word "abc" with cells "a", "", "c", that letter is "b".
            String word = AppDriver.currentTest(screen).getJSONArray("pergjigjja_e_sakte").getString(0);
            ViewGroup cells = screen.findViewById(R.id.hapsira_karaktereve_duke_dalur);
            for (int i = 0; i < cells.getChildCount(); i++) {
                if (((TextView) cells.getChildAt(i)).getText().length() == 0) {
                    return String.valueOf(word.charAt(i));
                }
            }
            return null;
        }
        // On the other screens, every word of the answer sits in a slot drawn transparent until it
        // is filled. The first transparent slot gives the next word, and a filled slot turns
        // black.
        ViewGroup slots = screen.findViewById(R.id.fjaliaQeDoTeKrijohet);
        for (int i = 0; i < slots.getChildCount(); i++) {
            TextView slot = (TextView) slots.getChildAt(i);
            if (slot.getCurrentTextColor() == Color.TRANSPARENT) {
                return slot.getText().toString();
            }
        }
        return null;
    }

    /** A choice button that shows (or, with right false, does not show) the given piece. */
    static TextView choice(Activity screen, String piece, boolean right) {
        // Letters are chosen from hapsira_karakterece_shtypur and words from wordsContainer.
        ViewGroup choices = screen.findViewById(screen instanceof Selektoni_Karakteret_Qe_Mungojn
                ? R.id.hapsira_karakterece_shtypur : R.id.wordsContainer);
        for (int i = 0; i < choices.getChildCount(); i++) {
            TextView c = (TextView) choices.getChildAt(i);
            // The comparison ignores case. With right false, the first visible choice whose text
            // differs from the piece is returned.
            if (c.getVisibility() == View.VISIBLE && c.getText().toString().equalsIgnoreCase(piece) == right) {
                return c;
            }
        }
        throw new AssertionError("no such choice for " + piece);
    }

    static void tap(View view) {
        view.performClick();
        // Each tap is followed by 800 ms so the screen can react before the next check.
        AppDriver.idle(800);
    }

    static void tapWrong(Activity screen) throws JSONException {
        tap(choice(screen, nextPiece(screen), false));
    }

    static void answerRight(Activity screen) throws JSONException {
        // The loop runs until nextPiece returns null, meaning the answer is complete. The screen
        // then shows its result.
        for (String piece = nextPiece(screen); piece != null; piece = nextPiece(screen)) {
            tap(choice(screen, piece, true));
        }
    }

    /** Taps wrong until the flowers are gone, then waits out the result popup. */
    static void loseTest(Activity screen) throws JSONException {
        // count_flower is read once, and that many wrong taps use up every flower and fail the
        // test.
        for (int flowers = AppDriver.currentTest(screen).getInt("count_flower"); flowers > 0; flowers--) {
            tapWrong(screen);
        }
        // The 3 s wait lets the result popup run its course, so the next screen has been started.
        AppDriver.idle(3000);
    }
}
