/*
 * Drives the app under Robolectric into the word list of level NUMRAT, at a saved Avancuar
 * difficulty. It goes through the level map's dialog, then checks the list against numrat.json.
 * The expected tests are the level's fillestar, mesatar and avancuar arrays joined in that order,
 * and page i must explain test i. Along the way it checks page and dot counts, that a second sound
 * tap ends the earlier player, the button labels and a back-and-forth step, and that finishing and
 * destroying the list release its last player.
 */
package com.example.meso.Nivelet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowDialog.getLatestDialog;

import android.app.Activity;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.example.meso.AppDriver;
import com.example.meso.Nivelet.Meso_Fjalet_E_Testit.Meso_Fjalet_E_Testit;
import com.example.meso.Nivelet_Activity;
import com.example.meso.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The word list of a level, opened from the level map and paged through to the end. */
@RunWith(RobolectricTestRunner.class)
public class WordListTest {
    /**
     * The index handed to AppDriver.levelButton; the expectations below read numrat.json, so the
     * level this picks must be the one built from that file.
     */
    private static final int NUMRAT = 5;

    @Test
    public void pagesThroughEveryTestOfTheLevelAndFinishes() throws Exception {
        // Written with commit, which writes synchronously, before the map is launched, so the map
        // and the list it opens already see this difficulty.
        AppDriver.prefs("shared_level").edit().putString("Activity_string", "Avancuar").commit();
        Nivelet_Activity map = AppDriver.launchLevelMap();
        AppDriver.levelButton(map, NUMRAT).performClick();
        getLatestDialog().findViewById(R.id.seeTestButton).performClick();
        Activity list = AppDriver.follow(map);
        assertTrue(list instanceof Meso_Fjalet_E_Testit);

        // Avancuar lists the fillestar, mesatar and avancuar tests in that order.
        JSONObject level = new JSONObject(AppDriver.asset("numrat.json"));
        // Page i is expected to show tests[i], so the arrays must be appended in exactly this
        // order.
        JSONArray tests = new JSONArray();
        for (String part : new String[] {"fillestar", "mesatar", "avancuar"}) {
            for (int i = 0; i < level.getJSONArray(part).length(); i++) {
                tests.put(level.getJSONArray(part).get(i));
            }
        }
        ViewPager pager = list.findViewById(R.id.slideViewPapaer);
        LinearLayout dots = list.findViewById(R.id.dotsLayout);
        Button next = list.findViewById(R.id.nextBtn);
        Button previous = list.findViewById(R.id.prevBtn);
        assertEquals(tests.length(), pager.getAdapter().getCount());
        assertEquals(tests.length(), dots.getChildCount());
        // findViewById returns the first play button among the pager's children, which may belong
        // to any page the pager holds, not only the current one.
        pager.findViewById(R.id.play_sound_image).performClick();
        MediaPlayer first = AppDriver.sound(pager.getAdapter()); // the player of the latest sound tap
        pager.findViewById(R.id.play_sound_image).performClick();
        AppDriver.idle(1000);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState()); // each tap releases the previous player

        for (int page = 0; page < tests.length(); page++) {
            JSONObject test = tests.getJSONObject(page);
            assertEquals(page, pager.getCurrentItem());
            assertEquals(Color.parseColor("#FFB3B2B2"), ((TextView) dots.getChildAt(page)).getCurrentTextColor());
            String kind = test.getString("klasa");
            // The sentence is looked up by resource name from the test's klasa: a klasa K reads
            // the string K_p1.
            String sentence = list.getString(list.getResources().getIdentifier(kind + "_p1", "string", list.getPackageName()));
            // explains searches every page the pager holds, so a neighbouring page with the same
            // sentence and word would also pass.
            assertTrue(kind, explains(pager, sentence, test.getString("perkthimi")));
            if (page > 0 && page < tests.length() - 1) {
                assertEquals(list.getString(R.string.next_test), next.getText().toString());
                assertEquals(list.getString(R.string.previus_test), previous.getText().toString());
            }
            // At page 1 it steps back to 0 and forward to 1 again, so the click below still moves
            // to page 2 and the loop index stays in step with the pager.
            if (page == 1) {
                previous.performClick();
                AppDriver.idle(1000);
                assertEquals(0, pager.getCurrentItem());
                next.performClick();
                AppDriver.idle(1000);
            }
            if (page < tests.length() - 1) {
                next.performClick();
                AppDriver.idle(1000);
            }
        }
        assertEquals(list.getString(R.string.finish_test), next.getText().toString());
        next.performClick();
        assertTrue(list.isFinishing());
        MediaPlayer last = AppDriver.sound(pager.getAdapter());
        AppDriver.destroy(list);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(last).getState());
    }

    /** Whether a page the pager holds now explains the word with its kind's sentence. */
    private static boolean explains(ViewPager pager, String sentence, String word) {
        // Walks only the pages the pager has attached, not the whole adapter, and expects each to
        // hold a shpjegimi TextView; a page matches when its text begins with the sentence and
        // also contains the word.
        for (int i = 0; i < pager.getChildCount(); i++) {
            String shown = ((TextView) ((ViewGroup) pager.getChildAt(i)).findViewById(R.id.shpjegimi)).getText().toString();
            if (shown.startsWith(sentence) && shown.contains(word)) {
                return true;
            }
        }
        return false;
    }
}
