/*
 * Checks single screens of level 0 with right and wrong taps, reusing TestRunTest's static helpers
 * to find and tap pieces. oneLetterTest copies the run intent but replaces its Testet with one
 * test from a JSON literal whose answer is the letter I. That test is used for the sound check and
 * the single-blank case. Results are read from the latest popup by resultText, or through
 * AppDriver.popupView by shownResult, which also asserts that a popup is showing. assertImage
 * compares an ImageView's drawable with a drawable looked up by name.
 */
package com.example.meso.Nivelet;

import static com.example.meso.Nivelet.TestRunTest.answerRight;
import static com.example.meso.Nivelet.TestRunTest.choice;
import static com.example.meso.Nivelet.TestRunTest.latestPopup;
import static com.example.meso.Nivelet.TestRunTest.loseTest;
import static com.example.meso.Nivelet.TestRunTest.nextPiece;
import static com.example.meso.Nivelet.TestRunTest.tap;
import static com.example.meso.Nivelet.TestRunTest.tapWrong;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.meso.AppDriver;
import com.example.meso.R;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Right and wrong taps on each of the screens Perkthe_Fjalen, Perkthe_Fjaline, Selektoni_Karakteret_Qe_Mungojn. */
@RunWith(RobolectricTestRunner.class)
public class TestScreensTest {

    @Test
    public void perktheFjalen_aWrongLetterCostsAFlowerAndTheRightWordMovesOnWithTheBarAdvanced() throws Exception {
        Intent run = AppDriver.startLevel(AppDriver.launchLevelMap(), 0);
        Activity screen = AppDriver.startScreen(run, "Perkthe_Fjalen");
        int flowers = AppDriver.currentTest(screen).getInt("count_flower");
        tapWrong(screen);
        // One wrong tap takes one flower, so count_flower 3 expects aaa_flower_2.
        assertImage(screen, R.id.flower_icon, "aaa_flower_" + (flowers - 1));

        answerRight(screen);
        // The popup is read right after the final 800 ms wait that tap adds inside answerRight.
        assertEquals(screen.getString(R.string.pergjigje_e_sakte), resultText());
        AppDriver.idle(3000);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(tests(run) - 1, tests(next));
        // progressWidth is passed on unchanged, and the next screen is expected to add
        // progresToAdd to it itself.
        assertEquals(run.getIntExtra("progressWidth", -1), next.getIntExtra("progressWidth", -2)); // the bar goes on from here
        assertTrue(next.getIntExtra("progresToAdd", 0) > 0);
        Activity nextScreen = AppDriver.start(next);
        AppDriver.idle(1000);
        // The bar's width is the old width plus the step, for example 100 + 50 = 150. The 1000 ms
        // lets the new screen lay out first.
        assertEquals(next.getIntExtra("progressWidth", 0) + next.getIntExtra("progresToAdd", 0),
                nextScreen.findViewById(R.id.progressBar).getWidth());

        Activity one = oneLetterTest(run, "Perkthe_Fjalen");
        one.findViewById(R.id.soundContainerDegjoFjaline).performClick(); // the word's sound plays
        assertTrue(AppDriver.sound(one).isPlaying());
        answerRight(one);
        assertEquals(one.getString(R.string.pergjigje_e_sakte), shownResult());
    }

    @Test
    public void perktheFjaline_theRightWordFillsItsSlotAndWrongOnesLoseTheTestAndAHeartButKeepIt() throws Exception {
        Intent run = AppDriver.startLevel(AppDriver.launchLevelMap(), 0);
        Activity screen = AppDriver.startScreen(run, "Perkthe_Fjaline");
        screen.findViewById(R.id.soundContainerDegjoFjaline).performClick();
        // Tapping the right first word fills slot 0, whose text then turns from transparent to
        // black.
        tap(choice(screen, nextPiece(screen), true));
        ViewGroup slots = screen.findViewById(R.id.fjaliaQeDoTeKrijohet);
        assertEquals(Color.BLACK, ((TextView) slots.getChildAt(0)).getCurrentTextColor());

        loseTest(screen);
        assertEquals(screen.getString(R.string.fjala_gabim), resultText());
        assertEquals(2, AppDriver.prefs("diamonds_shared").getInt("diamonds", -1));
        // The first lost life shows as heart_1 drawn with aaa_life_used.
        assertImage(screen, R.id.heart_1, "aaa_life_used");
        Intent next = shadowOf(screen).getNextStartedActivity();
        // A lost test stays in the run, so the count is unchanged and no progress is added.
        assertEquals(tests(run), tests(next));
        assertEquals(0, next.getIntExtra("progresToAdd", -1));
    }

    @Test
    public void selektoniKarakteret_rightLetterFillsTheBlankWrongCostsAFlowerAndExitAsksThenReturnsToTheMap() throws Exception {
        Intent run = AppDriver.startLevel(AppDriver.launchLevelMap(), 0);
        Activity screen = AppDriver.startScreen(run, "Selektoni_Karakteret_Qe_Mungojn");
        // Counts the empty letter cells before the right tap, so the tap must leave exactly one
        // fewer.
        int blanks = blanks(screen);
        tap(choice(screen, nextPiece(screen), true));
        assertEquals(blanks - 1, blanks(screen));
        int flowers = AppDriver.currentTest(screen).getInt("count_flower");
        tapWrong(screen);
        assertImage(screen, R.id.flower_icon, "aaa_flower_" + (flowers - 1));

        AppDriver.exitToMap(screen);

        Activity one = oneLetterTest(run, "Selektoni_Karakteret_Qe_Mungojn");
        // The answer "I" has a single letter, so the run of one test shows exactly one blank.
        assertEquals(1, blanks(one));
        answerRight(one);
        assertEquals(one.getString(R.string.pergjigje_e_sakte), shownResult());
    }

    /** The screen on a run of one test whose answer is the single letter I. */
    private static Activity oneLetterTest(Intent run, String klasa) {
        // randomIndex 0 points at the only test in the list. The JSON gives a known answer "I", a
        // wrong option "xy", three flowers and a sound for the word.
        Intent one = new Intent(run).putExtra("randomIndex", 0).putExtra("Testet", "[{\"klasa\": \"" + klasa
                + "\", \"pyetja\": [\"unë\"], \"pergjigjja_e_sakte\": [\"I\"], \"pergjigjja_e_pasakt\": [\"xy\"], \"count_flower\": 3, \"sound_sakt\": [\"familja_babai\"]}]");
        // The class name is built the same way as the next screen's in the run, the package and
        // the class both named by klasa.
        return AppDriver.start(one.setClassName(RuntimeEnvironment.getApplication(), "com.example.meso.Nivelet." + klasa + "." + klasa));
    }

    /** The text of the result popup that is showing now. */
    private static String shownResult() {
        TextView text = (TextView) AppDriver.popupView(R.id.saktPaSakte);
        assertNotNull("no result popup", text);
        return text.getText().toString();
    }

    private static int blanks(Activity screen) {
        ViewGroup cells = screen.findViewById(R.id.hapsira_karaktereve_duke_dalur);
        int blanks = 0;
        for (int i = 0; i < cells.getChildCount(); i++) {
            // Only cells with empty text count as blanks.
            blanks += ((TextView) cells.getChildAt(i)).getText().length() == 0 ? 1 : 0;
        }
        return blanks;
    }

    private static int tests(Intent intent) throws Exception {
        return new JSONArray(intent.getStringExtra("Testet")).length();
    }

    private static String resultText() {
        return ((TextView) latestPopup().getContentView().findViewById(R.id.saktPaSakte)).getText().toString();
    }

    private static void assertImage(Activity screen, int id, String drawable) {
        int expected = screen.getResources().getIdentifier(drawable, "drawable", screen.getPackageName());
        // The drawable's name is the assertion message. If no drawable has that name,
        // getIdentifier returns 0 and the comparison fails.
        assertEquals(drawable, expected, shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId());
    }
}
