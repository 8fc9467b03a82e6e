/*
 * Runs one listening test: four frames each carry the name of a raw audio clip, and the learner
 * plays them, selects the one that matches the sentence in pergjigja, and confirms with
 * nextButton. The set of remaining tests, the current index and the progress-bar widths arrive as
 * intent extras, and goToNextTest passes them on to the next test screen. A wrong answer costs one
 * life from the diamonds preference. With no lives left a rewarded video can restore one, and
 * every way out stores the life count before returning to Nivelet_Activity.
 */
package com.example.meso.Nivelet.Degjo_Fjaline_Dhe_Gjej_Kuptimin_E_Sakte;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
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
import java.util.Collections;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the state of one test screen, from the intent that starts it to the intent that replaces
 * it; everything carried between tests travels in the extras Testet, randomIndex, progressWidth,
 * progresToAdd and totalTestet.
 */
public class Degjo_Fjaline_Dhe_Gjej_Kuptimin_E_Sakte extends AppCompatActivity {

    /**
     * Raw resource names for the four frames: the correct clip first, then each entry of
     * sound_pasakt, shuffled before they become frame tags.
     */
    private ArrayList<String> sounds;
    /**
     * Player for the clip of the last tapped frame; its completion listener sets it back to null,
     * which is how a later tap or onDestroy knows whether one is still held.
     */
    private MediaPlayer imageSound;
    private Button nextButton;
    PopupWindow videoPopUp;
    private MoPubRewardedAdListener rewardedAdListener;
    private MoPubInterstitial mInterstitialAd;
    MoPubView banner;
    RelativeLayout relativi_kryesor;
    Animation fadeAnim,click_icon;
    MediaPlayer click_inapp,correct_inapp,incorrect_inapp;

    /**
     * diamonds_shared keeps the life count under diamonds and the count per level under
     * hearts_finished_<niveli_id>; shared_level supplies niveli_id and Activity_string, from which
     * several keys below are built.
     */
    private SharedPreferences diamonds_shared, shared_level;

    private ArrayList<FrameLayout> imagesArray;
    private TextView pergjigja;
    /**
     * fjalaSakte is the sentence shown to the learner; soundSakte is the name of its matching
     * clip, which is also stored as nextButton's tag for the answer check.
     */
    private String fjalaSakte, soundSakte;

    /**
     * Tests still to answer; a test is removed only after a correct answer, so its length drops to
     * 1 on the last one.
     */
    private JSONArray testet;
    private JSONObject testi;
    /**
     * Index into testet of the test shown on this screen, chosen by the previous screen or 0 by
     * default.
     */
    private int randomIndex;
    /**
     * Screen width in pixels, read in getScreenWidth and used by goToNextTest to size one progress
     * step.
     */
    private int width = 0;
    /**
     * Progress-bar width in pixels at the moment the previous screen handed over.
     */
    private int progressWidth;
    /**
     * Pixels the bar grows on this screen: one step after a correct answer, 0 after a wrong one.
     */
    private int progresToAdd;
    /**
     * Number of tests in the whole level; it never changes between screens, so every step has the
     * same size.
     */
    private int totalTestet;
    private FrameLayout image1, image2, image3, image4, progresBar;
    private ImageView heartOne, heartTwo, heartThree;
    private Class className;
    private Button video;
    private TextView diamonds;
    private float initialProgress = 0f;
    private float px;
    /**
     * Set once the result popup has been shown, so any later tap on nextButton returns at once.
     */
    Boolean finish_test = false;
    /**
     * Lives shown by the last setUpLives call that matched a case; every exit path stores it as
     * hearts_finished_<niveli_id>.
     */
    private int numberOfHeartsFinished = 0;


    // // // // // // // // // // // // // // // // // // // // // // // // // // // // // // // // // // // // //
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters below: the intent extras must be read before setProgres and
        // get_data_from_json, and pergjigja must be found before get_data_from_json writes the
        // sentence into it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test_degjo_fjaline_dhe_gjej_kuptimin);

        // Read here because endTest, goBack and the video popup build their keys from niveli_id in
        // this file.
        shared_level = getSharedPreferences("shared_level", MODE_PRIVATE);

        createBanner();

        getIntentVariables();

        setProgres();

        nextButton = findViewById(R.id.nextButton);

        heartOne = findViewById(R.id.heart_1);
        heartTwo = findViewById(R.id.heart_2);
        heartThree = findViewById(R.id.heart_3);

        pergjigja = findViewById(R.id.pergjigja);

        get_data_from_json();

        diamonds_shared = getSharedPreferences("diamonds_shared", MODE_PRIVATE);
        // With no stored entry the count is 0, and all three hearts appear used.
        int diamondss = diamonds_shared.getInt("diamonds",0);
        setUpLives(diamondss);

        // nextButtonClick compares the selected frame's tag against this correct clip name.
        nextButton.setTag(soundSakte);

        getScreenWidth();

        relativi_kryesor = findViewById(R.id.relativi_kryesor);
        fadeAnim = AnimationUtils.loadAnimation(this,R.anim.fade_activity);
        relativi_kryesor.startAnimation(fadeAnim);
        click_icon = AnimationUtils.loadAnimation(Degjo_Fjaline_Dhe_Gjej_Kuptimin_E_Sakte.this, R.anim.sound_icon_animation);
        click_inapp = MediaPlayer.create(this,R.raw.button_click_inapp);
        correct_inapp = MediaPlayer.create(this,R.raw.button_correct_inapp);
        incorrect_inapp = MediaPlayer.create(this,R.raw.button_incorrect_inapp);

        // Both ads are requested early so they may be loaded by the time a result, an exit or the
        // end of the level needs them.
        loadRewardedVideoAd();
        loadPopUpAds();
    }

    private void loadPopUpAds() {
        // The same interstitial object is loaded again in perfundoiPopUp and exit_test just before
        // it may be shown.
        mInterstitialAd = new MoPubInterstitial(this, getString(R.string.popup_id));
        mInterstitialAd.load();
    }

    private void createBanner() {
        banner = findViewById(R.id.banner);

        // The banner is not loaded here; the listener below loads it only after the SDK reports
        // that initialization has finished.
        MoPub.initializeSdk(this, new SdkConfiguration.Builder(getApplicationContext().getString(R.string.banner_id)).build(), initSdkListener());
    }

    private SdkInitializationListener initSdkListener() {
        return new SdkInitializationListener() {
            @Override
            public void onInitializationFinished() {
                /* MoPub SDK initialized, load the banner. */
                banner.setAdUnitId(getApplicationContext().getString(R.string.banner_id));
                banner.setAdSize(MoPubView.MoPubAdSize.HEIGHT_50);
                banner.loadAd();
            }
        };
    }

    /**
     * Maps a life count of 0 to 3 onto the three heart icons and fills them from the right: for 2,
     * the first heart is shown used and the other two full. Any other value, negative ones
     * included, falls to default and leaves both the icons and numberOfHeartsFinished unchanged.
     */
    private void setUpLives(int number_of_lives) {
        switch (number_of_lives){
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

            default:
                break;
        }
    }

    /**
     * Converts dp to pixels with the screen density and truncates the result: 83 dp at density
     * 2.625 is 217.875, returned as 217.
     */
    public int dpToPx(int dp){
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    /**
     * Sizes the bar to the width handed over, so it first appears where it stood on the previous
     * screen, then animates it by progresToAdd. goToNextTest calls it again on the last test after
     * recomputing both values.
     */
    public void setProgres(){
        progresBar = findViewById(R.id.progressBar);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.width = progressWidth;
        progresBar.setLayoutParams(params);

        final AnimateProgress anim = new AnimateProgress(progresBar);
        Handler delay = new Handler();
        delay.postDelayed(new Runnable() {
            @Override
            public void run() {
                // This animates from the width handed over by the previous test to that width plus
                // its increment, 200 ms after setProgres is called.
                anim.setProgres(progressWidth, progressWidth+progresToAdd);
            }
        }, 200);
    }

    public void getIntentVariables() {
        Intent intent = getIntent();

        try {
            // If Testet is missing or not valid JSON, the exception is only printed and testet
            // stays null.
            testet = new JSONArray(intent.getStringExtra("Testet"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Each extra is 0 when absent, so a launch without extras starts at index 0 with an empty
        // bar.
        randomIndex = intent.getIntExtra("randomIndex", 0);
        progressWidth = intent.getIntExtra("progressWidth",0);
        progresToAdd = intent.getIntExtra("progresToAdd",0);
        totalTestet = intent.getIntExtra("totalTestet",0);
    }

    public void getScreenWidth() {
        DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        width = metrics.widthPixels;
        px =  TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20f, this.getResources().getDisplayMetrics());
    }

    /**
     * Needs at least four entries in sounds; because the list was shuffled, the frame that carries
     * the correct clip changes from one launch to the next.
     */
    public void setImagesTags(){
        krijoFotot();
        image1.setTag(sounds.get(0));
        image2.setTag(sounds.get(1));
        image3.setTag(sounds.get(2));
        image4.setTag(sounds.get(3));
    }

    public void krijoFotot(){
        // imagesArray keeps the frames in the fixed order image1 to image4, and both playSound and
        // nextButtonClick walk it in that order.
        image1 = findViewById(R.id.image1);
        image2 = findViewById(R.id.image2);
        image3 = findViewById(R.id.image3);
        image4 = findViewById(R.id.image4);
        imagesArray = new ArrayList<>();
        imagesArray.add(image1);
        imagesArray.add(image2);
        imagesArray.add(image3);
        imagesArray.add(image4);
    }


    // // // // // // // // // // // // // // // // // // // // // // // // // // // // // // // // //
    // Funksionet e image qe ato te ngjajne me foto, por ne fakt jane fraza me audio.

    public void foto1Click(View v){
        // All four frame handlers go through playSound, passing the tapped frame on as v.
        playSound(v);
    }

    public void foto2Click(View v){
        playSound(v);
    }

    public void foto3Click(View v){
        playSound(v);
    }

    public void foto4Click(View v){
        playSound(v);
    }

    /**
     * Plays the clip named by the tapped frame's tag and marks that frame as the only one
     * selected, which is how nextButtonClick later learns the choice. All backgrounds are reset
     * first, so only the tapped frame keeps the waiting style.
     */
    public void playSound(View v){
        v.startAnimation(click_icon);
        final String tag = (String) v.getTag();
        kontrollo_volumin();
        setImagesBackground();
        v.setBackgroundResource(R.drawable.aaa_pergjigja_waiting);
        // A clip that is still playing is released before a new player replaces it, so taps in
        // quick succession do not play over each other.
        if(imageSound != null && imageSound.isPlaying()){
            imageSound.release();
        }
        // The tag is looked up as a resource name under raw in this app's own package.
        imageSound = MediaPlayer.create(Degjo_Fjaline_Dhe_Gjej_Kuptimin_E_Sakte.this, getResources().getIdentifier(tag, "raw", getPackageName()));
        for (int i = 0; i < imagesArray.size(); i++){
            // Selection is decided by comparing tags rather than view identity, so every frame
            // whose tag equals the tapped one is marked selected.
            if(imagesArray.get(i).getTag().equals(v.getTag())){
                imagesArray.get(i).setSelected(true);
            }
            else {
                imagesArray.get(i).setSelected(false);
            }
        }
        // Any failure while starting playback is only printed; the selection made above still
        // stands.
        try {
            imageSound.start();
            imageSound.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Clearing the field after release keeps the next tap and onDestroy from
                    // releasing the same player again.
                    imageSound.release();
                    imageSound = null;
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setImagesBackground(){
        image1.setBackgroundResource(R.drawable.aaa_testet_button_white_background);
        image2.setBackgroundResource(R.drawable.aaa_testet_button_white_background);
        image3.setBackgroundResource(R.drawable.aaa_testet_button_white_background);
        image4.setBackgroundResource(R.drawable.aaa_testet_button_white_background);
    }

    // Pop-uppi qe alarmon user-in kur volumi eshte i ulet, gjithashtu dhe shfaq nje ikon me vizuale ne pop-up
    public void kontrollo_volumin(){
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Only a music-stream volume of 0 or 1 triggers the warning, and it shows again on every
        // tap for as long as the volume stays that low.
        if(currentVolume<2){
            LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.popup_increase_volume, null);

            Toast toast = new Toast(getApplicationContext());
            toast.setGravity(Gravity.FILL_HORIZONTAL|Gravity.BOTTOM, 0, 0);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setView(layout);
            toast.show();
        }
    }

    /**
     * Confirms the choice. The button is disabled and switched to the waiting style; after 1000 ms
     * the selected tag is compared with the clicked button's tag, and 500 ms after that the result
     * sound and popup follow, 1.5 s after the tap in all.
     */
    public void nextButtonClick(View v) {
        if(finish_test){
            return;
        }
        // The clicked button's tag is the answer key; onCreate sets it on nextButton to the
        // correct clip name.
        final Button clickedButton = (Button) v;
        // A view that is never shown; it only carries the chosen tag into the delayed runnables.
        final FrameLayout zgjedhja = new FrameLayout(this);

        // zgjedhja only holds the selected frame's tag. If more than one frame is selected, the last
        // one in the list wins; if none is selected, the tag stays null.
        for (int i = 0; i < imagesArray.size(); i++) {
            if (imagesArray.get(i).isSelected() == true) {
                zgjedhja.setTag(imagesArray.get(i).getTag());

            }
        }
        // With nothing selected, a toast asks for a choice and the button stays enabled for
        // another try.
        if (zgjedhja.getTag() == null) {
            Toast.makeText(getApplicationContext(), getString(R.string.selektoni_nje_button), Toast.LENGTH_LONG).show();
            return;
        }
        // Disabled here so a second tap during the delays cannot start another comparison.
        nextButton.setEnabled(false);
        clickedButton.setBackgroundResource(R.drawable.aaa_pergjigja_waiting);
        clickedButton.setTextColor(Color.WHITE);
        Handler delayShowTest = new Handler();
        delayShowTest.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The two branches differ only in the sound they play and the flag they pass to
                // showPopup.
                if (zgjedhja.getTag().equals(clickedButton.getTag())) {
                    clickedButton.setTextColor(Color.WHITE);
                    Handler delayShowTest = new Handler();
                    delayShowTest.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            correct_inapp.start();
                            showPopup(true);
                            finish_test = true;
                        }
                    }, 500);
                } else {
                    clickedButton.setTextColor(Color.WHITE);
                    Handler delayShowTest = new Handler();
                    delayShowTest.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            incorrect_inapp.start();
                            showPopup(false);
                            finish_test = true;
                        }
                    }, 500);
                }
            }
        }, 1000);

    }

    /**
     * Reads the test at randomIndex: the single-element arrays pyetja and sound_sakt give the
     * sentence and the correct clip, and every entry of sound_pasakt is added as a wrong clip.
     */
    public void get_data_from_json(){
        sounds = new ArrayList<>();
        try {

            JSONObject testi = testet.getJSONObject(randomIndex);

            JSONArray soundTrueArray = testi.getJSONArray("sound_sakt");
            String soundSaktString = soundTrueArray.toString();

            JSONArray pyetjaArray = testi.getJSONArray("pyetja");
            String pyetja = pyetjaArray.toString();

            // Strips the bracket and quote at each end of the array's text; for example ["abc"]
            // becomes abc.
            fjalaSakte = pyetja.substring(2, pyetja.length() - 2);
            soundSakte = soundSaktString.substring(2, (soundSaktString.length() - 2));

            sounds.add(soundSakte);
            pergjigja.setText(fjalaSakte);

            // The order in which the wrong clips are added does not matter, since the shuffle
            // below discards it.
            for (int i = 0; i < testi.getJSONArray("sound_pasakt").length(); i++) {
                sounds.add(testi.getJSONArray("sound_pasakt").getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Shuffling and tagging run even if parsing stopped early, using whatever names were added
        // before the error.
        Collections.shuffle(sounds);
        setImagesTags();
    }

    /**
     * Shows a full-screen result popup that is dismissed after 2.3 s, spending one life first when
     * the answer was wrong. At 3 s it either offers the rewarded video, when the life count is
     * below 1, or moves on through goToNextTest.
     */
    private void showPopup(final boolean sakte){
        DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        final Animation correct_incorrect_anim = AnimationUtils.loadAnimation(this,R.anim.correct_incorrect_anim);

        int width = metrics.widthPixels;
        int height = metrics.heightPixels;

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.correct_incorrect_popup, findViewById(R.id.correctImg));
        final RelativeLayout container = popupView.findViewById(R.id.correctImg);
        final ImageView img = popupView.findViewById(R.id.img);
        TextView saktPaSakte = popupView.findViewById(R.id.saktPaSakte);
        // The popup covers the whole screen and is created focusable, so it takes input while it
        // is shown.
        final PopupWindow popUp = new PopupWindow(popupView, width, height, true);
        popUp.showAtLocation(relativi_kryesor, Gravity.CENTER, 20,20);

        // Read from storage each time, so the count reflects what earlier screens and the rewarded
        // video stored.
        int diamonds = diamonds_shared.getInt("diamonds",0);
        if(sakte == false){
            img.setImageResource(R.drawable.aaa_incorrect_icon);
            container.setBackgroundResource(R.drawable.aaa_incorrect_bg_color);
            saktPaSakte.setText(getString(R.string.fjala_gabim));
            saktPaSakte.setTextColor(Color.parseColor("#7A0909"));
            // Example: 2 lives and a wrong answer store 1 and leave one full heart; 1 life stores
            // 0, which leads to the video popup below.
            diamonds--;
            diamonds_shared.edit().putInt("diamonds",diamonds).apply();
            setUpLives(diamonds);
        }
        container.startAnimation(correct_incorrect_anim);
        final Animation correct_incorrect_hide = AnimationUtils.loadAnimation(this,R.anim.correct_incorrect_hide);
        Handler startHideAnim = new Handler();
        // The hide animation starts 300 ms before the popup is dismissed at 2300 ms, so it plays
        // over the popup's last moments.
        startHideAnim.postDelayed(new Runnable() {
            @Override
            public void run() {
                container.startAnimation(correct_incorrect_hide);
            }
        }, 2000);
        Handler delayShowTest = new Handler();
        delayShowTest.postDelayed(new Runnable() {
            @Override
            public void run() {
                popUp.dismiss();
            }
        }, 2300);

        // A correct answer also lands here when the stored count is already 0, because the check
        // uses the count after the optional decrement.
        if(diamonds < 1){
            Handler delayPage = new Handler();
            delayPage.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Each delayed step checks isFinishing, so a screen the learner has already
                    // left opens neither the video popup nor another test.
                    if (isFinishing()) return; // the user has left the test
                    showVideoPopup();
                }
            },3000);
        }
        else{
            Handler delayPage = new Handler();
            delayPage.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isFinishing()) return; // the user has left the test
                    goToNextTest(sakte);
                }
            },3000);
        }
    }

    /**
     * Decides the next screen. With one test left, a correct answer grows the bar and shows the
     * completion popup, while a wrong one restarts this class with the same extras and no growth.
     * Otherwise a correct answer removes the test and adds a step, a wrong one keeps it, and a
     * randomly drawn remaining test is launched.
     */
    public void goToNextTest(boolean sakte){
        if (testet.length() == 1) {
            if (sakte) {
                // The bar's measured width becomes the new starting point, so the final step
                // continues from where this screen's animation ended.
                progressWidth = progresBar.getMeasuredWidth();
                // One step is the screen width less 83 dp, split evenly and truncated: 1080 px
                // less 249 px at density 3, over 5 tests, gives 166 px.
                progresToAdd = (width - dpToPx(83)) / totalTestet;
                setProgres();
                Handler delay = new Handler();
                delay.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The 500 ms wait lets the bar animation, which setProgres starts after
                        // 200 ms, begin before the popup covers the screen.
                        perfundoiPopUp();
                    }
                }, 500);
            } else {
                progresToAdd = 0;
                Intent intent = new Intent(getApplicationContext(), this.getClass());
                intent.putExtra("Testet", testet.toString());
                intent.putExtra("randomIndex", randomIndex);
                intent.putExtra("progressWidth", progresBar.getMeasuredWidth());
                intent.putExtra("progresToAdd", progresToAdd);
                intent.putExtra("totalTestet", totalTestet);
                finish();
                startActivity(intent);
            }
        } else {
            if (sakte) {
                // Removing the test shifts later entries down by one; that does not matter,
                // because a new index is drawn next.
                testet.remove(randomIndex);
                progresToAdd = (width - dpToPx(83)) / totalTestet;
            } else {
                progresToAdd = 0;
            }
            // After a wrong answer the test is still in the array, so the same test can be drawn
            // again.
            Random r = new Random();
            int length = testet.length();
            if (length > 1) {
                randomIndex = r.nextInt(length);
            } else {
                randomIndex = 0;
            }

            try {
                testi = testet.getJSONObject(randomIndex);
                // Each test names its screen in klasa; the class is loaded from the app path
                // prefix, then klasa, a dot and klasa again, so klasa Foo resolves to a class Foo
                // in a package ending in Foo.
                className = Class.forName(getString(R.string.path_app_name) + testi.getString("klasa") + "." + testi.getString("klasa"));
                Intent intent = new Intent(getApplicationContext(), className);
                intent.putExtra("Testet", testet.toString());
                intent.putExtra("randomIndex", randomIndex);
                intent.putExtra("progressWidth", progresBar.getMeasuredWidth());
                intent.putExtra("progresToAdd", progresToAdd);
                intent.putExtra("totalTestet", totalTestet);
                // finish() keeps this test off the back stack; the order of the two calls does not
                // matter. The next activity rebuilds everything from the extras.
                finish();
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    // // // // // // // // // // // // // // // // // // // // // // // // // // // // // // // // //
    // Pop-uppi qe shfaqet kur nxenesi perfundon nivelin.

    private void perfundoiPopUp(){

        // Shows the full-screen end-of-level popup. Its button leads to endTest, either directly
        // or after an interstitial is dismissed, depending on what PopUpCounter reports and
        // whether the ad has loaded.
        DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        Animation correct_incorrect_anim = AnimationUtils.loadAnimation(this,R.anim.correct_incorrect_anim);

        final SharedPreferences.Editor shared_toolbar_edit = getSharedPreferences("toolbar_memory", MODE_PRIVATE).edit();
        final SharedPreferences shared_toolbar = getSharedPreferences("toolbar_memory", MODE_PRIVATE);
        final SharedPreferences.Editor shared_level_edt = getSharedPreferences("shared_level", MODE_PRIVATE).edit();

        int width = metrics.widthPixels;
        int height = metrics.heightPixels;

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.fundi_i_nivelit_popup, findViewById(R.id.container));

        RelativeLayout mjalta_container = popupView.findViewById(R.id.mjaltaContainer);
        final Button perfundoj = popupView.findViewById(R.id.perfundoj);

        final PopupWindow popUp = new PopupWindow(popupView, width, height, true);
        popUp.showAtLocation(relativi_kryesor, Gravity.CENTER, 20,20);

        // With no niveli_id stored, endTest adds no rewards, so the reward container is hidden.
        if(shared_level.getString("niveli_id","null").equalsIgnoreCase("null")){
            mjalta_container.setVisibility(View.INVISIBLE);
        }

        final PopUpCounter popUpCounter = new PopUpCounter(Degjo_Fjaline_Dhe_Gjej_Kuptimin_E_Sakte.this);
        mInterstitialAd.load();

        // The listener is set before the button can show the ad, so dismissing the ad is what
        // finishes the level on that path.
        mInterstitialAd.setInterstitialAdListener(new com.mopub.mobileads.MoPubInterstitial.InterstitialAdListener() {
            @Override
            public void onInterstitialLoaded(MoPubInterstitial moPubInterstitial) {

            }

            @Override
            public void onInterstitialFailed(MoPubInterstitial moPubInterstitial, MoPubErrorCode moPubErrorCode) {

            }

            @Override
            public void onInterstitialShown(MoPubInterstitial moPubInterstitial) {

            }

            @Override
            public void onInterstitialClicked(MoPubInterstitial moPubInterstitial) {

            }

            @Override
            public void onInterstitialDismissed(MoPubInterstitial moPubInterstitial) {
                endTest(popUp,shared_toolbar_edit,shared_toolbar,shared_level_edt,shared_level);
            }
        });

        perfundoj.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabled at once so repeated taps cannot show the ad or run endTest twice.
                perfundoj.setEnabled(false);
                if(popUpCounter.isReadyToShow()){
                    if(mInterstitialAd.isReady()){
                        mInterstitialAd.show();
                    }
                    else{
                        // When the ad was due but has not loaded, the counter is reset and the
                        // level ends without it.
                        popUpCounter.resetCounter();
                        endTest(popUp,shared_toolbar_edit,shared_toolbar,shared_level_edt,shared_level);
                    }
                }
                else {
                    endTest(popUp,shared_toolbar_edit,shared_toolbar,shared_level_edt,shared_level);
                }
            }
        });
    }

    /**
     * Stores the life count and, for a known level, sets its isReady_ flag to false and raises
     * both toolbar counters by one, then returns to the level list.
     */
    private void endTest(PopupWindow popUp, SharedPreferences.Editor shared_toolbar_edit, SharedPreferences shared_toolbar, SharedPreferences.Editor shared_level_edt, SharedPreferences shared_level){
        popUp.dismiss();

        // With no niveli_id stored, the key becomes hearts_finished_null.
        diamonds_shared.edit().putInt("hearts_finished_" + shared_level.getString("niveli_id", "null"), numberOfHeartsFinished).apply();


        if(!shared_level.getString("niveli_id","null").equalsIgnoreCase("null")){
            shared_level_edt.putBoolean("isReady_"+shared_level.getString("niveli_id","null")+ shared_level.getString("Activity_string", "null"),false);
            // Pasi e perfundojme nivelin shtohet mjalta dhe copeza ne toolbar.
            // Kujdes, ne rast se duam te ndryshojme vlerat apo emrat duhet te jene perputhur ne te gjithe projektin.
            shared_toolbar_edit.putInt("mjalta_"+shared_level.getString("Activity_string", "null").toLowerCase(),shared_toolbar.getInt("mjalta_"+shared_level.getString("Activity_string", "null").toLowerCase(),3)+1);
            // As with the mjalta line above, a counter that is absent starts from its default: the
            // first completion stores 4 for mjalta and 2 for copeza, under keys ending in
            // Activity_string in lower case.
            shared_toolbar_edit.putInt("copeza_"+shared_level.getString("Activity_string", "null").toLowerCase(),shared_toolbar.getInt("copeza_"+shared_level.getString("Activity_string", "null").toLowerCase(),1)+1);
        }
        // apply updates the in-memory preferences at once, so the new values can be read as soon
        // as the next screen starts.
        shared_level_edt.apply();
        shared_toolbar_edit.apply();

        Intent intent = new Intent(getApplicationContext(), Nivelet_Activity.class);
        intent.putExtra("Activity_string", shared_level.getString("Activity_string", "null"));
        startActivity(intent);
        finish();
    }


    // // // // // // // // // // // // // // // // // // // // // // // // // // // // // // // // //
    // Butonet per daljen nga pyetsori [X] dhe per mbylljen e pyetsorit.

    public void exit_test_onclick(View v){
        // The X button plays the click sound; the back key reaches the same dialog without it.
        click_inapp.start();
        exit_test();
    }

    /**
     * Back never leaves directly; it always goes through the confirmation dialog in exit_test.
     */
    @Override
    public void onBackPressed() {
        exit_test();
    }

    /**
     * Builds a confirmation dialog from close_level. No only closes the dialog; yes leaves through
     * goBack, possibly after an interstitial, using the same PopUpCounter checks as the completion
     * popup.
     */
    public void exit_test() {
        // Exit Test popup
        View promptView = LayoutInflater.from(this).inflate(R.layout.close_level, null);
        final AlertDialog exitDialog = new AlertDialog.Builder(this).create();
        exitDialog.setView(promptView);
        Button yesBtn = promptView.findViewById(R.id.yes);
        Button noBtn = promptView.findViewById(R.id.no);

        yesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                click_inapp.start();

                // A new counter and listener are created on each tap of yes, so the dismissal
                // listener always refers to this dialog.
                final PopUpCounter popUpCounter = new PopUpCounter(Degjo_Fjaline_Dhe_Gjej_Kuptimin_E_Sakte.this);
                mInterstitialAd.load();

                mInterstitialAd.setInterstitialAdListener(new com.mopub.mobileads.MoPubInterstitial.InterstitialAdListener() {
                    @Override
                    public void onInterstitialLoaded(MoPubInterstitial moPubInterstitial) {

                    }

                    @Override
                    public void onInterstitialFailed(MoPubInterstitial moPubInterstitial, MoPubErrorCode moPubErrorCode) {

                    }

                    @Override
                    public void onInterstitialShown(MoPubInterstitial moPubInterstitial) {

                    }

                    @Override
                    public void onInterstitialClicked(MoPubInterstitial moPubInterstitial) {

                    }

                    @Override
                    public void onInterstitialDismissed(MoPubInterstitial moPubInterstitial) {
                        goBack(exitDialog);
                    }
                });

                if(popUpCounter.isReadyToShow()){
                    if(mInterstitialAd.isReady()){
                        mInterstitialAd.show();
                    }else{
                        popUpCounter.resetCounter();
                        goBack(exitDialog);
                    }
                }else {
                    goBack(exitDialog);
                }
            }
        });
        noBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                click_inapp.start();
                exitDialog.dismiss();
            }
        });
        exitDialog.show();
    }

    /**
     * Stores the current life count under the level key and returns to the level list; the
     * remaining tests are simply dropped with this screen.
     */
    private void goBack(AlertDialog exitDialog) {
        exitDialog.dismiss();

        diamonds_shared.edit().putInt("hearts_finished_" + shared_level.getString("niveli_id", "null"), numberOfHeartsFinished).apply();

        // This local variable opens the same preferences file as the field it hides.
        SharedPreferences shared_level = getSharedPreferences("shared_level", MODE_PRIVATE);

        Intent intent = new Intent(getApplicationContext(), Nivelet_Activity.class);
        intent.putExtra("Activity_string", shared_level.getString("Activity_string", "null"));
        startActivity(intent);
        finish();
    }

    // // // // // // // // // // // // // // // // // // // // // // // // // // // // // // // // //
    // Kur nxenesi gabon dhe nuk ka me jete, pas videos fiton 1 jete dhe rikthehet ne
    // te njejtin test.

    public void loadRewardedVideoAd(){
        // Requests the rewarded ad by its unit id; once the listener from showAd is registered, a
        // successful load enables the video button again.
        MoPubRewardedAds.loadRewardedAd(getApplicationContext().getString(R.string.ad_rewarded_id));
    }

    /**
     * Shows the rewarded ad if one is loaded and returns whether it was, then registers the
     * listener that restores a life and reloads this screen.
     */
    public boolean showAd(){
        boolean loaded = MoPubRewardedAds.hasRewardedAd(getApplicationContext().getString(R.string.ad_rewarded_id));
        if (loaded) {
            MoPubRewardedAds.showRewardedAd(getApplicationContext().getString(R.string.ad_rewarded_id));
        }

        // The listener is registered after the show call and replaced on every call to showAd.
        MoPubRewardedAds.setRewardedAdListener(rewardedAdListener = new MoPubRewardedAdListener() {
            @Override
            public void onRewardedAdLoadSuccess(String adUnitId) {
                if(video != null){
                    Animation bounce = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.kosherja_bounce);
                    video.startAnimation(bounce);
                    video.setAlpha(1);
                    video.setEnabled(true);
                }
            }

            @Override
            public void onRewardedAdClosed(String adUnitId) {
                if(video != null){
                    // Closing the ad greys out the button and starts loading the next ad.
                    video.setEnabled(false);
                    video.setAlpha(0.4f);
                    loadRewardedVideoAd();
                }
            }

            @Override
            public void onRewardedAdCompleted(Set<String> adUnitIds, MoPubReward reward) {
                // The reward always sets the count to exactly one life, whatever it was before.
                diamonds_shared.edit().putInt("diamonds",1).apply();
                setUpLives(1);
                videoPopUp.dismiss();
                // Restarting with this screen's own intent repeats the same test with the same
                // extras, so the progress bar does not advance.
                Intent intent = getIntent();
                startActivity(intent);
                finish();
            }

            @Override
            public void onRewardedAdStarted(String adUnitId) {

            }

            @Override
            public void onRewardedAdShowError(String adUnitId, MoPubErrorCode errorCode) {

            }

            @Override
            public void onRewardedAdClicked(String adUnitId) {

            }

            @Override
            public void onRewardedAdLoadFailure(String adUnitId, MoPubErrorCode errorCode) {

            }
        });

        return loaded;
    }

    /**
     * Full-screen popup offered when no lives remain: the video button plays a rewarded ad, and
     * back stores the life count and returns to the level list.
     */
    private void showVideoPopup(){
        DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int width = metrics.widthPixels;
        int height = metrics.heightPixels;

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.play_rewarded_popup, findViewById(R.id.relativi));
        video = popupView.findViewById(R.id.video_button);
        Button back = popupView.findViewById(R.id.back_button);
        // rewardedAdListener is non-null only after showAd has run once in this activity. Until then
        // the button is enabled at once; later it stays greyed out until onRewardedAdLoadSuccess
        // enables it again.
        if(rewardedAdListener != null){
            video.setEnabled(false);
            video.setAlpha(0.4f);
            loadRewardedVideoAd();
        }
        else {
            Animation bounce = AnimationUtils.loadAnimation(this,R.anim.kosherja_bounce);
            video.startAnimation(bounce);
            video.setAlpha(1);
            video.setEnabled(true);
        }
        videoPopUp = new PopupWindow(popupView, width, height, true);
        videoPopUp.showAtLocation(relativi_kryesor, Gravity.CENTER, 20,20);

        video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.clearAnimation();
                // When no ad is loaded, a short toast says so and a new load starts.
                if(!showAd()){
                    Toast.makeText(getApplicationContext(),getString(R.string.video_not_loaded),Toast.LENGTH_SHORT).show();
                    loadRewardedVideoAd();
                }
            }
        });


        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stored before leaving, the same way endTest and goBack store it.
                diamonds_shared.edit().putInt("hearts_finished_" + shared_level.getString("niveli_id", "null"), numberOfHeartsFinished).apply();

                click_inapp.start();

                videoPopUp.dismiss();

                SharedPreferences sharedLevel = getSharedPreferences("shared_level", MODE_PRIVATE);
                Intent intent = new Intent(getApplicationContext(), Nivelet_Activity.class);
                intent.putExtra("Activity_string", sharedLevel.getString("Activity_string", "null"));
                startActivity(intent);
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Each player created in onCreate is released here, and imageSound only if a clip is still
        // held.
        super.onDestroy();
        click_inapp.release();
        correct_inapp.release();
        incorrect_inapp.release();
        if (imageSound != null) {
            imageSound.release();
        }
        banner.destroy();
        mInterstitialAd.destroy();
        // The listener that showAd registered would keep this screen.
        if (rewardedAdListener != null) {
            MoPubRewardedAds.setRewardedAdListener(null);
        }
    }
}
