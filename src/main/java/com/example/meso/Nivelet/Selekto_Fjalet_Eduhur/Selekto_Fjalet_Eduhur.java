/*
 * A word-selection quiz screen: it shows a category and eight shuffled words, and the player taps
 * the words that belong to it. Intent extras carry the remaining tests as a JSON array plus
 * progress-bar state; the test at randomIndex fills the buttons, and each tap goes through
 * testoNeseEshteEsakte, which scores it and opens the result popup. From there goToNextTest
 * launches the activity named by a randomly chosen remaining test, or the level-complete or
 * rewarded-video popups take over. Lives are the "diamonds" count in the diamonds_shared
 * preferences. count_flower is a budget of wrong taps, and finish_test stops further scoring once
 * the outcome is decided.
 */
package com.example.meso.Nivelet.Selekto_Fjalet_Eduhur;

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

public class Selekto_Fjalet_Eduhur extends AppCompatActivity {
    /**
     * Screen width in pixels, filled by getScreenWidth; goToNextTest divides it to get the
     * progress step for one solved test.
     */
    private int width =0;
    private float px =0;
    /**
     * Remaining wrong taps allowed. It is read from the test's "count_flower" value and picks the
     * flower drawable "aaa_flower_<n>" shown in flower_icon.
     */
    private int count_flower =0;

    private TextView diamonds;

    /**
     * Tests still to solve in this level, parsed from the "Testet" extra. goToNextTest removes
     * solved entries and passes the rest on as a string.
     */
    private JSONArray testet;
    /**
     * Position in testet of the test shown here; get_data_from_json reads it and goToNextTest
     * removes it after a correct finish.
     */
    private int randomIndex;
    /**
     * Bar width in pixels that the previous screen reached; setProgres starts the animation from
     * it.
     */
    private int progressWidth;
    /**
     * Pixels to grow the bar on this screen; 0 when the previous test was not solved.
     */
    private int progresToAdd;
    /**
     * Correct words tapped so far; the test is won when this reaches teSaktaTotal.
     */
    private int teSaktaCount;
    private int teSaktaTotal;
    /**
     * Words from "pergjigjja_e_sakte"; used by value to decide which button tags mark a correct
     * word.
     */
    private ArrayList<String> fjaletEsakta;
    /**
     * All correct and wrong words together, shuffled; indexes 0 to 7 fill the eight buttons in
     * order.
     */
    private ArrayList<String> tegjithafjalet;
    /**
     * Category text taken from the "pyetja" array. Correct buttons are tagged with this exact
     * String object, which testoNeseEshteEsakte compares by reference.
     */
    private String kategoria;

    private FrameLayout button1,button2,button3,button4,button5,button6,button7,button8;
    private TextView text1,text2,text3,text4,text5,text6,text7,text8;
    private FrameLayout progressBar;

    /**
     * Set once the test is won or the flower budget runs out; after that taps and delayed
     * callbacks stop scoring.
     */
    Boolean finish_test = false;
    private int totalTestet;
    private JSONObject testi;
    private Class className;
    private FrameLayout progresBar;

    Animation hideButtonAnim;
    Animation anim_sound_icon;

    private SharedPreferences diamonds_shared;
    private ImageView heartOne, heartTwo,heartThree;
    Animation fadeAnim;
    RelativeLayout relativi_kryesor;
    private MoPubInterstitial mInterstitialAd;
    private SharedPreferences shared_level;
    private ImageView flower_icon;
    TextView kategoria_text;
    MediaPlayer click_inapp,correct_inapp,incorrect_inapp;

    LinearLayout fjalitContainer;
    MoPubView banner;
    /**
     * Stays null until showAd first runs. showVideoPopup uses null to mean no rewarded listener is
     * registered yet.
     */
    private MoPubRewardedAdListener rewardedAdListener;
    private Button video;
    PopupWindow videoPopUp;
    /**
     * Mirrors the heart count drawn by setUpLives (0 to 3) and is saved as
     * "hearts_finished_<niveli_id>" whenever the player leaves.
     */
    private int numberOfHeartsFinished = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test_selekto_fjalet);

        shared_level = getSharedPreferences(
                "shared_level", Context.MODE_PRIVATE);

        // Order matters here: getIntentVariables must fill progressWidth and progresToAdd before
        // setProgres reads them, and the buttons, texts and kategoria_text must be found before
        // get_data_from_json writes into them.
        createBanner();
        getScreenWidth();
        getIntentVariables();
        setProgres();
        gjejButonat();
        gjejTekstet();
        kategoria_text = findViewById(R.id.kategoria_text);
        get_data_from_json();

        relativi_kryesor = findViewById(R.id.relativi_kryesor);

        heartOne = findViewById(R.id.heart_1);
        heartTwo = findViewById(R.id.heart_2);
        heartThree = findViewById(R.id.heart_3);
        fadeAnim = AnimationUtils.loadAnimation(this,
                R.anim.fade_activity);
        relativi_kryesor.startAnimation(fadeAnim);


        diamonds_shared = getSharedPreferences(
                "diamonds_shared", Context.MODE_PRIVATE);

        // Lives come from the stored "diamonds" count, which defaults to 0 hearts when nothing is
        // stored.
        setUpLives(diamonds_shared.getInt("diamonds", 0));


        anim_sound_icon = AnimationUtils.loadAnimation(this,
                R.anim.sound_icon_animation);
        hideButtonAnim = AnimationUtils.loadAnimation(this,
                R.anim.fshije_butonin_e_sakte);

        fjalitContainer =findViewById(R.id.fjalitContainer);
        flower_icon = findViewById(R.id.flower_icon);
        // This runs after get_data_from_json, so count_flower already holds the test's own value;
        // for 3 it shows the drawable "aaa_flower_3".
        flower_icon.setImageResource(getResources().getIdentifier("aaa_flower_"+count_flower, "drawable", getPackageName()));

        click_inapp = MediaPlayer.create(this, R.raw.button_click_inapp);
        correct_inapp = MediaPlayer.create(this, R.raw.button_correct_inapp);
        incorrect_inapp =MediaPlayer.create(this, R.raw.button_incorrect_inapp);

        // Load the MoPub rewarded video
        loadRewardedVideoAd();

        // The interstitial is preloaded here so that perfundoiPopUp and the exit dialog can show
        // it if it is ready by then.
        loadPopUpAds();
    }
    /**
     * Creates the full-screen ad for the "popup_id" unit and starts loading it; onDestroy destroys
     * it.
     */
    private void loadPopUpAds() {
        mInterstitialAd = new MoPubInterstitial(Selekto_Fjalet_Eduhur.this, getString(R.string.popup_id));

        mInterstitialAd.load();
    }

    /**
     * Starts the MoPub SDK with the banner unit id. The banner itself is set up only in the init
     * callback, because ads cannot load before initialization ends.
     */
    private void createBanner(){
        banner = findViewById(R.id.banner);
        MoPub.initializeSdk(this, new SdkConfiguration.Builder(getApplicationContext().getString(R.string.banner_id)).build(), initSdkListener());
    }
    private SdkInitializationListener initSdkListener() {
        return new SdkInitializationListener() {
            @Override
            public void onInitializationFinished() {
                // Runs once SDK initialization finishes: it gives the banner its unit id and a
                // 50dp height, then requests an ad.
                banner.setAdUnitId(getApplicationContext().getString(R.string.banner_id));
                banner.setAdSize(MoPubView.MoPubAdSize.HEIGHT_50);

                banner.loadAd();
            }
        };
    }

    /**
     * Draws hearts from the right for 1 to 3 lives: for 2, the first heart shows as used and the
     * other two as full. It also records the count in numberOfHeartsFinished.
     */
    private void setUpLives(int number_of_diamonds) {
        switch(number_of_diamonds) {
            case 1:
                heartOne.setImageResource(R.drawable.aaa_life_used);
                heartTwo.setImageResource(R.drawable.aaa_life_used);
                heartThree.setImageResource(R.drawable.aaa_life);
                numberOfHeartsFinished =1;
                break;
            case 2:
                heartOne.setImageResource(R.drawable.aaa_life_used);
                heartTwo.setImageResource(R.drawable.aaa_life);
                heartThree.setImageResource(R.drawable.aaa_life);
                numberOfHeartsFinished =2;
                break;
            case 3:
                heartOne.setImageResource(R.drawable.aaa_life);
                heartTwo.setImageResource(R.drawable.aaa_life);
                heartThree.setImageResource(R.drawable.aaa_life);
                numberOfHeartsFinished =3;
                break;
            case 0:
                heartOne.setImageResource(R.drawable.aaa_life_used);
                heartTwo.setImageResource(R.drawable.aaa_life_used);
                heartThree.setImageResource(R.drawable.aaa_life_used);
                numberOfHeartsFinished =0;
                break;
            // Counts above 3 or below 0 leave the hearts and numberOfHeartsFinished as they were.
            default:

        }

    }

    /**
     * Converts dp to pixels with the display density and truncates: 83dp at density 2.75 is
     * 228.25, which becomes 228.
     */
    public int dpToPx(int dp){

        return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());


    }
    /**
     * Reads the current display width in pixels into the width field.
     */
    public void getScreenWidth(){
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        width = metrics.widthPixels;
    }

    /**
     * Sizes the bar to where the previous screen left it, then animates it from progressWidth to
     * progressWidth plus progresToAdd. goToNextTest calls it again to grow the bar before the
     * level ends.
     */
    public void setProgres(){
        //set progres bar
        progresBar = findViewById(R.id.progressBar);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        params.width =  progressWidth;
        progresBar.setLayoutParams(params);
        final AnimateProgress anim = new AnimateProgress(progresBar);

        // The 200 ms delay lets the layout apply the starting width before AnimateProgress moves
        // the bar.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                anim.setProgres(progressWidth, (progressWidth + progresToAdd));
            }
        }, 200);
    }
    /**
     * Reads the state that the previous test screen or this one put in the Intent; each numeric
     * extra falls back to 0 when absent.
     */
    public void getIntentVariables(){

        //------------R E C E I V E  V A L U A B L E S
        Intent intent =getIntent();

        try {
            testet = new JSONArray(intent.getStringExtra("Testet"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // randomIndex must point into testet, because get_data_from_json reads that entry.
        randomIndex = intent.getIntExtra("randomIndex",0);
        progressWidth = intent.getIntExtra("progressWidth", 0);
        progresToAdd = intent.getIntExtra("progresToAdd", 0);
        totalTestet = intent.getIntExtra("totalTestet", 0);

    }
    public void gjejButonat(){
        button1 = findViewById(R.id.selekto_fjalet_button1);
        button2 = findViewById(R.id.selekto_fjalet_button2);
        button3 = findViewById(R.id.selekto_fjalet_button3);
        button4 = findViewById(R.id.selekto_fjalet_button4);
        button5 = findViewById(R.id.selekto_fjalet_button5);
        button6 = findViewById(R.id.selekto_fjalet_button6);
        button7 = findViewById(R.id.selekto_fjalet_button7);
        button8 = findViewById(R.id.selekto_fjalet_button8);
    }
    /**
     * Builds the word lists from the chosen test and fills the buttons. A JSON error is printed
     * and the lists keep whatever was added before it.
     */
    public void get_data_from_json(){
        fjaletEsakta = new ArrayList<String>();
        tegjithafjalet = new ArrayList<String>();

        try {
            // This local testi shadows the field of the same name, which only goToNextTest sets.
            JSONObject testi = testet.getJSONObject(randomIndex);
            String pyetja = testi.getJSONArray("pyetja").toString();
            JSONArray pergjigjjaESakte = testi.getJSONArray("pergjigjja_e_sakte");
            JSONArray pergjigjjaGabimePyetjes = testi.getJSONArray("pergjigjja_e_pasakt");

            // Sets the wrong-tap budget; onCreate then draws the matching flower.
            count_flower = testi.getInt("count_flower");

            //V E N D O S  E M R I N  K A T E G O R I S
            kategoria_text.setText(pyetja.substring(2,pyetja.length() -2));


            teSaktaTotal = pergjigjjaESakte.length();
            // The array is stringified and its first two and last two characters are cut off: a
            // "pyetja" of ["Kafshe"] becomes the text ["Kafshe"], and substring(2, length-2)
            // leaves Kafshe. This holds for a single string with no escaped characters.
            kategoria = pyetja.substring(2,pyetja.length() -2);

            for (int i =0; i<pergjigjjaESakte.length() ; i++){
                fjaletEsakta.add(pergjigjjaESakte.get(i).toString());
                tegjithafjalet.add(pergjigjjaESakte.get(i).toString());
            }
            for (int i =0; i<pergjigjjaGabimePyetjes.length() ; i++){
                tegjithafjalet.add(pergjigjjaGabimePyetjes.get(i).toString());
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }


        // The shuffle keeps correct words from always filling the first buttons; the tags are set
        // from the shuffled order in krijoTekstinNeBbutona.
        Collections.shuffle(tegjithafjalet);
        krijoTekstinNeBbutona();
    }
    /**
     * Needs at least eight words in tegjithafjalet, because get(7) throws with fewer; words past
     * the eighth are not shown. A word counts as correct if any correct entry equals it by value,
     * so a wrong word spelled like a correct one is tagged correct too.
     */
    public void krijoTekstinNeBbutona(){

        //set tag for those who are correct and those who are not
        text1.setTag(fjaletEsakta.contains(tegjithafjalet.get(0)) ? kategoria : ("jo"+kategoria) );
        text2.setTag(fjaletEsakta.contains(tegjithafjalet.get(1)) ? kategoria : ("jo"+kategoria) );
        text3.setTag(fjaletEsakta.contains(tegjithafjalet.get(2)) ? kategoria : ("jo"+kategoria) );
        text4.setTag(fjaletEsakta.contains(tegjithafjalet.get(3)) ? kategoria : ("jo"+kategoria) );
        text5.setTag(fjaletEsakta.contains(tegjithafjalet.get(4)) ? kategoria : ("jo"+kategoria) );
        text6.setTag(fjaletEsakta.contains(tegjithafjalet.get(5)) ? kategoria : ("jo"+kategoria) );
        text7.setTag(fjaletEsakta.contains(tegjithafjalet.get(6)) ? kategoria : ("jo"+kategoria) );
        text8.setTag(fjaletEsakta.contains(tegjithafjalet.get(7)) ? kategoria : ("jo"+kategoria) );

        //Create Text
        text1.setText(tegjithafjalet.get(0));
        text2.setText(tegjithafjalet.get(1));
        text3.setText(tegjithafjalet.get(2));
        text4.setText(tegjithafjalet.get(3));
        text5.setText(tegjithafjalet.get(4));
        text6.setText(tegjithafjalet.get(5));
        text7.setText(tegjithafjalet.get(6));
        text8.setText(tegjithafjalet.get(7));
    }

    public void gjejTekstet(){
        text1 = findViewById(R.id.selekto_fjalet_text1);
        text2 = findViewById(R.id.selekto_fjalet_text2);
        text3 = findViewById(R.id.selekto_fjalet_text3);
        text4 = findViewById(R.id.selekto_fjalet_text4);
        text5 = findViewById(R.id.selekto_fjalet_text5);
        text6 = findViewById(R.id.selekto_fjalet_text6);
        text7 = findViewById(R.id.selekto_fjalet_text7);
        text8 = findViewById(R.id.selekto_fjalet_text8);
    }

    /**
     * A tap on an unselected button marks it selected and scores it. A tap on a selected one
     * clears the selection and restores the black text and white background. The other seven
     * handlers follow the same pattern.
     */
    public void selekto_fjalet_button1(View view){
        if (view.isSelected()){
            view.setSelected(false);

            text1.setTextColor(Color.BLACK);
            button1.setBackgroundResource(R.drawable.aaa_testet_button_white_background);
        }else{
            view.setSelected(true);

            testoNeseEshteEsakte(text1, button1 , view);
        }
    }
    public void selekto_fjalet_button2(View view){
        if (view.isSelected()){
            view.setSelected(false);

            text2.setTextColor(Color.BLACK);
            button2.setBackgroundResource(R.drawable.aaa_testet_button_white_background);
        }else{
            view.setSelected(true);

            testoNeseEshteEsakte(text2, button2 , view);
        }
    }
    public void selekto_fjalet_button3(View view){
        if (view.isSelected()){
            view.setSelected(false);

            text3.setTextColor(Color.BLACK);
            button3.setBackgroundResource(R.drawable.aaa_testet_button_white_background);
        }else{
            view.setSelected(true);

            testoNeseEshteEsakte(text3, button3 , view);
        }
    }
    public void selekto_fjalet_button4(View view){
        if (view.isSelected()){
            view.setSelected(false);

            text4.setTextColor(Color.BLACK);
            button4.setBackgroundResource(R.drawable.aaa_testet_button_white_background);

        }else{
            view.setSelected(true);

            testoNeseEshteEsakte(text4, button4 , view);
        }
    }
    public void selekto_fjalet_button5(View view){
        if (view.isSelected()){
            view.setSelected(false);

            text5.setTextColor(Color.BLACK);
            button5.setBackgroundResource(R.drawable.aaa_testet_button_white_background);
        }else{
            view.setSelected(true);

            testoNeseEshteEsakte(text5, button5 , view);
        }
    }
    public void selekto_fjalet_button6(View view){
        if (view.isSelected()){
            view.setSelected(false);

            text6.setTextColor(Color.BLACK);
            button6.setBackgroundResource(R.drawable.aaa_testet_button_white_background);
        }else{
            view.setSelected(true);

            testoNeseEshteEsakte(text6, button6 , view);
        }
    }
    public void selekto_fjalet_button7(View view){
        if (view.isSelected()){
            view.setSelected(false);

            text7.setTextColor(Color.BLACK);
            button7.setBackgroundResource(R.drawable.aaa_testet_button_white_background);
        }else{
            view.setSelected(true);

            testoNeseEshteEsakte(text7, button7 , view);
        }
    }
    public void selekto_fjalet_button8(View view){
        if (view.isSelected()){
            view.setSelected(false);

            text8.setTextColor(Color.BLACK);
            button8.setBackgroundResource(R.drawable.aaa_testet_button_white_background);
        }else{
            view.setSelected(true);

            testoNeseEshteEsakte(text8, button8 , view);
            text8.setTextColor(Color.WHITE);
        }
    }

    /**
     * Scores one tap. It blocks the word container for 500 ms, flashes the text, then branches on
     * the tag. Correct taps count at once and hide the button 700 ms later. Wrong taps reset the
     * button after 700 ms and spend one flower. The outcome popup opens 500 ms after the deciding
     * step.
     */
    public void testoNeseEshteEsakte(final TextView text, final FrameLayout button , final View v){
        final Handler handlerCorrectAnswer = new Handler();

        // Once the outcome is decided, extra taps only change the button's selected state and
        // score nothing.
        if (finish_test){
            return;
        }else{
            not_clickableView();
        }


        text.setTextColor(Color.WHITE);
        text.startAnimation(anim_sound_icon);
        // Reference comparison: only buttons tagged with the kategoria object itself match, while
        // wrong ones carry a newly built "jo"+kategoria string.
        if (text.getTag() == kategoria){
            correct_inapp.start();
            button.setBackgroundResource(R.drawable.aaa_pergjigja_e_sakte);
            // The count rises before the delay, so fast taps on several correct words each count.
            // The completion check waits until the last button has faded.
            teSaktaCount++;
            handlerCorrectAnswer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    button.setVisibility(View.INVISIBLE);
                    button.startAnimation(hideButtonAnim);
                    // The !finish_test guard lets only one delayed callback open the winning
                    // popup, even if several reach the total together.
                    if (teSaktaCount == teSaktaTotal && !finish_test){
                        finish_test =true;
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                showPopup(true);
                            }
                        }, 500);
                    }
                }
            }, 700);

        } else{
            // With count_flower at 2, the first wrong tap leaves 1 and redraws the flower; the
            // second takes it to 0 and ends the test as failed.
            incorrect_inapp.start();
            button.setBackgroundResource(R.drawable.aaa_pergjigja_e_pasakte);
            final Handler handlerIncorrectAnswer = new Handler();
            handlerIncorrectAnswer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    button.setBackgroundResource(R.drawable.aaa_testet_button_white_background);
                    text.setTextColor(Color.BLACK);
                    // Each wrong tap lowers count_flower; the tap that takes it to 0 or below ends
                    // the test as failed.
                    if (finish_test) return;
                    count_flower--;
                    if (count_flower <=0 ){
                        finish_test = true;
                        flower_icon.setImageResource(getResources().getIdentifier("aaa_flower_0", "drawable", getPackageName()));

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                showPopup(false);

                            }
                        }, 500);
                    }else{
                        flower_icon.startAnimation(anim_sound_icon);
                        flower_icon.setImageResource(getResources().getIdentifier("aaa_flower_"+count_flower, "drawable", getPackageName()));
                    }
                }
            }, 700);
            // Clearing the selection makes the next tap on this wrong word score it again instead
            // of just deselecting it.
            v.setSelected(false);
        }
    }
    /**
     * Moves on after the result popup. When only one test is left, a win grows the bar and opens
     * the level-complete popup, and a loss restarts this screen with the same test. Otherwise a
     * win removes the current test, and a random remaining test's activity is launched with the
     * updated state.
     */
    public void goToNextTest(boolean wasCorrect){

        if (testet.length() == 1){

            if (wasCorrect){
                progressWidth = progresBar.getMeasuredWidth();
                // Progress step for one solved test: with width 1080, density 3 (83dp = 249px) and
                // 5 tests, the step is (1080 - 249) / 5 = 166 pixels, rounded down by integer
                // division.
                progresToAdd = (width - dpToPx(83))/totalTestet;
                setProgres();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        perfundoiPopUp();
                    }
                }, 500);
            }else {
                // A failed last test adds nothing, so the relaunched screen starts the bar at its
                // current measured width.
                progresToAdd = 0;
                //Open same activity se ka mbet vetem nje pyetje edhe ka dhene gabim qe përsëri te rifillojë
                Intent intent = new Intent(getApplicationContext(), this.getClass());

                intent.putExtra("Testet", testet.toString());
                intent.putExtra("randomIndex", randomIndex);
                intent.putExtra("progressWidth", progresBar.getMeasuredWidth());
                intent.putExtra("progresToAdd", progresToAdd);
                intent.putExtra("totalTestet", totalTestet);
                finish();
                startActivity(intent);
            }
        }else {
            progresToAdd = 0;
            if (wasCorrect) {
                // Only a solved test leaves the pool; a failed one stays and may be drawn again.
                testet.remove(randomIndex);
                progresToAdd = (width - dpToPx(83))/totalTestet;
            }

            //Get a random activity from the following array
            Random random = new Random();
            int randomnumber = 0;
            int randomArraySize = testet.length();
            // nextInt needs a positive bound, so with one test left the index stays 0.
            if (randomArraySize > 1) {
                randomnumber = random.nextInt(randomArraySize);
            }
            randomIndex = randomnumber;
            try {
                testi = testet.getJSONObject(randomnumber);

                // The activity class name is built from the app path string, then "klasa", a dot
                // and "klasa" again; if loading the class fails, the exception is printed and this
                // screen stays open.
                this.className = Class.forName(getString(R.string.path_app_name) + testi.getString("klasa") + "." + testi.getString("klasa"));
                Intent intent = new Intent(getApplicationContext(), this.className);

                intent.putExtra("Testet", testet.toString());
                intent.putExtra("randomIndex", randomIndex);
                intent.putExtra("progressWidth", progresBar.getMeasuredWidth());
                intent.putExtra("progresToAdd", progresToAdd);
                intent.putExtra("totalTestet", totalTestet);
                // finish() comes before startActivity, so this screen is not left on the back
                // stack behind the next test.
                finish();
                startActivity(intent);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows the full-screen level-complete popup. Its button either shows the interstitial, when
     * PopUpCounter allows it and the ad is ready, or ends the level directly. When the ad is
     * shown, endTest runs on dismissal.
     */
    private void perfundoiPopUp(){

        final DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        final SharedPreferences.Editor shared_toolbar_edit = getSharedPreferences("toolbar_memory",Context.MODE_PRIVATE).edit();
        final SharedPreferences shared_toolbar = getSharedPreferences("toolbar_memory",Context.MODE_PRIVATE);
        final SharedPreferences.Editor shared_level_edit = getSharedPreferences("shared_level",Context.MODE_PRIVATE).edit();
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;

        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View popView =  layoutInflater.inflate(R.layout.fundi_i_nivelit_popup,findViewById(R.id.container));
        RelativeLayout mjaltaContainer = popView.findViewById(R.id.mjaltaContainer);
        final Button perfundoj_Popup = popView.findViewById(R.id.perfundoj);
        final PopupWindow popupWindow = new PopupWindow(popView,width, height, true );

        popupWindow.showAtLocation(relativi_kryesor,Gravity.CENTER, 20, 20);

        // With no stored "niveli_id" the reward area is hidden, matching endTest, which skips the
        // reward counters in that case.
        if (shared_level.getString("niveli_id","null").equalsIgnoreCase("null")){
            mjaltaContainer.setVisibility(View.INVISIBLE);
        }
        final PopUpCounter counter = new PopUpCounter(Selekto_Fjalet_Eduhur.this);

        // The listener is registered before any show call, so dismissing the ad reliably calls
        // endTest.
        mInterstitialAd.load();
        mInterstitialAd.setInterstitialAdListener(new MoPubInterstitial.InterstitialAdListener() {
            @Override
            public void onInterstitialLoaded(MoPubInterstitial interstitial) {}
            @Override
            public void onInterstitialShown(MoPubInterstitial interstitial) {}

            @Override
            public void onInterstitialClicked(MoPubInterstitial interstitial) {
            }

            @Override
            public void onInterstitialDismissed(MoPubInterstitial interstitial) {
                endTest(popupWindow, shared_toolbar_edit, shared_toolbar,shared_level_edit,shared_level);
            }

            @Override
            public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {}
        });

        perfundoj_Popup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabling the button keeps a second tap from ending the level or showing the ad
                // twice.
                perfundoj_Popup.setEnabled(false);
                if (counter.isReadyToShow()) {

                    if (mInterstitialAd.isReady()) {
                        mInterstitialAd.show();
                    } else {
                        counter.resetCounter();
                        endTest(popupWindow, shared_toolbar_edit, shared_toolbar,shared_level_edit,shared_level);
                    }

                } else {
                    endTest(popupWindow, shared_toolbar_edit, shared_toolbar,shared_level_edit,shared_level);
                }
                }
        });
    }
    /**
     * Closes the popup, saves the hearts, marks the level as done and adds rewards, then opens
     * Nivelet_Activity. Both editors are applied here, so the earlier edits to shared_level_edit
     * and shared_toolbar_edit are written together.
     */
    private void endTest(PopupWindow popupWindow,SharedPreferences.Editor shared_toolbar_edit,SharedPreferences shared_toolbar, SharedPreferences.Editor shared_level_edit, SharedPreferences shared_level){
        popupWindow.dismiss();

        // The key uses the stored level id, or "hearts_finished_null" when none is stored.
        diamonds_shared.edit().putInt("hearts_finished_"+ shared_level.getString("niveli_id","null") , numberOfHeartsFinished).apply();
        // Each counter is read with a default and incremented: an unset "mjalta_<activity>" reads
        // as 3 and is saved as 4, and an unset "copeza_<activity>" reads as 1 and is saved as 2.
        if (!shared_level.getString("niveli_id","null").equalsIgnoreCase("null")) {
            shared_level_edit.putBoolean("isReady_" + shared_level.getString("niveli_id", "null") + shared_level.getString("Activity_string", "null"), false);

            //E R I K S H A N  MJALTAT QE I KA FIT PER KETE NIVEL NE CDO L
            shared_toolbar_edit.putInt("mjalta_" + shared_level.getString("Activity_string", "null").toLowerCase(),shared_toolbar.getInt("mjalta_" + shared_level.getString("Activity_string","null").toLowerCase(),3) + 1);
            shared_toolbar_edit.putInt("copeza_" + shared_level.getString("Activity_string", "null").toLowerCase(),shared_toolbar.getInt("copeza_" + shared_level.getString("Activity_string","null").toLowerCase(),1) + 1);

        }
        shared_level_edit.apply();
        shared_toolbar_edit.apply();

        Intent intent = new Intent(getApplicationContext(), Nivelet_Activity.class);
        intent.putExtra("Activity_string", shared_level.getString("Activity_string","null"));
        startActivity(intent);
        finish();
    }
    /**
     * Shows the correct or incorrect banner as a full-screen popup. A wrong result also costs one
     * stored life. The hide animation starts at 2000 ms and the popup closes at 2300 ms. At 3000
     * ms it either asks for a rewarded video, when fewer than one life is left, or moves to the
     * next test.
     */
    private void showPopup(final boolean wasCorrect){
        final DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        Animation showAnim = AnimationUtils.loadAnimation(this, R.anim.correct_incorrect_anim);

        int width = metrics.widthPixels;
        int height = metrics.heightPixels;

        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View popView =  layoutInflater.inflate(R.layout.correct_incorrect_popup,findViewById(R.id.correctImg));
        final RelativeLayout imgContainer = popView.findViewById(R.id.correctImg);
        final ImageView img = popView.findViewById(R.id.img);
        final TextView saktPaSakte = popView.findViewById(R.id.saktPaSakte);
        final PopupWindow popupWindow = new PopupWindow(popView,width, height, true );

        popupWindow.showAtLocation(relativi_kryesor,Gravity.CENTER, 20, 20);

        int number_of_diamonds = diamonds_shared.getInt("diamonds", 0);


        // The layout shows the correct state by default, so only the failed case changes the icon,
        // colours and text.
        if (!wasCorrect) {
            //POPUP INCORRECT
            img.setImageResource(R.drawable.aaa_incorrect_icon);
            imgContainer.setBackgroundResource(R.drawable.aaa_incorrect_bg_color);
            saktPaSakte.setText(getString(R.string.fjala_gabim));
            saktPaSakte.setTextColor(Color.parseColor("#7A0909"));

            // The life count is stored before the 3000 ms branch reads it. A count that is already
            // 0 goes to -1, and setUpLives then leaves the hearts as drawn.
            number_of_diamonds--;
            diamonds_shared.edit().putInt("diamonds", number_of_diamonds).apply();
            setUpLives(number_of_diamonds);
        }
        imgContainer.startAnimation(showAnim);

        Animation hider = AnimationUtils.loadAnimation(this,R.anim.correct_incorrect_hide);

        // The hide animation starts 300 ms before the dismiss, so it plays before the popup
        // disappears.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                imgContainer.startAnimation(hider);
            }
        }, 2000);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                popupWindow.dismiss();
            }
        }, 2300);
        // This check also runs after a win, so a win with no lives stored still leads to the video
        // popup rather than the next test.
        if (number_of_diamonds < 1) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isFinishing()) return; // the user has left the test
                    showVideoPopup();
                }
            }, 3000);
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isFinishing()) return; // the user has left the test
                    goToNextTest(wasCorrect);
                }
            }, 3000);
        }
    }
    /**
     * Offers a rewarded video when no lives are left. If a listener is already registered, the
     * video button stays disabled until its load-success callback re-enables it; otherwise it
     * starts enabled and bouncing. The back button leaves for the level list.
     */
    private void showVideoPopup(){

        final DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int width = metrics.widthPixels;
        int height = metrics.heightPixels;

        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View popView =  layoutInflater.inflate(R.layout.play_rewarded_popup,findViewById(R.id.relativi));
        video = popView.findViewById(R.id.video_button);
        Button back_button = popView.findViewById(R.id.back_button);

        // A non-null listener means showAd ran earlier, so the ad state is unknown and a fresh
        // load is requested.
        if (rewardedAdListener != null){
            video.setEnabled(false);
            video.setAlpha(0.4f);

            loadRewardedVideoAd();

        }else {
            Animation bounceAnim = AnimationUtils.loadAnimation(this, R.anim.kosherja_bounce);
            video.startAnimation(bounceAnim);
            video.setAlpha(1f);
            video.setEnabled(true);
        }

        videoPopUp = new PopupWindow(popView,width, height, true );

        videoPopUp.showAtLocation(relativi_kryesor,Gravity.CENTER, 20, 20);


        // When no ad is ready, showAd still registers the listener, so the button is re-enabled
        // once this reload succeeds.
        video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View buttonView) {
                buttonView.clearAnimation();

                if (!showAd()) {
                    Toast.makeText(getApplicationContext(), getString(R.string.video_not_loaded), Toast.LENGTH_SHORT).show();
                    loadRewardedVideoAd();
                }

                }
        });

        // Leaving without watching saves the current hearts under the level id and returns to the
        // level list for the stored Activity_string.
        back_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                diamonds_shared.edit().putInt("hearts_finished_"+ shared_level.getString("niveli_id","null") , numberOfHeartsFinished).apply();

                click_inapp.start();
                videoPopUp.dismiss();

                SharedPreferences sharedPreferences = getSharedPreferences("shared_level",Context.MODE_PRIVATE);
                Intent intent = new Intent(getApplicationContext(), Nivelet_Activity.class);
                intent.putExtra("Activity_string", sharedPreferences.getString("Activity_string","null"));
                startActivity(intent);
                finish();
                }
        });
    }
    //----------------O N    B A C K    P R E S S
    @Override
    public void onBackPressed(){
        // The system back button opens the same confirm dialog as the exit button instead of
        // closing the screen at once.
        exit_test();
    }

    //-------------- E X I T    T H E    T E S T ------------------------------
    //SHOW POPUP TO CLOSE LEVEL


    public void exit_test_onclick(View view){
        click_inapp.start();
        exit_test();
    }
    /**
     * Asks before leaving the test. "Yes" applies the same interstitial rule as the level-complete
     * popup and then calls goBack; "no" only closes the dialog.
     */
    public void exit_test(){

        LayoutInflater inflater = LayoutInflater.from(this);
        View subView = inflater.inflate(R.layout.close_level, null);
        final AlertDialog exitDialog = new AlertDialog.Builder(this).create();

        exitDialog.setView(subView);

        Button yes = subView.findViewById(R.id.yes);
        Button no = subView.findViewById(R.id.no);

        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                click_inapp.start();
                final PopUpCounter counter = new PopUpCounter(Selekto_Fjalet_Eduhur.this);

                mInterstitialAd.load();
                mInterstitialAd.setInterstitialAdListener(new MoPubInterstitial.InterstitialAdListener() {
                    @Override
                    public void onInterstitialLoaded(MoPubInterstitial interstitial) {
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

                    @Override
                    public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
                    }
                });

                // When PopUpCounter allows an ad but none is ready, the counter is reset and the
                // player leaves without one.
                if (counter.isReadyToShow()) {

                    if (mInterstitialAd.isReady()) {
                        mInterstitialAd.show();
                    } else {
                        counter.resetCounter();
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
     * Saves the hearts for the current level, closes the dialog and returns to Nivelet_Activity
     * for the stored Activity_string, finishing this screen.
     */
    private void goBack(AlertDialog exitDialog){
        diamonds_shared.edit().putInt("hearts_finished_"+ shared_level.getString("niveli_id","null") , numberOfHeartsFinished).apply();

        exitDialog.dismiss();
        SharedPreferences sharedPreferences = getSharedPreferences("shared_level",Context.MODE_PRIVATE);
        Intent intent = new Intent(getApplicationContext(), Nivelet_Activity.class);
        intent.putExtra("Activity_string", sharedPreferences.getString("Activity_string","null"));
        startActivity(intent);
        finish();
    }
    //----
    public void loadRewardedVideoAd() {

        // Requests a rewarded ad for the "ad_rewarded_id" unit. The result arrives through the
        // listener that showAd registers.
        MoPubRewardedAds.loadRewardedAd(getApplicationContext().getString(R.string.ad_rewarded_id)
        );

    }

    /**
     * Returns whether an ad was ready and shows it if so. In both cases it registers a new
     * listener that handles loading, closing and the reward for this screen.
     */
    public boolean showAd() {
        boolean loaded = MoPubRewardedAds.hasRewardedAd(getApplicationContext().getString(R.string.ad_rewarded_id));
        if (loaded) {
            MoPubRewardedAds.showRewardedAd(getApplicationContext().getString(R.string.ad_rewarded_id));
        }

        // The listener is stored in rewardedAdListener, which showVideoPopup checks to decide how the
        // video button starts.
        MoPubRewardedAds.setRewardedAdListener(rewardedAdListener = new MoPubRewardedAdListener() {
            // Only a video button that showVideoPopup has found is re-enabled.
            public void onRewardedAdLoadSuccess(String placement){
                if(video != null) {
                    Animation bounceAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.kosherja_bounce);
                    video.startAnimation(bounceAnim);
                    video.setAlpha(1f);
                    video.setEnabled(true);
                }
            }
            public void onRewardedAdLoadFailure(String placement, MoPubErrorCode moPubErrorCode){

            }
            public void onRewardedAdStarted(String placement){
                //	Callback invoked when the rewarded ad video starts playing.
            }
            public void onRewardedAdShowError(String adUnitId, MoPubErrorCode errorCode){}
            public void onRewardedAdClicked(String placement){
                //	Callback invoked when the rewarded ad is clicked.
            }
            // After an ad closes, the button is disabled and a new ad is requested, so it becomes
            // usable again only when that load succeeds.
            public void onRewardedAdClosed(String placement){
                //Callback invoked when the ad video has been dismissed / closed.

                if(video != null) {
                    video.setEnabled(false);
                    video.setAlpha(0.4f);

                    loadRewardedVideoAd();
                }
            }

            // A finished video restores exactly one life. The screen then restarts from its
            // original Intent, which replays the same test with the extras it was opened with.
            public void onRewardedAdCompleted(Set<String> placementIds, MoPubReward reward){
                diamonds_shared.edit().putInt("diamonds", 1).apply();
                setUpLives(1);
                videoPopUp.dismiss();
                Intent intent = getIntent();
                startActivity(intent);
                finish();
            }
        });
        return loaded;
    }

    /**
     * Disables every view inside the word container, then re-enables them 500 ms later, so taps
     * during a button's flash are ignored.
     */
    public void not_clickableView(){

        disableEnableControls(false, fjalitContainer);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                int childCount = relativi_kryesor.getChildCount();
                    for(int i=0; i<childCount; i++){
                        disableEnableControls(true, fjalitContainer);
                    }
            }
        }, 500);

    }
    /**
     * Walks the view tree depth-first and sets the enabled state on every child, nested groups
     * included.
     */
    private void disableEnableControls(boolean enable, ViewGroup vg){
        for (int i = 0; i < vg.getChildCount(); i++){
            View child = vg.getChildAt(i);
            child.setEnabled(enable);
            if (child instanceof ViewGroup){
                disableEnableControls(enable, (ViewGroup)child);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The players, banner and interstitial are released here because the activity owns them.
        // The rewarded listener is cleared because the SDK would otherwise keep a reference to it,
        // and through it to this screen.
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
