/*
 * Runs one true/false vocabulary question inside a level made of chained test screens. The
 * remaining tests arrive as a JSON string in the intent extras, along with the current index, the
 * progress bar width and the step to add. The question and one candidate answer, picked at random
 * from the wrong answers plus the correct one, are shown, and the player says whether the
 * candidate is right. A result popup follows, and a wrong answer costs one diamond from the
 * "diamonds_shared" preferences. After that the screen either launches the next test activity
 * named in the JSON, shows an end-of-level popup, or offers a rewarded video when no diamonds are
 * left. Level progress and rewards are written to the "shared_level", "toolbar_memory" and
 * "diamonds_shared" preferences.
 */
package com.example.meso.Nivelet.Selektoni_True_False;

import android.content.Context;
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

/**
 * Each instance handles exactly one question: moving on, retrying and returning to the level list
 * all finish this activity and start a new one.
 */
public class Selektoni_True_False extends AppCompatActivity {

    /**
     * Configured and loaded only after the ad SDK reports that initialization has finished, not in
     * onCreate itself.
     */
    MoPubView banner;

    private Button butoni_sakt, butoni_pasakt;
    private ImageView image_krahasim;
    /**
     * fjala_amtare shows the question text; fjala_huaj shows the candidate answer that the player
     * judges.
     */
    private TextView fjala_amtare, fjala_huaj;

    // Krijojm nje array qe ruhen fjalet nga je json
    private String fjala_shqip = "Mendoj";
    /**
     * Replaced in get_data_from_json when the JSON parses. Both click handlers compare it
     * case-insensitively with the shown candidate.
     */
    private String fjala_sakt = "Think";
    /**
     * Holds the wrong answers plus the correct one, shuffled. Index 0 is the word shown, and it is
     * the word both click handlers check.
     */
    private ArrayList<String> fjalet_tjera = new ArrayList<>();

    /**
     * Becomes true only inside the delayed result runnables. Until then the buttons are kept from
     * firing again by buttton_disable, which runs at once.
     */
    Boolean finish_test = false; // variable ne qofte se butoni eshte klikuar apo jo ( kontrollimi)

    private SharedPreferences shared_level; // sharedpref per mbajtur vlerat e levelit
    /**
     * Set in goToNextTest from the next test's "klasa" value and used to build the intent for that
     * test.
     */
    private Class className; // per drejtim te aktivitetit


    private ImageView heartOne, heartTwo, heartThree;
    /**
     * Mirrors the diamond count (0 to 3) through setUpLives. It is saved under "hearts_finished_"
     * plus the level id whenever the player leaves.
     */
    private int numberOfHeartsFinished = 0;

    private TextView diamonds; // numuruesi i diamonds
    private SharedPreferences diamonds_shared; // sharedpref per diamonds

    // Animations
    private Animation anim_foton_krahasimi, anim_sound_icon; // animacioni kur punon foton
    private Animation fadeAnim;  // animacioni i shfaqjes se ekranit

    MediaPlayer click_inapp, correct_inapp, incorrect_inapp; // music butoni

    RelativeLayout relativi_kryesor; // per root layout

    // variablat e progress
    private FrameLayout progresBar;
    private LinearLayout.LayoutParams param;

    /**
     * progresToAdd is the pixel growth for this screen, progressWidth the bar's starting width,
     * and width the screen width in pixels.
     */
    private int progresToAdd;
    private int progressWidth;
    private int width;

    /**
     * The tests still to be answered. A correctly answered test is removed before the array is
     * passed on, so the level ends when it is down to one test and that one is answered correctly.
     */
    private JSONArray testet;
    private JSONObject testi;

    /**
     * randomIndex locates the current test in testet. totalTestet is the count of tests in the
     * whole level and is the divisor for each progress step.
     */
    private int randomIndex, totalTestet, currentIndex;

    PopupWindow videoPopUp;

    private Button video;

    /**
     * Stays null until showAd runs for the first time. showVideoPopup uses that to decide whether
     * the video button starts disabled.
     */
    private MoPubRewardedAdListener rewardedAdListener; // listener i videos se rewarded
    private MoPubInterstitial mInterstitialAd; // reklama interstitial

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test_selektoni_true_false);

        // Holds "niveli_id" and "Activity_string", which the end-of-level and exit paths read.
        shared_level = getSharedPreferences("shared_level", Context.MODE_PRIVATE); // levels sharedpref

        createBanner(); // krijojm banner

        // Order matters here: the intent extras must be read before setProgres and
        // get_data_from_json use them.
        getScreenWidth();
        getIntentVariables();
        setProgres();

        // Deklarojm butonat ( path buton e image)
        butoni_sakt = findViewById(R.id.butoni_sakt);
        butoni_pasakt = findViewById(R.id.butoni_pasakt);
        image_krahasim = findViewById(R.id.image_krahasim);

        fjala_amtare = findViewById(R.id.fjala_amtare);
        fjala_huaj = findViewById(R.id.fjala_huaj);

        heartOne = findViewById(R.id.heart_1);
        heartTwo = findViewById(R.id.heart_2);
        heartThree = findViewById(R.id.heart_3);

        heartOne = findViewById(R.id.heart_1);
        heartTwo = findViewById(R.id.heart_2);
        heartThree = findViewById(R.id.heart_3);

        // SharedPref per numuruesin e diamondave
        diamonds_shared = getSharedPreferences("diamonds_shared", Context.MODE_PRIVATE);
        // Has to come after the heart views are looked up, because setUpLives sets their images.
        setUpLives(diamonds_shared.getInt("diamonds", 0));

        // Animations
        anim_foton_krahasimi = AnimationUtils.loadAnimation(Selektoni_True_False.this, R.anim.rotate_anim);
        anim_sound_icon = AnimationUtils.loadAnimation(Selektoni_True_False.this, R.anim.sound_icon_animation);

        // Needs both testet from getIntentVariables and the two text views found above.
        get_data_from_json();

        relativi_kryesor = findViewById(R.id.relativi_kryesor);
        fadeAnim = AnimationUtils.loadAnimation(Selektoni_True_False.this, R.anim.fade_activity);
        relativi_kryesor.startAnimation(fadeAnim);

        // music butoni
        click_inapp = MediaPlayer.create(Selektoni_True_False.this, R.raw.button_click_inapp);
        correct_inapp = MediaPlayer.create(Selektoni_True_False.this, R.raw.button_correct_inapp);
        incorrect_inapp = MediaPlayer.create(Selektoni_True_False.this, R.raw.button_incorrect_inapp);

        // load te gjitha rewarded video
        loadRewardedVideoAd();

        // ngarkojm reklamen interstitial
        loadPopUpAds();
    }

    /**
     * Starts SDK initialization with the banner id. The banner gets its id and size and loads only
     * inside the listener below, after initialization completes.
     */
    private void createBanner() {
        banner = findViewById(R.id.banner);
        MoPub.initializeSdk(this,
                new SdkConfiguration.Builder(
                        getApplicationContext().getString(R.string.banner_id)
                ).build(),
                initSdkListener());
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

    // Funksioni ku vendosen zemrat sipas diamondave
    private void setUpLives(int diamondsCount) {

        // Example: diamondsCount 2 marks the first heart used, keeps the other two full, and sets
        // the count to 2. A value outside 0 to 3 matches no case, so the images and count stay as
        // they were.
        switch (diamondsCount) {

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

    /**
     * applyDimension multiplies dp by the display density and the cast truncates; at density 2.75,
     * 83 dp gives 228.25, which becomes 228 px.
     */
    public int dpToPx(int dp){
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    /**
     * Stores the raw pixel width of the display, which goToNextTest uses to size each progress
     * step.
     */
    public void getScreenWidth() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        width = displayMetrics.widthPixels;
    }

    /**
     * Sets the bar to progressWidth at once. After 200 ms it hands AnimateProgress the range from
     * progressWidth to progressWidth + progresToAdd; for example 300 and 60 give 300 to 360. With
     * progresToAdd 0 the range is empty.
     */
    public void setProgres(){
        progresBar = findViewById(R.id.progressBar);
        // The WRAP_CONTENT width is overwritten on the next line; only MATCH_PARENT height remains
        // from it.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        params.width = progressWidth;
        progresBar.setLayoutParams(params);

        final AnimateProgress anim = new AnimateProgress(progresBar);
        Handler p_handler = new Handler();
        p_handler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        anim.setProgres(progressWidth, progressWidth + progresToAdd);
                    }
                },
                200
        );
    }

    /**
     * Reads the same extra keys that goToNextTest writes, so every test screen in the chain uses
     * this exact set of names.
     */
    public void getIntentVariables(){
        Intent intent = getIntent();
        try {
            // On a JSONException the trace is printed and testet keeps its previous value.
            testet = new JSONArray(intent.getStringExtra("Testet"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Missing extras default to 0, so a screen started without them shows the first test with
        // an empty bar and no growth.
        randomIndex = intent.getIntExtra("randomIndex", 0);
        progressWidth = intent.getIntExtra("progressWidth", 0);
        progresToAdd = intent.getIntExtra("progresToAdd", 0);
        totalTestet = intent.getIntExtra("totalTestet", 0);
        currentIndex = randomIndex;
    }

    //--------------------------------GET_ME_ALL_FROM_MY_JSON---------------------------
    /*
     * Gjejm vlerat nga json dhe shfaqim ne text view
     */
    public void get_data_from_json() {

        try {

            JSONObject testi = testet.getJSONObject(randomIndex);

            // vendosim te dhenat
            String pyetjaJson = testi.getJSONArray("pyetja").toString();
            String pergjigjjaSakteJson = testi.getJSONArray("pergjigjja_e_sakte").toString();
            JSONArray fjala_te_cuditshme = testi.getJSONArray("pergjigjja_e_pasakt");

            // heqim [" dhe "] nga fillimi dhe fundi i String-ut
            fjala_sakt = pergjigjjaSakteJson.substring(2, pergjigjjaSakteJson.length() - 2
            );
            fjala_amtare.setText(pyetjaJson.substring(2, pyetjaJson.length() - 2));

            // nxjerrim te gjitha fjalet ne nje array
            for (int i = 0; i < fjala_te_cuditshme.length(); i++) {
                // Adds every wrong answer, in order, before the correct one is added and the list
                // shuffled.
                fjalet_tjera.add(fjala_te_cuditshme.get(i).toString());
            }

            // shtojme edhe fjalen e sakte
            fjalet_tjera.add(fjala_sakt);

            // Each word is equally likely to end up first. With three wrong answers the correct
            // word is shown one time in four, so both buttons can be the right one.
            Collections.shuffle(fjalet_tjera);

            fjala_huaj.setText(fjalet_tjera.get(0)); // pas perzierjes shfaqim nje pergjigje random

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /*-----------------------------------------BUTONI_SAKTE-------------------------------------------*/
    /**
     * Kontrollon nese fjala e shfaqur eshte pergjigja e sakte.
     * Pas klikimit butonat ndalohen qe te mos klikohen perseri.
     */
    public void butoni_sakt_onclick(View view) {

        // Blocks any call that arrives after the result runnable has already run.
        if (finish_test) {
            return;
        }

        // Bejme klikimin e butonit
        view.startAnimation(anim_sound_icon); // klikojm butonin
        image_krahasim.startAnimation(anim_foton_krahasimi); // animojm fotot

        if (fjalet_tjera.get(0).equalsIgnoreCase(fjala_sakt)) {

            correct_inapp.start(); // music
            butoni_sakt.setBackgroundResource(R.drawable.aaa_pergjigja_e_sakte);
            butoni_sakt.setTextColor(Color.WHITE);

            // The popup opens 500 ms after the tap, once the click animation and sound have
            // started. finish_test is set in the same runnable.
            Handler handler = new Handler();
            handler.postDelayed(
                    new Runnable() {
                        public void run() {
                            showPopup(true);
                            finish_test = true;
                        }
                    },
                    500
            );
        } else {

            incorrect_inapp.start();
            butoni_sakt.setBackgroundResource(R.drawable.aaa_pergjigja_e_pasakte);
            butoni_sakt.setTextColor(Color.WHITE);

            Handler handler = new Handler();
            handler.postDelayed(
                    new Runnable() {
                        public void run() {
                            showPopup(false);
                            finish_test = true;
                        }
                    },
                    500
            );
        }
        // Runs right away, before the 500 ms runnable, so neither button can be pressed again
        // while the result is pending.
        buttton_disable();
    }

    //-----------------------------Butoni-pa sakte------------------------------------------
    public void butoni_pasakt_onclick(View view) {

        if (finish_test)
            return;

        // ANIMATION
        view.startAnimation(anim_sound_icon); // klikojm butonin
        image_krahasim.startAnimation(anim_foton_krahasimi); // animojm fotot


        if (!fjalet_tjera.get(0).equalsIgnoreCase(fjala_sakt)) {

            correct_inapp.start(); // music
            butoni_pasakt.setBackgroundResource(R.drawable.aaa_pergjigja_e_sakte);
            butoni_pasakt.setTextColor(Color.WHITE);

            Handler handler = new Handler();
            handler.postDelayed(
                    new Runnable() {
                        public void run() {
                            showPopup(true);
                            finish_test = true;
                        }
                    },
                    500
            );
        } else {
            incorrect_inapp.start();
            butoni_pasakt.setBackgroundResource(R.drawable.aaa_pergjigja_e_pasakte);
            butoni_pasakt.setTextColor(Color.WHITE);

            Handler handler = new Handler();
            handler.postDelayed(
                    new Runnable() {
                        public void run() {
                            showPopup(false);
                            finish_test = true;
                        }
                    },
                    500
            );
        }
        buttton_disable();
    }

    // funksioni per te ndalur butonat
    public void buttton_disable() {

        // FUNKSIONET PER TE NDALUR KLIKIMET ME TEPER ne buttona
        butoni_pasakt.setEnabled(false);
        butoni_sakt.setEnabled(false);
    }


    // funksioni per hapjen e aktivitetit tjeter ( duke ngarku json )
    public void goToNextTest(boolean removeCurrentTest) {

        if (testet.length() == 1) {

            if (removeCurrentTest) {

                // Passes the bar's current measured width forward, so the next screen starts its
                // bar where this one stands.
                progressWidth = progresBar.getMeasuredWidth();
                // One step is the screen width less 83 dp, divided by the number of tests, using
                // integer division. Example: 1080 px wide at density 2.75 with 10 tests gives
                // (1080 - 228) / 10 = 85 px. totalTestet must not be zero here.
                progresToAdd = (width - dpToPx(83)) / totalTestet;
                setProgres();
                Handler h = new Handler();
                h.postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                // Waits 500 ms so the final progress growth starts before the
                                // end-of-level popup covers the screen.
                                perfundoiPopUp();
                            }
                        },
                        500
                );
            }
            else {
                // A wrong answer adds no progress, so the reloaded screen keeps the bar at its
                // current width.
                progresToAdd = 0;

                // we need to pass data
                Intent i = new Intent(getApplicationContext(), getClass());
                i.putExtra("Testet", testet.toString());
                i.putExtra("randomIndex", randomIndex);
                i.putExtra("progressWidth", progresBar.getMeasuredWidth());
                i.putExtra("progresToAdd", progresToAdd);
                i.putExtra("totalTestet", totalTestet);
                finish();
                startActivity(i);
            }
        } else {

            // ne rast se lojtari ka bere sukses ne pergjigje korekte atehere fshij objektin
            if (removeCurrentTest) {
                // Only a correct answer removes the test. A wrongly answered test stays in the
                // pool and may be drawn again.
                testet.remove(randomIndex);
                progresToAdd = (width - dpToPx(83)) / totalTestet;
            }
            else {
                progresToAdd = 0;
            }

            Random random = new Random();
            int length = testet.length();
            // Picks uniformly among the tests that remain. With one test left, the index is 0.
            randomIndex = length > 1 ? random.nextInt(length) : 0;

            try {
                testi = testet.getJSONObject(randomIndex);
                // The class name is the resource prefix followed by "klasa" twice, first as the
                // package segment and then as the class name, the same shape as this class's own
                // package and name.
                className = Class.forName(getString(R.string.path_app_name) + testi.getString("klasa") + "." + testi.getString("klasa"));

                Intent i = new Intent(getApplicationContext(), className);
                i.putExtra("Testet", testet.toString());
                i.putExtra("randomIndex", randomIndex);
                i.putExtra("progressWidth", progresBar.getMeasuredWidth());
                i.putExtra("progresToAdd", progresToAdd);
                i.putExtra("totalTestet", totalTestet);
                finish();
                startActivity(i);

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Shows the full-screen end-of-level popup. Its button ends the level through endTest, either
     * right away or after an interstitial has been shown and dismissed.
     */
    private void perfundoiPopUp(){

        // pre te dhena statike
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        Animation showAnim = AnimationUtils.loadAnimation(Selektoni_True_False.this, R.anim.correct_incorrect_anim);

        // get currently files
        SharedPreferences.Editor shared_toolbar_edit = getSharedPreferences("toolbar_memory", Context.MODE_PRIVATE).edit();
        SharedPreferences shared_toolbar = getSharedPreferences("toolbar_memory",Context.MODE_PRIVATE);
        SharedPreferences.Editor shared_level_edit = getSharedPreferences("shared_level", Context.MODE_PRIVATE).edit();


        // madhesia e ekranit per popup
        int width = displaymetrics.widthPixels;
        int height = displaymetrics.heightPixels;


        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View popUpView = inflater.inflate(R.layout.fundi_i_nivelit_popup, findViewById(R.id.container));

        RelativeLayout mjaltaContainer = popUpView.findViewById(R.id.mjaltaContainer);

        Button perfundoj = popUpView.findViewById(R.id.perfundoj);

        // PopupWindow me madhesine e ekranit
        final PopupWindow popUp = new PopupWindow(popUpView, width, height, true);
        popUp.showAtLocation(relativi_kryesor, Gravity.CENTER, 20, 20);

        // The string "null" is the default that stands for a missing level id. In that case the
        // reward area is hidden, and endTest skips the reward writes for the same condition.
        if(shared_level.getString("niveli_id", "null").equalsIgnoreCase("null")){
            mjaltaContainer.setVisibility(View.INVISIBLE);

        }

        // Whether an interstitial is due is decided by isReadyToShow. The counter is reset only
        // when an ad was due but none was ready.
        final PopUpCounter popUpCounter = new PopUpCounter(this);
        mInterstitialAd.load();

        // Only the dismissal callback acts, and it finishes the level. If the ad is never shown,
        // the button paths below call endTest themselves.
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
                endTest(popUp, shared_toolbar_edit, shared_toolbar, shared_level_edit, shared_level);
            }
        });

        // funksioni kur te dhen premtim qe te perfundon levelin
        perfundoj.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Disabled at the first tap so that endTest cannot run twice from repeated taps.
                perfundoj.setEnabled(false);

                // Three outcomes: an ad is due and ready, so it is shown and the dismissal
                // finishes the level; an ad is due but not ready, so the counter is reset and the
                // level ends; no ad is due, so the level ends.
                if(popUpCounter.isReadyToShow()){
                    if (mInterstitialAd.isReady()) {
                        mInterstitialAd.show();
                    } else {
                        popUpCounter.resetCounter();
                        endTest(popUp, shared_toolbar_edit, shared_toolbar, shared_level_edit, shared_level);
                    }
                }
                else{
                    endTest(popUp, shared_toolbar_edit, shared_toolbar, shared_level_edit, shared_level);
                }
            }
        });
    }

    /**
     * Closes the popup, saves the hearts, marks the level as no longer ready, adds one to two
     * counters, and returns to the level list. The counter writes happen only when a level id is
     * stored.
     */
    private void endTest(PopupWindow popUp, SharedPreferences.Editor shared_toolbar_edit, SharedPreferences shared_toolbar,
                         SharedPreferences.Editor shared_level_edit, SharedPreferences shared_level){

        popUp.dismiss();

        // Ruajme numrin e zemrave
        diamonds_shared.edit().putInt("hearts_finished_" + shared_level.getString("niveli_id", "null"), numberOfHeartsFinished).apply();

        // kalo mbrapa : actual level nr, nivel_id , activity string
        if (!shared_level.getString("niveli_id", "null").equalsIgnoreCase("null")) {

            /*
             * Niveli shenohet si jo gati ( false )
             * dhe shtohet nje vlere te mjalta dhe te kopezat
             */

            shared_level_edit.putBoolean("isReady_" + shared_level.getString("niveli_id", "null") + shared_level.getString("Activity_string", "null"), false);

            // Adds one to the lowercase "mjalta_" counter, which defaults to 3; the first
            // completion stores 4, and a stored 5 becomes 6.
            shared_toolbar_edit.putInt("mjalta_" + shared_level.getString("Activity_string", "null").toLowerCase(), shared_toolbar.getInt("mjalta_" + shared_level.getString("Activity_string", "null").toLowerCase(), 3) + 1);

            // shto nje vlere ne kopeza
            shared_toolbar_edit.putInt("copeza_" + shared_level.getString("Activity_string", "null").toLowerCase(), shared_toolbar.getInt("copeza_" + shared_level.getString("Activity_string", "null").toLowerCase(), 1) + 1);
        }

        // apply dhe kalimi tek menyja e nivelet
        shared_level_edit.apply();
        shared_toolbar_edit.apply();

        Intent i = new Intent(getApplicationContext(), Nivelet_Activity.class);
        i.putExtra("Activity_string", shared_level.getString("Activity_string", "null")); // levels  nga adapter ku jemi ne thirrjen e levelit list views
        startActivity(i);
        finish();
    }

    /*-----------------------------------------SAKTE_OSE_PASAKTE------------------------------------
     * Shfaq popup-in per pergjigje te sakte ose te pasakte.
     * Ne pergjigje te pasakte zbritet nje diamond.
     * Nese nuk mbeten diamonda shfaqet popup-i i videos, perndryshe kalohet te testi tjeter.
     * */

    private void showPopup(final boolean correct){

        // pre te dhena statike
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        Animation showAnim = AnimationUtils.loadAnimation(Selektoni_True_False.this, R.anim.correct_incorrect_anim);

        // madhesia e ekranit per popup
        int width = displaymetrics.widthPixels;
        int height = displaymetrics.heightPixels;

        // Read before the popup is shown, so the check below sees the count after any deduction
        // made here.
        int diamonds = diamonds_shared.getInt("diamonds", 0); // gjejm numrin e diamondave

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View popUpView = inflater.inflate(R.layout.correct_incorrect_popup, findViewById(R.id.correctImg));

        final RelativeLayout imgContainer = popUpView.findViewById(R.id.correctImg);
        final ImageView img = popUpView.findViewById(R.id.img);
        TextView perfunduar = popUpView.findViewById(R.id.saktPaSakte);

        // PopupWindow me madhesine e ekranit
        final PopupWindow popUp = new PopupWindow(popUpView, width, height, true);
        popUp.showAtLocation(relativi_kryesor, Gravity.CENTER, 20, 20);

        if (!correct) {
            img.setImageResource(R.drawable.aaa_incorrect_icon);
            imgContainer.setBackgroundResource(R.drawable.aaa_incorrect_bg_color);
            perfunduar.setText(getString(R.string.fjala_gabim));
            perfunduar.setTextColor(Color.parseColor("#7A0909"));
            // Example: 2 diamonds become 1 and the hearts show one full. Going from 1 to 0 leads
            // to the video popup. Starting from 0 would store -1, which setUpLives does not match.
            diamonds -= 1;
            diamonds_shared.edit().putInt("diamonds", diamonds).apply(); // current diamonds
            setUpLives(diamonds);
        }

        imgContainer.startAnimation(showAnim);

        final Animation hideAnim = AnimationUtils.loadAnimation(Selektoni_True_False.this, R.anim.correct_incorrect_hide);
        Handler h = new Handler();
        // The timings run in order: the image slides out at 2000 ms, the popup closes at 2300 ms
        // and the next step starts at 3000 ms, so the next screen never opens under this popup.
        h.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        imgContainer.startAnimation(hideAnim); // fshehim imazhin
                    }
                },
                2000
        );

        // mbyllim popup-in pas 2.3 sekondash
        h = new Handler();
        h.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        popUp.dismiss();
                    }
                },
                2300
        );

        // This check also runs after a correct answer, so at 0 diamonds even a right answer opens
        // the video popup instead of moving on.
        if (diamonds < 1) {
            h = new Handler();
            h.postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            if (isFinishing()) return; // the user has left the test
                            showVideoPopup();
                        }
                    },
                    3000
            );
        } else {
            h = new Handler();
            h.postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            if (isFinishing()) return; // the user has left the test
                            goToNextTest(correct);
                        }
                    },
                    3000
            );
        }
    }

    @Override
    public void onBackPressed() {
        exit_test();
    }

    /*-----------------------------------------------------------KJO_SHFAQ_POPUP_QE_ME_KTHYE_NE_NJE_VIDEO-------------------------------------------*/

    private void showVideoPopup() {

        // pre te dhena statike
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        // madhesia e ekranit per popup
        int width = displaymetrics.widthPixels;
        int height = displaymetrics.heightPixels;

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View popUpView = inflater.inflate(R.layout.play_rewarded_popup, findViewById(R.id.relativi));

        video = popUpView.findViewById(R.id.video_button);
        Button back = popUpView.findViewById(R.id.back_button);

        // Nese listener-i i videos ekziston, butoni ndalohet dhe video ngarkohet perseri
        if (rewardedAdListener != null) {
            video.setEnabled(false);
            video.setAlpha(0.4f);
            loadRewardedVideoAd();
        } else {
            Animation bounce = AnimationUtils.loadAnimation(Selektoni_True_False.this, R.anim.kosherja_bounce);
            video.startAnimation(bounce);
            video.setAlpha(1f);
            video.setEnabled(true);
        }

        // PopupWindow me madhesine e ekranit
        videoPopUp = new PopupWindow(popUpView, width, height, true);
        videoPopUp.showAtLocation(relativi_kryesor, Gravity.CENTER, 20, 20);

        video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.clearAnimation();
                // showAd returns false when no ad was ready. Its listener is registered either
                // way, so the next load success re-enables this button.
                if(!showAd()){
                    Toast.makeText(getApplicationContext(), getString(R.string.video_not_loaded), Toast.LENGTH_SHORT).show();
                    loadRewardedVideoAd();
                }
            }
        });

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Saves the current hearts before leaving, just as goBack and endTest do.
                diamonds_shared.edit().putInt("hearts_finished_" + shared_level.getString("niveli_id", "null"), numberOfHeartsFinished).apply();

                click_inapp.start();
                videoPopUp.dismiss();
                SharedPreferences sharedPreferences = getSharedPreferences("shared_level", Context.MODE_PRIVATE); // levels sharedpref
                Intent intent = new Intent(getApplicationContext(), Nivelet_Activity.class);
                intent.putExtra("Activity_string", sharedPreferences.getString("Activity_string", "null")); // levels  nga adapter ku jemi ne thirrjen e levelit list views
                startActivity(intent);
                finish();
            }
        });
    }

    // kur te shtypim butonin back te canvas
    public void exit_test() {

        final LayoutInflater layoutInflater = LayoutInflater.from(Selektoni_True_False.this);
        // The layout is inflated without a parent because the dialog takes it through setView.
        View promptView = layoutInflater.inflate(R.layout.close_level, null);

        final AlertDialog exitDialog = new AlertDialog.Builder(Selektoni_True_False.this).create();
        exitDialog.setView(promptView);

        Button yes = promptView.findViewById(R.id.yes);
        Button no = promptView.findViewById(R.id.no);

        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                click_inapp.start();

                final PopUpCounter popUpCounter = new PopUpCounter(Selektoni_True_False.this);
                mInterstitialAd.load();

                // Each tap on Yes replaces the listener, so the dismissal callback always closes
                // the current dialog.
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

                if(popUpCounter.isReadyToShow()){
                    if (mInterstitialAd.isReady()) {
                        mInterstitialAd.show();
                    } else {
                        popUpCounter.resetCounter();
                        goBack(exitDialog);
                    }
                }
                else {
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
     * Saves the hearts and returns to the level list without the readiness and counter writes that
     * endTest makes.
     */
    private void goBack(AlertDialog exitDialog){

        diamonds_shared.edit().putInt("hearts_finished_" + shared_level.getString("niveli_id", "null"), numberOfHeartsFinished).apply();

        exitDialog.dismiss();
        SharedPreferences sharedPreferences = getSharedPreferences("shared_level", Context.MODE_PRIVATE); // levels sharedpref
        Intent intent = new Intent(getApplicationContext(), Nivelet_Activity.class);
        intent.putExtra("Activity_string", sharedPreferences.getString("Activity_string", "null")); // levels  nga adapter ku jemi ne thirrjen e levelit list views
        startActivity(intent);
        finish();
    }

    /**
     * Handler for the close button in the layout; it plays the click and then opens the same
     * dialog as the back key.
     */
    public void exit_test_onclick(View view) {
        // kur klikojm butonin e mbylljes
        click_inapp.start();
        exit_test();
    }

    /**
     * Only requests a load; the result is reported to the registered listener through
     * onRewardedAdLoadSuccess.
     */
    public void loadRewardedVideoAd() {
        MoPubRewardedAds.loadRewardedAd(this.getApplicationContext().getString(R.string.ad_rewarded_id));
    }

    /**
     * Called once from onCreate. The instance is reused by perfundoiPopUp and exit_test and
     * destroyed in onDestroy.
     */
    private void loadPopUpAds(){

        mInterstitialAd = new MoPubInterstitial(this, getString(R.string.popup_id));
        mInterstitialAd.load();
    }

    /**
     * Shows the ad only if one is ready. The listener is set on every call, even when nothing is
     * shown, and the return value tells the caller whether an ad started.
     */
    public boolean showAd() {

        // shfaqim videon rewarded dhe vendosim listener-in e saj
        boolean loaded = MoPubRewardedAds.hasRewardedAd(getApplicationContext().getString(R.string.ad_rewarded_id));
        if (loaded) {
            MoPubRewardedAds.showRewardedAd(getApplicationContext().getString(R.string.ad_rewarded_id));
        }
        MoPubRewardedAds.setRewardedAdListener(rewardedAdListener = new MoPubRewardedAdListener() {
            @Override
            public void onRewardedAdLoadSuccess(String adUnitId) {
                // video is assigned in showVideoPopup; the check covers callbacks that arrive
                // before that popup has been built.
                if (video != null) {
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

                // After an ad closes the button stays greyed out until the next ad finishes
                // loading.
                if (video != null) {
                    video.setEnabled(false);
                    video.setAlpha(0.4f);
                    loadRewardedVideoAd();
                }
            }

            @Override
            public void onRewardedAdCompleted(Set<String> adUnitIds, MoPubReward reward) {

                // Sets the diamonds to exactly 1 instead of adding one, so the player comes back
                // with a single heart.
                diamonds_shared.edit().putInt("diamonds", 1).apply();
                setUpLives(1);
                videoPopUp.dismiss();
                // Restarts this activity with its original intent, so the same test and the same
                // progress values are used again.
                Intent intent = getIntent();
                startActivity(intent);
                finish();
            }
        });
        return loaded;
    }

    @Override
    protected void onDestroy() {
        // Releases the three players and destroys the banner and interstitial that this activity
        // created.
        super.onDestroy();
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
