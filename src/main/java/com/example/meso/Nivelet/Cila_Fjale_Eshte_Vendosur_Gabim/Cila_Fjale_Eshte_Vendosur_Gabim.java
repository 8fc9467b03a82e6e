/*
 * Runs one "pick the misplaced word" exercise inside a chain of exercise screens. It reads the
 * remaining exercises as a JSON array from the Intent, takes the sentence, the wrong word and a
 * try count from the entry at randomIndex, and lays the sentence's words out as tappable tiles.
 * Tapping the wrong word is a success; any other tap spends a try, and running out of tries is a
 * failure. Each outcome shows a timed result popup, stores the lives count under "diamonds" in the
 * diamonds_shared preferences, and then moves to another exercise, restarts, shows the level-end
 * popup, or offers a rewarded video when no lives are left. Interstitial ads on the exit paths are
 * gated by PopUpCounter.
 */
package com.example.meso.Nivelet.Cila_Fjale_Eshte_Vendosur_Gabim;

import android.app.Dialog;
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

public class Cila_Fjale_Eshte_Vendosur_Gabim extends AppCompatActivity {

    /**
     * Set in krijoButonat to the tile whose text equals fjalaEgabuar, ignoring case; if several
     * words match, the last one is kept.
     */
    private TextView fjalaSakte;
    private Button video;
    private RelativeLayout fjaliaContainer;
    ImageView flower_icon;
    Animation click_icon;
    /**
     * Kept as a field so the rewarded-ad completion callback in showAd can dismiss the popup that
     * showVideoPopup opened.
     */
    PopupWindow videoPopUp;
    //--------------------------------Himnat dhe animacionet---------------------------
    Animation fadeAnim;
    RelativeLayout relativi_kryesor;
    Dialog next_text_layout;
    MediaPlayer click_inapp, correct_inapp, incorrect_inapp;
    //////////


    JSONObject testi;
    /**
     * Activity class of the next exercise, resolved by name in goToNextTest.
     */
    Class className;
    /**
     * The sentence and the word to find, both filled by get_data_from_json; if that entry cannot
     * be read they stay null, and the split in onCreate then throws.
     */
    String fjalia = null;
    String fjalaEgabuar = null;
    /**
     * The sentence split on single spaces; each element becomes one tile.
     */
    private String[] fjalaEndare;
    /**
     * count_flower is the number of tries left and also picks the drawable aaa_flower_<n>; the
     * initial 5 is replaced by the entry's count_flower value. randomIndex is the position of this
     * screen's exercise in testet.
     */
    int count_flower=5, randomIndex;
    /**
     * width is the screen width in pixels; leftM and topM are the running x and y position used
     * while placing tiles.
     */
    private int width, px, leftM = 0, topM = 0;
    /**
     * Set once a result popup has been scheduled, after which tile taps are ignored.
     */
    Boolean finish_test = false;
    private FrameLayout progresBar;
    /**
     * Exercises still to be solved in this level; passed on as a string to the next screen with
     * solved entries removed.
     */
    JSONArray testet;
    /**
     * Progress-bar width in pixels at the moment this screen opens, taken from the previous
     * screen's measured bar.
     */
    private int progressWidth;
    /**
     * Pixels the bar grows by when this screen opens; 0 after a wrong answer.
     */
    private int progresToAdd;
    private SharedPreferences shared_level, diamonds_shared;
    private ImageView heartOne,heartTwo,heartThree;
    private TextView diamonds;
    /**
     * Mirrors the lives shown by setUpLives and is stored as hearts_finished_<niveli_id> whenever
     * the player leaves.
     */
    private int numberOfHeartsFinished = 0;
    private MoPubInterstitial mInterstitialAd;
    private MoPubRewardedAdListener rewardedAdListener;
    /**
     * Total number of exercises in the level, used as the divisor for each progress step.
     */
    private int totalTestet;
    /////////////////////////// MoPub ////////////////////////////
       MoPubView banner;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test_cila_eshte_vendosur_gabim);
        // Read later by endTest, goBack and the level-end popup to find the current level id and
        // Activity_string.
        shared_level = getSharedPreferences("shared_level",Context.MODE_PRIVATE);
        createBanner();

        // Needed before krijoButonat, which wraps tiles against this width.
        width = getWidth();

        // Order matters: testet and randomIndex must be set before get_data_from_json reads the
        // entry, and progressWidth and progresToAdd before setProgres sizes the bar.
        getIntentVariables();

        get_data_from_json();
        setProgres();

        fjaliaContainer = findViewById(R.id.fjaliaContainer);
        flower_icon =  findViewById(R.id.flower_icon);
        //percaktojme pamjet e zemrave
        heartOne = findViewById(R.id.heart_1);
        heartTwo = findViewById(R.id.heart_2);
        heartThree = findViewById(R.id.heart_3);

        // For example count_flower 5 loads the drawable named aaa_flower_5.
        flower_icon.setImageResource(getResources().getIdentifier("aaa_flower_" + count_flower, "drawable", getPackageName()));
        click_icon = AnimationUtils.loadAnimation(this, R.anim.sound_icon_animation);

        // For example "Une shkoj ne shkolle" gives four words; two spaces in a row would give an
        // empty word and so an empty tile.
        fjalaEndare = fjalia.split(" ");
        //--------------------------------------------
        diamonds_shared = getSharedPreferences("diamonds_shared",Context.MODE_PRIVATE);
        // The stored "diamonds" value is the lives count; only 0 to 3 change the hearts.
        setUpLives(diamonds_shared.getInt("diamonds",0));


        ArrayList<String> listNew = new ArrayList<>();
        Collections.addAll(listNew, fjalaEndare);
        Collections.shuffle(listNew);

        // Tiles are built from fjalaEndare in sentence order; leftM and topM are reset afterwards.
        krijoButonat();
        leftM = 0;
        topM = 0;

        next_text_layout = new Dialog(this);

        //--------------------- Animacionet--------------------------
        relativi_kryesor = findViewById(R.id.relativi_kryesor);
        fadeAnim = AnimationUtils.loadAnimation(this, R.anim.fade_activity);
        relativi_kryesor.startAnimation(fadeAnim);

        // Three short sounds for generic clicks, right answers and wrong answers; all are released
        // in onDestroy.
        click_inapp = MediaPlayer.create(this, R.raw.button_click_inapp);
        correct_inapp = MediaPlayer.create(this, R.raw.button_correct_inapp);
        incorrect_inapp = MediaPlayer.create(this, R.raw.button_incorrect_inapp);


        // Both ads start loading now so they may be ready by the time a popup needs them.
        loadRewardedVideoAd();
        loadPopUpAds( );
    }

    ////////////////////////// Ads /////////////////////
    private void loadPopUpAds() {
        // Set up the MoPubInterstitial
        mInterstitialAd = new MoPubInterstitial(this, getString(R.string.popup_id));
        // Load the MoPubInterstitial Ad
        mInterstitialAd.load();
    }
    /**
     * The banner is looked up here but loaded only from the SDK initialization callback below.
     */
    private void createBanner() {
        banner = findViewById(R.id.banner);
        MoPub.initializeSdk(this, new SdkConfiguration.Builder(getApplicationContext().getString(R.string.banner_id)).build(), initSdkListener());
    }

    private SdkInitializationListener initSdkListener() {
        return new SdkInitializationListener() {
            /* MoPub SDK initialized. */
            @Override
            public void onInitializationFinished() {
                // Runs after the SDK has finished initializing, so the banner request is made on a
                // ready SDK.
                banner.setAdUnitId(getApplicationContext().getString(R.string.banner_id));
                banner.setAdSize(MoPubView.MoPubAdSize.HEIGHT_50);
                banner.loadAd();
            }
        };
    }
    ///////////////////////////////////////////////////////////////////////////////////////////////////////
    private void setUpLives(int lives){

        // Draws the three hearts for 0 to 3 lives, filling from the right (1 life fills heart_3
        // only). Other values match no case and leave the hearts and numberOfHeartsFinished
        // unchanged.
        switch (lives) {
            case (0):
                heartOne.setImageResource(R.drawable.aaa_life_used);
                heartTwo.setImageResource(R.drawable.aaa_life_used);
                heartThree.setImageResource(R.drawable.aaa_life_used);

                numberOfHeartsFinished = 0;
                break;
            case(1):
                heartOne.setImageResource(R.drawable.aaa_life_used);
                heartTwo.setImageResource(R.drawable.aaa_life_used);
                heartThree.setImageResource(R.drawable.aaa_life);

                numberOfHeartsFinished = 1;
                break;
            case(2):
                heartOne.setImageResource(R.drawable.aaa_life_used);
                heartTwo.setImageResource(R.drawable.aaa_life);
                heartThree.setImageResource(R.drawable.aaa_life);

                numberOfHeartsFinished = 2;
                break;
            case(3):
                heartOne.setImageResource(R.drawable.aaa_life);
                heartTwo.setImageResource(R.drawable.aaa_life);
                heartThree.setImageResource(R.drawable.aaa_life);

                numberOfHeartsFinished = 3;
                break;
        }
    }
///////////////////////////////////////////////////////////////////////////////////////////////////////
    public void setProgres(){

        // First fixes the bar at the width it had on the previous screen, then animates it to the
        // new width.
        progresBar = findViewById(R.id.progressBar);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.MATCH_PARENT);
        params.width = progressWidth;
        progresBar.setLayoutParams(params);

        // AnimateProgress receives the start and end widths; the 200 ms delay lets the screen
        // appear before the bar grows. For example 300 px with progresToAdd 166 animates from 300
        // to 466.
        final AnimateProgress anim = new AnimateProgress(progresBar);

        final Handler handler = new Handler();
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                anim.setProgres(progressWidth,progressWidth + progresToAdd);
            }
        }, 200);

    }
///////////////////////////////////////////////////////////////////////////////////////////////////////
    public void getIntentVariables(){

        Intent intent = getIntent();
        try {
            // If "Testet" is not a JSON array, testet stays null; a missing extra throws
            // NullPointerException. The integer extras default to 0.
            testet = new JSONArray(intent.getStringExtra("Testet"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        randomIndex = intent.getIntExtra("randomIndex",0);
        progressWidth = intent.getIntExtra("progressWidth",0);
        progresToAdd = intent.getIntExtra("progresToAdd",0);
        totalTestet = intent.getIntExtra("totalTestet",0);
    }
///////////////////////////////////////////////////////////////////////////////////////////////////////
    public int getWidth(){
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Full display width in pixels, used as the line width for tiles and for progress steps.
        return displayMetrics.widthPixels;
    }
///////////////////////////////////////////////////////////////////////////////////////////////////////
    public int dpToPx(int dp){
        // The argument is taken as dp and the result is pixels; at density 3.0, 5 gives 15.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }
///////////////////////////////////////////////////////////////////////////////////////////////////////
    public void krijoButonat(){

        // Padding is 3dp, applied twice on each side, so each tile gets 6dp of padding.
        int padding = dpToPx(3);
        leftM = dpToPx(5);

        int len = fjalaEndare.length;
        for(int i=0; i<len; i++){

            // Tiles sit in a RelativeLayout, so their positions come entirely from the left and
            // top margins set below.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);

            final TextView fjala = new TextView(Cila_Fjale_Eshte_Vendosur_Gabim.this);
            fjala.setText(fjalaEndare[i]);
            fjala.setPadding(padding+padding,padding+padding,padding+padding,padding+padding);
            fjala.setBackgroundResource(R.drawable.aaa_fjalia_gabim_bg);
            // Measuring with unspecified specs gives the tile's natural size before layout, which
            // the wrapping check needs.
            fjala.measure(0,0);

            if(fjalaEndare[i].equalsIgnoreCase(fjalaEgabuar)){
                fjalaSakte = fjala;
            }
            int fjalaWidth = fjala.getMeasuredWidth();

            // Wraps to a new row when the space left, the screen width minus 65dp minus the
            // cursor, is no larger than the tile. For example at 1080 px and density 3: 1080 - 195
            // - 15 = 870 for the first tile, so a 300 px tile stays on the row and the cursor
            // moves to 315.
            if((width - dpToPx(65) - leftM) <= fjalaWidth){
                leftM = dpToPx(5);
                // A wrapped row starts 5dp from the left and one tile height plus 5 px lower.
                topM += fjala.getMeasuredHeight() + 5;
            }

            // The extra 2 px adds a small gap between tiles.
            params.leftMargin = leftM + 2;
            params.topMargin = topM;

            fjala.setLayoutParams(params);

            // The cursor moves by the tile width only; the 2 px gap is added again for the next
            // tile.
            leftM += fjalaWidth;

            fjala.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Blocks further taps once a result popup is scheduled.
                    if(finish_test){
                        return;
                    }
                    // Disables every tile for 500 ms so a second tap cannot land while this one is
                    // handled.
                    not_clickableView();

                    fjala.startAnimation(click_icon);

                    TextView t = (TextView)view;
                    t.setTextColor(Color.WHITE);

                    // The tapped text is compared with the wrong word, not with the fjalaSakte
                    // reference, so any tile with the same text counts as correct.
                    if(t.getText().toString().equalsIgnoreCase(fjalaEgabuar)){
                        correct_inapp.start();
                        t.setBackgroundResource(R.drawable.aaa_pergjigja_e_sakte);
                        // The 500 ms delay lets the tap animation and sound play before the
                        // full-screen popup covers the tiles.
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                showPopup(true);
                                finish_test = true;
                            }
                        }, 500);
                    }
                    else{
                        incorrect_inapp.start();
                        t.setBackgroundResource(R.drawable.aaa_pergjigja_e_pasakte);
                        // Each wrong tap costs one try, and the flower drawable shows how many are
                        // left.
                        count_flower--;

                        // At zero tries the flower shows aaa_flower_0 and the exercise ends as a
                        // failure. The early return skips the redraw below.
                        if(count_flower<=0){
                            flower_icon.setImageResource(getResources().getIdentifier("aaa_flower_0", "drawable", getPackageName()));
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    showPopup(false);
                                    finish_test = true;
                                }
                            }, 500);
                            return;
                        }
                        flower_icon.setImageResource(getResources().getIdentifier("aaa_flower_" + count_flower, "drawable", getPackageName()));
                        flower_icon.startAnimation(click_icon);
                    }
                }});
            fjaliaContainer.addView(fjala);
        }
        // Centers the tile group inside the container.
        fjaliaContainer.setGravity(Gravity.CENTER);
    }
///////////////////////////////////////////////////////////////////////////////////////////////////////
    public void get_data_from_json(){

        try{
            // Each entry holds "pyetja" and "pergjigjja_e_sakte" as arrays and an int
            // "count_flower".
            JSONObject jsonObject = testet.getJSONObject(randomIndex);
            JSONArray pyetja = jsonObject.getJSONArray("pyetja");
            JSONArray pergjigjja_e_sakte = jsonObject.getJSONArray("pergjigjja_e_sakte");

            String pyetjaText = pyetja.toString();
            String pergjigjjaText = pergjigjja_e_sakte.toString();

            // The arrays are stringified and their first two and last two characters are cut off.
            // For a one-element array ["Une shkoj"] this leaves Une shkoj; with more elements the
            // inner separators would stay in the text.
            fjalia = pyetjaText.substring(2,pyetjaText.length()-2);
            fjalaEgabuar = pergjigjjaText.substring(2,pergjigjjaText.length()-2);
            // Read last, so if an earlier key is missing the try count keeps its default of 5.
            count_flower = jsonObject.getInt("count_flower");
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }
///////////////////////////////////////////////////////////////////////////////////////////////////////
    private void showPopup(final boolean correct){

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        Animation showAnim = AnimationUtils.loadAnimation(this, R.anim.correct_incorrect_anim);

        // The popup covers the whole screen.
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;

        LayoutInflater inflater =
                (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout =
                inflater.inflate(R.layout.correct_incorrect_popup,
                        findViewById(R.id.correctImg));

        final RelativeLayout imgContainer = layout.findViewById(R.id.correctImg);
        final ImageView img = layout.findViewById(R.id.img);
        final TextView saktPaSakte = layout.findViewById(R.id.saktPaSakte);

        final PopupWindow popup = new PopupWindow(layout, width, height, true);
        popup.showAtLocation(relativi_kryesor, Gravity.CENTER, 20, 20);

        // Only a wrong answer costs a life. The new count is stored at once, so it carries over to
        // later screens and restarts.
        int lives = diamonds_shared.getInt("diamonds",0);
        if (!correct) {
            img.setImageResource(R.drawable.aaa_incorrect_icon);
            imgContainer.setBackgroundResource(R.drawable.aaa_incorrect_bg_color);
            saktPaSakte.setText(getString(R.string.fjala_gabim));
            saktPaSakte.setTextColor(Color.parseColor("#7A0909"));
            lives -= 1;
            diamonds_shared.edit().putInt("diamonds", lives).apply();
            setUpLives(lives);

        }
        imgContainer.startAnimation(showAnim);

        final Animation hide = AnimationUtils.loadAnimation(this, R.anim.correct_incorrect_hide);
        // The steps are chained in time: the result image slides out at 2000 ms, the popup closes
        // at 2300 ms, and the next step runs at 3000 ms, after both.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                imgContainer.startAnimation(hide);
            }
        }, 2000);

        new Handler().postDelayed(new Runnable() {
            public void run() {
                popup.dismiss();
            }
        }, 2300);

        // The lives count decides the follow-up: below 1 the rewarded-video offer is shown;
        // otherwise play moves on.
        if (lives < 1){
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    if (isFinishing()) return; // the user has left the test
                    showVideoPopup();
                }
            }, 3000);
        }
        else {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    if (isFinishing()) return; // the user has left the test
                    goToNextTest(correct);
                }
            }, 3000);
        }
    }
///////////////////////////////////////////////////////////////////////////////////////////////////////
    public void goToNextTest(boolean correct){

        // With one exercise left, a wrong answer reopens this same class with the same entry and
        // no progress step, while a right answer grows the bar and ends the level.
        if(testet.length()==1){
            if(!correct){
                progresToAdd = 0;
                Intent intent = new Intent(getApplicationContext(),getClass());
                intent.putExtra("Testet",testet.toString());
                intent.putExtra("randomIndex",randomIndex);
                // The bar's current measured width becomes the starting width on the next screen.
                intent.putExtra("progressWidth",progresBar.getMeasuredWidth());
                intent.putExtra("progresToAdd",progresToAdd);
                intent.putExtra("totalTestet",totalTestet);
                // finish is called before startActivity; the new screen still starts because the
                // call comes from a live activity.
                finish();
                startActivity(intent);
            }
            else{
                progressWidth = progresBar.getMeasuredWidth();
                // One progress step is the usable bar width divided by the number of exercises.
                // For example at 1080 px and density 3, with 5 exercises: (1080 - 249) / 5 = 166
                // px. totalTestet must not be 0 or this division throws.
                progresToAdd = (width - dpToPx(83)) / totalTestet;
                setProgres();
                // The 500 ms delay gives the bar time to grow before the level-end popup appears.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        //Perfundoj nivelin
                        perfundoiPopUp();
                    }
                }, 500);
            }
        }
        else {
            // A local that shadows the field; it is copied into the field below before the Intent
            // is built.
            int progresToAdd = 0;
            if(correct){
                // Only a solved exercise is removed; a failed one stays in testet and can be drawn
                // again.
                testet.remove(randomIndex);
                progresToAdd = (width - dpToPx(83)) / totalTestet;
            }
            Random random = new Random();
            int limit = testet.length();
            randomIndex = 0;
            // nextInt needs a positive bound, so one remaining entry gets index 0 directly.
            if(limit>1){
                randomIndex = random.nextInt(limit);
            }
            this.progresToAdd = progresToAdd;
            try {

                testi = testet.getJSONObject(randomIndex);
                // The target class name is the app path plus the entry's "klasa" value used as
                // both package and class name, the same pattern as this class.
                className = Class.forName(getString(R.string.path_app_name)+ testi.getString("klasa")+"." + testi.getString("klasa"));

                Intent intent = new Intent(getApplicationContext(),className);
                intent.putExtra("Testet",testet.toString());
                intent.putExtra("randomIndex",randomIndex);
                intent.putExtra("progressWidth",progresBar.getMeasuredWidth());
                intent.putExtra("progresToAdd",progresToAdd);
                intent.putExtra("totalTestet",totalTestet);
                finish();
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
    * shfaq Popupin perfundoi Nivel
     */
    private void perfundoiPopUp() {

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        final Animation anim = AnimationUtils.loadAnimation(this, R.anim.correct_incorrect_anim);
        // shared_active and shared_toolbar open the same toolbar_memory file; the editor writes to
        // it and the other handle reads the current values.
        SharedPreferences shared_active = getSharedPreferences("toolbar_memory", Context.MODE_PRIVATE);
        final SharedPreferences.Editor edit_shared_toolbar = shared_active.edit();
        final SharedPreferences shared_toolbar = getSharedPreferences("toolbar_memory", Context.MODE_PRIVATE);
        final SharedPreferences.Editor edit_shared_level = getSharedPreferences("shared_level", Context.MODE_PRIVATE).edit();

        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;

        //------------------------------------------------------------
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout =
                inflater.inflate(R.layout.fundi_i_nivelit_popup,
                        findViewById(R.id.container));

        final RelativeLayout mjaltaContainer = layout.findViewById(R.id.mjaltaContainer);
        final Button perfundoj = layout.findViewById(R.id.perfundoj);

        final PopupWindow popup = new PopupWindow(layout, width, height, true);
        popup.showAtLocation(relativi_kryesor, Gravity.CENTER, 20, 20);
        // The honey reward area is hidden when no level id is stored, since endTest then grants
        // nothing.
        if (shared_level.getString("niveli_id","null").equalsIgnoreCase("null")){
            mjaltaContainer.setVisibility(View.INVISIBLE);
        }
        final PopUpCounter popUpCounter = new PopUpCounter(this);
        // Loaded again here because the listener below replaces any earlier one; dismissing the ad
        // leads to endTest.
        mInterstitialAd.load();

        // listen for interstitial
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
                endTest(popup, edit_shared_toolbar, shared_toolbar, edit_shared_level, shared_level);

            }
        });

        perfundoj.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                // Disabled at once so repeated taps cannot run endTest or show the ad twice.
                perfundoj.setEnabled(false);

                // The ad is shown only when the counter allows it and the ad is ready; in every
                // other case the level ends at once, and resetCounter is called when the counter
                // allowed an ad that was not ready.
                if (popUpCounter.isReadyToShow()) {
                    if (mInterstitialAd.isReady()) {
                        mInterstitialAd.show();
                    }else {
                        popUpCounter.resetCounter();
                        endTest(popup, edit_shared_toolbar, shared_toolbar, edit_shared_level, shared_level);
                    }
                } else {
                       endTest(popup, edit_shared_toolbar, shared_toolbar, edit_shared_level, shared_level);
                }
            }
        });

    }
    private void endTest(PopupWindow popup, SharedPreferences.Editor edit_shared_toolbar, SharedPreferences shared_toolbar, SharedPreferences.Editor edit_shared_level, SharedPreferences shared_level) {
        popup.dismiss();

        // Stored even without a level id, under the key hearts_finished_null.
        diamonds_shared.edit().putInt("hearts_finished_"+shared_level.getString("niveli_id","null"),numberOfHeartsFinished).apply();

        if(!shared_level.getString("niveli_id","null").equalsIgnoreCase("null")){
            // With a level id present: marks this level's isReady_ flag false and adds 1 each to
            // the mjalta_ and copeza_ counts for the lowercased Activity_string. Their defaults
            // are 3 and 1, so the first completion stores 4 and 2.
            edit_shared_level.putBoolean("isReady_" + shared_level.getString("niveli_id","null")+shared_level.getString("Activity_string","null"),false);
            edit_shared_toolbar.putInt("mjalta_" + shared_level.getString("Activity_string","null").toLowerCase(),shared_toolbar.getInt("mjalta_" + shared_level.getString("Activity_string","null").toLowerCase(),3)+1);
            //////////////// copeza ///////////////////
            edit_shared_toolbar.putInt("copeza_" + shared_level.getString("Activity_string","null").toLowerCase(),shared_toolbar.getInt("copeza_" + shared_level.getString("Activity_string","null").toLowerCase(),1)+1);
        }
        // Both editors are applied before leaving so the level list reads the new values.
        edit_shared_level.apply();
        edit_shared_toolbar.apply();
        Intent intent = new Intent(getApplicationContext(), Nivelet_Activity.class);
        // The level list receives Activity_string so it can open the same group of levels.
        intent.putExtra("Activity_string",shared_level.getString("Activity_string","null"));
        startActivity(intent);
        finish();
    }


    @Override
    public void onBackPressed() {
        // Back goes through the same confirm dialog as the on-screen exit button.
        exit_test();
    }


    private void showVideoPopup(){


        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // Shown only when lives have dropped below 1: play on by watching a video or leave the
        // level.
        View layout = inflater.inflate(R.layout.play_rewarded_popup, findViewById(R.id.relativi));

        video = layout.findViewById(R.id.video_button);
        final Button backButton = layout.findViewById(R.id.back_button);

        // rewardedAdListener is set only once showAd has run. After that the button stays dimmed
        // until onRewardedAdLoadSuccess enables it again.
        if (rewardedAdListener != null) {
            video.setEnabled(false);
            video.setAlpha(0.4f);
            loadRewardedVideoAd();
        }else {
            Animation animatioClick = AnimationUtils.loadAnimation(this, R.anim.kosherja_bounce);
            video.startAnimation(animatioClick);
            video.setAlpha(1.0f);
            video.setEnabled(true);
        }

        videoPopUp = new PopupWindow(layout, width, height, true);
        videoPopUp.showAtLocation(relativi_kryesor, Gravity.CENTER, 20, 20);

        video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.clearAnimation();

                // showAd returns false when no ad is cached; a load is then started again.
                if (!showAd()){
                    Toast.makeText(Cila_Fjale_Eshte_Vendosur_Gabim.this.getApplicationContext(), getString(R.string.video_not_loaded),Toast.LENGTH_SHORT).show();
                    loadRewardedVideoAd();
                }
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaving records the current hearts under the level id before returning to the
                // level list, like goBack.
                diamonds_shared.edit().putInt("hearts_finished_"+shared_level.getString("niveli_id","null"),numberOfHeartsFinished).apply();
                click_inapp.start();
                videoPopUp.dismiss();
                // A local that shadows the field, reading Activity_string from the same
                // shared_level file.
                SharedPreferences shared_level = getSharedPreferences("shared_level",Context.MODE_PRIVATE);

                Intent intent = new Intent(getApplicationContext(), Nivelet_Activity.class);
                intent.putExtra("Activity_string",shared_level.getString("Activity_string","null"));
                startActivity(intent);
                finish();
            }
        });
    }

    ////////////////////////////////////////////////////////////////////////////
    public void exit_test_onclick (View v){
        click_inapp.start();
        exit_test();
    }
    //////////////////////////
    public void exit_test(){

        // Confirm-exit dialog: yes leaves through the same interstitial gate as the level-end
        // popup, and no only closes the dialog.
        View exitDialogView = LayoutInflater.from(Cila_Fjale_Eshte_Vendosur_Gabim.this).inflate(R.layout.close_level, null);
        final AlertDialog exitDialog = new AlertDialog.Builder(Cila_Fjale_Eshte_Vendosur_Gabim.this).create();
        exitDialog.setView(exitDialogView);
        Button yes = exitDialogView.findViewById(R.id.yes);
        Button no = exitDialogView.findViewById(R.id.no);

        //click managent
        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                click_inapp.start();
                PopUpCounter popUpCounter = new PopUpCounter(Cila_Fjale_Eshte_Vendosur_Gabim.this);
                // A load is started and the listener replaced each time, so a dismissed ad leads
                // to goBack with this dialog.
                mInterstitialAd.load();

                // listen for interstitial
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
                    }else {
                        popUpCounter.resetCounter();
                        goBack(exitDialog);
                    }
                } else {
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
     * Shared by every exit path after confirmation: stores the hearts, closes the dialog and
     * reopens the level list for the stored Activity_string.
     */
    private void goBack(AlertDialog exitDialog) {
        diamonds_shared.edit().putInt("hearts_finished_"+shared_level.getString("niveli_id","null"),numberOfHeartsFinished).apply();
        exitDialog.dismiss();
        SharedPreferences shared_level = getSharedPreferences("shared_level",Context.MODE_PRIVATE);
        Intent intent = new Intent(getApplicationContext(), Nivelet_Activity.class);
        intent.putExtra("Activity_string",shared_level.getString("Activity_string","null"));
        startActivity(intent);
        finish();
    }

    ///////////////////////////////Rewarded//////////////
    /**
     * Load video ads
     */
    public void loadRewardedVideoAd() {
        // Requests a rewarded ad for the configured unit; readiness is checked later through
        // hasRewardedAd in showAd.
        MoPubRewardedAds.loadRewardedAd(getApplicationContext().getString(R.string.ad_rewarded_id));

    }

    /**
     * Shows the cached rewarded ad if one exists and returns whether it did. The listener is
     * installed on every call, even when nothing was shown, and its load callback then re-enables
     * the video button.
     */
    public boolean showAd() {
        boolean loaded = MoPubRewardedAds.hasRewardedAd(getApplicationContext().getString(R.string.ad_rewarded_id));
        if (loaded) {
            MoPubRewardedAds.showRewardedAd(getApplicationContext().getString(R.string.ad_rewarded_id));
        }

        rewardedAdListener = new MoPubRewardedAdListener(){

            @Override
            public void onRewardedAdLoadSuccess(String adUnitId) {
                // video is set only once showVideoPopup has run, so the check avoids touching a
                // button that does not exist yet.
                if (video != null) {
                    Animation animatioClick = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.kosherja_bounce);
                    video.startAnimation(animatioClick);
                    video.setAlpha(1.0f);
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
            public void onRewardedAdClicked(String adUnitId) {

            }

            @Override
            public void onRewardedAdClosed(String adUnitId) {
                // After an ad closes, the button is dimmed until the next load succeeds.
                if (video != null) {
                    video.setEnabled(false);
                    video.setAlpha(0.4f);
                    loadRewardedVideoAd();
                }
            }

            @Override
            public void onRewardedAdCompleted(Set<String> adUnitIds, MoPubReward reward) {
                // A finished video sets the lives to exactly 1, whatever the stored value was.
                diamonds_shared.edit().putInt("diamonds",1).apply();
                setUpLives(1);
                videoPopUp.dismiss();

                // Restarting with the same Intent reopens the same exercise with the same extras.
                Intent intent = getIntent();
                startActivity(intent);
                finish();
            }

            @Override
            public void onRewardedAdShowError(String adUnitId, MoPubErrorCode errorCode) {

            }
        };
        // The rewarded-ad listener is set again with the instance created above.
        MoPubRewardedAds.setRewardedAdListener(rewardedAdListener );

        return loaded;
    }
    public void not_clickableView()
    {
        // Only the tile container is disabled; the header and exit controls stay usable.
        disableEnableControls(false, fjaliaContainer);
        final  Handler enableTime  = new Handler();
        enableTime.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // Every pass of this loop re-enables the same tiles, so the number of children of
                // relativi_kryesor does not change the result.
                int childcount  = relativi_kryesor.getChildCount();
                for(int i=0;i<childcount;i++)
                {
                    disableEnableControls(true, fjaliaContainer);
                }
            }
        }, 500);

    }

    /**
     * Walks the view tree depth-first and sets the enabled flag on every descendant, not only
     * direct children.
     */
    private void disableEnableControls(boolean enable, ViewGroup vg)
    {
        for (int i = 0; i < vg.getChildCount(); i++)
        {
            View child = vg.getChildAt(i);
            child.setEnabled(enable);
            if (child instanceof ViewGroup)
            {
                disableEnableControls(enable, (ViewGroup) child);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each release frees a player created in onCreate, and the banner and interstitial are
        // destroyed with the screen.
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
