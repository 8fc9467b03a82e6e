/*
 * Runs one spelling test from a sequence of tests passed in through the launching Intent. It reads
 * the chosen test from a JSON array and splits the correct word and the decoy word into single
 * letters. These become hidden answer slots and shuffled tappable tiles. Each tap is checked
 * against the next empty slot: a right letter fills it, and a wrong one spends one of count_flower
 * tries. Filling every slot or running out of tries opens a result popup, which takes a diamond on
 * failure and then either offers a rewarded video when none remain or calls goToNextTest.
 * goToNextTest drops a passed test, picks another at random and starts the Activity named by its
 * "klasa" field, or shows the level-end popup after the last one; leaving through the exit dialog,
 * the level-end popup or the video popup stores the heart count in SharedPreferences and returns
 * to Nivelet_Activity.
 */
package com.example.meso.Nivelet.Perkthe_Fjalen;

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

/**
 * One "translate the word" test screen. The letters of the correct answer are mixed with decoy
 * letters, and the player taps them in order to fill the answer slots. Diamonds are lives shown as
 * hearts, and count_flower is the number of wrong taps until the test fails.
 */
public class Perkthe_Fjalen extends AppCompatActivity {
    private TextView fjalia, diamonds;
    private FrameLayout progresBar;
    private Animation fadeAnim, showButtonAnim,hideButtonAnim,soundAnim;
    private RelativeLayout fjaliaEkrijuar,fjaliteContainer;
    RelativeLayout relativi_kryesor;
    /**
     * The correct and decoy letters as plain strings, set by get_data_from_json. If reading the
     * test fails before they are assigned they stay null, and the split calls in onCreate then
     * throw.
     */
    private String fjalaEsakte = null;
    private String fjalaEpasakte = null;
    /**
     * kompletFjalia holds the shuffled correct and decoy letters, one per tile. fjalaEsakteEndare
     * holds the correct letters in word order, one per slot.
     */
    private String []kompletFjalia,fjalaEsakteEndare;
    private FrameLayout soundButton;
    private Button video;
    private ArrayList<Button> butonat;
    /**
     * Only the size of this list is read: it counts the slots already filled, and so it is also
     * the index of the next slot to fill.
     */
    private ArrayList<Integer> fjaletEklikuara;
    /**
     * progressWidth is the bar's starting width in pixels, progresToAdd is how much it grows on
     * this screen, and totalTestet is the level's test count, used as the divisor for one progress
     * step.
     */
    private int progresToAdd,progressWidth, totalTestet;
    /**
     * Placement cursor in pixels, shared by both krijoButonat calls, so it must be reset between
     * them; px keeps the last dpToPx result.
     */
    private int leftM,topM,px;
    /**
     * Slot views in word order, filled at the end of krijoButonat(true) and read by every tile's
     * click handler.
     */
    private ArrayList<View> teGjithaFjaletEsakta;
    private int width;
    /**
     * Tests still left in the level; randomIndex points at the one this screen shows.
     */
    private JSONArray testet;
    private JSONObject testi;
    private int randomIndex;
    private Class className;
    private MediaPlayer sound;
    MoPubView banner;
    ImageView flower_icon;
    /**
     * Wrong taps left before the test fails. It is overwritten from the test JSON, and its value
     * picks the flower drawable "aaa_flower_" plus the number.
     */
    int count_flower=0;
    PopupWindow videoPopUp;
    private SharedPreferences shared_level,diamonds_shared;
    private MoPubInterstitial mInterstitialAd;
    private MoPubRewardedAdListener rewardedAdListener;
    MediaPlayer correct_inapp,incorrect_inapp,click_inapp;
    /**
     * Set to true inside the delayed result runnables; from then on tile taps return at once.
     */
    Boolean finish_test=false;
    private ImageView heartOne,heartTwo,heartThree;
    /**
     * Number of full hearts last drawn by setUpLives, saved per level under hearts_finished_ when
     * the screen is left.
     */
    private int numberOfHeartsFinished=0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test_perkthe_fjalen);
        // The banner ad is requested only after the SDK reports that initialization has finished.
        createBanner();
        shared_level = getSharedPreferences("shared_level",MODE_PRIVATE);
        // Screen width in pixels, used both for wrapping the letter rows and for the size of a
        // progress step.
        width = getWidth();
        fjalia = findViewById(R.id.fjalia);
        // Order matters here: get_data_from_json needs testet and randomIndex from the Intent and
        // writes into fjalia, and setProgres needs the two progress widths.
        getIntentVariables();
        get_data_from_json();
        setProgres();
        showButtonAnim = AnimationUtils.loadAnimation(this,R.anim.shfaq_butonin_e_sakte_animation);
        hideButtonAnim = AnimationUtils.loadAnimation(this,R.anim.fshije_butonin_e_sakte);
        soundAnim = AnimationUtils.loadAnimation(this,R.anim.sound_icon_animation);
        fjaletEklikuara = new ArrayList<>();
        fjaliaEkrijuar = findViewById(R.id.fjaliaQeDoTeKrijohet);
        fjaliteContainer = findViewById(R.id.wordsContainer);
        soundButton = findViewById(R.id.soundContainerDegjoFjaline);
        // sound is only created when the test names a sound other than "ska", so the button is
        // hidden for tests without one.
        soundButton.setVisibility(sound == null ? View.GONE : View.VISIBLE);


        heartOne = findViewById(R.id.heart_1);
        heartTwo = findViewById(R.id.heart_2);
        heartThree = findViewById(R.id.heart_3);

        diamonds_shared = getSharedPreferences("diamonds_shared",MODE_PRIVATE);
        // With no stored value the default of 0 draws all three hearts as used.
        setUpLives(diamonds_shared.getInt("diamonds",0));


        butonat = new ArrayList();
        //Krijoni buttonat e fjalise ku do shkruajme pergjigjen
        fjalaEsakteEndare = fjalaEsakte.split("(?!^)");
        String[] fjalaePasakte = fjalaEpasakte.split("(?!^)");
        // Merr fjalet e sakta dhe ato te pasakta dhe i kconverton ne string array
        List<String> list = new ArrayList<String>();
        Collections.addAll(list, fjalaEsakteEndare);
        Collections.addAll(list, fjalaePasakte);
        // Duplicates are kept, so a word with the same letter twice gets two tiles, and decoys can
        // repeat correct letters.
        Collections.shuffle(list);
        kompletFjalia = list.toArray(new String[list.size()]);//Konvertoje nje liste ne string[]




        // The slots must come first because their views fill teGjithaFjaletEsakta, which the
        // tiles' handlers read. The cursor is reset so the tiles start at the top left of their
        // own container.
        krijoButonat(true);
        leftM=0;topM=0;
        krijoButonat(false);
        relativi_kryesor = findViewById(R.id.relativi_kryesor);
        fadeAnim = AnimationUtils.loadAnimation(this, R.anim.fade_activity);
        relativi_kryesor.startAnimation(fadeAnim);
        flower_icon = findViewById(R.id.flower_icon);
        // The flower drawable name comes from the starting try count, for example 3 gives
        // aaa_flower_3.
        flower_icon.setImageResource(getResources().getIdentifier("aaa_flower_"+count_flower, "drawable", getPackageName()));
        // These three players are released in onDestroy.
        click_inapp = MediaPlayer.create(Perkthe_Fjalen.this,R.raw.button_click_inapp);
        correct_inapp = MediaPlayer.create(Perkthe_Fjalen.this,R.raw.button_correct_inapp);
        incorrect_inapp = MediaPlayer.create(Perkthe_Fjalen.this,R.raw.button_incorrect_inapp);


        // The rewarded video is requested early so it may be ready if diamonds run out. The
        // interstitial is created here, and perfundoiPopUp, exit_test and onDestroy all need it to
        // exist.
        loadRewardedVideoAd();
        loadPopUpAds();
    }

    private void createBanner(){
        banner = findViewById(R.id.banner);
        // The SDK is initialized with the banner's ad unit id, and initSdkListener loads the
        // banner once initialization ends.
        MoPub.initializeSdk(this, new SdkConfiguration.Builder(getApplicationContext().getString(R.string.banner_id)).build(), initSdkListener());
    }
    private SdkInitializationListener initSdkListener() {
        return new SdkInitializationListener() {
            @Override
            public void onInitializationFinished() {
                /* MoPub SDK initialized.
                   Check if you should show the consent dialog here, and make your ad requests. */
                banner.setAdUnitId(getApplicationContext().getString(R.string.banner_id)); // Enter your Ad Unit ID from www.mopub.com
                banner.setAdSize(MoPubView.MoPubAdSize.HEIGHT_50); // Sets the ad size for the ad

                banner.loadAd();
            }
        };
    }

    /**
     * Hearts empty from the left: 1 leaves only heartThree full, and 2 leaves heartTwo and
     * heartThree full. Values outside 0 to 3, such as -1 after failing with 0 diamonds, match no
     * case and leave both the images and numberOfHeartsFinished unchanged.
     */
    private void setUpLives(int diamonds) {
        switch(diamonds) {
            case 0:
                heartOne.setImageResource(R.drawable.aaa_life_used);
                heartTwo.setImageResource(R.drawable.aaa_life_used);
                heartThree.setImageResource(R.drawable.aaa_life_used);
                numberOfHeartsFinished=0;
                break;
            case 1:
                heartOne.setImageResource(R.drawable.aaa_life_used);
                heartTwo.setImageResource(R.drawable.aaa_life_used);
                heartThree.setImageResource(R.drawable.aaa_life);
                numberOfHeartsFinished=1;
                break;
            case 2:
                heartOne.setImageResource(R.drawable.aaa_life_used);
                heartTwo.setImageResource(R.drawable.aaa_life);
                heartThree.setImageResource(R.drawable.aaa_life);
                numberOfHeartsFinished=2;
                break;
            case 3:
                heartOne.setImageResource(R.drawable.aaa_life);
                heartTwo.setImageResource(R.drawable.aaa_life);
                heartThree.setImageResource(R.drawable.aaa_life);
                numberOfHeartsFinished=3;
                break;
            default:

        }
    }

    /**
     * Sets the bar to its starting width at once, then animates it after 200 ms. For example, 166
     * px plus a step of 83 px grows it to 249 px. goToNextTest calls this again after updating
     * both fields.
     */
    public void setProgres(){
        progresBar = findViewById(R.id.progressBar);
        LinearLayout.LayoutParams layoutParams =new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.MATCH_PARENT);
        layoutParams.width = progressWidth;
        progresBar.setLayoutParams(layoutParams);
        final AnimateProgress anim = new AnimateProgress(progresBar);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                anim.setProgres(progressWidth,progressWidth+progresToAdd);

            }
        }, 200);
    }

    /**
     * An unparsable Testet extra is printed and leaves testet null. Missing integer extras fall
     * back to 0.
     */
    public void getIntentVariables(){
        Intent intent = getIntent();

        try {
            testet = new JSONArray(intent.getStringExtra("Testet"));

        } catch (JSONException e) {
            e.printStackTrace();
        }
        randomIndex = intent.getIntExtra("randomIndex",0);
        progressWidth = intent.getIntExtra("progressWidth",0);
        progresToAdd = intent.getIntExtra("progresToAdd",0);
        totalTestet = intent.getIntExtra("totalTestet",0);
    }
    /**
     * Full width in pixels of the default display.
     */
    public int getWidth(){
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        return width;

    }

    /**
     * Scales by display density and truncates through the int cast: at density 2.75, 10 dp gives
     * 27.5, stored and returned as 27.
     */
    public int dpToPx(int dp){
        return  px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    /**
     * With true, builds one hidden slot per correct letter in fjaliaEkrijuar; with false, builds
     * one tappable tile per shuffled letter in fjaliteContainer. Each view is placed by absolute
     * margins inside a RelativeLayout, and rows are wrapped by hand using the leftM/topM cursor.
     */
    public void krijoButonat(final boolean esSakte){

        // Krijo fillimisht button fjaline e cila eshte false
        int for_lenght;
        int background;

        int spacing = 0;
        if(esSakte){

            spacing = dpToPx(2);
            for_lenght = fjalaEsakteEndare.length;
            background = R.drawable.aaa_krijo_fjaline_text_background;
        }else {
            spacing = dpToPx(10);
            for_lenght = kompletFjalia.length;
            background = R.drawable.aaa_foto_background_shadow;

        }
        for (int i=0;i<for_lenght;i++) {
            final RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            final TextView button = new TextView(this);
            if(esSakte==true){
                button.setText(fjalaEsakteEndare[i].toUpperCase());
            }else {
                button.setText(kompletFjalia[i].toUpperCase());
                button.setTextColor(Color.BLACK);
            }
            // Padding is twice spacing on every side: 4 dp for slots and 20 dp for choices.
            button.setPadding(spacing+ spacing, spacing+ spacing, spacing+ spacing, spacing+ spacing);
            // Marrim gjatesine e buttonit
            button.setBackgroundResource(background);
            // A spec of 0 is MeasureSpec.UNSPECIFIED with size 0, so the view reports its natural
            // size before it is laid out. The wrap check below needs that width.
            button.measure(0, 0);       //must call measure!

            int buttonWidth = button.getMeasuredWidth();
            // The wrap is decided before placing. For example, on a 1080 px screen at density 3
            // the usable width is 1020. With 100 px tiles and a 30 px gap, the eighth tile starts
            // at 910 (1020 − 910 = 110 > 100), the cursor moves to 1040, and the ninth wraps. Row
            // gaps of 5 or 10 are raw pixels, not dp.
            if(width-dpToPx(20)-leftM<=buttonWidth){ // NESE BUTTONI ME VLEREN PARAPRAKE ESHTE ME I MADHE NGA HAPESIRA QE NA LIHET NATA
                leftM=0;
                topM = topM+button.getMeasuredHeight() + (esSakte==true? 5:10);
            }

            params2.leftMargin = leftM;
            params2.topMargin = topM;


            button.setLayoutParams(params2);
            // Slots sit edge to edge; choices get a gap of spacing (10 dp) between them.
            if(esSakte) leftM=leftM+buttonWidth;
            else leftM=leftM+buttonWidth+spacing;
            if(esSakte){
                // The letter stays in the slot for the text comparison but is invisible until a
                // correct tap turns it black.
                button.setTextColor(Color.TRANSPARENT);
                fjaliaEkrijuar.addView(button);
            }
            else fjaliteContainer.addView(button);


            // Only tiles get a click handler; slots are display only.
            if(esSakte!=true) {
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {




                        final TextView t = (TextView) view;
                        // Once a result is pending, taps do nothing. Otherwise every tile is
                        // disabled for 500 ms, so taps are spaced at least that far apart.
                        if(finish_test)return;
                        not_clickableView();
                        /*
                          Nje nga tiket e butonave qe klikohen gjithmone krijo qe eshte i sakte
                          po te jete button i pare dhe nuk ka klikuar asnjeher zbulo qe eshte i sakte
                         */

                        if(fjaletEklikuara.size()==teGjithaFjaletEsakta.size()){
                            t.setBackgroundResource(R.drawable.aaa_pergjigja_e_pasakte);
                            t.setTextColor(Color.WHITE);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    t.setBackgroundResource(R.drawable.aaa_foto_background_shadow);
                                    t.setTextColor(Color.BLACK);

                                }
                            },700);

                            return;
                        }

                        // Both branches end in break while i is 0, so only one pass runs. The slot
                        // to check comes from how many letters are already placed, not from i.
                        for (int i = 0; i < teGjithaFjaletEsakta.size(); i++) {
                            final TextView slot = (TextView) teGjithaFjaletEsakta.get(i);
                            if (i == 0 && fjaletEklikuara.size()==0) {
                                // The comparison is by text, so any tile showing the same letter
                                // fills the slot, whether it came from the word or the decoys. For
                                // "ANA", either A tile fills the first slot.
                                if(t.getText().equals(slot.getText())){
                                    correct_inapp.start();
                                    slot.setTextColor(Color.BLACK);
                                    t.setVisibility(View.INVISIBLE);
                                    slot.startAnimation(showButtonAnim);
                                    t.startAnimation(hideButtonAnim);
                                    // The value added does not matter; only the growing size is
                                    // used.
                                    fjaletEklikuara.add(i);
                                    // A one-letter word finishes on its first correct tap.
                                    if (fjaletEklikuara.size() == teGjithaFjaletEsakta.size()) {
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                showPopup(true);
                                                finish_test = true;
                                            }
                                        }, 500);
                                    }

                                }else{
                                    incorrect_inapp.start();
                                    t.setBackgroundResource(R.drawable.aaa_pergjigja_e_pasakte);
                                    t.setTextColor(Color.WHITE);
                                    // Starting from 3, wrong taps leave 2 and then 1, and the
                                    // third wrong tap reaches 0 and opens the failure popup 500 ms
                                    // later.
                                    count_flower = count_flower-1;
                                    if(count_flower<=0){
                                        flower_icon.setImageResource(getResources().getIdentifier("aaa_flower_0", "drawable", getPackageName()));

                                        // The return skips the 700 ms restore, so the last wrong
                                        // tile stays red under the result popup.
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                showPopup(false);
                                                finish_test = true;
                                            }
                                        },500);
                                        return;
                                    }else{
                                        flower_icon.startAnimation(soundAnim);
                                        flower_icon.setImageResource(getResources().getIdentifier("aaa_flower_"+count_flower, "drawable", getPackageName()));
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                t.setBackgroundResource(R.drawable.aaa_foto_background_shadow);
                                                t.setTextColor(Color.BLACK);

                                            }
                                        },700);
                                    }

                                }
                                break;
                            } else {
                                if (fjaletEklikuara.size() > 0 ) {

                                    // With two letters placed, this is the third slot, at index 2.
                                    final TextView nextTextView = (TextView) teGjithaFjaletEsakta.get(fjaletEklikuara.size());

                                    if (t.getText().equals(nextTextView.getText())) {
                                        correct_inapp.start();
                                        nextTextView.setTextColor(Color.BLACK);
                                        nextTextView.startAnimation(showButtonAnim);
                                        t.startAnimation(hideButtonAnim);

                                        t.setVisibility(View.INVISIBLE);
                                        // i is always 0 here; only the list size matters.
                                        fjaletEklikuara.add(i);
                                        if (fjaletEklikuara.size() == teGjithaFjaletEsakta.size()) {
                                            new Handler().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    showPopup(true);
                                                    finish_test = true;
                                                }
                                            }, 500);

                                        }
                                    } else {
                                        incorrect_inapp.start();
                                        t.setBackgroundResource(R.drawable.aaa_pergjigja_e_pasakte);
                                        t.setTextColor(Color.WHITE);
                                        count_flower = count_flower-1;
                                        if(count_flower<=0){
                                            flower_icon.setImageResource(getResources().getIdentifier("aaa_flower_0", "drawable", getPackageName()));

                                            new Handler().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    showPopup(false);
                                                    finish_test = true;
                                                }
                                            },500);
                                            return;
                                        }else{
                                            flower_icon.startAnimation(soundAnim);
                                            flower_icon.setImageResource(getResources().getIdentifier("aaa_flower_"+count_flower, "drawable", getPackageName()));
                                            new Handler().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    t.setBackgroundResource(R.drawable.aaa_foto_background_shadow);
                                                    t.setTextColor(Color.BLACK);

                                                }
                                            },700);
                                        }

                                    }
                                    break;

                                }
                            }
                        }

                    }
                });
            }

        }
        // Slots are collected by child index, which relies on fjaliaEkrijuar holding only these
        // slots, added in word order.
        if(esSakte){
            teGjithaFjaletEsakta = new ArrayList();
            for(int i=0;i<fjalaEsakteEndare.length;i++){
                teGjithaFjaletEsakta.add(fjaliaEkrijuar.getChildAt(i));
            }
        }
        fjaliaEkrijuar.setGravity(Gravity.CENTER);
        fjaliteContainer.setGravity(Gravity.CENTER);
    }
    public void soundButtonClick(View v){
        try {
            // Any exception, such as calling start on a null sound, is printed and ignored. The
            // completion listener does nothing.
            sound.start();
            v.startAnimation(soundAnim);
            sound.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {


                }
            });
        }catch (Exception exc){
            exc.printStackTrace();
        }
    }
    /**
     * Each field is a JSON array turned into text, with two characters cut from each end. For
     * ["mace"] the text is ["mace"], and this yields mace. That gives the plain string only when
     * the array holds a single string.
     */
    public void get_data_from_json(){
        try {
            // This local testi hides the field of the same name, so the field is not set here.
            JSONObject testi = testet.getJSONObject(randomIndex);
            String pyetja = testi.getJSONArray("pyetja").toString();
            String pergjigjeUnike = testi.getJSONArray("pergjigjja_e_sakte").toString();
            String pergjigjjaPasakte = testi.getJSONArray("pergjigjja_e_pasakt").toString();

            fjalaEsakte = pergjigjeUnike.substring(2,pergjigjeUnike.length()-2);
            fjalaEpasakte = pergjigjjaPasakte.substring(2,pergjigjjaPasakte.length()-2);

            fjalia.setText(pyetja.substring(2,pyetja.length()-2));

            // The number of wrong taps until the test fails comes from the test data.
            count_flower = testi.getInt("count_flower");

            // The word's sound, unless the test names "ska", plays from the sound button.
            String sound_i_fjales = testi.getJSONArray("sound_sakt").getString(0);
            if (!sound_i_fjales.equalsIgnoreCase("ska")) {
                // The raw sound resource is looked up by the name given in the test.
                sound = MediaPlayer.create(this, getResources().getIdentifier(sound_i_fjales, "raw", getPackageName()));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs 3 s after a result popup. It either advances the progress and ends the level, or starts
     * the next test screen with the remaining tests and the current bar width.
     */
    public void goToNextTest(boolean success){
        // Remove current activity from testet
        if(testet.length()==1){
            // Only the last test is left: a pass finishes the level, and a fail relaunches this
            // same class with the same single test.
            if(success){
                progressWidth = progresBar.getMeasuredWidth();
                // One step is (width − 83 dp) / totalTestet in integer pixels, for example (1080 −
                // 249) / 10 = 83. totalTestet must not be 0, or the division throws.
                progresToAdd = (width-dpToPx(83))/totalTestet;
                setProgres();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        perfundoiPopUp();
                    }
                }, 500);
            }else{
                progresToAdd = 0;
                Intent newIntent = new Intent(getApplicationContext(),getClass());
                newIntent.putExtra("Testet",testet.toString());
                newIntent.putExtra("randomIndex",randomIndex);
                newIntent.putExtra("progressWidth",progresBar.getMeasuredWidth());
                newIntent.putExtra("progresToAdd",progresToAdd);
                newIntent.putExtra("totalTestet",totalTestet);
                // finish comes before startActivity, so this screen is not kept behind the next
                // one.
                finish();
                startActivity(newIntent);
            }

        }else {

            if(success){
                // Only a passed test is removed; a failed one stays in the pool and may be drawn
                // again.
                testet.remove(randomIndex);
                progresToAdd = (width-dpToPx(83))/totalTestet;
            }else{
                progresToAdd = 0;
            }

            //Generate a new testi


            Random r = new Random();
            int lenghtOfJson = testet.length(); // Find the lenght of the json
            // The index is drawn from the remaining tests, so the test just failed can come up
            // again at once.
            if (lenghtOfJson > 1)
                randomIndex = r.nextInt(lenghtOfJson); // random index in the JSONArray
            else randomIndex = 0;
            try {
                testi = testet.getJSONObject(randomIndex);
                // The class name is the string resource prefix plus klasa, a dot, and klasa again;
                // klasa "X" becomes prefix + "X.X". A missing field or unknown class is printed,
                // and the player stays on this screen.
                String currClass = getString(R.string.path_app_name)+ testi.getString("klasa") + "." + testi.getString("klasa");
                className = Class.forName(currClass);

                Intent newIntent = new Intent(getApplicationContext(), className);
                newIntent.putExtra("Testet",testet.toString());
                newIntent.putExtra("randomIndex",randomIndex);
                // The bar's current measured width becomes the next screen's starting width.
                newIntent.putExtra("progressWidth",progresBar.getMeasuredWidth());
                newIntent.putExtra("progresToAdd",progresToAdd);
                newIntent.putExtra("totalTestet",totalTestet);
                finish();
                startActivity(newIntent);



            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }
    /**
     * Shows the full-screen level-end popup. Its button leads to endTest, either directly or after
     * an interstitial is dismissed.
     */
    private void perfundoiPopUp(){
        // Get screen width and height
        final DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.correct_incorrect_anim);
        final SharedPreferences.Editor shared_toolbar_edit = getSharedPreferences("toolbar_memory",MODE_PRIVATE).edit();
        final SharedPreferences shared_toolbar = getSharedPreferences("toolbar_memory",MODE_PRIVATE);
        final SharedPreferences.Editor shared_level_edit = getSharedPreferences("shared_level",MODE_PRIVATE).edit();

        final int pWidth = dm.widthPixels;
        int pHeight = dm.heightPixels;
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = layoutInflater.inflate(R.layout.fundi_i_nivelit_popup,
                findViewById(R.id.container));

        final RelativeLayout mjaltaContainer = layout.findViewById(R.id.mjaltaContainer);
        final Button perfundoj = layout.findViewById(R.id.perfundoj);
        final PopupWindow popUp = new PopupWindow(layout,pWidth,pHeight,true);

        popUp.showAtLocation(relativi_kryesor, Gravity.CENTER, 20, 20);

        // Without a stored niveli_id the reward area is hidden; endTest likewise skips the
        // per-level updates.
        if(shared_level.getString("niveli_id","null").equalsIgnoreCase("null")) mjaltaContainer.setVisibility(View.INVISIBLE);

        final PopUpCounter popUpCounter = new PopUpCounter(this);
        // A fresh load is requested, and the dismissal callback continues to endTest, so the flow
        // resumes after the ad.
        mInterstitialAd.load();
        mInterstitialAd.setInterstitialAdListener(new MoPubInterstitial.InterstitialAdListener() {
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
                endTest(popUp, shared_toolbar_edit, shared_toolbar, shared_level_edit, shared_level);

            }
        });
        perfundoj.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabling the button stops a second tap from running endTest or the ad twice.
                perfundoj.setEnabled(false);
                // When the counter is ready and the ad is loaded, the ad is shown and endTest
                // waits for its dismissal. If the counter is ready but no ad is loaded, the
                // counter is reset and the test ends at once. Otherwise the test just ends.
                if(popUpCounter.isReadyToShow()){
                    if(mInterstitialAd.isReady()){
                        mInterstitialAd.show();
                    }else{
                        popUpCounter.resetCounter();
                        endTest(popUp, shared_toolbar_edit, shared_toolbar, shared_level_edit, shared_level);

                    }
                }else{
                    endTest(popUp, shared_toolbar_edit, shared_toolbar, shared_level_edit, shared_level);

                }
            }
        });
    }

    /**
     * Closes the popup, stores the hearts and level progress, and returns to the levels screen.
     */
    private void endTest(PopupWindow popUp, SharedPreferences.Editor shared_toolbar_edit, SharedPreferences shared_toolbar, SharedPreferences.Editor shared_level_edit, SharedPreferences shared_level) {
        popUp.dismiss();
        // Without a stored niveli_id the key ends in the fallback text "null".
        diamonds_shared.edit().putInt("hearts_finished_"+shared_level.getString("niveli_id","null"), numberOfHeartsFinished).apply();
        if(!shared_level.getString("niveli_id","null").equalsIgnoreCase("null")){
            shared_level_edit.putBoolean("isReady_"+shared_level.getString("niveli_id","null")+shared_level.getString("Activity_string","null"),false);
            // Unset counters start from their defaults: the first finish stores mjalta 3+1 = 4 and
            // copeza 1+1 = 2, under keys with Activity_string in lower case.
            shared_toolbar_edit.putInt("mjalta_"+shared_level.getString("Activity_string","null").toLowerCase(),shared_toolbar.getInt("mjalta_"+shared_level.getString("Activity_string","null").toLowerCase(),3)+1);
            shared_toolbar_edit.putInt("copeza_"+shared_level.getString("Activity_string","null").toLowerCase(),shared_toolbar.getInt("copeza_"+shared_level.getString("Activity_string","null").toLowerCase(),1)+1);

        }
        // Both editors are applied even when niveli_id is unset; the level editor then has no
        // changes.
        shared_level_edit.apply();
        shared_toolbar_edit.apply();
        Intent intent = new Intent(getApplicationContext(), Nivelet_Activity.class);
        intent.putExtra("Activity_string",shared_level.getString("Activity_string","null"));
        startActivity(intent);
        finish();
    }

    /**
     * Shows the result for about 2.3 s and moves on at 3 s. Only a failure changes the popup's
     * look and takes a diamond.
     */
    private void showPopup(final boolean success) {
        // Get screen width and height
        final DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.correct_incorrect_anim);

        final int pWidth = dm.widthPixels;
        int pHeight = dm.heightPixels;
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = layoutInflater.inflate(R.layout.correct_incorrect_popup,
                findViewById(R.id.correctImg));

        final RelativeLayout imgContainer = layout.findViewById(R.id.correctImg);
        final ImageView img = layout.findViewById(R.id.img);
        final TextView saktPaSakte = layout.findViewById(R.id.saktPaSakte);
        final PopupWindow popUp = new PopupWindow(layout,pWidth,pHeight,true);
        popUp.showAtLocation(relativi_kryesor, Gravity.CENTER, 20, 20);
        /**  POP_UP   **/
        int diamonds = diamonds_shared.getInt("diamonds",0);
        if(!success) {
            img.setImageResource(R.drawable.aaa_incorrect_icon);
            imgContainer.setBackgroundResource(R.drawable.aaa_incorrect_bg_color);
            saktPaSakte.setText(getString(R.string.fjala_gabim));
            saktPaSakte.setTextColor(Color.parseColor("#7A0909"));
            // For example, 1 diamond becomes 0, all hearts are drawn as used, and the video popup
            // follows.
            diamonds = diamonds-1;
            diamonds_shared.edit().putInt("diamonds",diamonds).apply();
            setUpLives(diamonds);

        }

        imgContainer.startAnimation(animation);
        final Animation hide = AnimationUtils.loadAnimation(this, R.anim.correct_incorrect_hide);
        // The timeline runs: enter animation at 0, hide animation at 2000 ms, dismiss at 2300 ms,
        // next step at 3000 ms.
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
        // diamonds is read on a pass too, so passing with 0 diamonds also leads to the video
        // popup.
        if(diamonds<1){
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
                    goToNextTest(success);
                }
            }, 3000);
        }

    }


    @Override
    public void onBackPressed(){
        exit_test();
    }

    /**
     * The rewarded-video offer shown when no diamonds are left. rewardedAdListener is only set inside
     * showAd, so the button is enabled at first. After the video button has been tapped once, it is
     * greyed out until the next load succeeds.
     */
    private void showVideoPopup(){
        final DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);

        int pWidth = dm.widthPixels;
        int pHeight = dm.heightPixels;
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        View layout = layoutInflater.inflate(R.layout.play_rewarded_popup,
                findViewById(R.id.relativi));
        video = layout.findViewById(R.id.video_button);
        final Button back_button = layout.findViewById(R.id.back_button);



        Animation animation = null;
        // rewardedAdListener is non-null only after an earlier showAd call in this screen.
        if(rewardedAdListener !=null){
            video.setEnabled(false);
            video.setAlpha(0.4f);
            loadRewardedVideoAd();
        }else{
            animation = AnimationUtils.loadAnimation(this,R.anim.kosherja_bounce);
            video.startAnimation(animation);
            video.setAlpha(1);
            video.setEnabled(true);
        }

        videoPopUp = new PopupWindow(layout,pWidth,pHeight,true);
        videoPopUp.showAtLocation(relativi_kryesor, Gravity.CENTER, 20, 20);

        video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.clearAnimation();//stop the bounce animation
                // showAd returns false when no video is ready; a new request is made and the
                // player can tap again.
                if(!showAd()) {
                    Toast.makeText(getApplicationContext(), getString(R.string.video_not_loaded), Toast.LENGTH_SHORT).show();
                    loadRewardedVideoAd();
                }
            }
        });
        back_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Going back stores the hearts and returns to the levels screen without an
                // interstitial.
                diamonds_shared.edit().putInt("hearts_finished_"+shared_level.getString("niveli_id","null"), numberOfHeartsFinished).apply();
                click_inapp.start();

                videoPopUp.dismiss();
                SharedPreferences shared_level = getSharedPreferences("shared_level",MODE_PRIVATE);
                Intent intent = new Intent(getApplicationContext(), Nivelet_Activity.class);
                intent.putExtra("Activity_string",shared_level.getString("Activity_string","null"));
                startActivity(intent);
                finish();
            }
        });
    }



    public void exit_test_onclick(View view){
        // Plays the click sound, then opens the same confirmation as the back key.
        click_inapp.start();
        exit_test();
    }
    /**
     * Builds the exit confirmation. Yes may show an interstitial before goBack runs; no only
     * closes the dialog.
     */
    public void exit_test() {
        /////////////////// EXITONI TESTIN  ////////////////////////////////////////////////
        LayoutInflater inflater = LayoutInflater.from(this);
        View subView = inflater.inflate(R.layout.close_level, null);



        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final AlertDialog exitDialog = builder.create();
        exitDialog.setView(subView);
        Button yes = subView.findViewById(R.id.yes);
        Button no = subView.findViewById(R.id.no);
        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                click_inapp.start();

                final PopUpCounter popUpCounter = new PopUpCounter(Perkthe_Fjalen.this);
                // Each tap on yes requests a new interstitial and replaces the listener, whose
                // dismissal continues to goBack.
                mInterstitialAd.load();
                mInterstitialAd.setInterstitialAdListener(new MoPubInterstitial.InterstitialAdListener() {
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

                // Same three-way choice as at the level end: show the ad, reset the counter and
                // leave, or just leave.
                if(popUpCounter.isReadyToShow()){
                    if(mInterstitialAd.isReady()){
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
            public void onClick(View v) {
                click_inapp.start();

                exitDialog.dismiss();
            }
        });
        exitDialog.show();
    }

    /**
     * Stores the heart count, closes the dialog and opens the levels screen with the stored
     * Activity_string.
     */
    private void goBack(AlertDialog exitDialog) {
        diamonds_shared.edit().putInt("hearts_finished_"+shared_level.getString("niveli_id","null"), numberOfHeartsFinished).apply();
        exitDialog.dismiss();
        // This local shadows the field but reads the same "shared_level" file.
        SharedPreferences shared_level = getSharedPreferences("shared_level",MODE_PRIVATE);
        Intent intent = new Intent(getApplicationContext(), Nivelet_Activity.class);
        intent.putExtra("Activity_string",shared_level.getString("Activity_string","null"));
        startActivity(intent);
        finish();
    }

    /**
     * The outcome reaches the listener that showAd registered, if any.
     */
    public void loadRewardedVideoAd() {
        MoPubRewardedAds.loadRewardedAd(getApplicationContext().getString(R.string.ad_rewarded_id));

    }


    private void loadPopUpAds(){
        // The interstitial is created and loaded once here; the level-end popup and exit dialog
        // call load again before use.
        mInterstitialAd = new MoPubInterstitial(this, getString(R.string.popup_id));

        mInterstitialAd.load();
    }




    /**
     * Returns whether a video was available at the moment of the call. The listener is registered
     * on every call, even when nothing was shown, which is what makes showVideoPopup grey the
     * button out later.
     */
    public boolean showAd() {
        boolean loaded = MoPubRewardedAds.hasRewardedAd(getApplicationContext().getString(R.string.ad_rewarded_id));
        if (loaded) {
            MoPubRewardedAds.showRewardedAd(getApplicationContext().getString(R.string.ad_rewarded_id));
        }
        // Add a listener to update the UI based on the ad's state.
        MoPubRewardedAds.setRewardedAdListener(rewardedAdListener = new MoPubRewardedAdListener() {
            @Override
            public void onRewardedAdLoadSuccess(@NonNull String adUnitId) {
                if (video != null) {
                    Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.kosherja_bounce);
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
                if (video != null) {
                    video.setEnabled(false);
                    video.setAlpha(0.4f);
                    loadRewardedVideoAd();
                }
            }

            @Override
            public void onRewardedAdCompleted(@NonNull Set<String> adUnitIds, @NonNull MoPubReward reward) {
                // A completed video sets diamonds to exactly 1 rather than adding one. The screen
                // then restarts with its original Intent, so the same test comes back.
                diamonds_shared.edit().putInt("diamonds",1).apply();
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
     * Disables every tile and re-enables them 500 ms later. The loop repeats the same re-enable
     * once per child of relativi_kryesor.
     */
    public void not_clickableView()
    {
        disableEnableControls(false, fjaliteContainer);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                for(int i = 0; i< relativi_kryesor.getChildCount(); i++){
                    disableEnableControls(true, fjaliteContainer);
                }
            }
        }, 500);

    }

    /**
     * Sets enabled on every descendant, descending into nested groups.
     */
    private  void disableEnableControls(boolean enable, ViewGroup vg){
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
        click_inapp.release();
        correct_inapp.release();
        incorrect_inapp.release();
        // sound exists only when the test named one.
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
