/*
 * Runs one word-matching round of a level. It reads one test from the JSON array passed in the
 * intent and builds a button for each word in two parallel lists. The buttons are shuffled into
 * four rows, and the player pairs each word with the word at the same index in the other list. A
 * correct pair hides both buttons, and a wrong pair uses up one of the allowed mistakes. Clearing
 * the board or running out of mistakes opens a result popup, which takes a stored heart on failure
 * and then moves to a random next test, to the level-end popup, or to a rewarded-video offer when
 * no hearts remain. Progress and the remaining tests travel between screens as intent extras,
 * while hearts and level rewards live in SharedPreferences.
 */
package com.example.meso.Nivelet.Selekto_te_njejtat;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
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
import java.util.Collections;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity whose game state is held in fields. Click listeners, delayed runnables and popups all
 * change these fields on the main thread, so the order in which the delays fire decides what the
 * player can do next.
 */
public class Selekto_te_njejtat extends AppCompatActivity {
    private LinearLayout linear1, linear2, linear3, linear4;       // LinearLayout per butonat e perfshire
    /**
     * Holds the buttons from both word lists, so its size is twice the number of pairs. That size
     * is the value totalnumri must reach before the round counts as won.
     */
    private ArrayList<Button> button_lista = new ArrayList<Button>();   //lista qe permban te gjitha butonat
    /**
     * Entry i of this list and entry i of lista_fjaleve_huaja form one pair, because both buttons
     * built from index i get tag i.
     */
    private ArrayList<String> lista_fjaleve_amtare;             //lista e pergjigjeve ose e fjaleve te drejta
    private ArrayList<String> lista_fjaleve_huaja;               //lista e fjaleve huaja ose te gabuara
    /**
     * Null while nothing is selected. Every resolved click path sets it back to null, some of them
     * only inside a delayed runnable.
     */
    private Button butoni_ruajtur = null;                       // ruajme te dhenat e buttonit te klikuar
    /**
     * Grows by 2 for each matched pair, one for each of the two buttons hidden.
     */
    private int totalnumri = 0;                                 //totali i butonave te zgjidhur sakte
    /**
     * Shared by both click listeners. While one of its delayed runnables is still pending,
     * hasMessages(0) is true and new clicks are ignored.
     */
    private Handler handler = new Handler();                    //handler per me qendru per screen kur klikon mbi butona te ndryshem.
    private Animation anim_sound_icon;
    private Animation fadeAnim;
    private ImageView flower_icon;
    private Animation hideButtonAnim,butonclick;                           //Kur largoj butonin korrekt krijoj nje animacion  me i fshi ato
    /**
     * Loaded from the test's "count_flower" value and lowered by one for each wrong pair. It also
     * picks the flower picture "aaa_flower_" + value, so the test reaches 0 once all allowed
     * mistakes are used.
     */
    private int count_flower = 0;                   // sa gabime lejohen para se te perfundoje testi
    /**
     * One params object is given to every button: full width, weight 1 and a height of 60 dp, set
     * in onCreate.
     */
    private LinearLayout.LayoutParams param;

    private JSONObject testi;
    private Class className;
    RelativeLayout relativi_kryesor;

    private FrameLayout progresBar;                                     //progres bar
    /**
     * progressWidth and progresToAdd are widths in pixels. totalTestet is the test count used to
     * divide the bar into equal steps.
     */
    private int progressWidth, progresToAdd, totalTestet, randomIndex;  //progressi, sa do shtohet progressi, sa teste ben gjithsejt, random index per te zgjedhur pyetje random
    private JSONArray testet;
    /**
     * Once true, both click listeners return at once. It is set together with the result popup,
     * after winning or losing.
     */
    Boolean finish_test = false;
    private SharedPreferences diamonds_shared, shared_level;           //sharedPreferences qe ndodhet tek qendra e pikave ose tek toolbari
    private TextView diamonds;                                      //total i diamanteve
    /**
     * Heart count last drawn by setUpLives. It is written under the "hearts_finished_" key
     * whenever the screen is left.
     */
    private int numberOfHeartsFinished = 0;
    /**
     * Screen width in pixels from getScreenWidth. goToNextTest uses it to size one progress step.
     */
    private int width;
    private MoPubInterstitial mInterstitialAd;
    MediaPlayer click_inapp;
    MediaPlayer correct_inapp;
    MediaPlayer  incorrect_inapp;
    LinearLayout fjaliteContainer;

    private Button video;
    private ImageView heartOne, heartTwo, heartThree;
    /**
     * Kept in a field so the rewarded-ad completion callback can dismiss it.
     */
    PopupWindow videoPopUp;
    /**
     * Null until showAd registers a listener for the first time. showVideoPopup uses it to decide
     * whether to dim the video button, and onDestroy uses it to decide whether to clear the
     * listener.
     */
    private MoPubRewardedAdListener rewardedAdListener;
    MoPubView banner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test_selekto_te_njejtat);
        shared_level = getSharedPreferences("shared_level",MODE_PRIVATE);
        createBanner();

        getScreenWidth();
        // Must run before setProgres and get_data_from_json, because both read the widths, the
        // test array and the chosen index that this stores.
        getIntentVariables();
        // Draws the bar at the width carried over from the previous screen, then grows it by this
        // screen's step.
        setProgres();

        linear1 = findViewById(R.id.lineari1);
        linear2 = findViewById(R.id.lineari2);
        linear3 = findViewById(R.id.lineari3);
        linear4 = findViewById(R.id.lineari4);

        heartOne= findViewById(R.id.heart_1);
        heartTwo= findViewById(R.id.heart_2);
        heartThree= findViewById(R.id.heart_3);


        anim_sound_icon = AnimationUtils.loadAnimation(this, R.anim.sound_icon_animation);
        hideButtonAnim = AnimationUtils.loadAnimation(this, R.anim.fshije_butonin_e_sakte);
        // A second Animation object is loaded from the same resource, so the button bounce and the
        // flower shake don't share one running instance.
        butonclick=AnimationUtils.loadAnimation(this, R.anim.sound_icon_animation);

        //me i vendos margins, krijo layout param
        param = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1.0f
        );


        //me bo size paraprake madhesin
        param.height = (int) convertDpToPixel(60, getApplicationContext());

        param.setMargins((int) convertDpToPixel(6, getApplicationContext()),
                0,
                (int) convertDpToPixel(6, getApplicationContext()),
                (int) convertDpToPixel(6, getApplicationContext()));


        // The order matters here. get_data_from_json fills both word lists and count_flower. The
        // two builders then need those lists and param, and shfaqja_butonave needs every button
        // already in button_lista.
        get_data_from_json();          // mer data nga json
        krijoFjaletAmtare();      //krijoj fjalet e pyetejs
        krijoFjaletEhuaja();      //krijoj fjale te tjera qe konsiderohen "te gabuara"
        shfaqja_butonave();       //vendos butonat ne ekran, max 12

        relativi_kryesor = findViewById(R.id.relativi_kryesor);
        fadeAnim = AnimationUtils.loadAnimation(this, R.anim.fade_activity);
        relativi_kryesor.startAnimation(fadeAnim);

        flower_icon = findViewById(R.id.flower_icon);
        // Shows the flower picture for the mistakes allowed in this test, using the count_flower
        // value just read from the JSON.
        flower_icon.setImageResource(getResources().getIdentifier("aaa_flower_" + count_flower, "drawable", getPackageName()));
        diamonds_shared = getSharedPreferences("diamonds_shared", MODE_PRIVATE);
        // The value stored under "diamonds" is the heart count, and setUpLives draws it for values
        // 0 to 3.
        setUpLives(diamonds_shared.getInt("diamonds",0));

        //krejo sound
        click_inapp  = MediaPlayer.create(this, R.raw.button_click_inapp);
        correct_inapp = MediaPlayer.create(this, R.raw.button_correct_inapp);
        incorrect_inapp = MediaPlayer.create(this, R.raw.button_incorrect_inapp);

        fjaliteContainer = findViewById(R.id.fjaliteContainer);

        // Starts loading a rewarded video early, so one may already be ready if the video popup
        // appears.
        loadRewardedVideoAd();
        loadPopUpAds();
    }

    /**
     * Creates and loads the interstitial once. The end-of-level and exit dialogs call load on this
     * same object again before they try to show it.
     */
    private void loadPopUpAds(){
        mInterstitialAd = new MoPubInterstitial(this,getApplicationContext().getString(R.string.popup_id));
        mInterstitialAd.load();
    }
    private void createBanner() {
        banner = findViewById(R.id.banner);
        // The banner is set up only inside the initialization callback, after the SDK reports that
        // it is ready.
        MoPub.initializeSdk(this, new SdkConfiguration.Builder(getApplicationContext().getString(R.string.banner_id)).build(), initSdkListener());
    }
    private SdkInitializationListener initSdkListener() {
        return new SdkInitializationListener() {
            @Override
            public void onInitializationFinished() {
                /* MoPub SDK initialized. */
                banner.setAdUnitId(getApplicationContext().getString(R.string.banner_id));

                banner.setAdSize(MoPubView.MoPubAdSize.HEIGHT_50); // Sets the desired ad size
                banner.loadAd();
            }
        };
    }
    /**
     * Fills the three heart icons from the right: 1 fills only the third icon, and 3 fills all of
     * them. A value outside 0 to 3 changes neither the icons nor numberOfHeartsFinished.
     */
    private void setUpLives(int life){
        switch (life){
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
     * Stores the display width in pixels in the width field, which goToNextTest uses for progress
     * steps.
     */
    public void getScreenWidth(){
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        width = displayMetrics.widthPixels;
    }

    public  int dpToPx(int dp){
        // Converts with the display density. Example: 83 dp at density 2.625 gives 217.875, which
        // the cast cuts to 217 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,dp, getResources().getDisplayMetrics());
    }

     /**
      * Sets the bar to progressWidth at once, then after 200 ms asks AnimateProgress to move it to
      * progressWidth + progresToAdd. With progresToAdd 0 the bar stays where it was.
      */
     public void setProgres(){
         progresBar = findViewById(R.id.progressBar);
         LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
         lparams.width = progressWidth;
         progresBar.setLayoutParams(lparams);

         final AnimateProgress anim = new AnimateProgress(progresBar);
         Handler handler = new Handler();
         handler.postDelayed(new Runnable() {
             @Override
             public void run() {
                 anim.setProgres(progressWidth,progressWidth + progresToAdd);
             }
         }, 200);

     }

    public void getIntentVariables(){
        Intent intent = getIntent();
        try {
            // If the extra is not valid JSON, the error is only logged and testet keeps its
            // previous value.
            testet = new JSONArray(intent.getStringExtra("Testet"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A missing extra reads as 0, so the first test, zero width and zero tests are the
        // defaults.
        randomIndex = intent.getIntExtra("randomIndex",0);
        progressWidth = intent.getIntExtra("progressWidth",0);
        progresToAdd = intent.getIntExtra("progresToAdd",0);
        totalTestet = intent.getIntExtra("totalTestet",0);
    }

    //Krijo butonat e fjaleve amtare
    public void krijoFjaletAmtare() {
        for (int i = 0; i < lista_fjaleve_amtare.size(); i++) {
            final Button myButton = new Button(this);
            myButton.setText(lista_fjaleve_amtare.get(i));
            // The tag is the list index, and the button built from the other list at the same
            // index gets the same tag. This shared tag is what makes two buttons a pair.
            myButton.setTag(i);
            myButton.setLayoutParams(param);
            myButton.setTextSize(10);
            myButton.setIncludeFontPadding(false);
            // Clearing the transformation method shows the word exactly as written, instead of
            // with any all-caps transformation from the button style.
            myButton.setTransformationMethod(null);
            myButton.setBackgroundResource(R.drawable.aaa_testet_button_white_background);
            //vendos click listener
            myButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    if(finish_test == true)
                        return;
                    // A pending delayed runnable on the shared handler (the 400 ms hide or reset)
                    // makes this false, so clicks are dropped until the previous pair has settled.
                    if (!handler.hasMessages(0)) { // nese nuk ka handler kap ne main thread tregon se nuk eshte duke u bere asnje handler

                        myButton.startAnimation(butonclick);
                        // First button of a pair: it is only highlighted and remembered, and
                        // nothing is scored yet.
                        if (butoni_ruajtur == null) // nese buton nuk eshte ruajtur do thote se eshte klikuar buttoni me here
                        {
                            butoni_ruajtur = myButton; // vendos buttonin ne menyre globale ose publike qe te mund te shfrytezohet edhe qe te mund te hiqet pasi te klikojme tek tjetri buton
                            myButton.setBackgroundResource(R.drawable.aaa_clicked_all_border_background);
                            click_inapp.start();
                        } else if(myButton.getTag() == butoni_ruajtur.getTag() && (!myButton.getText().equals(butoni_ruajtur.getText()))) { //nese buttoni ruajtur eshte sakte

                                correct_inapp.start();
                                myButton.setBackgroundResource(R.drawable.aaa_pergjigja_e_sakte);
                                butoni_ruajtur.setBackgroundResource(R.drawable.aaa_pergjigja_e_sakte);
                                myButton.setTextColor(Color.WHITE);
                                butoni_ruajtur.setTextColor(Color.WHITE);
                                myButton.startAnimation(hideButtonAnim);
                                butoni_ruajtur.startAnimation(hideButtonAnim);

                                // The 400 ms delay lets the hide animation play before the buttons
                                // go invisible. This pending runnable also keeps the click guard
                                // closed in the meantime.
                                handler.postDelayed(new Runnable() {
                                    public void run() {
                                        myButton.setVisibility(View.INVISIBLE);
                                        butoni_ruajtur.setVisibility(View.INVISIBLE);
                                        butoni_ruajtur = null;
                                        // Example: with 6 pairs there are 12 buttons, so the sixth
                                        // correct pair brings this to 12 and wins the round.
                                        totalnumri += 2;
                                        if (totalnumri == button_lista.size()) { //nese te gjitha pergjigjet e buttonave jane dhene sakte
                                            // Waits another 500 ms so the last buttons have
                                            // vanished before the success popup covers the screen.
                                            new Handler().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {

                                                    showPopup(true);

                                                    finish_test = true;
                                                }

                                            }, 500);
                                        }
                                    }

                                }, 400);
                            }
                        else if (myButton.getTag() != butoni_ruajtur.getTag()){
                            incorrect_inapp.start();
                            count_flower--;

                            // Example: with count_flower 3, the third wrong pair lowers it to 0
                            // and ends the test as failed.
                            if (count_flower <= 0) {
                                // Turns off every view under fjaliteContainer, so no more clicks
                                // register during the 500 ms before the failure popup.
                                disableEnableControls(false, fjaliteContainer);
                                flower_icon.setImageResource(getResources().getIdentifier("aaa_flower_" + 0, "drawable", getPackageName()));

                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {

                                        showPopup(false);


                                        finish_test = true;
                                    }

                                }, 500);

                                // Returns early, so the red flash and reset below are skipped and
                                // the selected button stays as it is.
                                return;
                            }else if (count_flower >0) {
                                flower_icon.startAnimation(anim_sound_icon);
                                flower_icon.setImageResource(getResources().getIdentifier("aaa_flower_" + count_flower, "drawable", getPackageName()));
                            }

                            myButton.setBackgroundResource(R.drawable.aaa_pergjigja_e_pasakte);
                            myButton.setTextColor(Color.WHITE);
                            butoni_ruajtur.setTextColor(Color.WHITE);
                            butoni_ruajtur.setBackgroundResource(R.drawable.aaa_pergjigja_e_pasakte);
                            // Shows both buttons red for 400 ms, then restores white backgrounds
                            // with black text and clears the selection. The click guard stays
                            // closed during that time.
                            handler.postDelayed(new Runnable() {
                                public void run() {

                                    myButton.setBackgroundResource(R.drawable.aaa_testet_button_white_background);
                                    butoni_ruajtur.setBackgroundResource(R.drawable.aaa_testet_button_white_background);
                                    myButton.setTextColor(Color.BLACK);
                                    butoni_ruajtur.setTextColor(Color.BLACK);
                                    butoni_ruajtur = null;
                                }
                            }, 400);

                        }
                            else if(myButton.getText().equals(butoni_ruajtur.getText())){
                            butoni_ruajtur.setBackgroundResource(R.drawable.aaa_testet_button_white_background);
                            butoni_ruajtur = null;
                        }
                    }

                    }


            });
        button_lista.add(myButton);
        }
    }
    //Krijo butonat e fjaleve te huaja
    public void krijoFjaletEhuaja() {
        for (int i = 0; i < lista_fjaleve_huaja.size(); i++) {
            final Button myButton = new Button(this);
            myButton.setText(lista_fjaleve_huaja.get(i));
            myButton.setTag(i);
            myButton.setLayoutParams(param);
            myButton.setTextSize(10);
            myButton.setIncludeFontPadding(false);
            myButton.setTransformationMethod(null);
            myButton.setBackgroundResource(R.drawable.aaa_testet_button_white_background);
            myButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    if(finish_test == true)
                        return;
                    // This bounce starts before the handler check, unlike in the other list's
                    // listener, so it plays even when the click is then ignored.
                    myButton.startAnimation(butonclick);
                    if (!handler.hasMessages(0)) {

                        if (butoni_ruajtur == null)
                        {
                            butoni_ruajtur = myButton;
                            myButton.setBackgroundResource(R.drawable.aaa_clicked_all_border_background);
                            click_inapp.start();
                        }
                        else if (myButton.getTag() == butoni_ruajtur.getTag() && (!myButton.getText().equals(butoni_ruajtur.getText())))
                        {
                            correct_inapp.start();

                            myButton.setBackgroundResource(R.drawable.aaa_pergjigja_e_sakte);
                            butoni_ruajtur.setBackgroundResource(R.drawable.aaa_pergjigja_e_sakte);
                            myButton.setTextColor(Color.WHITE);
                            butoni_ruajtur.setTextColor(Color.WHITE);
                            myButton.startAnimation(hideButtonAnim);
                            butoni_ruajtur.startAnimation(hideButtonAnim);
                            // The pending 400 ms runnable keeps further clicks blocked while both
                            // buttons animate out.
                            handler.postDelayed(new Runnable() {
                                public void run() {

                                    myButton.setVisibility(View.INVISIBLE);
                                    butoni_ruajtur.setVisibility(View.INVISIBLE);
                                    butoni_ruajtur = null;
                                    totalnumri += 2;
                                    // Success is declared only when every button in both lists has
                                    // been hidden.
                                    if (totalnumri == button_lista.size()) {
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                showPopup(true);

                                                finish_test = true;
                                            }

                                        }, 500);
                                    }

                                }

                            }, 400);

                        }
                        else if (myButton.getTag() != butoni_ruajtur.getTag())
                        {
                            incorrect_inapp.start();
                            count_flower--;
                            // When no mistakes remain, the board is locked and the failure popup
                            // opens after 500 ms.
                            if (count_flower <= 0) {

                                disableEnableControls(false, fjaliteContainer);
                                flower_icon.setImageResource(getResources().getIdentifier("aaa_flower_" +0 , "drawable", getPackageName()));
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {


                                        showPopup(false);

                                        finish_test = true;
                                    }

                                }, 500);

                                return;
                            }
                            else if (count_flower >0)
                            {
                                flower_icon.startAnimation(anim_sound_icon);
                                flower_icon.setImageResource(getResources().getIdentifier("aaa_flower_" + count_flower, "drawable", getPackageName()));
                            }



                            myButton.setBackgroundResource(R.drawable.aaa_pergjigja_e_pasakte);
                            butoni_ruajtur.setBackgroundResource(R.drawable.aaa_pergjigja_e_pasakte);
                            myButton.setTextColor(Color.WHITE);
                            butoni_ruajtur.setTextColor(Color.WHITE);
                            // Resets both buttons to white after the 400 ms red flash and frees
                            // the selection for the next pair.
                            handler.postDelayed(new Runnable() {
                                public void run() {

                                    myButton.setBackgroundResource(R.drawable.aaa_testet_button_white_background);
                                    butoni_ruajtur.setBackgroundResource(R.drawable.aaa_testet_button_white_background);
                                    myButton.setTextColor(Color.BLACK);
                                    butoni_ruajtur.setTextColor(Color.BLACK);
                                    butoni_ruajtur = null;
                                }
                            }, 400);

                        }
                        else if(myButton.getText().equals(butoni_ruajtur.getText())){
                            butoni_ruajtur.setBackgroundResource(R.drawable.aaa_testet_button_white_background);
                            butoni_ruajtur = null;
                        }
                    }


                }


            });

            button_lista.add(myButton);
        }
    }


    //shfaq butonat ne ekran (12 butona shfaqen ne max)
    public void shfaqja_butonave(){
        // Shuffling mixes both lists together, so paired words end up in random places on the
        // board.
        Collections.shuffle(button_lista);

        for (int i = 0; i < button_lista.size(); i++)
        {
            // Indices 0 to 3 go to row 1, 4 to 5 to row 2, 6 to 9 to row 3 and 10 to 11 to row 4,
            // giving rows of 4, 2, 4 and 2. A button past index 11 is never added to the screen.
            if (i <= 3)
                linear1.addView(button_lista.get(i));
            else if (i>=4 && i<=5)
                linear2.addView(button_lista.get(i));
            else if (i>=6 && i<=9)
                linear3.addView(button_lista.get(i));
            else if (i>=10 && i<=11)
                linear4.addView(button_lista.get(i));

        }
    }

    //merr fjalet e huaja ose te gabuara nga JsonObject
    public void get_data_from_json()
    {
        // New lists on each call, so words never carry over between tests.
        lista_fjaleve_amtare = new ArrayList<String>();
        lista_fjaleve_huaja = new ArrayList<String>();


        try {

            JSONObject test = testet.getJSONObject(randomIndex);            // merr test nga Jsonobject

            JSONArray pyetjaJson = test.getJSONArray("pyetja");             //merr fjalet korrekte
            // Read at the same indices as "pyetja", so this array needs at least as many entries.
            // If it has fewer, the JSONException stops the loop after the first list has gained
            // one more entry than the second.
            JSONArray pergjigjaJson = test.getJSONArray("pergjigjja_e_pasakt");    //merr fjablet e pasakota
            // This sets the mistakes allowed. If the key is missing, the exception is thrown
            // before the loop and both word lists stay empty.
            count_flower = test.getInt("count_flower");          //sa gabime lejohen

            for (int i = 0; i < pyetjaJson.length(); i++)
            {
                lista_fjaleve_amtare.add( pyetjaJson.get(i).toString());            //fut ne array fjalet amtare

                lista_fjaleve_huaja.add(pergjigjaJson.get(i).toString());           //fut ne array fjalet qe tentojn te heqin mendjen (ato te gabuarat)
            }


        } catch (JSONException e) {e.printStackTrace();}

    }

    /**
     * Decides what follows a result. removeTest is true after a win, which drops the current test
     * and earns a progress step. False replays a test with no progress gain.
     */
    public void goToNextTest(boolean removeTest){
        // With one test left, a win finishes the level and a loss restarts this same screen on
        // that same test.
        if (testet.length() == 1){ //nese sasia tests eshte e barabart me 1

            if (removeTest){
                // The bar's current measured width becomes the starting width for the final step
                // animation.
                progressWidth = progresBar.getMeasuredWidth();
                // Example: width 1080 px, 83 dp is 217 px at 420 dpi, and 5 tests give (1080 -
                // 217) / 5 = 172 px per step after integer division.
                progresToAdd = (width - dpToPx(83))/totalTestet;
                setProgres();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        perfundoiPopUp();
                    }
                }, 500);
            }else{
                // On a loss with one test left, the same class is reopened with the same index and
                // a zero step, so the test repeats.
                progresToAdd = 0;
                Intent intent = new Intent(getApplicationContext(), getClass());
                intent.putExtra("Testet", testet.toString());
                intent.putExtra("randomIndex",randomIndex);
                intent.putExtra("progressWidth",progresBar.getMeasuredWidth());
                intent.putExtra("progresToAdd",progresToAdd);
                intent.putExtra("totalTestet",totalTestet);
                finish();

                startActivity(intent);

            }


        }else{

            int progresAdd = 0;

            if (removeTest){
                // The won test is removed from the array so it can't be picked again, and the
                // shortened array is passed on to the next screen.
                testet.remove(randomIndex);
               progresAdd = (width - dpToPx(83))/totalTestet;
            }

            Random rand = new Random();
            int max = testet.length();
            int randomValue = 0;
            // With only one test left the choice must be index 0. After a loss the random pick may
            // land on the same test again.
            if (max > 1)
                randomValue = rand.nextInt(max);

            randomIndex = randomValue;
            progresToAdd = progresAdd;


            //Shkoje tek testi i ri randomicisht!
            try {

                testi = testet.getJSONObject(randomValue);

                // The test's "klasa" value names both the package segment and the class, matching
                // how this class sits in a package of the same name.
                className = Class.forName(getString(R.string.path_app_name) + testi.getString("klasa") + "." + testi.getString("klasa"));

                Intent intent = new Intent(getApplicationContext(), className);
                intent.putExtra("Testet", testet.toString());
                intent.putExtra("randomIndex",randomIndex);
                intent.putExtra("progressWidth",progresBar.getMeasuredWidth());
                intent.putExtra("progresToAdd",progresToAdd);
                intent.putExtra("totalTestet",totalTestet);
                finish();

                startActivity(intent);

            }catch (Exception e){
                e.printStackTrace();
            }




        }

    }


    /**
     * Shows the full-screen level-end popup. Its button either shows an interstitial first or goes
     * straight to endTest, and the interstitial's dismissal then calls endTest.
     */
    private void perfundoiPopUp(){
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        SharedPreferences.Editor shared_toolbar_edit = getSharedPreferences("toolbar_memory", MODE_PRIVATE).edit();
        SharedPreferences shared_toolbar = getSharedPreferences("toolbar_memory", MODE_PRIVATE);
        SharedPreferences.Editor shared_level_edit = getSharedPreferences("shared_level",MODE_PRIVATE).edit();

        int width = dm.widthPixels;
        int height = dm.heightPixels;

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.fundi_i_nivelit_popup, findViewById(R.id.container));
        final RelativeLayout mjaltaContainer = layout.findViewById(R.id.mjaltaContainer);
        Button perfundoj = layout.findViewById(R.id.perfundoj);

        //vendos heights and width

        final PopupWindow popUp = new PopupWindow(layout, width, height, true);
        //Ne fund shfaq popUp
        popUp.showAtLocation(relativi_kryesor, Gravity.CENTER, 20, 20);


        // "null" is the default used when no level id is stored. In that case the reward container
        // is hidden.
        if(shared_level.getString("niveli_id","null").equalsIgnoreCase("null")){
            mjaltaContainer.setVisibility(View.INVISIBLE);
        }
        final PopUpCounter popUpCounter = new PopUpCounter(this);

        // Loads the interstitial again here, so it may be ready by the time the player taps the
        // finish button.
        mInterstitialAd.load();

        mInterstitialAd.setInterstitialAdListener(new MoPubInterstitial.InterstitialAdListener() {
            @Override
            public void onInterstitialLoaded(MoPubInterstitial interstitialAd) {
            }

            @Override
            public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
            }

            @Override
            public void onInterstitialShown(MoPubInterstitial interstitialAd) {
            }

            @Override
            public void onInterstitialClicked(MoPubInterstitial interstitialAd) {
            }

            @Override
            public void onInterstitialDismissed(MoPubInterstitial interstitialAd) {
                 // When an ad was shown, the level ends only after the player closes it.
                 endTest(popUp,shared_toolbar_edit,shared_toolbar,shared_level_edit,shared_level);
            }
        });
        perfundoj.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabled right away so a second tap can't run endTest twice or show two ads.
                perfundoj.setEnabled(false);
                // PopUpCounter decides whether an ad should be tried at all. If it isn't time, the
                // level ends directly.
                if(!popUpCounter.isReadyToShow() ){
                    endTest(popUp,shared_toolbar_edit,shared_toolbar,shared_level_edit,shared_level);
                }
                else {
                    if(mInterstitialAd.isReady() ){
                        mInterstitialAd.show();
                    }
                    else{
                        // An ad was due but not loaded: the counter is reset and the level ends
                        // without an ad.
                        popUpCounter.resetCounter();
                        endTest(popUp,shared_toolbar_edit,shared_toolbar,shared_level_edit,shared_level);
                    }
                }
            }
        });
    }

    /**
     * Saves the results of a finished level and goes back to the level list screen.
     */
    private void endTest(PopupWindow popUp, SharedPreferences.Editor shared_toolbar_edit, SharedPreferences shared_toolbar, SharedPreferences.Editor shared_level_edit, SharedPreferences shared_level) {
        popUp.dismiss();
        // Records the heart count under "hearts_finished_" plus the level id, or plus "null" when
        // no id is stored.
        diamonds_shared.edit().putInt("hearts_finished_"+shared_level.getString("niveli_id","null"), numberOfHeartsFinished).apply();
        if(!shared_level.getString("niveli_id","null").equalsIgnoreCase("null")){
            // Marks this level and activity pair as no longer ready, under "isReady_" + level id +
            // activity string.
            shared_level_edit.putBoolean("isReady_"+shared_level.getString("niveli_id","null") + shared_level.getString("Activity_string","null"),false);
            // Adds one to the stored "mjalta_" value. When nothing is stored yet, the default 3
            // makes the first result 4.
            shared_toolbar_edit.putInt("mjalta_"+shared_level.getString("Activity_string","null").toLowerCase(),shared_toolbar.getInt("mjalta_"+shared_level.getString("Activity_string","null").toLowerCase(),3)+1);
            // Adds one to the "copeza_" count in the same way, starting from a default of 1, so
            // the first result is 2.
            shared_toolbar_edit.putInt("copeza_"+shared_level.getString("Activity_string","null").toLowerCase(),shared_toolbar.getInt("copeza_"+shared_level.getString("Activity_string","null").toLowerCase(),1)+1);
        }
        // Applies both editors only after all writes are queued.
        shared_level_edit.apply();
        shared_toolbar_edit.apply();

        Intent intent = new Intent(getApplicationContext(), Nivelet_Activity.class);
        intent.putExtra("Activity_string",shared_level.getString("Activity_string","null"));
        startActivity(intent);
        finish();
    }

    /**
     * Shows the correct or incorrect popup. It hides after 2000 ms and is dismissed at 2300 ms,
     * and at 3000 ms the next step runs.
     */
    private void showPopup(final boolean correct_test) {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        final Animation show = AnimationUtils.loadAnimation(this, R.anim.correct_incorrect_anim);
        int width = dm.widthPixels;
        int height = dm.heightPixels;

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.correct_incorrect_popup, findViewById(R.id.correctImg));
        final RelativeLayout imgContainer = layout.findViewById(R.id.correctImg);
        ImageView img = layout.findViewById(R.id.img);
        TextView saktPaSakte = layout.findViewById(R.id.saktPaSakte);

        //vendos heights and width

        final PopupWindow popUp = new PopupWindow(layout, width, height, true);
        //Ne fund shfaq popUp
        popUp.showAtLocation(relativi_kryesor, Gravity.CENTER, 20, 20);

        // The heart count is read on success as well, so it also decides below whether to continue
        // or offer a video.
        int numberOfHearts = diamonds_shared.getInt("diamonds",0);
        if(!correct_test){
            img.setImageResource( R.drawable.aaa_incorrect_icon);
            imgContainer.setBackgroundResource(R.drawable.aaa_incorrect_bg_color);
            saktPaSakte.setText(getString(R.string.fjala_gabim));
            saktPaSakte.setTextColor(Color.parseColor("#7A0909"));
            // A failed test costs one stored heart: with 2 hearts, 1 is saved and the icons are
            // redrawn at once.
            numberOfHearts--;
            diamonds_shared.edit().putInt("diamonds",numberOfHearts).apply();
            setUpLives(numberOfHearts);
        }
        imgContainer.startAnimation(show);
        final Animation hide = AnimationUtils.loadAnimation(this, R.anim.correct_incorrect_hide);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                imgContainer.startAnimation(hide);
            }
        }, 2000);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                popUp.dismiss();
            }
        }, 2300);
        // With no hearts left, the video offer replaces moving on. This also happens after a
        // success if the stored count was already 0.
        if(numberOfHearts < 1){
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isFinishing()) return; // the user has left the test
                    showVideoPopup();
                }
            }, 3000);
        }else{
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isFinishing()) return; // the user has left the test
                    goToNextTest(correct_test);
                }
            }, 3000);
        }
    }
    /**
     * Offers a rewarded video to win back a heart, or a way back to the level list.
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
        // A listener already exists only after showAd has run. In that case the button stays
        // dimmed and disabled until the listener's load-success callback turns it on again.
        if(rewardedAdListener != null){
            video.setEnabled(false);
            video.setAlpha(0.4f);
            loadRewardedVideoAd();

        }else{
            Animation blink = AnimationUtils.loadAnimation(this, R.anim.kosherja_bounce);
            video.startAnimation(blink);
            video.setAlpha(1f);
            video.setEnabled(true);
        }

        videoPopUp = new PopupWindow(layout, width, height, true);
        //Ne fund shfaq popUp
        videoPopUp.showAtLocation(relativi_kryesor, Gravity.CENTER, 20, 20);
        video.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                view.clearAnimation();
                // showAd returns false when no rewarded video has loaded.
                if(!showAd()){
                    Toast.makeText( getApplicationContext(),getString(R.string.video_not_loaded), Toast.LENGTH_SHORT).show();
                    // Starts a new load after a failed show, so a later tap may succeed.
                    loadRewardedVideoAd();
                }
            }
        });

        back.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // Leaving through this button still records the heart count, just like the other
                // exits.
                diamonds_shared.edit().putInt("hearts_finished_"+shared_level.getString("niveli_id","null"), numberOfHeartsFinished).apply();
                click_inapp.start();
                videoPopUp.dismiss();
                SharedPreferences sadoSharedPreference = getSharedPreferences("shared_level",MODE_PRIVATE);

                Intent intent = new Intent(getApplicationContext(), Nivelet_Activity.class);
                intent.putExtra("Activity_string",sadoSharedPreference.getString("Activity_string","null"));
                startActivity(intent);
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        exit_test();
    }

    public void exit_test_onclick(View view) {
        click_inapp.start();
        exit_test();
    }

    /**
     * Asks for confirmation before leaving the level. "Yes" follows the same interstitial rule as
     * the level-end popup and then calls goBack.
     */
    public void exit_test() {
        LayoutInflater inflater = LayoutInflater.from(Selekto_te_njejtat.this);
        final View exitDialogView = inflater.inflate(R.layout.close_level, null);

        final AlertDialog exitDialog = new AlertDialog.Builder(Selekto_te_njejtat.this).create();
        exitDialog.setView(exitDialogView);

        Button yes = exitDialogView.findViewById(R.id.yes);
        Button no = exitDialogView.findViewById(R.id.no);

        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                click_inapp.start();
                final PopUpCounter popUpCounter = new PopUpCounter(Selekto_te_njejtat.this);
                // The interstitial is reloaded before its listener is set, and the dismiss
                // callback then leaves the level.
                mInterstitialAd.load();
                mInterstitialAd.setInterstitialAdListener(new MoPubInterstitial.InterstitialAdListener() {
                    @Override
                    public void onInterstitialLoaded(MoPubInterstitial interstitialAd) {
                    }

                    @Override
                    public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
                    }

                    @Override
                    public void onInterstitialShown(MoPubInterstitial interstitialAd) {
                    }

                    @Override
                    public void onInterstitialClicked(MoPubInterstitial interstitialAd) {
                    }

                    @Override
                    public void onInterstitialDismissed(MoPubInterstitial interstitialAd) {
                        goBack(exitDialog);
                    }
                });

                // When PopUpCounter says no ad is due, the player leaves at once.
                if(!popUpCounter.isReadyToShow() ){
                    goBack(exitDialog);
                }else {
                    if(mInterstitialAd.isReady() ){
                        mInterstitialAd.show();
                    }else{
                        // An ad was due but not loaded, so the counter is reset and the player
                        // leaves without one.
                        popUpCounter.resetCounter();
                        goBack(exitDialog);
                    }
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
     * Closes the dialog, records the heart count and returns to the level list with the stored
     * activity string.
     */
    private void goBack(AlertDialog exitDialog){
        exitDialog.dismiss();
        diamonds_shared.edit().putInt("hearts_finished_"+shared_level.getString("niveli_id","null"), numberOfHeartsFinished).apply();
        SharedPreferences sadoSharedPreference = getSharedPreferences("shared_level",MODE_PRIVATE);

        Intent intent = new Intent(getApplicationContext(), Nivelet_Activity.class);
        intent.putExtra("Activity_string",sadoSharedPreference.getString("Activity_string","null"));
        startActivity(intent);
        finish();
    }
    public void loadRewardedVideoAd() {
        // Requests a rewarded ad for the configured unit. Completion is reported through the
        // listener that showAd registers.
        MoPubRewardedAds.loadRewardedAd(getApplicationContext().getString(R.string.ad_rewarded_id));

    }

    /**
     * Returns whether an ad was already loaded and shows it if so. On every call it registers a
     * new listener, which replaces the earlier one and is also stored in rewardedAdListener.
     */
    public boolean showAd(){
        boolean loaded = MoPubRewardedAds.hasRewardedAd(getApplicationContext().getString(R.string.ad_rewarded_id));
        if (loaded) {
            MoPubRewardedAds.showRewardedAd(getApplicationContext().getString(R.string.ad_rewarded_id));
        }
        MoPubRewardedAds.setRewardedAdListener(rewardedAdListener = new MoPubRewardedAdListener() {

            @Override
            public void onRewardedAdLoadSuccess(@NonNull String adUnitId) {
                // video is still null if the video popup was never opened, so the callback then
                // does nothing.
                if(video != null ){
                    Animation blink = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.kosherja_bounce);
                    video.startAnimation(blink);
                    video.setAlpha(1f);
                    video.setEnabled(true);
                }

            }

            @Override
            public void onRewardedAdLoadFailure(@NonNull String adUnitId, @NonNull MoPubErrorCode errorCode) {

            }

            @Override
            public void onRewardedAdStarted(@NonNull String adUnitId) {

            }

            @Override
            public void onRewardedAdShowError(@NonNull String adUnitId, @NonNull MoPubErrorCode error) {

            }

            @Override
            public void onRewardedAdClicked(@NonNull String adUnitId) {

            }

            @Override
            public void onRewardedAdClosed(@NonNull String adUnitId) {
                // After the ad closes, the button is dimmed again and the next ad starts loading.
                if(video != null){
                    video.setEnabled(false);
                    video.setAlpha(0.4f);
                    loadRewardedVideoAd();
                }

            }

            @Override
            public void onRewardedAdCompleted(@NonNull Set<String> adUnitIds, @NonNull MoPubReward reward) {
                // Reward the user for watching the ad to completion.
                diamonds_shared.edit().putInt("diamonds",1).apply();
                setUpLives(1);
                videoPopUp.dismiss();
                // Restarting with this screen's own intent replays the same test with the same
                // index and progress extras.
                Intent intent = getIntent();
                startActivity(intent);
                finish();

            }
        });
        return loaded;

    }

    //Deaktivon ui elementet dhe i riaktivon pas 500ms
    public void not_clickableView()
    {
        // Locks the board, then unlocks it 500 ms later.
        disableEnableControls(false, fjaliteContainer);

        new Handler().postDelayed(new Runnable(){
            @Override
            public void run() {
                for( int i = 0; i < relativi_kryesor.getChildCount(); i++)
                {
                    disableEnableControls(true,  fjaliteContainer);
                }
            }

        }, 500);
    }

    //Aktivon ose deaktivon rekursivisht te gjitha ui elementet brenda vg
    private void disableEnableControls(boolean enable, ViewGroup vg){
        // Walks every child of vg and recurses into nested groups, so all buttons deep inside
        // change state. vg itself is not changed.
        for (int i = 0; i < vg.getChildCount(); i++){
            View child = vg.getChildAt(i);
            child.setEnabled(enable);
            if (child instanceof ViewGroup){
                disableEnableControls(enable, (ViewGroup)child);
            }
        }
    }

    public static float convertDpToPixel(float dp, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Multiplies by densityDpi / 160. Example: 6 dp at 480 dpi gives 18 px.
        return dp * ((float)metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The three sound players and the ad objects are released here, since they are created in
        // onCreate and onCreate runs only once per instance.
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
