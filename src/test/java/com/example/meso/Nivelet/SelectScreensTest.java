/*
 * Plays the four select screens of levels 2 and 3 under Robolectric. Each screen starts from the
 * run intent the map returns, is answered wrong, then right, and is finally left with exitToMap.
 * The helpers wordButton, pairButton and answerParashtesen find the buttons to tap by reading the
 * current test's JSON (pergjigjja_e_sakte, pergjigjja_e_pasakt, count_flower) and the views' texts
 * and tags. expectResult checks what every answer shares: the popup text, the life count, and the
 * intent for the next test built from the Testet list. Because expectResult always expects exactly
 * 2 diamonds, each test must answer wrong exactly once before it answers right.
 */
package com.example.meso.Nivelet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.example.meso.AppDriver;
import com.example.meso.Nivelet_Activity;
import com.example.meso.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Levels 2 (ushqimi) and 3 (ngjyrat) from the map: each select screen answered wrong, then right, then left. */
@RunWith(RobolectricTestRunner.class)
public class SelectScreensTest {

    @Test
    public void selektoFjaletEduhur() throws Exception {
        Intent map = AppDriver.startLevel(AppDriver.launchLevelMap(), 2);
        Activity a = AppDriver.startScreen(map, "Selekto_Fjalet_Eduhur");
        JSONObject t = AppDriver.currentTest(a);
        // Each wrong word costs a flower; the last one fails the test, and one more tapped 550 ms
        // later (the words are enabled again), before that check has run, changes nothing.
        for (int i = 0; i <= t.getInt("count_flower"); i++) {
            // wordButton is asked again on each pass, so every tap takes the first shown,
            // unselected wrong word at that moment. With count_flower 3, i runs 0..3, which makes
            // four taps.
            wordButton(a, t, false).performClick();
            AppDriver.idle(550);
        }
        expectResult(a, false);
        AppDriver.idle(1000);
        // expectResult has already taken the one started activity off the queue, so null here
        // proves that the extra tap started no second run.
        assertNull(shadowOf(a).getNextStartedActivity());
        // The extra wrong tap cost no second life, so the count is still 2.
        assertEquals(2, AppDriver.prefs("diamonds_shared").getInt("diamonds", 0));
        // The same map intent is reused, so this screen gets the run's original Testet and not the
        // shortened list.
        a = AppDriver.startScreen(map, "Selekto_Fjalet_Eduhur");
        // The right words 550 ms apart: the last two are both tapped before the first one's check.
        for (View b; (b = wordButton(a, AppDriver.currentTest(a), true)) != null; AppDriver.idle(550)) {
            // currentTest is read again on every pass, and the loop ends when wordButton returns
            // null because no shown, unselected right word is left.
            b.performClick();
        }
        // The level's last test left is answered right: the end popup leads back to the map.
        Intent next = expectResult(a, true);
        // The extra second gives the late taps' checks time to run, so a duplicate result popup
        // would be showing by the next line.
        AppDriver.idle(1000);
        assertNull("this test ended twice", AppDriver.popupView(R.id.perfundoj));
        // answerParashtesen is used on this screen, so the one test left in the run must be a
        // Selekto_Parashtesen_e_Sakte screen.
        Activity last = AppDriver.start(next);
        answerParashtesen(last, true);
        // 4.1 s covers the result popup's wait and the showing of the end popup that holds
        // perfundoj.
        AppDriver.idle(4100);
        AppDriver.popupView(R.id.perfundoj).performClick();
        assertEquals(Nivelet_Activity.class.getName(), shadowOf(last).getNextStartedActivity().getComponent().getClassName());
        // Replays the screen from the untouched map intent, only to check that exitToMap works
        // from it.
        AppDriver.exitToMap(AppDriver.startScreen(map, "Selekto_Fjalet_Eduhur"));
    }

    @Test
    public void selektoParashtesenESakte() throws Exception {
        Intent map = AppDriver.startLevel(AppDriver.launchLevelMap(), 2);
        Activity a = AppDriver.startScreen(map, "Selekto_Parashtesen_e_Sakte");
        answerParashtesen(a, false);
        expectResult(a, false);
        a = AppDriver.startScreen(map, "Selekto_Parashtesen_e_Sakte");
        answerParashtesen(a, true);
        expectResult(a, true);
        AppDriver.exitToMap(AppDriver.startScreen(map, "Selekto_Parashtesen_e_Sakte"));
    }

    @Test
    public void selektoTeNjejtat() throws Exception {
        Intent map = AppDriver.startLevel(AppDriver.launchLevelMap(), 3);
        Activity a = AppDriver.startScreen(map, "Selekto_te_njejtat");
        JSONObject t = AppDriver.currentTest(a);
        JSONArray shqip = t.getJSONArray("pyetja");
        JSONArray anglisht = t.getJSONArray("pergjigjja_e_pasakt");
        // Each pass pairs pyetja[0] with pergjigjja_e_pasakt[1], a mismatch that costs one flower,
        // so count_flower passes use up every flower.
        for (int i = 0; i < t.getInt("count_flower"); i++) {
            pairButton(a, shqip.getString(0)).performClick();
            pairButton(a, anglisht.getString(1)).performClick();
            AppDriver.idle(500);
        }
        expectResult(a, false);
        a = AppDriver.startScreen(map, "Selekto_te_njejtat");
        // The right answer pairs index i with index i, so the test relies on the two arrays being
        // aligned and on index 1 not matching index 0.
        for (int i = 0; i < shqip.length(); i++) {
            pairButton(a, shqip.getString(i)).performClick();
            pairButton(a, anglisht.getString(i)).performClick();
            AppDriver.idle(500);
        }
        expectResult(a, true);
        AppDriver.exitToMap(AppDriver.startScreen(map, "Selekto_te_njejtat"));
    }

    @Test
    public void selektoniTrueFalse() throws Exception {
        Intent map = AppDriver.startLevel(AppDriver.launchLevelMap(), 3);
        for (boolean right : new boolean[] {false, true}) {
            Activity a = AppDriver.startScreen(map, "Selektoni_True_False");
            // fjala_huaj shows the word to be judged. It counts as a true statement when it equals
            // pergjigjja_e_sakte[0], ignoring case.
            String shown = ((TextView) a.findViewById(R.id.fjala_huaj)).getText().toString();
            boolean isTrue = shown.equalsIgnoreCase(AppDriver.currentTest(a).getJSONArray("pergjigjja_e_sakte").getString(0));
            // A right answer taps butoni_sakt for a true statement and butoni_pasakt for a false
            // one. For a wrong answer it is the other way round, for example a true statement gets
            // butoni_pasakt.
            a.findViewById(isTrue == right ? R.id.butoni_sakt : R.id.butoni_pasakt).performClick();
            expectResult(a, right);
        }
        AppDriver.exitToMap(AppDriver.startScreen(map, "Selektoni_True_False"));
    }

    /** The result popup says right or wrong (a wrong answer costs a life); 3 s later the next test starts. */
    private static Intent expectResult(Activity a, boolean right) throws Exception {
        // The 600 ms lets the answer's check run and the result popup appear before anything is
        // read.
        AppDriver.idle(600);
        // Every test answers wrong first: that costs one life of the map's three, a right answer none.
        assertEquals(2, a.getSharedPreferences("diamonds_shared", Context.MODE_PRIVATE).getInt("diamonds", 0));
        TextView said = (TextView) AppDriver.popupView(R.id.saktPaSakte);
        assertEquals(a.getString(right ? R.string.pergjigje_e_sakte : R.string.fjala_gabim), said.getText().toString());
        AppDriver.idle(3000);
        Intent next = shadowOf(a).getNextStartedActivity();
        // before is the Testet of the screen's own intent. A right answer removes one test (4
        // becomes 3), while a wrong one keeps the list so the test can be played again.
        int before = new JSONArray(a.getIntent().getStringExtra("Testet")).length();
        JSONArray left = new JSONArray(next.getStringExtra("Testet"));
        assertEquals(right ? before - 1 : before, left.length());
        // A missing progresToAdd reads as -1, which counts as no progress.
        assertEquals(right, next.getIntExtra("progresToAdd", -1) > 0);
        // randomIndex points into the new, shorter list. Its klasa names both the package and the
        // class, so klasa X gives com.example.meso.Nivelet.X.X.
        String klasa = left.getJSONObject(next.getIntExtra("randomIndex", -1)).getString("klasa");
        assertEquals("com.example.meso.Nivelet." + klasa + "." + klasa, next.getComponent().getClassName());
        return next;
    }

    /** A shown, unselected word button of Selekto_Fjalet_Eduhur whose word is (or is not) in the group. */
    private static View wordButton(Activity a, JSONObject t, boolean inGroup) throws Exception {
        // The group is the JSON text of the array. Words are matched with their quotes so that a
        // word cannot match inside a longer one, for example "ab" inside "abc".
        String group = t.getJSONArray("pergjigjja_e_sakte").toString();
        for (int n = 1; n <= 8; n++) {
            // The buttons selekto_fjalet_button1 to selekto_fjalet_button8 are looked up by
            // resource name.
            int id = a.getResources().getIdentifier("selekto_fjalet_button" + n, "id", a.getPackageName());
            View b = a.findViewById(id);
            // Each button is expected to be a ViewGroup whose first child is the TextView holding
            // the word.
            String word = ((TextView) ((ViewGroup) b).getChildAt(0)).getText().toString();
            if (b.getVisibility() == View.VISIBLE && !b.isSelected() && group.contains("\"" + word + "\"") == inGroup) {
                return b;
            }
        }
        // Returning null is what ends the tapping loop in selektoFjaletEduhur.
        return null;
    }

    /**
     * Searches rows lineari1 to lineari4 for a child whose text equals the word exactly, and fails
     * the test with that word if none does.
     */
    private static View pairButton(Activity a, String word) {
        for (int row : new int[] {R.id.lineari1, R.id.lineari2, R.id.lineari3, R.id.lineari4}) {
            ViewGroup g = a.findViewById(row);
            for (int i = 0; i < g.getChildCount(); i++) {
                if (((TextView) g.getChildAt(i)).getText().toString().equals(word)) {
                    return g.getChildAt(i);
                }
            }
        }
        throw new AssertionError("no button " + word);
    }

    /** Ticks each word's prefix (the first word's wrong one if not right), then Vazhdo. */
    private static void answerParashtesen(Activity a, boolean right) {
        int[] words = {R.id.fjala_1, R.id.fjala_2, R.id.fjala_3};
        for (int w = 0; w < 3; w++) {
            // The tag of each fjala view holds its correct prefix. String.equals compares the tag
            // by value, so the tag must be a String to match.
            Object prefix = a.findViewById(words[w]).getTag();
            for (int k = 1; k <= 3; k++) {
                // Word w owns the boxes opsioni_(3w+1) to opsioni_(3w+3), so w = 1 uses opsioni_4
                // to opsioni_6.
                int id = a.getResources().getIdentifier("opsioni_" + (w * 3 + k), "id", a.getPackageName());
                CheckBox box = a.findViewById(id);
                // When right is true it ticks the box that equals the tag. When right is false,
                // word 0 ticks its first box that does not equal the tag, while words 1 and 2
                // still tick their correct box, so exactly one choice is wrong.
                if (box.getText().toString().equals(prefix) == (right || w > 0)) {
                    box.performClick();
                    break;
                }
            }
        }
        a.findViewById(R.id.vazhdo).performClick();
    }
}
