/*
 * Runs one speech-repetition test: it plays a stored sound, shows the expected phrase, starts the
 * system speech recognizer, and compares the first recognized result with that phrase, ignoring
 * case. The launching Intent carries the remaining tests as a JSON array string, the chosen index,
 * the progress bar width and increment, and the total test count. getIntentVariables must run
 * before get_data_from_json, which reads the phrase, sound name and attempt count that onCreate
 * then uses. A right answer, or running out of attempts, opens showPopup, which adjusts the shared
 * "diamonds" count and after three seconds either offers a rewarded video or calls goToNextTest.
 * goToNextTest starts the Activity named by the next test's "klasa" field; after the last test is
 * solved, a level-end popup updates level and toolbar preferences and returns to Nivelet_Activity.
 */
package com.example.meso.Nivelet.Krahaso_zerin;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.example.meso.AnimateProgress;
import com.example.meso.Nivelet_Activity;
import com.example.meso.PopUpCounter;
import com.example.meso.R;
import com.mopub.common.MoPub;
import com.mopub.common.MoPubReward;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubRewardedAdListener;
import com.mopub.mobileads.MoPubRewardedAds;
import com.mopub.mobileads.MoPubView;

import java.util.ArrayList;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Krahaso_zerin extends AppCompatActivity {

    private SharedPreferences shared_level;
    private MediaPlayer sound;
    private ImageView record_sound;
    private TextView record_sound_text;
    private TextView play_sound_text;
    /**
     * sound_link is a raw resource name and text_play_sound the phrase the user must say;
     * get_data_from_json fills both from the current test and leaves them null if parsing fails.
     */
    private String sound_link = null, text_play_sound = null;
    private ImageView heartOne, heartTwo, heartThree;
    private Animation anim_sound_icon;
    /**
     * Remaining wrong attempts for this test; it also picks the drawable "aaa_flower_N", so the
     * value doubles as an image suffix.
     */
    private int count_flower = 0;
    private ImageView flower_icon;
    RelativeLayout relativi_kryesor;
    private Animation fadeAnim;
    private TextView diamonds;
    private SharedPreferences diamonds_shared;
    PopupWindow videoPopUp;
    private Button video;

    private MoPubRewardedAdListener rewardedAdListener;

    /**
     * Last lives count drawn by setUpLives; each exit path stores it under "hearts_finished_" plus
     * the level id.
     */
    private int numberOfHeartsFinished = 0;
    /**
     * Position in testet of the test shown on this screen; goToNextTest forwards it, or a new one,
     * to the next screen.
     */
    private int randomIndex;

    /**
     * progressWidth is the bar's pixel width when the screen opens, progresToAdd the pixels
     * animated on top of it, and totalTestet the divisor that sizes each step.
     */
    private int progressWidth, progresToAdd, totalTestet;
    private FrameLayout progresBar;
    private int width;

    MediaPlayer correct_inapp, incorrect_inapp, click_inapp;


    MoPubView banner;

    /**
     * Tests not yet solved; goToNextTest removes the current entry on a correct answer, so the
     * array shrinks as the level advances.
     */
    private JSONArray testet;
    /**
     * Test chosen by goToNextTest; get_data_from_json uses its own local of the same name instead.
     */
    private JSONObject testi;
    private Class className;

    /**
     * One interstitial is shared by the level-end popup and the exit dialog; each reloads it and
     * installs its own listener before use.
     */
    private MoPubInterstitial mInterstitialAd;
    AudioManager am;
    int volume_level;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test_krahaso_foton_zerin);
        shared_level = getSharedPreferences("shared_level",0);
        // Starts ad SDK initialization; the banner loads only once the SDK reports that it has
        // finished.
        createBanner();

        width = getWidth();

        // The delayed animation inside setProgres reads progressWidth and progresToAdd when it
        // runs, 200 ms later, after getIntentVariables has filled them.
        setProgres();
        getIntentVariables();
        // Must follow getIntentVariables, because it indexes testet with randomIndex.
        get_data_from_json();

        record_sound = findViewById(R.id.record_sound);
        record_sound_text = findViewById(R.id.record_sound_text);
        play_sound_text = findViewById(R.id.play_sound_text);

        heartOne = findViewById(R.id.heart_1);
        heartTwo = findViewById(R.id.heart_2);
        heartThree = findViewById(R.id.heart_3);
        anim_sound_icon = AnimationUtils.loadAnimation(this, R.anim.sound_icon_animation);

        // Load the raw sound of the current test
        sound = MediaPlayer.create(this, getResources().getIdentifier(sound_link,"raw", getPackageName()));

        // This text is what onActivityResult compares the recognized speech against.
        play_sound_text.setText(text_play_sound);

        diamonds_shared = getSharedPreferences("diamonds_shared", 0);
        // Lives are drawn from the shared diamonds count; a value outside 0 to 3 leaves the hearts
        // as the layout has them and numberOfHeartsFinished unchanged.
        setUpLives(diamonds_shared.getInt("diamonds",0));

        flower_icon = findViewById(R.id.flower_icon);
        // With count_flower 3 this loads the drawable "aaa_flower_3".
        flower_icon.setImageResource(getResources().getIdentifier("aaa_flower_" + count_flower, "drawable", getPackageName()));


        relativi_kryesor = findViewById(R.id.relativi_kryesor);
        fadeAnim = AnimationUtils.loadAnimation(this, R.anim.fade_activity);
        relativi_kryesor.startAnimation(fadeAnim);


        click_inapp = MediaPlayer.create(this, R.raw.button_click_inapp);
        correct_inapp = MediaPlayer.create(this, R.raw.button_correct_inapp);
        incorrect_inapp = MediaPlayer.create(this, R.raw.button_incorrect_inapp);


        // Both ads start loading at once, so they may be ready by the time lives run out or the
        // level ends.
        loadRewardedVideoAd();
        loadPopUpAds();

    }

    // Show a hint to turn the volume up when the music stream is almost muted
    public void kontrollo_volumin(){
        AudioManager am =
                (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        int amStreamMusicVolume = am.getStreamVolume( AudioManager.STREAM_MUSIC );
        // Stream volumes of 0 or 1 count as nearly muted and show the hint; 2 and above show
        // nothing.
        if(amStreamMusicVolume < 2){

            LayoutInflater layoutInflater = (LayoutInflater) getApplicationContext()
                    .getSystemService(LAYOUT_INFLATER_SERVICE);
            View view = layoutInflater.inflate(R.layout.popup_increase_volume,null);

            // A Toast built with a custom view, so the inflated layout sets its look; it is
            // stretched across the bottom of the screen.
            Toast toast = new Toast(getApplicationContext());
            toast.setGravity(Gravity.FILL_HORIZONTAL|Gravity.BOTTOM, 0, 0);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setView(view);
            toast.show();
        }
    }

    private void loadPopUpAds(){
        // The ad unit id comes from a string resource; the object is created once here and
        // destroyed in onDestroy.
        mInterstitialAd = new MoPubInterstitial(this,getString(R.string.popup_id));
        mInterstitialAd.load();
    }

    private void createBanner(){
        banner = findViewById(R.id.banner);
        // Initialization is asynchronous; the listener from initSdkListener configures and loads
        // the banner afterwards.
        MoPub.initializeSdk(this, new SdkConfiguration.Builder(getApplicationContext().getString(R.string.banner_id)).build(), initSdkListener());
    }

    private SdkInitializationListener initSdkListener() {
        return new SdkInitializationListener() {
            @Override
            public void onInitializationFinished() {
                //  SDK initialization is complete, so you are now free to load ads.
                banner.setAdUnitId(getApplicationContext().getString(R.string.banner_id));
                // The banner is given its unit id and size only after initialization, right before
                // loadAd.
                banner.setAdSize(MoPubView.MoPubAdSize.HEIGHT_50);
                banner.loadAd();
            }
        };
    }

    // Swap the heart images to match the lives count
    private void setUpLives(int i){
        // Hearts empty from the left: 2 marks the first heart used and the other two full, 0 marks
        // all three used.
        switch (i){
            case 0:
                heartOne.setImageResource(R.drawable.aaa_life_used);
                heartTwo.setImageResource(R.drawable.aaa_life_used);
                heartThree.setImageResource(R.drawable.aaa_life_used);
                numberOfHeartsFinished = 0;
                break;
            case 1:
                heartOne.setImageResource(R.drawable.aaa_life_used);
                heartTwo.setImageResource(R.drawable.aaa_life_used);
                heartThree.setImageResource(R.drawable.aaa_life);
                numberOfHeartsFinished = 1;
                break;
            case 2:
                heartOne.setImageResource(R.drawable.aaa_life_used);
                heartTwo.setImageResource(R.drawable.aaa_life);
                heartThree.setImageResource(R.drawable.aaa_life);
                numberOfHeartsFinished = 2;
                break;
            case 3:
                heartOne.setImageResource(R.drawable.aaa_life);
                heartTwo.setImageResource(R.drawable.aaa_life);
                heartThree.setImageResource(R.drawable.aaa_life);
                numberOfHeartsFinished = 3;
                break;
        }
    }

    // convert dp to pixels
    public int dpToPx(int dp){
        // The cast truncates: 83 dp at density 2.0 gives 166 px, and at density 1.5 gives 124 px.
        return (int)TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    // Get width of the screen
    public int getWidth(){
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int screenWidth = displaymetrics.widthPixels;
        return screenWidth;
    }

    // set progress bar animated
    public void setProgres(){
        progresBar = findViewById(R.id.progressBar);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The bar starts at its old width, and the animation grows it from there.
        params.width = progressWidth;
        progresBar.setLayoutParams(params);
        AnimateProgress anim = new AnimateProgress(progresBar);
        // The 200 ms delay lets the layout settle before AnimateProgress moves the width from
        // progressWidth to progressWidth + progresToAdd.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                anim.setProgres(progressWidth, progressWidth + progresToAdd);
            }
        },200);

    }

    public void getIntentVariables(){
        Intent intent = getIntent();
        try {
            // A malformed extra is only logged and testet stays null. A missing one makes this
            // throw NullPointerException, which is not caught.
            testet = new JSONArray(intent.getStringExtra("Testet"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Missing extras fall back to 0, which selects the first test and an empty bar.
        randomIndex = intent.getIntExtra("randomIndex",0);
        progressWidth = intent.getIntExtra("progressWidth", 0);
        progresToAdd = intent.getIntExtra("progresToAdd", 0);
        totalTestet = intent.getIntExtra("totalTestet", 0);
    }

    public void play_sound_onClick(View v){
        sound.start();
        // The volume check runs after playback starts, so the hint appears while the sound plays.
        kontrollo_volumin();
        v.startAnimation(anim_sound_icon);
    }


    public void record_sound_onClick(View v){
        v.startAnimation(anim_sound_icon);
        // Free-form recognition in the language given by a string resource; request code 100 must
        // match the case handled in onActivityResult.
        Intent it = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        it.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        it.putExtra(RecognizerIntent.EXTRA_LANGUAGE, getString(R.string.emri_gjuhes_speach_text));
        it.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.thuaj_diqka));
        try {
            startActivityForResult(it, 100);
        } catch (ActivityNotFoundException e) {
            // Shown when the device has no activity that handles speech recognition.
            Toast.makeText(this,getString(R.string.mevjenkeq_paisjajuaj_nukmbeshtetnjohjenezerit),Toast.LENGTH_LONG).show();
        }
    }


    @Override
    public void onActivityResult(int request_code, int result_code, Intent data) {
        super.onActivityResult(request_code, result_code, data);
        // Only request 100 is handled; a cancelled recognizer or a null Intent changes nothing and
        // leaves the attempt count as it was.
        switch (request_code) {
            case 100: {
                if (result_code == RESULT_OK && data != null) {
                    ArrayList<String> result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    // The recognizer lists its best guess first, and only that one is shown and
                    // checked.
                    record_sound_text.setText(result.get(0));
                    record_sound_text.startAnimation(anim_sound_icon);
                    // Check if user said the correct text

                    if(record_sound_text.getText().toString().equalsIgnoreCase(play_sound_text.getText().toString())){
                        // Green marks a match; the comparison reads both TextViews, so any change
                        // to how the phrase is displayed changes what counts as correct.
                        record_sound_text.setTextColor(Color.parseColor("#248f24"));
                        // Turning off the record button stops a second answer during the 500 ms
                        // delay and the popup that follows.
                        record_sound.setEnabled(false);
                        // user said the expected text
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                correct_inapp.start();
                                showPopup(true);
                            }
                        },500);

                    }
                    else{
                        // user said incorrect word
                        incorrect_inapp.start();
                        record_sound_text.setTextColor(Color.parseColor("#b30000"));

                        // one attempt fewer
                        count_flower--;
                        // With one attempt left, a wrong answer takes the count to 0, which ends
                        // the test through showPopup(false); with three left it drops to 2 and the
                        // user may try again.
                        if (count_flower <= 0){
                            record_sound.setEnabled(false);
                            // The empty flower image is set directly, because the count may not
                            // match an existing drawable once the test is over.
                            flower_icon.setImageResource(getResources().getIdentifier("aaa_flower_0", "drawable", getPackageName()));

                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    showPopup(false);
                                }
                            },500);
                        }
                        else{
                            // The flower shrinks to the new count, e.g. from "aaa_flower_3" to
                            // "aaa_flower_2".
                            flower_icon.startAnimation(anim_sound_icon);
                            flower_icon.setImageResource(getResources().getIdentifier("aaa_flower_" + count_flower, "drawable", getPackageName()));
                        }
                    }
                }
            }
            break;
        }
    }

    // Read the text, the sound and the flower count of the current test
    public void get_data_from_json(){
        try {
            // Throws JSONException if randomIndex is out of range or testet lacks the keys, and
            // the catch below then leaves all three fields unset.
            JSONObject testi = testet.getJSONObject(randomIndex);

            JSONArray jsonKorrektaArray = testi.getJSONArray("pergjigjja_e_sakte");
            String stringKorrektaArray = jsonKorrektaArray.toString();
            JSONArray jsonSoundArray = testi.getJSONArray("sound_sakt");
            String stringSoundArray = jsonSoundArray.toString();
            // The text is read by trimming the array's JSON form: ["hello"] becomes hello by
            // removing the first two and last two characters, which assumes a one-element array of
            // strings.
            text_play_sound = stringKorrektaArray.substring(2, stringKorrektaArray.length() - 2);
            // The sound name is read the same way and must match a raw resource, because onCreate
            // looks it up by that name.
            sound_link = stringSoundArray.substring(2, stringSoundArray.length() - 2);
            // Starting number of wrong attempts allowed for this test.
            count_flower = testi.getInt("count_flower");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // Send the user to the next test
    public void goToNextTest(boolean user_corrected){
        // A single remaining test means this was the last one in the level.
        if (testet.length() == 1){
            if (user_corrected){
                // The bar's current measured width becomes the start of the final animation step.
                progressWidth = progresBar.getMeasuredWidth();
                // Each solved test adds an equal share of the screen width minus 83 dp: 1080 px
                // wide at density 2.0 with 5 tests gives (1080 - 166) / 5 = 182 px. totalTestet
                // must be positive, because 0 throws ArithmeticException.
                progresToAdd = (width - dpToPx(83)) / totalTestet;
                setProgres();
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        // The level-end popup opens 500 ms later, so the progress animation
                        // started by setProgres is visible first.
                        perfundoiPopUp();
                    }
                },500);
            }
            else{
                // A failed last test restarts this same screen with the same test and no progress
                // step.
                progresToAdd = 0;
                Intent intent = new Intent(getApplicationContext(), getClass());
                intent.putExtra("Testet",testet.toString());
                intent.putExtra("randomIndex", randomIndex);
                intent.putExtra("progressWidth", progresBar.getMeasuredWidth());
                intent.putExtra("progresToAdd", progresToAdd);
                intent.putExtra("totalTestet", totalTestet);
                // finish runs before startActivity, so this screen leaves the back stack and the
                // new instance replaces it.
                finish();
                startActivity(intent);
            }
        }
        else{

            if (user_corrected){
                // if user have corrected then remove the current test
                testet.remove(randomIndex);
                int widthToAdd = (int)(width - dpToPx(83)) / totalTestet;

                progresToAdd = widthToAdd;
            }
            else
                progresToAdd = 0;

            Random random = new Random();
            int nextIndex = 0;
            // With a single entry left, the index stays 0; otherwise it is drawn uniformly from
            // the remaining tests, and the same test may come up again after a wrong answer.
            if (testet.length() > 1)
                nextIndex = random.nextInt(testet.length());
            randomIndex = nextIndex;
            try {
                testi = testet.getJSONObject(nextIndex);
                // The class name is a prefix from a string resource plus klasa, a dot and klasa
                // again, so klasa "Krahaso_zerin" names a class laid out like this one, a class
                // inside a package of the same name.
                String path = getString(R.string.path_app_name) + testi.getString("klasa") + "." + testi.getString("klasa");
                className = Class.forName(path);
                // The next screen gets the shrunken array, the new index and the current bar
                // width, so it continues from where this one ends.
                Intent intent = new Intent(getApplicationContext(), className);
                intent.putExtra("Testet",testet.toString());
                intent.putExtra("randomIndex", nextIndex);
                intent.putExtra("progressWidth", progresBar.getMeasuredWidth());
                intent.putExtra("progresToAdd", progresToAdd);
                intent.putExtra("totalTestet", totalTestet);
                finish();
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // if the user finished a level show pop up
    private void perfundoiPopUp(){
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        Animation showAnim = AnimationUtils.loadAnimation(this,R.anim.correct_incorrect_anim);

        // The editors and preferences are captured here and passed to endTest, which writes
        // through them once the popup closes.
        SharedPreferences.Editor shared_toolbar_edit = getSharedPreferences("toolbar_memory", 0).edit();
        SharedPreferences shared_toolbar = getSharedPreferences("toolbar_memory", 0);
        SharedPreferences.Editor editor_shared_level = getSharedPreferences("shared_level",0).edit();

        int width = dm.widthPixels;
        int height = dm.heightPixels;

        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View inflatedView = layoutInflater.inflate(R.layout.fundi_i_nivelit_popup, findViewById(R.id.container));

        RelativeLayout mjaltaContainer = inflatedView.findViewById(R.id.mjaltaContainer);

        Button perfundoj = inflatedView.findViewById(R.id.perfundoj);

        final PopupWindow popUp = new PopupWindow(inflatedView, width, height, true);
        popUp.showAtLocation(relativi_kryesor, Gravity.CENTER, 20, 20);

        // Without a stored level id, the stored value is the text "null", and the reward container
        // is hidden.
        if (shared_level.getString("niveli_id", "null").equalsIgnoreCase("null")){
            mjaltaContainer.setVisibility(View.INVISIBLE);
        }

        // PopUpCounter decides whether an interstitial is due this time.
        final PopUpCounter popUpCounter = new PopUpCounter(this);

        // The listener calls endTest only when an ad is dismissed, so a shown ad delays leaving
        // until the user closes it.
        mInterstitialAd.load();
        mInterstitialAd.setInterstitialAdListener(new MoPubInterstitial.InterstitialAdListener() {
            @Override
            public void onInterstitialLoaded(MoPubInterstitial interstitial) {

            }

            @Override
            public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {

            }

            @Override
            public void onInterstitialShown(MoPubInterstitial interstitial) {

            }

            @Override
            public void onInterstitialClicked(MoPubInterstitial interstitial) {

            }

            @Override
            public void onInterstitialDismissed(MoPubInterstitial interstitial) {
                endTest(popUp,shared_toolbar_edit,shared_toolbar,editor_shared_level,shared_level);
            }
        });

        perfundoj.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Disabling the button stops a second tap from running endTest twice or showing
                // the ad twice.
                perfundoj.setEnabled(false);
                // If an ad is due and loaded, it is shown and endTest waits for its dismissal; if
                // it is due but not loaded, the counter resets and the level ends now; if no ad is
                // due, the level ends now.
                if (popUpCounter.isReadyToShow()){
                    if (mInterstitialAd.isReady()){
                        mInterstitialAd.show();
                    }
                    else{
                        popUpCounter.resetCounter();
                        endTest(popUp,shared_toolbar_edit,shared_toolbar,editor_shared_level,shared_level);
                    }
                }
                else {
                    endTest(popUp,shared_toolbar_edit,shared_toolbar,editor_shared_level,shared_level);
                }
            }
        });
    }

    private void endTest(PopupWindow popUp,SharedPreferences.Editor shared_toolbar_edit,SharedPreferences shared_toolbar,SharedPreferences.Editor editor_shared_level,SharedPreferences shared_level){
        popUp.dismiss();
        SharedPreferences.Editor shared_hearts_edit = diamonds_shared.edit();
        // This write happens even without a level id, in which case the key ends with the text
        // "null".
        shared_hearts_edit.putInt("hearts_finished_" + shared_level.getString("niveli_id", "null"), numberOfHeartsFinished).apply();
        if (!shared_level.getString("niveli_id", "null").equalsIgnoreCase("null")){
            editor_shared_level.putBoolean("isReady_" + shared_level.getString("niveli_id","null") + shared_level.getString("Activity_string","null"), false);
            // Counters are keyed by the lowercased Activity_string; a first completion stores 4
            // for mjalta (default 3 plus 1) and 2 for copeza (default 1 plus 1).
            shared_toolbar_edit.putInt("mjalta_" + shared_level.getString("Activity_string","null").toLowerCase(), shared_toolbar.getInt("mjalta_" + shared_level.getString("Activity_string","null").toLowerCase(), 3) + 1);
            shared_toolbar_edit.putInt("copeza_" + shared_level.getString("Activity_string","null").toLowerCase(), shared_toolbar.getInt("copeza_" + shared_level.getString("Activity_string","null").toLowerCase(), 1) + 1 );
        }

        // Both editors are applied here, after all puts have been made to them.
        editor_shared_level.apply();
        shared_toolbar_edit.apply();

        Intent intent = new Intent(getApplicationContext(), Nivelet_Activity.class);
        // The level screen gets back the Activity_string it needs, read from shared_level.
        intent.putExtra("Activity_string",shared_level.getString("Activity_string","null"));
        startActivity(intent);
        finish();
    }

    // Show correct/incorrect pop up
    private void showPopup(final boolean user_corrected) {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        final Animation showAnim = AnimationUtils.loadAnimation(this,R.anim.correct_incorrect_anim);

        int width = dm.widthPixels;
        int height = dm.heightPixels;

        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // The popup's layout sets the correct-answer look; only the wrong-answer branch below
        // replaces the icon, background and text.
        View inflatedView = layoutInflater.inflate(R.layout.correct_incorrect_popup, findViewById(R.id.correctImg));

        final RelativeLayout imgContainer = inflatedView.findViewById(R.id.correctImg);
        final ImageView img = inflatedView.findViewById(R.id.img);
        TextView saktPaSakte = inflatedView.findViewById(R.id.saktPaSakte);

        final PopupWindow popUp = new PopupWindow(inflatedView, width, height, true);
        popUp.showAtLocation(relativi_kryesor, Gravity.CENTER, 20, 20);

        int numri_diamonds = diamonds_shared.getInt("diamonds",0);
        if (!user_corrected){
            img.setImageResource(R.drawable.aaa_incorrect_icon);
            imgContainer.setBackgroundResource(R.drawable.aaa_incorrect_bg_color);
            saktPaSakte.setText(getString(R.string.fjala_gabim));
            saktPaSakte.setTextColor(Color.parseColor("#7A0909"));
            // One life is spent on a wrong answer, e.g. 2 becomes 1, which is stored and redrawn
            // at once.
            numri_diamonds--;
            diamonds_shared.edit().putInt("diamonds",numri_diamonds).apply();
            setUpLives(numri_diamonds);
        }

        imgContainer.startAnimation(showAnim);

        final Animation hideImage = AnimationUtils.loadAnimation(this,R.anim.correct_incorrect_hide);

        // Timeline: the hide animation starts at 2000 ms, the popup closes at 2300 ms, and the
        // next step runs at 3000 ms.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                imgContainer.startAnimation(hideImage);
            }
        }, 2000);

        new Handler().postDelayed(new Runnable() {
            public void run() {
                popUp.dismiss();
            }
        }, 2300);

        // The lives check runs on both outcomes, so with no diamonds left even a correct answer
        // leads to the video offer rather than the next test.
        if (numri_diamonds < 1){
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    if (isFinishing()) return; // the user has left the test
                    showVideoPopup();
                }
            }, 3000);
        }
        else{
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    if (isFinishing()) return; // the user has left the test
                    goToNextTest(user_corrected);
                }
            }, 3000);

        }
    }

    @Override
    public void onBackPressed() {
        // Back opens the confirmation dialog instead of closing the test.
        exit_test();
    }

    // represet a pop up and a view to watch a video
    private void showVideoPopup(){
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        int width = dm.widthPixels;
        int height = dm.heightPixels;

        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.play_rewarded_popup, findViewById(R.id.relativi));

        // Kept in a field so the rewarded-ad listener from showAd can dim or enable this button
        // later.
        video = view.findViewById(R.id.video_button);
        Button back_button = view.findViewById(R.id.back_button);

        // rewardedAdListener is only set once showAd has registered a listener. Until that listener's
        // load-success callback fires, the button stays dimmed and disabled while a new ad loads.
        if (rewardedAdListener != null){
            video.setEnabled(false);
            video.setAlpha(0.4f);
            loadRewardedVideoAd();
        }
        else
        {
            // When showAd has not yet registered a listener, the button is enabled at once and
            // bounces to draw attention.
            Animation bounceAnimation = AnimationUtils.loadAnimation(this,R.anim.kosherja_bounce);
            video.startAnimation(bounceAnimation);
            video.setAlpha(1f);
            video.setEnabled(true);
        }


        // Full-screen and focusable, so taps outside the popup do not reach the test behind it.
        videoPopUp = new PopupWindow(view, width, height, true);
        videoPopUp.showAtLocation(relativi_kryesor, Gravity.CENTER, 20, 20);

        // If no ad is ready, a toast explains this and a new load starts; the button can be tapped
        // again.
        video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.clearAnimation();
                if (!showAd()){
                    Toast.makeText(getApplicationContext(),getString(R.string.video_not_loaded),Toast.LENGTH_SHORT).show();
                    loadRewardedVideoAd();
                }
            }
        });

        back_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Saves the hearts count and returns to the levels screen without a reward.
                SharedPreferences.Editor shared_hearts_edit = diamonds_shared.edit();

                shared_hearts_edit.putInt("hearts_finished_" + shared_level.getString("niveli_id", "null"), numberOfHeartsFinished).apply();
                click_inapp.start();
                videoPopUp.dismiss();
                // Re-reads the same preferences file into a local that hides the field of the same
                // name.
                SharedPreferences shared_level = getSharedPreferences("shared_level",0);
                Intent intent = new Intent(getApplicationContext(), Nivelet_Activity.class);
                intent.putExtra("Activity_string",shared_level.getString("Activity_string","null"));
                startActivity(intent);
                finish();
            }
        });
    }

    public void exit_test_onclick(View view){
        click_inapp.start();
        exit_test();
    }

    public void exit_test(){

        LayoutInflater factory = LayoutInflater.from(this);
        View dialog_view = factory.inflate(R.layout.close_level, null);
        // The dialog uses a custom layout, so the yes and no buttons come from that view rather
        // than from the builder.
        final AlertDialog exitDialog = new AlertDialog.Builder(this).create();
        exitDialog.setView(dialog_view);
        Button yes = dialog_view.findViewById(R.id.yes);
        Button no = dialog_view.findViewById(R.id.no);

        // Same ad rule as the level-end popup: an ad is shown only if it is due and loaded, and
        // goBack runs on dismissal or straight away.
        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                click_inapp.start();

                final PopUpCounter popUpCounter = new PopUpCounter(Krahaso_zerin.this);

                mInterstitialAd.load();
                mInterstitialAd.setInterstitialAdListener(new MoPubInterstitial.InterstitialAdListener() {
                    @Override
                    public void onInterstitialLoaded(MoPubInterstitial interstitial) {

                    }

                    @Override
                    public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {

                    }

                    @Override
                    public void onInterstitialShown(MoPubInterstitial interstitial) {

                    }

                    @Override
                    public void onInterstitialClicked(MoPubInterstitial interstitial) {

                    }

                    @Override
                    public void onInterstitialDismissed(MoPubInterstitial interstitial) {
                        goBack(exitDialog);
                    }
                });

                if (popUpCounter.isReadyToShow()){
                    if (mInterstitialAd.isReady()){
                        mInterstitialAd.show();
                    }
                    else{
                        popUpCounter.resetCounter();
                        goBack(exitDialog);
                    }
                }
                else{
                    goBack(exitDialog);
                }
            }
        });

        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // No only closes the dialog and leaves the test as it was.
                click_inapp.start();
                exitDialog.dismiss();
            }
        });

        exitDialog.show();
    }

    private void goBack(AlertDialog exitDialog){
        exitDialog.dismiss();
        SharedPreferences.Editor shared_hearts_edit = diamonds_shared.edit();
        // Stores the current hearts count before returning to the levels screen, the same key
        // endTest writes.
        shared_hearts_edit.putInt("hearts_finished_" + shared_level.getString("niveli_id", "null"), numberOfHeartsFinished).apply();
        SharedPreferences shared_level = getSharedPreferences("shared_level",0);
        Intent intent = new Intent(getApplicationContext(), Nivelet_Activity.class);
        intent.putExtra("Activity_string",shared_level.getString("Activity_string","null"));
        startActivity(intent);
        finish();
    }


    // Load a rewarded video ad
    public void loadRewardedVideoAd(){
        // The unit id comes from a string resource; results reach whichever listener showAd last
        // registered.
        MoPubRewardedAds.loadRewardedAd(getApplicationContext().getString(R.string.ad_rewarded_id));

    }

    // Show the rewarded ad and listen for its events
    public boolean showAd(){
        // Checks whether an ad is ready and shows it only in that case; the return value tells the
        // caller which happened.
        boolean loaded = MoPubRewardedAds.hasRewardedAd(getApplicationContext().getString(R.string.ad_rewarded_id));
        if (loaded) {
            MoPubRewardedAds.showRewardedAd(getApplicationContext().getString(R.string.ad_rewarded_id));
        }
        // A new listener is registered on every call, even when no ad was shown, replacing any
        // earlier one; from then on rewardedAdListener is non-null, which showVideoPopup checks.
        MoPubRewardedAds.setRewardedAdListener(rewardedAdListener = new MoPubRewardedAdListener() {
            @Override
            public void onRewardedAdLoadSuccess(@NonNull String adUnitId) {
                // video is null until showVideoPopup has run.
                if (video != null){
                    Animation bounceAnimation = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.kosherja_bounce);
                    video.startAnimation(bounceAnimation);
                    video.setAlpha(1f);
                    video.setEnabled(true);
                }
            }

            @Override
            public void onRewardedAdLoadFailure(@NonNull String adUnitId,
                                                @NonNull MoPubErrorCode errorCode) {
            }

            @Override
            public void onRewardedAdStarted(@NonNull String adUnitId) {
            }

            @Override
            public void onRewardedAdClosed(@NonNull String adUnitId) {

                // After an ad closes, the button stays dimmed until the next load succeeds.
                if (video != null){
                    video.setEnabled(false);
                    video.setAlpha(0.4f);
                    loadRewardedVideoAd();
                }
            }

            @Override
            public void onRewardedAdCompleted(@NonNull Set<String> adUnitIds,
                                              @NonNull MoPubReward reward) {
                // Reward the user with one life and restart the test
                SharedPreferences.Editor editor_shared = diamonds_shared.edit();
                // The reward sets diamonds to exactly 1, whatever the count was before.
                editor_shared.putInt("diamonds",1).apply();

                setUpLives(1);

                videoPopUp.dismiss();
                // Relaunches with this screen's own Intent, so the same test, index and progress
                // extras are reused with one life restored.
                Intent intent_intent = getIntent();
                startActivity(intent_intent);
                finish();
            }

            @Override
            public void onRewardedAdShowError(@NonNull String adUnitId,
                                              @NonNull MoPubErrorCode errorCode) {
            }

            @Override
            public void onRewardedAdClicked(@NonNull String adUnitId) {
            }
        });

        return loaded;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The three click players are created in onCreate and released here; sound is checked
        // first because it can be null.
        click_inapp.release();
        correct_inapp.release();
        incorrect_inapp.release();
        if (sound != null) {
            sound.release();
        }
        banner.destroy();
        mInterstitialAd.destroy();
        // The listener that showAd registered would keep this screen.
        if (rewardedAdListener != null) {
            MoPubRewardedAds.setRewardedAdListener(null);
        }
    }

}
