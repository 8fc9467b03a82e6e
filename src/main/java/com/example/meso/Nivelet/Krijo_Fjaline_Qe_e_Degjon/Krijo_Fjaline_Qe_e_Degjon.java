/*
 * Runs one sentence-building exercise. The test chosen by randomIndex from the JSON list in the
 * intent supplies a correct word string, a wrong word string, an optional sound clip and a number
 * of allowed mistakes. krijoButonat turns the correct words into hidden slots and the shuffled mix
 * of all words into tappable tiles. Each tap is checked by text against the next empty slot, and
 * fjaletEklikuara, count_flower and finish_test carry that state from tap to tap. A win or a loss
 * opens showPopup, which may cost a diamond and then leads to the rewarded-video popup, to
 * goToNextTest or, on the last test, to the end-of-level popup. Lives and progress last only
 * through intent extras and SharedPreferences, because every retry or next test starts a new
 * activity.
 */
package com.example.meso.Nivelet.Krijo_Fjaline_Qe_e_Degjon;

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
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Krijo_Fjaline_Qe_e_Degjon extends AppCompatActivity {

    /**
     * Stays null when the test's first sound_sakt entry is "ska" in any case, or when
     * MediaPlayer.create returns null; soundButtonClick relies on its try block for that case.
     */
    private MediaPlayer sound;
    /**
     * Short effect players created in onCreate and released in onDestroy; click_inapp also plays
     * for the exit dialog and video popup buttons.
     */
    MediaPlayer click_inapp, correct_inapp, incorrect_inapp;
    private Button video;
    private SharedPreferences diamonds_shared,shared_level;
    /**
     * Set in goToNextTest from the next test's klasa value.
     */
    private  Class className;
    /**
     * Only goToNextTest writes this field; get_data_from_json works with a local variable of the
     * same name.
     */
    private JSONObject testi;
    private FrameLayout soundButton,progresBar;
    RelativeLayout relativi_kryesor;
    private RelativeLayout fjaliteContainer,fjaliaEkrijuar; // fjaliaEkrijuar është container ku ndodhet fjalia që do të ndërtohet, kurse fjaliteContainer mban fjalët.
    private Animation soundAnim, showButtonAnim,hideButtonAnim,fadeAnim;
    private ImageView heartOne,heartTwo,heartThree,flower_icon;
    private TextView diamonds;
    private JSONArray  testet;
    /**
     * Filled by get_data_from_json; if that JSON read fails, both stay null and onCreate throws
     * when it splits them.
     */
    private String fjalaEsakte=null,fjalaEpAsakte=null;
    private String[] fjalaEsakteEndare,kompletFjalia;// fjalaEsakteEndare mban fjalët e fjalisë së saktë, kompletFjalia të gjitha fjalët (të sakta dhe të pasakta) të përziera
    /**
     * leftM and topM are the pixel cursor krijoButonat uses to place the next tile. count_flower
     * is the number of wrong taps still allowed, read from the test's JSON and shown as the
     * drawable aaa_flower_<count_flower>.
     */
    private int leftM = 0,topM = 0,count_flower = 0;
    MoPubView banner;
    private int randomIndex,width,px,progressWidth,progresToAdd,totalTestet;// parametrat e progresit merren nga intenti
    /**
     * The click handler only ever adds 0, so only the size matters: it is the number of filled
     * slots and also the index of the next slot to match.
     */
    private ArrayList<Integer> fjaletEklikuara; // Fjalet e klikuara per me kontroll brenda ala if else edhe me startu animation.
    /**
     * The hidden sentence slots in sentence order: entry k is the view for word k of
     * fjalaEsakteEndare.
     */
    private ArrayList<View> teGjithaFjaletEsakta;
    private LinearLayout progresLinear;
    private MoPubRewardedAdListener rewardedAdListener;
    private Animation anim_sound_icon;
    private MoPubInterstitial mInterstitialAd;

    /**
     * Set 500 ms after a win or a loss, when the result popup opens; from then on word taps return
     * at once.
     */
    Boolean finish_test = false;

    /**
     * Mirrors the last count setUpLives accepted (0 to 3), and is saved under
     * hearts_finished_<niveli_id> by every route out of the level.
     */
    private int numberOfHeartsFinished = 0;
    /**
     * Kept in a field so that the reward completion callback in showAd can dismiss it.
     */
    PopupWindow videoPopUp;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test_krijo_fjaline_qe_degjon);

        shared_level = getSharedPreferences("shared_level", Context.MODE_PRIVATE);

        // The banner view is looked up before SDK initialization starts, because the completion
        // callback loads an ad into it.
        createBanner();
        // Screen width in pixels: krijoButonat wraps rows against it, and goToNextTest divides it
        // into progress steps.
        width = getWidth();

        // Must run before get_data_from_json and setProgres, which read testet, randomIndex and
        // the progress values it sets.
        getIntentVariables();// Merr të dhënat nga intenti

        // soundButton has to be found before get_data_from_json, which may hide it.
        soundButton = findViewById(R.id.soundContainerDegjoFjaline);
        heartOne = findViewById(R.id.heart_1);
        heartTwo = findViewById(R.id.heart_2);
        heartThree = findViewById(R.id.heart_3);

        get_data_from_json();// Merr të dhënat nga JSON ;
        setProgres();

        showButtonAnim = AnimationUtils.loadAnimation(this,R.anim.shfaq_butonin_e_sakte_animation);
        hideButtonAnim = AnimationUtils.loadAnimation(this,R.anim.fshije_butonin_e_sakte);
        soundAnim = AnimationUtils.loadAnimation(this,R.anim.sound_icon_animation);


        diamonds_shared = getSharedPreferences("diamonds_shared", Context.MODE_PRIVATE);
        // The stored diamonds count doubles as the number of full hearts.
        setUpLives(diamonds_shared.getInt("diamonds",0));

        fjaletEklikuara = new ArrayList<>();
        progresLinear = findViewById(R.id.progresLinear);


        fjaliaEkrijuar = findViewById(R.id.fjaliaQeDoTeKrijohet);
        fjaliteContainer = findViewById(R.id.wordsContainer);
        // Words come from single-space splits, so "Si je ti" gives three slots; a double space
        // would yield an empty-string tile.
        fjalaEsakteEndare = fjalaEsakte.split(" "); // Ndan fjalinë e saktë në fjalë, që pastaj të krijohen butonat me fjalët e ndara.
        String[] fjalaEpasakteEndare = fjalaEpAsakte.split(" ");
        List<String> teGjithaFjalet = new ArrayList<>();
        Collections.addAll(teGjithaFjalet,fjalaEsakteEndare);
        Collections.addAll(teGjithaFjalet,fjalaEpasakteEndare);
        // After shuffling, a tile's position in kompletFjalia says nothing about its slot, so taps
        // are later matched by text alone.
        Collections.shuffle(teGjithaFjalet);
        kompletFjalia = new String[teGjithaFjalet.size()];
        kompletFjalia = teGjithaFjalet.toArray(kompletFjalia);


        // The call with true fills teGjithaFjaletEsakta, which every word click reads. Both calls
        // finish here in onCreate, before any click can arrive.
        krijoButonat(true);// me true krijon fjalinë e saktë, me false krijon butonat me fjalët e përziera.
        // Resets the cursor so the word tiles start at the top left of their own container, not
        // after the last sentence slot.
        leftM = 0;topM = 0;
        krijoButonat(false);

        relativi_kryesor = findViewById(R.id.relativi_kryesor);

        fadeAnim = AnimationUtils.loadAnimation(this,R.anim.fade_activity);
        relativi_kryesor.startAnimation(fadeAnim);

        anim_sound_icon = AnimationUtils.loadAnimation(this,R.anim.sound_icon_animation);

        flower_icon = findViewById(R.id.flower_icon);
        // Shows the starting flower for the count read from JSON; for example, count_flower 3
        // selects aaa_flower_3.
        flower_icon.setImageResource(getResources().getIdentifier("aaa_flower_"+count_flower,"drawable",getPackageName()));


        click_inapp = MediaPlayer.create(Krijo_Fjaline_Qe_e_Degjon.this,R.raw.button_click_inapp);
        correct_inapp = MediaPlayer.create(Krijo_Fjaline_Qe_e_Degjon.this,R.raw.button_correct_inapp);
        incorrect_inapp = MediaPlayer.create(Krijo_Fjaline_Qe_e_Degjon.this,R.raw.button_incorrect_inapp);

        // Requests a rewarded ad early so one may be ready if the learner runs out of hearts;
        // until showAd registers a listener, this screen gets no callback about the load.
        loadRewardedVideoAd();

        loadPopUpAds();

    }

    private void loadPopUpAds(){
        mInterstitialAd = new MoPubInterstitial(this,getString(R.string.popup_id));
        mInterstitialAd.load();
    }

    private void createBanner(){

        banner = findViewById(R.id.banner);
        MoPub.initializeSdk(this, new SdkConfiguration.Builder(getApplicationContext().getString(R.string.banner_id)).build(), initSdkListener());

    }

    /**
     * Returns the callback that sets the banner's unit id (the same string used to initialize the
     * SDK) and size, then loads an ad.
     */
    private SdkInitializationListener initSdkListener(){
        return new SdkInitializationListener() {
            @Override
            public void onInitializationFinished() {
                /* SDK u inicializua, tani ngarkohet banner-i. */

                banner.setAdUnitId(getApplicationContext().getString(R.string.banner_id));
                banner.setAdSize(MoPubView.MoPubAdSize.HEIGHT_50);
                banner.loadAd();
            }
        };
    }

    /**
     * Maps a heart count to the three icons, filling from the right: 2 shows heartOne used and
     * heartTwo, heartThree full. Counts outside 0 to 3, such as -1, change neither the icons nor
     * numberOfHeartsFinished.
     */
    private void setUpLives(int numberoCompletedhearts){

        switch (numberoCompletedhearts){
            case 0: heartOne.setImageResource(R.drawable.aaa_life_used);
                heartTwo.setImageResource(R.drawable.aaa_life_used);
                heartThree.setImageResource(R.drawable.aaa_life_used);
                numberOfHeartsFinished = 0;
                break;
            case 1: heartOne.setImageResource(R.drawable.aaa_life_used);
                heartTwo.setImageResource(R.drawable.aaa_life_used);
                heartThree.setImageResource(R.drawable.aaa_life);
                numberOfHeartsFinished = 1;
                break;
            case 2: heartOne.setImageResource(R.drawable.aaa_life_used);
                heartTwo.setImageResource(R.drawable.aaa_life);
                heartThree.setImageResource(R.drawable.aaa_life);
                numberOfHeartsFinished = 2;
                break;
            case 3: heartOne.setImageResource(R.drawable.aaa_life);
                heartTwo.setImageResource(R.drawable.aaa_life);
                heartThree.setImageResource(R.drawable.aaa_life);
                numberOfHeartsFinished = 3;
                break;
        }

    }

    /**
     * First fixes the bar at progressWidth, the width carried over from the previous test. After
     * 200 ms it asks AnimateProgress to go from that width to progressWidth + progresToAdd; after
     * a wrong answer progresToAdd is 0, so the two widths are equal.
     */
    public void setProgres(){
        progresBar = findViewById(R.id.progressBar);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.width = progressWidth;
        progresBar.setLayoutParams(layoutParams);

        AnimateProgress anim = new AnimateProgress(progresBar);
        Handler handler = new Handler();

        handler.postDelayed(new Runnable() {
            public void run() {
                anim.setProgres(progressWidth,progressWidth + progresToAdd);
            }
        },200);

    }

    /**
     * Reads the state passed from test to test: the remaining tests as a JSON string, the chosen
     * index and the progress values. Missing int extras become 0, and a malformed Testet string
     * leaves testet unset after the stack trace.
     */
    public void getIntentVariables(){
        Intent intent = getIntent();
        try{
            testet = new JSONArray(intent.getStringExtra("Testet"));
        }catch (JSONException e){
            e.printStackTrace();
        }
        randomIndex = intent.getIntExtra("randomIndex",0);
        progressWidth = intent.getIntExtra("progressWidth",0);
        progresToAdd = intent.getIntExtra("progresToAdd",0);
        totalTestet = intent.getIntExtra("totalTestet",0);

    }

    /**
     * Full display width in pixels. Callers subtract a margin: 20 dp for tile rows, 83 dp for
     * progress steps.
     */
    public int getWidth(){
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.widthPixels;
    }

    /**
     * Converts a dp value to pixels for the current density, for example 5 dp to 15 px at density
     * 3.
     */
    public int dpToPx(int dp){

        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,dp,getResources().getDisplayMetrics());

    }

    /**
     * Builds tiles in one of two modes and lays them out in flowing rows by hand, with leftM and
     * topM as a cursor that persists between calls. true adds one hidden slot per correct word to
     * fjaliaEkrijuar and then collects them into teGjithaFjaletEsakta; false adds one tappable
     * tile per entry of kompletFjalia to fjaliteContainer.
     */
    public void krijoButonat(boolean krijoFjalin){
//        krijoFjalin = true krijon fjalinë e saktë (të fshehur), false krijon butonat me të gjitha fjalët e përziera.

        final int hapesira = dpToPx(5);// padding i butonave është 2 * 5 dp, hapësira mes butonave 5 dp
        final int sizeOfArray;
        final int backgroundRes;
        if (krijoFjalin){
            sizeOfArray = fjalaEsakteEndare.length;
            backgroundRes = R.drawable.aaa_krijo_fjaline_text_background;
        }else{
            sizeOfArray = kompletFjalia.length;
            backgroundRes = R.drawable.aaa_foto_background_shadow;
        }

        for (int i = 0; i<sizeOfArray;i++){
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);

            // Krijo BUtona Dinamikisht
            final TextView t = new TextView(this);
            if (krijoFjalin){
                t.setText(fjalaEsakteEndare[i]);
            }else{
                t.setText(kompletFjalia[i]);
                t.setTextColor(Color.BLACK);
            }
            t.setPadding(hapesira+hapesira,hapesira+hapesira,hapesira+hapesira,hapesira+hapesira);
            t.setBackgroundResource(backgroundRes);

            // measure(0,0) passes unspecified specs, which gives the tile's natural size before it
            // has a parent; the wrapping test needs that size.
            t.measure(0,0);
            int w = t.getMeasuredWidth();
            int h = t.getMeasuredHeight();

            // nëse butoni nuk nxë më në rresht, kalon në rreshtin tjetër
            if (width-dpToPx(20) - leftM <= w){
                leftM = 0;
                topM += h + 5;
            }

            layoutParams.leftMargin = leftM;
            layoutParams.topMargin = topM;

            t.setLayoutParams(layoutParams);

            // Hidden sentence slots sit edge to edge, while word buttons get a gap of hapesira
            // between them.
            if (krijoFjalin){
                leftM += w;
            }else{
                leftM += w + hapesira ;
            }

            /* fjalia e saktë shtohet e fshehur, listeneri krijohet vetëm për butonat e fjalëve */
            if (krijoFjalin){
                // The slot keeps its background but its text is transparent, so an empty box the
                // width of the word shows; a correct tap later turns the text black.
                t.setTextColor(Color.TRANSPARENT);
                fjaliaEkrijuar.addView(t);// Shton butonin
            }else{
                fjaliteContainer.addView(t); // Shton butonin
            }
            if (!krijoFjalin){
                t.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        if (finish_test){
                            return ;// pasi testi ka përfunduar, klikimet injorohen
                        }

                        not_clickableView(); // çaktivizon klikimet e fjalëve për 500 ms
                        final TextView t = (TextView) view;
                        // Every slot is already filled, so the tap only flashes the tile red for
                        // 700 ms and costs no flower.
                        if (fjaletEklikuara.size() == teGjithaFjaletEsakta.size()){
                            t.setBackgroundResource(R.drawable.aaa_pergjigja_e_pasakte);
                            t.setTextColor(Color.WHITE);
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    t.setBackgroundResource(R.drawable.aaa_foto_background_shadow);
                                    t.setTextColor(Color.BLACK);
                                }
                            },700);
                            return ;
                        }
                        // The body always ends on its first pass, with i at 0, by break or return,
                        // since either no slot is filled yet or at least one is. The loop only
                        // selects the case; the slot to match is always the next empty one.
                        for(int i = 0 ; i < teGjithaFjaletEsakta.size(); i++){
                            final TextView butoniEsakt = (TextView) teGjithaFjaletEsakta.get(i);
                            // First-slot case: the tapped text must equal slot 0's text. Because
                            // only text is compared, any tile with that word fills it, including a
                            // word from the wrong list spelled the same way.
                            if (i == 0 && fjaletEklikuara.size() == 0) {
                                if (t.getText().equals(butoniEsakt.getText())) {

                                    correct_inapp.start();
                                    butoniEsakt.setTextColor(Color.BLACK);
                                    t.setTextColor(Color.WHITE);
                                    t.setVisibility(View.INVISIBLE);
                                    butoniEsakt.startAnimation(showButtonAnim);
                                    t.startAnimation(hideButtonAnim);

                                    // Pergjigja apo klikimi esakte
                                    fjaletEklikuara.add(i);
                                } else {
                                    // Pergjigje apo klikim i pasakte

                                    incorrect_inapp.start();
                                    // A wrong tap spends one flower. At 0 or below the test is
                                    // lost: the empty flower shows, and 500 ms later the loss
                                    // popup opens and taps stop counting. For example,
                                    // count_flower 1 becomes 0 and ends the test; 3 becomes 2 and
                                    // only flashes the tile.
                                    count_flower = count_flower - 1;
                                    if (count_flower <= 0){
                                        flower_icon.setImageResource(getResources().getIdentifier("aaa_flower_0","drawable",getPackageName()));
                                        Handler handler = new Handler();
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                showPopup(false);
                                                finish_test = true;
                                            }
                                        },500);

                                        // Returns before the red flash, so on a loss the tapped
                                        // tile keeps its normal look while the popup comes.
                                        return ;
                                    }

                                    flower_icon.startAnimation(anim_sound_icon);
                                    flower_icon.setImageResource(getResources().getIdentifier("aaa_flower_"+count_flower,"drawable",getPackageName()));
                                    // The tile turns red with white text and gets its normal
                                    // background and black text back 700 ms later.
                                    t.setBackgroundResource(R.drawable.aaa_pergjigja_e_pasakte);
                                    t.setTextColor(Color.WHITE);
                                    Handler handler = new Handler();
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            t.setBackgroundResource(R.drawable.aaa_foto_background_shadow);
                                            t.setTextColor(Color.BLACK);
                                        }
                                    },700);
                                }
                                break;
                            }else if(fjaletEklikuara.size() > 0){
                                if (fjaletEklikuara.size() == teGjithaFjaletEsakta.size()){
                                    return ;
                                }
                                // The size of fjaletEklikuara is the index of the next empty slot:
                                // with two words placed, slot 2 is the target.
                                TextView butoniEsaktRadhes = (TextView) teGjithaFjaletEsakta.get(fjaletEklikuara.size());
                                 if (t.getText().equals(butoniEsaktRadhes.getText())) {

                                     correct_inapp.start();
                                     butoniEsaktRadhes.setTextColor(Color.BLACK);
                                     t.setTextColor(Color.WHITE);
                                     butoniEsaktRadhes.startAnimation(showButtonAnim);
                                     t.startAnimation(hideButtonAnim);
                                     t.setVisibility(View.INVISIBLE);
                                    // Pergjigja apo klikimi esakte
                                    fjaletEklikuara.add(i);
                                     // The last slot was just filled: the win popup opens after
                                     // 500 ms, and finish_test is set at that same moment.
                                     if (fjaletEklikuara.size() == teGjithaFjaletEsakta.size()){
                                        Handler handler = new Handler();
                                        handler.postDelayed(new Runnable() {
                                           @Override
                                            public void run() {
                                               showPopup(true);
                                               finish_test = true;
                                            }
                                        },500);

                                     }

                                }
                                else{
                                    incorrect_inapp.start();
                                    t.setBackgroundResource(R.drawable.aaa_pergjigja_e_pasakte);
                                    t.setTextColor(Color.WHITE);
                                    // Same flower rule as in the first-slot case, but the red look
                                    // is set before the check, so on a loss the tile stays red
                                    // while the popup opens.
                                    count_flower = count_flower - 1;
                                     if (count_flower <= 0){
                                         flower_icon.setImageResource(getResources().getIdentifier("aaa_flower_0","drawable",getPackageName()));
                                         Handler handler = new Handler();
                                         handler.postDelayed(new Runnable() {
                                             @Override
                                             public void run() {
                                                 showPopup(false);
                                                 finish_test = true;
                                             }
                                         },500);
                                         return;
                                     }
                                    flower_icon.startAnimation(anim_sound_icon);
                                    flower_icon.setImageResource(getResources().getIdentifier("aaa_flower_"+count_flower,"drawable",getPackageName()));
                                    Handler handler = new Handler();
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            t.setBackgroundResource(R.drawable.aaa_foto_background_shadow);
                                            t.setTextColor(Color.BLACK);
                                        }
                                    },700);
                                }
                                break;
                            }

                        } // for end
                    }
                });
            }
        }
        // Runs after the loop, when every slot is already a child. It counts on fjaliaEkrijuar
        // having had no children before this call, so that child j is the slot for word j.
        if (krijoFjalin){
            teGjithaFjaletEsakta = new ArrayList<>();
            for(int j = 0; j < fjalaEsakteEndare.length;j++){
                teGjithaFjaletEsakta.add(fjaliaEkrijuar.getChildAt(j));
            }
        }

    }

    /**
     * Checks only the music stream: at volume 0 or 1 it shows the popup_increase_volume layout as
     * a long toast across the bottom. Playback is not blocked.
     */
    public void kontrollo_volumin(){

        AudioManager audioManager=(AudioManager)getSystemService(Context.AUDIO_SERVICE);
        int streamVolume=audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        if(streamVolume < 2){
            LayoutInflater inflater=(LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View toast_layout = inflater.inflate(R.layout.popup_increase_volume,null);
            Toast toast = new Toast(getApplicationContext());
            toast.setGravity(Gravity.BOTTOM | Gravity.FILL_HORIZONTAL, 0, 0);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setView(toast_layout);
            toast.show();
        }
    }

    /**
     * The catch also covers a null sound; start() then throws before the icon animation, so the
     * icon does not animate either.
     */
    public void soundButtonClick(View v){
        kontrollo_volumin();
        try{
            sound.start();
            v.startAnimation(soundAnim);

            sound.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {

                }
            });

        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Reads the test at randomIndex. Each answer array is turned into plain text by dropping the
     * first two and last two characters of its JSON form, so the one-string array ["Si je"]
     * becomes Si je. Any missing key throws and stops the method at that point, leaving the later
     * fields as they were.
     */
    public void get_data_from_json(){

        try {
            JSONObject testi = testet.getJSONObject(randomIndex);
            String str_pergjigjja_sakte = testi.getJSONArray("pergjigjja_e_sakte").toString();
            String str_pergjigjja_e_pasakte = testi.getJSONArray("pergjigjja_e_pasakt").toString();

            count_flower = testi.getInt("count_flower");

            fjalaEsakte = str_pergjigjja_sakte.substring(2,str_pergjigjja_sakte.length()-2);
            fjalaEpAsakte = str_pergjigjja_e_pasakte.substring(2,str_pergjigjja_e_pasakte.length()-2);

            // A first sound_sakt entry of "ska", in any case, hides the sound button; otherwise
            // the entry is used as the name of a raw resource.
            if (testi.getJSONArray("sound_sakt").getString(0).equalsIgnoreCase("ska")){
                soundButton.setVisibility(View.GONE);
            }else{
                sound = MediaPlayer.create(Krijo_Fjaline_Qe_e_Degjon.this,getResources().getIdentifier(testi.getJSONArray("sound_sakt").getString(0), "raw", getPackageName()));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Picks what follows a result popup. With one test left, a correct answer grows the bar one
     * step and opens the end-of-level popup after 500 ms, and a wrong answer restarts this screen
     * on the same test with no progress added. With more tests left, a correct answer removes the
     * current test from the pool, and a wrong one leaves it in, so it can be drawn again.
     */
    public void goToNextTest(boolean korrekt){

            if (testet.length() == 1){
                if (korrekt){
                    // Takes the bar's current laid-out width as the new start, so setProgres grows
                    // it from where it stands now.
                    progressWidth = progresBar.getMeasuredWidth();
                    // One progress step: at width 1080 px and density 3 this leaves 1080 - 249 =
                    // 831 px, and with totalTestet 10 each step is 83 px. totalTestet must be
                    // positive here.
                    progresToAdd = (width - dpToPx(83)) / totalTestet;
                    setProgres();
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            perfundoiPopUp();
                        }
                    },500);
                }else{
                    progresToAdd = 0;
                    // getClass() restarts this same screen with the same test list and index.
                    Intent intent = new Intent(getApplicationContext(),getClass());
                    intent.putExtra("Testet",testet.toString());
                    intent.putExtra("randomIndex",randomIndex);
                    intent.putExtra("progressWidth",progresBar.getMeasuredWidth());
                    intent.putExtra("progresToAdd",progresToAdd);
                    intent.putExtra("totalTestet",totalTestet);
                    finish();
                    startActivity(intent);
                }
            }else{
                if (korrekt){
                    // JSONArray.remove shifts the later tests down, so the old randomIndex no
                    // longer names the same test; a fresh index is drawn below.
                    testet.remove(randomIndex);
                    progresToAdd = (width - dpToPx(83)) / totalTestet;

                }else{
                    progresToAdd = 0;
                }
                Random random = new Random();
                int nextIndex;

                // A uniform pick among the tests left; with a single test the index is 0, the same
                // value nextInt(1) would give.
                if (testet.length() > 1){
                    nextIndex = random.nextInt(testet.length());
                }else{
                    nextIndex = 0;
                }
                randomIndex = nextIndex;

                // Hapet testi i radhës sipas klasës së tij
                try{
                    testi = testet.getJSONObject(nextIndex);

                    // The next screen is found by name: klasa serves as both package and class
                    // name after the path_app_name prefix, just as this class sits in package
                    // Krijo_Fjaline_Qe_e_Degjon. If no such class exists, the exception is printed
                    // and this screen stays open.
                    className = Class.forName(getString(R.string.path_app_name)+testi.getString("klasa")+"."+testi.getString("klasa"));
                    Intent intent = new Intent(getApplicationContext(),className);
                    intent.putExtra("Testet",testet.toString());
                    intent.putExtra("randomIndex",randomIndex);
                    // The measured bar width is passed on as the next screen's starting
                    // progressWidth.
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
     * Shows the full-screen end-of-level popup. Its button reaches endTest by one of three routes:
     * directly, after an interstitial is dismissed, or after PopUpCounter.resetCounter when
     * isReadyToShow is true but no ad is ready. The button disables itself on the first tap, so
     * endTest cannot run twice from it.
     */
    private void perfundoiPopUp(){
        // Marrim Madhësinë e ekranit
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        Animation correct_incorrect_anim = AnimationUtils.loadAnimation(this,R.anim.correct_incorrect_anim);
        SharedPreferences.Editor shared_edit_toolbar = getSharedPreferences("toolbar_memory", Context.MODE_PRIVATE).edit();
        final SharedPreferences shared_toolbar = getSharedPreferences("toolbar_memory", Context.MODE_PRIVATE);
        SharedPreferences.Editor shared_edit = getSharedPreferences("shared_level", Context.MODE_PRIVATE).edit();

        int width = dm.widthPixels;
        int height = dm.heightPixels;
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.fundi_i_nivelit_popup,findViewById(R.id.container));
        final RelativeLayout mjaltaContainer = view.findViewById(R.id.mjaltaContainer);
        final Button perfundoj = view.findViewById(R.id.perfundoj);

        final PopupWindow popUp = new PopupWindow(view,width,height,true);
        popUp.showAtLocation(relativi_kryesor, Gravity.CENTER,20,20);

        // A missing niveli_id, read back as the text "null", hides mjaltaContainer; endTest also
        // skips the level updates in that case.
        if (shared_level.getString("niveli_id","null").equalsIgnoreCase("null") ){
            mjaltaContainer.setVisibility(View.INVISIBLE);
        }

        final PopUpCounter popUpCounter = new PopUpCounter(this);
        // The listener is set on the shared interstitial, replacing any earlier one; only
        // dismissal is handled.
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
            public void onInterstitialDismissed(MoPubInterstitial interstitial) {
                endTest(popUp,shared_edit_toolbar,shared_toolbar,shared_edit,shared_level);
            }

            @Override
            public void onInterstitialClicked(MoPubInterstitial interstitial) {

            }
        });


        perfundoj.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                perfundoj.setEnabled(false);
                if (popUpCounter.isReadyToShow()){
                    if (mInterstitialAd.isReady()){
                        mInterstitialAd.show();
                    }else{
                        popUpCounter.resetCounter();
                        endTest(popUp,shared_edit_toolbar,shared_toolbar,shared_edit,shared_level);
                    }
                }else{
                    endTest(popUp,shared_edit_toolbar,shared_toolbar,shared_edit,shared_level);
                }
            }
        });

    }

    /**
     * Closes the popup and saves the heart count. For a known level it also marks
     * isReady_<niveli_id><Activity_string> false and adds one to the mjalta_ and copeza_ counters
     * for the lowercased Activity_string. Missing counters start from 3 and 1, so the first values
     * written are 4 and 2. It then opens Nivelet_Activity for the same Activity_string.
     */
    private void endTest(PopupWindow popUp,SharedPreferences.Editor shared_edit_toolbar,SharedPreferences shared_toolbar,SharedPreferences.Editor shared_edit,SharedPreferences shared_level){
        popUp.dismiss();

        // Written even without a niveli_id, under the key hearts_finished_null.
        diamonds_shared.edit().putInt("hearts_finished_"+shared_level.getString("niveli_id","null"),numberOfHeartsFinished).apply();

        if (!shared_level.getString("niveli_id","null").equalsIgnoreCase("null")){
            shared_edit.putBoolean("isReady_"+shared_level.getString("niveli_id", "null") + shared_level.getString("Activity_string","null"),false);
            shared_edit_toolbar.putInt("mjalta_"+shared_level.getString("Activity_string","null").toLowerCase(),shared_toolbar.getInt("mjalta_"+shared_level.getString("Activity_string","null").toLowerCase(),3)+1);
            shared_edit_toolbar.putInt("copeza_"+shared_level.getString("Activity_string","null").toLowerCase(),shared_toolbar.getInt("copeza_"+shared_level.getString("Activity_string","null").toLowerCase(),1)+1);
        }
        // apply() writes to disk asynchronously, but later reads through the same
        // SharedPreferences already see the new values.
        shared_edit.apply();
        shared_edit_toolbar.apply();

        Intent intent = new Intent(getApplicationContext(),Nivelet_Activity.class);
        intent.putExtra("Activity_string",shared_level.getString("Activity_string","null"));
        startActivity(intent);
        finish();

    }
    /**
     * Shows the correct or wrong banner on a timeline: show animation at 0 ms, hide animation at
     * 2000 ms, dismiss at 2300 ms, and the next step at 3000 ms. A wrong answer costs one diamond,
     * which is stored and shown at once. The next step is the video popup when fewer than 1
     * diamond is left, otherwise goToNextTest.
     */
    private void showPopup(final boolean korrekt){
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        Animation correct_incorrect_anim = AnimationUtils.loadAnimation(this,R.anim.correct_incorrect_anim);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.correct_incorrect_popup,findViewById(R.id.correctImg));
        final RelativeLayout imgContainer = view.findViewById(R.id.correctImg);
        final ImageView img = view.findViewById(R.id.img);
        final TextView saktPaSakte = view.findViewById(R.id.saktPaSakte);
        final PopupWindow popUp = new PopupWindow(view,width,height,true);
        popUp.showAtLocation(relativi_kryesor, Gravity.CENTER,20,20);

        int numberOfDiamonds = diamonds_shared.getInt("diamonds",0);
        // Nëse përgjigja është e pasaktë, ndryshohen fotoja, sfondi e teksti dhe hiqet një jetë
        if (!korrekt){
            img.setImageResource(R.drawable.aaa_incorrect_icon);
            imgContainer.setBackgroundResource(R.drawable.aaa_incorrect_bg_color);

            saktPaSakte.setText(getString(R.string.fjala_gabim));
            saktPaSakte.setTextColor(Color.parseColor("#7A0909"));
            // For example, 1 diamond becomes 0, all hearts show as used and the video popup
            // follows. At 0 the stored value becomes -1, which setUpLives ignores.
            numberOfDiamonds = numberOfDiamonds - 1;
            diamonds_shared.edit().putInt("diamonds",numberOfDiamonds).apply();
            setUpLives(numberOfDiamonds);
        }

        imgContainer.startAnimation(correct_incorrect_anim);
        final Animation correct_incorrect_hide = AnimationUtils.loadAnimation(this,R.anim.correct_incorrect_hide);
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                imgContainer.startAnimation(correct_incorrect_hide);
            }
        },2000);// 2 sec

        Handler handlerPopUp = new Handler();
        handlerPopUp.postDelayed(new Runnable() {
            @Override
            public void run() {
                popUp.dismiss();
            }
        },2300);

        // This branch is also taken after a correct answer when the stored count was already below
        // 1.
        if (numberOfDiamonds < 1){
            Handler handler1 = new Handler();
            handler1.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isFinishing()) return; // the user has left the test
                    showVideoPopup();
                }
            },3000);
        }else{
            Handler handler1 = new Handler();
            handler1.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isFinishing()) return; // the user has left the test
                    goToNextTest(korrekt);
                }
            },3000);
        }
    }

    /**
     * Back never leaves directly; it opens the same confirm dialog as the exit button.
     */
    @Override
    public void onBackPressed() {
        exit_test();
    }

    /**
     * Shows the out-of-hearts popup with a rewarded-video button and a back button. When
     * rewardedAdListener exists, meaning showAd has run before, the video button starts greyed out
     * and a new ad is requested; that listener's load success enables it again. On the first visit
     * the button starts enabled whether or not an ad has loaded.
     */
    private void showVideoPopup(){
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        int width = dm.widthPixels;
        int height = dm.heightPixels;
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.play_rewarded_popup,findViewById(R.id.relativi));
        video = view.findViewById(R.id.video_button);
        Button back_button = view.findViewById(R.id.back_button);

        if (rewardedAdListener != null){
            video.setEnabled(false);
            video.setAlpha(0.4f);
            loadRewardedVideoAd();
        }else{
            Animation animation = AnimationUtils.loadAnimation(this,R.anim.kosherja_bounce);
            video.startAnimation(animation);
            video.setAlpha(1);
            video.setEnabled(true);
        }

        videoPopUp = new PopupWindow(view,width,height,true);
        videoPopUp.showAtLocation(relativi_kryesor, Gravity.CENTER,20,20);

        video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                view.clearAnimation();
                // showAd both shows a ready ad and registers the listener. If no ad is ready it
                // returns false, and the learner gets a toast while a new load starts.
                boolean adReady = showAd();
                if (!adReady){
//                    Ad isnt ready yet
                    Toast.makeText(getApplicationContext(),getString(R.string.video_not_loaded),Toast.LENGTH_SHORT).show();
                    loadRewardedVideoAd();
                }

            }
        });

        back_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaving this way keeps the diamonds as they are and saves the heart count, as
                // the other exits do.
                diamonds_shared.edit().putInt("hearts_finished_"+shared_level.getString("niveli_id","null"),numberOfHeartsFinished).apply();
                click_inapp.start();
                videoPopUp.dismiss();
                SharedPreferences shared_level = getSharedPreferences("shared_level", Context.MODE_PRIVATE);
                Intent intent = new Intent(getApplicationContext(),Nivelet_Activity.class);
                intent.putExtra("Activity_string",shared_level.getString("Activity_string","null"));
                startActivity(intent);
                finish();
            }
        });
    }

    /**
     * Plays the click sound, then opens the same confirm dialog as Back.
     */
    public void exit_test_onclick(View view){
        click_inapp.start();
        exit_test();
    }

    /**
     * Builds the confirm dialog from close_level. Yes follows the same ad route as the
     * end-of-level button but ends in goBack, which writes only the heart count; No only closes
     * the dialog.
     */
    public void exit_test(){

        View view = LayoutInflater.from(this).inflate(R.layout.close_level,null);
        final AlertDialog.Builder dialogbox = new AlertDialog.Builder(this);
        final AlertDialog exitDialog = dialogbox.create();
        exitDialog.setView(view);
        Button yes = view.findViewById(R.id.yes);
        Button no = view.findViewById(R.id.no);

        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                click_inapp.start();
                final PopUpCounter popUpCounter = new PopUpCounter(Krijo_Fjaline_Qe_e_Degjon.this);
                // Replaces the listener on the shared interstitial, so a dismissal now leads to
                // goBack instead of endTest.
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
                    public void onInterstitialDismissed(MoPubInterstitial interstitial) {
                        goBack(exitDialog);
                    }

                    @Override
                    public void onInterstitialClicked(MoPubInterstitial interstitial) {

                    }
                });
                if (popUpCounter.isReadyToShow()){
                    if (mInterstitialAd.isReady()){
                        mInterstitialAd.show();
                    }else{
                        popUpCounter.resetCounter();
                        goBack(exitDialog);
                    }
                }else{
                    goBack(exitDialog);
                }
            }
        });

        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                click_inapp.start();
                exitDialog.dismiss();
            }
        });

        exitDialog.show();

    }

    /**
     * Saves the heart count, closes the dialog and opens Nivelet_Activity for the stored
     * Activity_string, with no level updates.
     */
    private void goBack(AlertDialog exitDialog){
        diamonds_shared.edit().putInt("hearts_finished_"+shared_level.getString("niveli_id","null"),numberOfHeartsFinished).apply();
        exitDialog.dismiss();
        SharedPreferences shared_level = getSharedPreferences("shared_level", Context.MODE_PRIVATE);
        Intent intent = new Intent(getApplicationContext(),Nivelet_Activity.class);
        intent.putExtra("Activity_string",shared_level.getString("Activity_string","null"));
        startActivity(intent);
        finish();
    }

    public void loadRewardedVideoAd(){
        // Only starts a load; the result reaches this screen only through a listener registered by
        // showAd.
        MoPubRewardedAds.loadRewardedAd(getApplicationContext().getString(R.string.ad_rewarded_id));
    }

    /**
     * Shows the rewarded ad if one is loaded and, either way, registers a fresh listener for the
     * ad unit, replacing any earlier one; returns whether an ad was loaded at the time of the
     * call.
     */
    public boolean showAd(){

        boolean loaded = MoPubRewardedAds.hasRewardedAd(getApplicationContext().getString(R.string.ad_rewarded_id));
        if (loaded) {
            MoPubRewardedAds.showRewardedAd(getApplicationContext().getString(R.string.ad_rewarded_id));
        }
        rewardedAdListener = new MoPubRewardedAdListener() {
            @Override
            public void onRewardedAdLoadSuccess(@NonNull String adUnitId) {

                // video is the button of the latest video popup; a successful load enables it
                // again.
                if (video != null){
                    Animation animation = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.kosherja_bounce);
                    video.startAnimation(animation);
                    video.setAlpha(1);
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
            public void onRewardedAdShowError(@NonNull String adUnitId, @NonNull MoPubErrorCode errorCode) {


            }

            @Override
            public void onRewardedAdClicked(@NonNull String adUnitId) {

            }

            @Override
            public void onRewardedAdClosed(@NonNull String adUnitId) {

                // After the ad closes, the button is greyed out and another ad is requested for a
                // further try.
                if (video != null){
                    video.setEnabled(false);
                    video.setAlpha(0.4f);
                    loadRewardedVideoAd();
                }

            }

            @Override
            public void onRewardedAdCompleted(@NonNull Set<String> adUnitIds, @NonNull MoPubReward reward) {

                    // A completed video sets exactly 1 diamond rather than adding one, then
                    // restarts this screen with its original intent, so the same test and progress
                    // start over.
                    diamonds_shared.edit().putInt("diamonds",1).apply();
                    setUpLives(1);
                    videoPopUp.dismiss();
                    Intent intent = getIntent();
                    startActivity(intent);
                    finish();
            }
        };
        MoPubRewardedAds.setRewardedAdListener(rewardedAdListener);
        return loaded;
    }

    /**
     * Disables every word tile for 500 ms after a tap, so the tap's reveal or red flash starts
     * before another tap is judged. Re-enabling covers all tiles, hidden ones included.
     */
    public void not_clickableView(){
        disableEnableControls(false, fjaliteContainer);
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                for(int i = 0; i < relativi_kryesor.getChildCount(); i++){
                        disableEnableControls(true, fjaliteContainer);
                }

            }
        },500);
    }

    /**
     * Recursively sets the enabled state of every descendant of vg, but not of vg itself.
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
        // Pending Handler callbacks are not cancelled here; the delayed steps in showPopup check
        // isFinishing() on their own.
        super.onDestroy();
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
