/*
 * Runs one picture-quiz question: a word is shown with four drawable photos in random order, and
 * the player taps the one whose name matches the test's correct photo. The list of remaining
 * tests, the current index and the progress-bar state arrive as Intent extras in
 * getIntentVariables. They are read by get_data_from_json and setProgres, then passed on by
 * goToNextTest, which opens the class named by the next test's "klasa", reopens this screen, or
 * shows the level-end popup once the last test is answered right. Lives are the "diamonds" count
 * in SharedPreferences; a wrong pick lowers it, and below 1 the player is offered a rewarded video
 * that sets it back to 1, or a way back to the level list. Leaving through the level-end button or
 * the exit dialog may first show an interstitial gated by PopUpCounter, and navigation then
 * continues from the ad's dismissal callback.
 */
package com.example.meso.Nivelet.Selektoni_foton_e_duhur;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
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

public class Selektoni_foton_e_duhur extends AppCompatActivity{


    /**
     * foto_sakt holds the drawable name of the right photo and fjala_huaj the word shown to the
     * player. Both are filled by get_data_from_json, and foto_sakt is what all four click handlers
     * compare against.
     */
    private String foto_sakt=null,fjala_huaj;
    private ImageView heartOne, heartTwo, heartThree, foto1, foto2, foto3, foto4;
    private LinearLayout linear1, linear2, linear3, linear4;
    private FrameLayout progresBar;
    private TextView fjlala_kryesore, diamonds;
    /**
     * testi is only set by goToNextTest, to the entry chosen for the next screen, and className is
     * the activity class loaded from that entry's "klasa"; get_data_from_json reads the current
     * entry into a local of the same name instead.
     */
    private JSONObject testi;
    private JSONArray testet;
    private Class className;
    private SharedPreferences diamonds_shared, shared_level;
    /**
     * width is the screen width in pixels from getScreenWidth. progressWidth and progresToAdd are
     * the bar's starting width and how much it grows on this screen, randomIndex is the current
     * test's position in testet, and totalTestet is the count the bar is divided by. All but width
     * come from the Intent and are handed on to the next screen.
     */
    private int width, progressWidth, progresToAdd, randomIndex, totalTestet;
    private LinearLayout.LayoutParams param;
    /**
     * Holds the correct name plus the wrong ones, shuffled; positions 0 to 3 are shown in foto1 to
     * foto4 and checked by button1_onclick to button4_onclick through the same index.
     */
    private ArrayList<String> fotot_array = new ArrayList<String>();
    /**
     * Becomes true only once the result popup has been shown, after the 500 or 1500 ms delay; from
     * then on all four click handlers return at once.
     */
    Boolean finish_test = false;
    /**
     * Mirrors the last value given to setUpLives and is what gets stored under "hearts_finished_"
     * plus the level id whenever the player leaves.
     */
    private int numberOfHeartsFinished = 0;
    MoPubView banner;
    MediaPlayer click_inapp, correct_inapp, incorrect_inapp;
    private Button video;
    private MoPubInterstitial mInterstitialAd;
    private MoPubRewardedAdListener rewardedAdListener;


    TextView teksti;
    Animation fadeAnim;
    Animation anim_sound_icon;
    RelativeLayout relativi_kryesor;
    PopupWindow videoPopUp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test_selektoni_foton_eduhur);

        shared_level = getSharedPreferences("shared_level", MODE_PRIVATE);

        // createBanner only starts SDK initialization, and the banner loads later in its callback.
        // getIntentVariables must run before setProgres, which uses progressWidth and
        // progresToAdd, and before get_data_from_json, which reads testet and randomIndex.
        createBanner();
        getScreenWidth();
        getIntentVariables();
        setProgres();

        foto1= findViewById(R.id.foto1);
        foto2= findViewById(R.id.foto2);
        foto3= findViewById(R.id.foto3);
        foto4= findViewById(R.id.foto4);
        heartOne = findViewById(R.id.heart_1);
        heartTwo = findViewById(R.id.heart_2);
        heartThree = findViewById(R.id.heart_3);
        linear1 = findViewById(R.id.linear1);
        linear2 = findViewById(R.id.linear2);
        linear3 = findViewById(R.id.linear3);
        linear4 = findViewById(R.id.linear4);
        teksti = findViewById(R.id.fjala_kryesore);

        // Uses the same view id as teksti. It must be looked up before get_data_from_json, which
        // writes the word through this reference.
        fjlala_kryesore = findViewById(R.id.fjala_kryesore);

        get_data_from_json();

        // Needs at least four names in fotot_array, so each test needs at least three entries in
        // "foto_pasakt". getIdentifier turns a name such as cat into the id of the drawable cat in
        // this package.
        foto1.setImageDrawable(getResources().getDrawable(getResources().getIdentifier("@drawable/" + fotot_array.get(0), null, getPackageName())));
        foto2.setImageDrawable(getResources().getDrawable(getResources().getIdentifier("@drawable/" + fotot_array.get(1), null, getPackageName())));
        foto3.setImageDrawable(getResources().getDrawable(getResources().getIdentifier("@drawable/" + fotot_array.get(2), null, getPackageName())));
        foto4.setImageDrawable(getResources().getDrawable(getResources().getIdentifier("@drawable/" + fotot_array.get(3), null, getPackageName())));

        relativi_kryesor = findViewById(R.id.relativi_kryesor);

        //Fade Animation for the Layout
        fadeAnim = AnimationUtils.loadAnimation(this, R.anim.fade_activity);
        relativi_kryesor.startAnimation(fadeAnim);

        diamonds_shared = getSharedPreferences("diamonds_shared", MODE_PRIVATE);
        // A missing key reads as 0 lives.
        int numri_diamonds = diamonds_shared.getInt("diamonds", 0);

        // Only counts 0 to 3 change anything; any other stored value leaves the layout's own heart
        // images and numberOfHeartsFinished at 0.
        if(numri_diamonds == 0 ){
            setUpLives(0);
        }else if( numri_diamonds == 1){
            setUpLives(1);
        }else if(numri_diamonds == 2){
            setUpLives(2);
        }else if(numri_diamonds == 3){
            setUpLives(3);
        }

        anim_sound_icon = AnimationUtils.loadAnimation(this, R.anim.sound_icon_animation);

        click_inapp = MediaPlayer.create(this, R.raw.button_click_inapp);
        correct_inapp = MediaPlayer.create(this, R.raw.button_correct_inapp);
        incorrect_inapp = MediaPlayer.create(this, R.raw.button_incorrect_inapp);

        // Both ads are requested up front so they may already be loaded when the video popup or
        // the leave flow asks for them.
        loadRewardedVideoAd();
        loadPopUpAds();
    }
    private void loadPopUpAds(){
        // This single interstitial is reused by perfundoiPopUp and exit_test, which call load
        // again and attach their own listener before deciding whether to show it.
        mInterstitialAd = new MoPubInterstitial(this, getString(R.string.popup_id));
        mInterstitialAd.load();
    }
    private void createBanner(){
        banner = findViewById(R.id.banner);
        SdkConfiguration sdkConfiguration = new SdkConfiguration.Builder(getApplicationContext().getString(R.string.banner_id))
                .build();

        // The SDK is initialized with the banner's unit id; the banner itself is configured and
        // loaded only in the callback below, after initialization finishes.
        MoPub.initializeSdk(this, sdkConfiguration, initSdkListener());
    }
    private SdkInitializationListener initSdkListener() {
        return new SdkInitializationListener() {

            @Override
            public void onInitializationFinished() {
                banner.setAdUnitId(getApplicationContext().getString(R.string.banner_id));
                banner.setAdSize(MoPubView.MoPubAdSize.HEIGHT_50);
                banner.loadAd();
            }
        };
    }
    /**
     * Draws the three hearts for a life count, filling them from the right: 2 gives one used heart
     * followed by two full ones. It also copies the count into numberOfHeartsFinished. Values
     * outside 0 to 3 match no case and change nothing.
     */
    private void setUpLives(int diamonds){
        switch (diamonds){
            case 3:
                heartOne.setImageResource(R.drawable.aaa_life);
                heartTwo.setImageResource(R.drawable.aaa_life);
                heartThree.setImageResource(R.drawable.aaa_life);
                numberOfHeartsFinished = 3;
                break;
            case 2:
                heartOne.setImageResource(R.drawable.aaa_life_used);
                heartTwo.setImageResource(R.drawable.aaa_life);
                heartThree.setImageResource(R.drawable.aaa_life);
                numberOfHeartsFinished = 2;
                break;
            case 1:
                heartOne.setImageResource(R.drawable.aaa_life_used);
                heartTwo.setImageResource(R.drawable.aaa_life_used);
                heartThree.setImageResource(R.drawable.aaa_life);
                numberOfHeartsFinished = 1;
                break;
            case 0:
                heartOne.setImageResource(R.drawable.aaa_life_used);
                heartTwo.setImageResource(R.drawable.aaa_life_used);
                heartThree.setImageResource(R.drawable.aaa_life_used);
                numberOfHeartsFinished = 0;
                break;
        }
    }
    /**
     * Converts density-independent pixels to pixels for this screen, dropping any fraction; at
     * density 3.0, 83 dp becomes 249 px.
     */
    public int dpToPx(int dp){
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }
    /**
     * Stores the display width in pixels in width, the base for the progress step that
     * goToNextTest computes.
     */
    public void getScreenWidth(){
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        width = displaymetrics.widthPixels;
    }
    /**
     * Sets the bar at once to progressWidth, the width carried over from the previous screen, then
     * after 200 ms asks AnimateProgress to move it to progressWidth + progresToAdd. With a step of
     * 0 the bar simply keeps its old width. Called from onCreate and again from goToNextTest,
     * after the last test is answered right, with updated values.
     */
    public void setProgres(){
        progresBar = findViewById(R.id.progressBar);
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        params.width = progressWidth;
        progresBar.setLayoutParams(params);
        final AnimateProgress anim = new AnimateProgress(progresBar);
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                anim.setProgres(progressWidth, progressWidth + progresToAdd);
            }
        },200);
    }
    /**
     * Reads the state the previous screen passed on. A bad or absent "Testet" string is only
     * logged and leaves testet null, and missing numbers fall back to 0. totalTestet must be above
     * 0, because goToNextTest divides by it after a right answer.
     */
    public void getIntentVariables(){
        Intent intent = getIntent();
        try {
            testet = new JSONArray(intent.getStringExtra("Testet"));
        } catch (JSONException jsone) {
            jsone.printStackTrace();
        }

        randomIndex = intent.getIntExtra("randomIndex", 0);
        progressWidth = intent.getIntExtra("progressWidth", 0);
        progresToAdd = intent.getIntExtra("progresToAdd", 0);
        totalTestet = intent.getIntExtra("totalTestet", 0);
    }
    /*CHOICE A BUTTON (ON CLICK)*/
    public void button1_onclick(View v){
        // The four handlers differ only in the index and layout they use. A right pick marks the
        // tile correct and opens the result popup after 500 ms; a wrong one marks it wrong and
        // waits through two chained delays, 1000 ms then 500 ms, so 1500 ms in all.
        if(finish_test == true){
            return;
        }
        v.startAnimation(anim_sound_icon);
        // Case is ignored, so Cat matches cat. If JSON reading failed, foto_sakt is still null,
        // which never matches, so every pick counts as wrong.
        if(fotot_array.get(0).equalsIgnoreCase(foto_sakt)){
            linear1.setBackgroundResource(R.drawable.aaa_pergjigja_e_sakte);
            correct_inapp.start();
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showPopup(true);
                    // Set only after the popup opens, so the guard above does not yet apply during
                    // the delay.
                    finish_test=true;
                }
            }, 500);
        }else{
            incorrect_inapp.start();
            linear1.setBackgroundResource(R.drawable.aaa_pergjigja_e_pasakte);
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The inner delay starts only when the outer 1000 ms have passed.
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showPopup(false);
                            finish_test = true;
                        }
                    }, 500);
                }
            }, 1000);
        }
        // Disables the four tile layouts right away, while finish_test is still false during the
        // delay.
        butonat_disable();
    }
    /*CHOICE B BUTTON (ON CLICK)*/
    public void button2_onclick(View v){
        if(finish_test == true){
            return;
        }
        v.startAnimation(anim_sound_icon);
        // Index 1 is the photo that onCreate put into foto2.
        if(fotot_array.get(1).equalsIgnoreCase(foto_sakt)){
            linear2.setBackgroundResource(R.drawable.aaa_pergjigja_e_sakte);
            correct_inapp.start();
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showPopup(true);
                    finish_test = true;
                }
            }, 500);
        }else{
            incorrect_inapp.start();
            linear2.setBackgroundResource(R.drawable.aaa_pergjigja_e_pasakte);
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showPopup(false);
                            finish_test = true;
                        }
                    }, 500);
                }
            }, 1000);
        }
        butonat_disable();
    }
    /*CHOICE C BUTTON (ON CLICK)*/
    public void button3_onclick(View v){
        if(finish_test == true){
            return;
        }
        v.startAnimation(anim_sound_icon);
        // Index 2 is the photo that onCreate put into foto3.
        if(fotot_array.get(2).equalsIgnoreCase(foto_sakt)){
            linear3.setBackgroundResource(R.drawable.aaa_pergjigja_e_sakte);
            correct_inapp.start();
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showPopup(true);
                    finish_test = true;
                }
            }, 500);
        }else{
            incorrect_inapp.start();
            linear3.setBackgroundResource(R.drawable.aaa_pergjigja_e_pasakte);
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showPopup(false);
                            finish_test = true;
                        }
                    }, 500);
                }
            }, 1000);
        }
        butonat_disable();
    }
    /*CHOICE D BUTTON (ON CLICK)*/
    public void button4_onclick(View v){
        if(finish_test == true){
            return;
        }
        v.startAnimation(anim_sound_icon);
        // Index 3 is the photo that onCreate put into foto4.
        if(fotot_array.get(3).equalsIgnoreCase(foto_sakt)){
            correct_inapp.start();
            linear4.setBackgroundResource(R.drawable.aaa_pergjigja_e_sakte);
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showPopup(true);
                    finish_test = true;
                }
            }, 500);
        }else{
            incorrect_inapp.start();
            linear4.setBackgroundResource(R.drawable.aaa_pergjigja_e_pasakte);
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showPopup(false);
                            finish_test = true;
                        }
                    }, 500);
                }
            }, 1000);
        }
        butonat_disable();
    }
    /**
     * Nothing in this class sets these layouts enabled again; a new screen starts with fresh
     * views.
     */
    public void butonat_disable(){
        linear1.setEnabled(false);
        linear2.setEnabled(false);
        linear3.setEnabled(false);
        linear4.setEnabled(false);
    }
    /*READS THE QUESTION AND PHOTOS OF THE CURRENT TEST FROM THE JSON*/
    public void get_data_from_json(){
        try{
            // The current test is the entry at randomIndex, chosen by the previous screen.
            JSONObject testi  = testet.getJSONObject(randomIndex);

            // Both lines read the arrays' JSON text rather than their element, which is why the
            // substring trimming below is needed.
            String pyetja = testi.getJSONArray("pyetja").toString();
            String foto_saktja = testi.getJSONArray("foto_sakt").toString();
            JSONArray foto_pasaktja = testi.getJSONArray("foto_pasakt");

            // pyetja is the JSONArray's text form, so for a one-element array such as ["cat"] (7
            // chars) substring(2, 5) leaves cat. This holds only when the array has exactly one
            // string, and only when the value has no characters that JSON escapes.
            fjala_huaj = pyetja.substring(2, pyetja.length() - 2);
            // Trimmed the same way as pyetja, so ["dog"] becomes dog. The correct name is added
            // first and only moves to a random place when the list is shuffled.
            fotot_array.add(foto_saktja.substring(2, foto_saktja.length() - 2));
            foto_sakt = foto_saktja.substring(2, foto_saktja.length() - 2);
            fjlala_kryesore.setText(fjala_huaj);

            // Wrong photo names come straight from the array elements, so they need no trimming.
            for(int i = 0; i < foto_pasaktja.length(); i++){
                fotot_array.add(foto_pasaktja.get(i).toString());
            }
        }catch (JSONException jsone){
            jsone.printStackTrace();
        }

        // Runs even after a JSONException, over whatever names were added by then.
        Collections.shuffle(fotot_array);
    }
    /**
     * Decides where the player goes after the result popup, using testet, randomIndex and the
     * measured bar width, and finishes this screen on every path except the level-end one and a
     * failed class lookup.
     */
    public void goToNextTest(boolean correct){

        // With one test left, a right answer grows the bar and ends the level, while a wrong one
        // reopens this same class with the same test.
        if(testet.length() == 1){
            if(correct == true){
                // The bar's drawn width becomes the new start. Step example: width 1080 px at
                // density 3.0 gives (1080 − 249) / 10 = 83 px for 10 tests, integer division
                // dropping the remainder.
                progressWidth = progresBar.getMeasuredWidth();
                progresToAdd = (width- dpToPx(83))/ totalTestet;
                setProgres();

                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The level-end popup follows the 200 ms bar animation start; the test is
                        // not removed from testet here.
                        perfundoiPopUp();
                    }
                }, 500);
            }else{

                // A step of 0 keeps the bar where it is on the reopened screen.
                progresToAdd =0;

                Intent intent  = new Intent(getApplicationContext(), this.getClass());
                intent.putExtra("Testet",testet.toString());
                intent.putExtra("randomIndex", randomIndex);
                intent.putExtra("progressWidth", progresBar.getMeasuredWidth());
                intent.putExtra("progresToAdd", progresToAdd);
                intent.putExtra("totalTestet", totalTestet);
                // finish and startActivity both only schedule work, so the new screen still
                // launches after this one is closed.
                finish();
                startActivity(intent);

            }
        }else{

            if(correct == true){
                // Only a right answer removes the current test, so a missed one can come up again
                // later in the level.
                testet.remove(randomIndex);
                progresToAdd = (width- dpToPx(83))/ totalTestet;
            }else{
                progresToAdd =0;
            }
            // With one entry left, the index stays 0.
            Random rand = new Random();
            int length = testet.length();
            int randomIndexInt =0;
            if(length > 1) {
                randomIndexInt = rand.nextInt(length);
            }

            randomIndex = randomIndexInt;
            try {
                testi  = testet.getJSONObject(randomIndex);
                // The class is looked up by name: a "klasa" of Foo gives path_app_name followed by
                // Foo.Foo, a package and class sharing one name.
                className= Class.forName(getString(R.string.path_app_name) + testi.getString("klasa") + "."+testi.getString("klasa"));

                Intent intent  = new Intent(getApplicationContext(), className);
                intent.putExtra("Testet",testet.toString());
                intent.putExtra("randomIndex", randomIndex);
                intent.putExtra("progressWidth", progresBar.getMeasuredWidth());
                intent.putExtra("progresToAdd", progresToAdd);
                intent.putExtra("totalTestet", totalTestet);
                finish();
                startActivity(intent);

            } catch (Exception e) {
                // Any failure here, such as a missing class or bad JSON, is only logged and the
                // player stays on this screen, while after a right answer testet has already lost
                // the current test.
                e.printStackTrace();
            }

        }
    }
    /**
     * Shows the full-screen level-end popup and wires its button to endTest, possibly through an
     * interstitial first.
     */
    private void perfundoiPopUp() {

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        Animation showAnim = AnimationUtils.loadAnimation(this, R.anim.correct_incorrect_anim);
        // These editors and preferences are handed to endTest; nothing is written until endTest
        // calls apply.
        SharedPreferences.Editor shared_toolbar_edit = getSharedPreferences("toolbar_memory", MODE_PRIVATE).edit();
        SharedPreferences shared_toolbar = getSharedPreferences("toolbar_memory", MODE_PRIVATE);
        SharedPreferences.Editor shared_level_edit = getSharedPreferences("shared_level", MODE_PRIVATE).edit();

        int width = dm.widthPixels;
        int height = dm.heightPixels;
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.fundi_i_nivelit_popup, findViewById(R.id.container));

        RelativeLayout mjultaContainer = layout.findViewById(R.id.mjaltaContainer);
        Button perfundoj = layout.findViewById(R.id.perfundoj);

        final PopupWindow pw = new PopupWindow(layout, width, height, true);
        pw.showAtLocation(relativi_kryesor, Gravity.CENTER, 20, 20);

        // The text "null" is the default that marks an absent level id; mjaltaContainer is hidden
        // then, and endTest grants no counters in that case.
        if(shared_level.getString("niveli_id", "null").equalsIgnoreCase("null")) {
            mjultaContainer.setVisibility(View.INVISIBLE);
        }

        final PopUpCounter popUpCounter = new PopUpCounter(this);
        // Loaded again so a fresh ad may be ready; the listener set next replaces the one any
        // earlier call registered.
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
                // When a shown ad is closed, the level ending continues from here.
                endTest(pw, shared_toolbar_edit, shared_toolbar, shared_level_edit, shared_level);
            }
        });

        perfundoj.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Disabled on the first tap so repeated taps don't start the flow again.
                perfundoj.setEnabled(false);

                // If PopUpCounter says an ad is due and one is loaded, it is shown and endTest
                // waits for its dismissal; if it is due but not loaded, the counter is reset and
                // the level ends at once.
                if (popUpCounter.isReadyToShow()) {

                    if (mInterstitialAd.isReady()) {
                        mInterstitialAd.show();
                    }else{
                        popUpCounter.resetCounter();
                        endTest(pw, shared_toolbar_edit, shared_toolbar, shared_level_edit, shared_level);
                    }

                }else {
                    endTest(pw, shared_toolbar_edit, shared_toolbar, shared_level_edit, shared_level);
                }
            }
        });
    }

    private void endTest(PopupWindow pw, SharedPreferences.Editor shared_toolbar_edit, SharedPreferences shared_toolbar, SharedPreferences.Editor shared_level_edit, SharedPreferences shared_level){

        pw.dismiss();
        // Written even without a level id, under the key hearts_finished_null.
        diamonds_shared.edit().putInt("hearts_finished_" + shared_level.getString("niveli_id", "null"), numberOfHeartsFinished).apply();

        if(!shared_level.getString("niveli_id", "null").equalsIgnoreCase("null")) {
            // With niveli_id 5 and Activity_string Fruta, this clears the flag isReady_5Fruta.
            shared_level_edit.putBoolean("isReady_" + shared_level.getString("niveli_id", "null") + shared_level.getString("Activity_string", "null"), false);
            // Both counters are read with defaults 3 and 1, so the first completion stores 4 and
            // 2. Keys use the lower-cased Activity_string: Fruta gives mjalta_fruta and
            // copeza_fruta.
            shared_toolbar_edit.putInt("mjalta_" + shared_level.getString("Activity_string", "null").toLowerCase(), shared_toolbar.getInt("mjalta_" + shared_level.getString("Activity_string", "null").toLowerCase(), 3) + 1);
            shared_toolbar_edit.putInt("copeza_" + shared_level.getString("Activity_string", "null").toLowerCase(), shared_toolbar.getInt("copeza_" + shared_level.getString("Activity_string", "null").toLowerCase(), 1) + 1);
        }

        // The writes from perfundoiPopUp's editors reach storage only here, asynchronously.
        shared_level_edit.apply();
        shared_toolbar_edit.apply();

        // Activity_string is passed along to the level list; this screen is then finished.
        Intent intent = new Intent(getApplicationContext(), Nivelet_Activity.class);
        intent.putExtra("Activity_string", shared_level.getString("Activity_string", "null"));
        startActivity(intent);
        finish();
    }
    /**
     * Shows the full-screen result popup, lowers and saves the life count after a wrong pick, and
     * 3000 ms later moves on either to the video popup or to goToNextTest.
     */
    private void showPopup(boolean correct) {

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        Animation showAnim = AnimationUtils.loadAnimation(this, R.anim.correct_incorrect_anim);

        int width = dm.widthPixels;
        int height = dm.heightPixels;
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.correct_incorrect_popup, findViewById(R.id.correctImg));

        RelativeLayout correctIncorrectImg = layout.findViewById(R.id.correctImg);
        ImageView img = layout.findViewById(R.id.img);
        TextView saktaPaSakte = layout.findViewById(R.id.saktPaSakte);

        final PopupWindow pw = new PopupWindow(layout, width, height, true);
        pw.showAtLocation(relativi_kryesor, Gravity.CENTER, 20, 20);

        // Read again from preferences rather than taken from numberOfHeartsFinished.
        int numri_diamonds = diamonds_shared.getInt("diamonds", 0);

        if (!correct) {
            img.setImageResource(R.drawable.aaa_incorrect_icon);
            correctIncorrectImg.setBackgroundResource(R.drawable.aaa_incorrect_bg_color);
            saktaPaSakte.setText(getString(R.string.fjala_gabim));
            saktaPaSakte.setTextColor(Color.parseColor("#7A0909"));
            // A wrong pick turns 2 into 1 and saves it at once. From 0 the count becomes −1, which
            // setUpLives does not draw.
            numri_diamonds--;
            diamonds_shared.edit().putInt("diamonds", numri_diamonds).apply();
            setUpLives(numri_diamonds);
        }
        // The popup layout's own look is used for a right answer; only the wrong case changes it
        // above.
        correctIncorrectImg.startAnimation(showAnim);

        final Animation hideAnim = AnimationUtils.loadAnimation(this, R.anim.correct_incorrect_hide);

        // Timeline after the popup opens: show animation at once, hide animation at 2000 ms,
        // dismiss at 2300 ms, next step at 3000 ms.
        final Handler handler1 = new Handler();
        handler1.postDelayed(new Runnable() {
            @Override
            public void run() {
                correctIncorrectImg.startAnimation(hideAnim);
            }
        }, 2000);

        final Handler handler2 = new Handler();
        handler2.postDelayed(new Runnable() {
            @Override
            public void run() {
                pw.dismiss();

            }
        }, 2300);

        // Checked after either outcome, so with a count below 1 even a right answer leads to the
        // video popup instead of goToNextTest.
        if(numri_diamonds < 1){
            final Handler handler_video = new Handler();
            handler_video.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isFinishing()) return; // the user has left the test
                    showVideoPopup();
                }
            }, 3000);

        }else{
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isFinishing()) return; // the user has left the test
                    goToNextTest(correct);
                }
            }, 3000);
        }
    }
    /**
     * Offers the player with no lives a rewarded video, which restores one life through showAd's
     * listener, or a back button to the level list.
     */
    private void showVideoPopup(){

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.play_rewarded_popup, findViewById(R.id.relativi));

        video = layout.findViewById(R.id.video_button);
        Button back = layout.findViewById(R.id.back_button);


        // rewardedAdListener stays null until showAd has run once, so the first time the button
        // starts enabled. After that it starts disabled and a reload is requested, and the
        // listener's onRewardedAdLoadSuccess turns it back on.
        if(rewardedAdListener != null){
            video.setEnabled(false);
            video.setAlpha(0.4f);
            loadRewardedVideoAd();
        }else{
            Animation bounce = AnimationUtils.loadAnimation(this, R.anim.kosherja_bounce);
            video.startAnimation(bounce);
            video.setAlpha(1f);
            video.setEnabled(true);
        }

        videoPopUp = new PopupWindow(layout, width, height, true);
        videoPopUp.showAtLocation(relativi_kryesor, Gravity.CENTER, 20, 20);

        video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.clearAnimation();
                // false means no ad was loaded, so nothing was shown; the player is told and a new
                // ad is requested.
                if(showAd() == false) {
                    Toast.makeText(getApplicationContext(), getString(R.string.video_not_loaded), Toast.LENGTH_SHORT).show();
                    loadRewardedVideoAd();
                }
            }
        });

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The heart count is saved before leaving for the level list, as goBack and
                // endTest do.
                diamonds_shared.edit().putInt("hearts_finished_" + shared_level.getString("niveli_id", "null"), numberOfHeartsFinished).apply();

                click_inapp.start();
                videoPopUp.dismiss();
                // Opens the same preferences file as the field of that name.
                SharedPreferences shared_level = getSharedPreferences("shared_level", MODE_PRIVATE);
                Intent intent = new Intent(getApplicationContext(), Nivelet_Activity.class);
                intent.putExtra("Activity_string",shared_level.getString("Activity_string", "null"));
                startActivity(intent);
                finish();
            }
        });
    }
    /**
     * The system back action opens the exit dialog instead of closing the screen.
     */
    @Override
    public void onBackPressed() {
       exit_test();
    }
    /**
     * Click handler bound from the layout; it adds a click sound before the same dialog.
     */
    public void exit_test_onclick(View v){
        click_inapp.start();
        exit_test();
    }
    /**
     * Builds the exit dialog; "yes" leaves for the level list through goBack, possibly after an
     * interstitial, and "no" only closes the dialog.
     */
    public void exit_test(){
        View view = LayoutInflater.from(this).inflate(R.layout.close_level, null);

        final AlertDialog exitDialog = new AlertDialog.Builder(this).create();
        exitDialog.setView(view);

        Button yes = view.findViewById(R.id.yes);
        Button no = view.findViewById(R.id.no);

        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                click_inapp.start();

                // The same ad gating as the level-end button: an ad that is due and loaded delays
                // goBack until it is dismissed.
                final PopUpCounter popUpCounter = new PopUpCounter(Selektoni_foton_e_duhur.this);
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

                if (popUpCounter.isReadyToShow()) {

                    if (mInterstitialAd.isReady()) {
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
        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                click_inapp.start();
                exitDialog.dismiss();
            }
        });

        exitDialog.show();
    }

    /**
     * Closes the dialog, saves the heart count and returns to the level list with the stored
     * Activity_string.
     */
    private void goBack(AlertDialog exitDialog){
        exitDialog.dismiss();

        diamonds_shared.edit().putInt("hearts_finished_" + shared_level.getString("niveli_id", "null"), numberOfHeartsFinished).apply();

        // Reads the same preferences file as the field of that name.
        SharedPreferences shared_level = getSharedPreferences("shared_level", MODE_PRIVATE);
        Intent intent = new Intent(getApplicationContext(), Nivelet_Activity.class);
        intent.putExtra("Activity_string", shared_level.getString("Activity_string", "null"));
        startActivity(intent);
        finish();
    }

    /**
     * Only requests the ad for the unit id; the load result reaches this screen through the
     * listener that showAd registers, once showAd has run.
     */
    public void loadRewardedVideoAd() {

        MoPubRewardedAds.loadRewardedAd(getApplicationContext().getString(R.string.ad_rewarded_id));

    }

    public boolean showAd() {

        // A loaded ad is shown before the listener below is registered. The result tells whether
        // one had loaded.
        boolean loaded = MoPubRewardedAds.hasRewardedAd(getApplicationContext().getString(R.string.ad_rewarded_id));
        if (loaded) {
            MoPubRewardedAds.showRewardedAd(getApplicationContext().getString(R.string.ad_rewarded_id));
        }
        // A new listener is built and registered on every call, replacing the one before.
        rewardedAdListener = new MoPubRewardedAdListener() {
            @Override
            public void onRewardedAdLoadSuccess(String adUnitId) {
                // video is the button of the most recent video popup; a successful load re-enables
                // it.
                if(video != null){
                    Animation bounce = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.kosherja_bounce);
                    video.startAnimation(bounce);
                    video.setAlpha(1f);
                    video.setEnabled(true);
                }
            }

            @Override
            public void onRewardedAdLoadFailure(String adUnitId, MoPubErrorCode errorCode) {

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
            public void onRewardedAdClosed(String adUnitId) {
                // The button stays dim and disabled until the next load succeeds.
                if(video != null){
                    video.setEnabled(false);
                    video.setAlpha(0.4f);
                    loadRewardedVideoAd();
                }
            }

            @Override
            public void onRewardedAdCompleted(Set<String> adUnitIds, MoPubReward reward) {

                // Sets the count to exactly 1 rather than adding one, then restarts this screen
                // with the same Intent, so the same test is asked again.
                diamonds_shared.edit().putInt("diamonds", 1).apply();
                setUpLives(1);
                videoPopUp.dismiss();
                startActivity(getIntent());
                finish();
            }
        };
        MoPubRewardedAds.setRewardedAdListener(rewardedAdListener);
        return loaded;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The three players and both ad views were created in onCreate and are released here.
        click_inapp.release();
        correct_inapp.release();
        incorrect_inapp.release();
        banner.destroy();
        mInterstitialAd.destroy();
        // The listener that showAd registered would keep this screen.
        if (rewardedAdListener != null) {
            MoPubRewardedAds.setRewardedAdListener(null);
        }
    }
}
