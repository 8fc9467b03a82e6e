/*
 * Plays level 6's listening and speaking screens under Robolectric. Every test starts from the run
 * intent that openLevel gets from the map, and media volume is set through the shadow
 * AudioManager. answerRight picks how to answer from the screen's type: it taps the frame whose
 * tag matches the right sound, taps the sentence's words in order, or returns the right text as a
 * speech-recognizer result through say. assertNext checks the result popup and the intent that
 * carries the tests left. Lives are read from diamonds_shared, and the level's counters from
 * toolbar_memory.
 */
package com.example.meso.Nivelet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.meso.AppDriver;
import com.example.meso.Nivelet_Activity;
import com.example.meso.R;
import com.example.meso.Nivelet.Degjo_Fjaline_Dhe_Gjej_Kuptimin_E_Sakte.Degjo_Fjaline_Dhe_Gjej_Kuptimin_E_Sakte;
import com.example.meso.Nivelet.Krahaso_zerin.Krahaso_zerin;
import com.example.meso.Nivelet.Krijo_Fjaline_Qe_e_Degjon.Krijo_Fjaline_Qe_e_Degjon;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/** Level 6 (shtepia) played from the map on the screens that listen and speak. */
@RunWith(RobolectricTestRunner.class)
public class SoundScreensTest {
    /**
     * The run intent for level 6. openLevel rebuilds it before every test, so each test starts
     * with the level's three tests.
     */
    private Intent fromMap;

    @Before
    public void openLevel() {
        // krahasoZerin drops the volume to 1 to bring up the hint and then sets it back to 7.
        volume(7); // the device's part: a normal media volume
        fromMap = AppDriver.startLevel(AppDriver.launchLevelMap(), 6); // locked: spends a mjalta
        // mjalta_fillestar falling to 2 shows that opening the locked level spent one.
        assertEquals(2, AppDriver.prefs("toolbar_memory").getInt("mjalta_fillestar", 0));
    }

    @Test
    public void degjoFjaline() throws Exception {
        Activity screen = AppDriver.startScreen(fromMap, "Degjo_Fjaline_Dhe_Gjej_Kuptimin_E_Sakte");
        assertEquals("Dera është e hapur", text(screen, R.id.pergjigja));
        // Chooses a frame that does not play the sentence shown, which is a wrong pick.
        choose(screen, "shtepia_the_window_is_open");
        screen.findViewById(R.id.nextButton).performClick();
        // A wrong pick keeps all 3 tests in the run, and a right one later leaves 2.
        assertNext(screen, "Gabim!", 3, false);
        assertEquals(2, AppDriver.prefs("diamonds_shared").getInt("diamonds", 0)); // a wrong pick costs a life

        screen = AppDriver.startScreen(fromMap, "Degjo_Fjaline_Dhe_Gjej_Kuptimin_E_Sakte");
        answerRight(screen);
        assertNext(screen, "Saktë!", 2, true);
        screen = AppDriver.startScreen(fromMap, "Degjo_Fjaline_Dhe_Gjej_Kuptimin_E_Sakte");
        answerRight(screen);
        // After 1600 ms the result popup is showing, and the screen is left while the popup is
        // still up.
        AppDriver.idle(1600);
        AppDriver.exitToMap(screen); // while the result shows: the run stops there
        AppDriver.idle(3000);
        // The 3 s that would have started the next test pass, and no activity is started.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void krijoFjaline() throws Exception {
        Activity screen = AppDriver.startScreen(fromMap, "Krijo_Fjaline_Qe_e_Degjon");
        screen.findViewById(R.id.soundContainerDegjoFjaline).performClick();
        word(screen, "dhoma").performClick(); // a wrong word costs a flower, not the test
        AppDriver.idle(800);
        // The wrong word lowers the flower icon to aaa_flower_2.
        assertEquals(R.drawable.aaa_flower_2, flowerShown(screen));
        answerRight(screen);
        // All 3 lives remain, because a wrong word here cost only a flower and the test was then
        // won.
        assertEquals(3, AppDriver.prefs("diamonds_shared").getInt("diamonds", 0));
        assertNext(screen, "Saktë!", 2, true);
        AppDriver.exitToMap(AppDriver.startScreen(fromMap, "Krijo_Fjaline_Qe_e_Degjon"));
    }

    @Test
    public void krahasoZerin() throws Exception {
        Activity screen = AppDriver.startScreen(fromMap, "Krahaso_zerin");
        // play_sound_text shows the word the user has to say.
        assertEquals("door", text(screen, R.id.play_sound_text));
        volume(1);
        ShadowToast.reset();
        ((ViewGroup) screen.findViewById(R.id.play_sound_text).getParent()).performClick();
        assertNotNull("low volume shows the hint", ShadowToast.getLatestToast());
        volume(7);
        say(screen, "floor");
        // The first miss lowers the flower icon to aaa_flower_2.
        assertEquals(R.drawable.aaa_flower_2, flowerShown(screen));
        say(screen, "flour");
        say(screen, "flower"); // the third miss spends the last flower and fails the test
        assertNext(screen, "Gabim!", 3, false);
        assertEquals(2, AppDriver.prefs("diamonds_shared").getInt("diamonds", 0));

        screen = AppDriver.startScreen(fromMap, "Krahaso_zerin");
        answerRight(screen);
        assertNext(screen, "Saktë!", 2, true);
        AppDriver.exitToMap(AppDriver.startScreen(fromMap, "Krahaso_zerin"));
    }

    @Test
    public void wholeLevelEndsWithTheRewardAndTheMap() throws Exception {
        Activity screen = AppDriver.start(fromMap);
        // left takes the values 3 and 2, so the loop answers two tests and follows each into the
        // next screen. The third test is answered after the loop, where the end popup appears
        // instead of a next screen.
        for (int left = 3; left > 1; left--) {
            answerRight(screen);
            // 5000 ms covers the result popup and the start of the next screen.
            AppDriver.idle(5000);
            screen = AppDriver.follow(screen);
        }
        answerRight(screen);
        AppDriver.idle(5500);
        View perfundoj = AppDriver.popupView(R.id.perfundoj);
        assertNotNull("end popup", perfundoj);
        perfundoj.performClick();
        assertTrue(AppDriver.follow(screen) instanceof Nivelet_Activity);
        // After the reward, mjalta_fillestar is back at 3 (it was 2 after opening) and
        // copeza_fillestar is 2.
        assertEquals(3, AppDriver.prefs("toolbar_memory").getInt("mjalta_fillestar", 0));
        assertEquals(2, AppDriver.prefs("toolbar_memory").getInt("copeza_fillestar", 0));
    }

    /** Answers the screen's current test right, as a user who heard it would. */
    private static void answerRight(Activity screen) throws Exception {
        if (screen instanceof Degjo_Fjaline_Dhe_Gjej_Kuptimin_E_Sakte) {
            // The tag of nextButton holds the name of the right sound, and choose selects the
            // frame that carries that tag.
            choose(screen, (String) screen.findViewById(R.id.nextButton).getTag());
            screen.findViewById(R.id.nextButton).performClick();
        } else if (screen instanceof Krijo_Fjaline_Qe_e_Degjon) {
            // pergjigjja_e_sakte[0] is split on spaces, and each word is tapped in order with 600
            // ms between taps.
            for (String w : AppDriver.currentTest(screen).getJSONArray("pergjigjja_e_sakte").getString(0).split(" ")) {
                word(screen, w).performClick();
                AppDriver.idle(600);
            }
        } else {
            // The remaining screen, Krahaso_zerin, is given the right text as the recognizer's
            // result.
            say(screen, AppDriver.currentTest(screen).getJSONArray("pergjigjja_e_sakte").getString(0));
        }
    }

    /** Taps the sound frame with the given sound (it plays), which selects it. */
    private static void choose(Activity screen, String sound) {
        // Only the four frames image1 to image4 are searched. The test fails if none of them
        // carries the sound.
        for (int id : new int[] {R.id.image1, R.id.image2, R.id.image3, R.id.image4}) {
            if (sound.equals(screen.findViewById(id).getTag())) {
                screen.findViewById(id).performClick();
                return;
            }
        }
        throw new AssertionError("no frame plays " + sound);
    }

    private static View word(Activity screen, String text) {
        ViewGroup words = screen.findViewById(R.id.wordsContainer);
        for (int i = 0; i < words.getChildCount(); i++) {
            TextView t = (TextView) words.getChildAt(i);
            // Hidden words are skipped, and the first visible word with the exact text is
            // returned.
            if (t.getVisibility() == View.VISIBLE && t.getText().toString().equals(text)) {
                return t;
            }
        }
        throw new AssertionError("no word " + text);
    }

    /** Taps the microphone; the recognizer hands back what was said. */
    private static void say(Activity screen, String said) {
        screen.findViewById(R.id.record_sound).performClick();
        // The microphone click must start an activity for a result. This takes that request and
        // checks that it asks for speech recognition.
        ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.intent.getAction());
        ArrayList<String> results = new ArrayList<>();
        results.add(said);
        // Hands back a single recognized phrase, the one given, as the recognizer's result.
        shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, results));
        // The 100 ms lets the screen handle the result before the caller checks anything.
        AppDriver.idle(100);
    }

    /** The result popup says the verdict, then the run moves on with the level's tests left. */
    private static void assertNext(Activity screen, String verdict, int testsLeft, boolean progressed) throws Exception {
        AppDriver.idle(1600);
        assertEquals(verdict, ((TextView) AppDriver.popupView(R.id.saktPaSakte)).getText().toString());
        AppDriver.idle(3000);
        Intent next = shadowOf(screen).getNextStartedActivity();
        // The screen finishes itself when it hands over to the next test.
        assertTrue(screen.isFinishing());
        assertEquals(testsLeft, new JSONArray(next.getStringExtra("Testet")).length());
        assertEquals(progressed, next.getIntExtra("progresToAdd", 0) > 0);
        // A positive progressWidth must always be passed on, whether the answer was right or
        // wrong.
        assertTrue(next.getIntExtra("progressWidth", 0) > 0);
    }

    private static int flowerShown(Activity screen) {
        // Gives the resource id the shown drawable was made from, so it can be compared with
        // R.drawable ids.
        return shadowOf(((ImageView) screen.findViewById(R.id.flower_icon)).getDrawable()).getCreatedFromResId();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void volume(int level) {
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        shadowOf(audio).setStreamVolume(level);
    }
}
