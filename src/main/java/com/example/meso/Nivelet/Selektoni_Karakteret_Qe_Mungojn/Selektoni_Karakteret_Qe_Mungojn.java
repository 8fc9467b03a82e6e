/*
 * Runs one "fill in the missing letters" test. It reads the current test from a JSON array passed
 * in the intent, lays the answer word out as small letter boxes, blanks roughly two thirds of its
 * letters and offers shuffled letter buttons, made of the blanked letters plus extra letters, that
 * must fill the blanks from left to right. Each wrong tap costs a flower; running out of flowers,
 * or filling every blank, shows a result popup. A failed test removes a heart, stored as
 * "diamonds" in shared preferences. The popup then leads to the next random test, the end-of-level
 * popup, or a rewarded-video offer when no hearts are left. MoPub banner, interstitial and
 * rewarded ads are wired around level end and exit, and onCreate must parse the intent and JSON
 * before egzekutimi_kodit builds the views.
 */
package com.example.meso.Nivelet.Selektoni_Karakteret_Qe_Mungojn;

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
import android.widget.GridLayout;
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

public class Selektoni_Karakteret_Qe_Mungojn extends AppCompatActivity {


    MediaPlayer correct_inapp;
    MediaPlayer incorrect_inapp;
    MediaPlayer click_inapp;
    String string_fjala_amtare = "";
    /**
     * Every character of the answer word, in order, including spaces.
     */
    ArrayList<Character> array_karakteret_lart = new ArrayList<>();
    /**
     * Word indices of non-space letters; after the trimming pass it holds, sorted ascending, the
     * indices that are blanked.
     */
    ArrayList<Integer> array_tag = new ArrayList<>();
    /**
     * One box per character, so an index from array_tag addresses the matching box directly.
     */
    ArrayList<TextView> array_textview = new ArrayList<>();
    /**
     * Letters for the answer buttons: the blanked letters plus the extra letters, shuffled.
     */
    ArrayList<Character> array_textview_tjera = new ArrayList<>();
    /**
     * Blanked letters in word order, which is the exact sequence the taps must match.
     */
    ArrayList<Character> array_textview_hide = new ArrayList<>();
    String string_fjala_huaj = "";
    String karaktere_shtes = "";
    TextView fjala_amtare;
    PopupWindow videoPopUp;
    private Button video;
    GridLayout hapsira_karakterece_shtypur;
    RelativeLayout hapsira_karaktereve_duke_dalur;
    /**
     * Blanks filled so far, which is also the index of the next expected letter in
     * array_textview_hide and array_tag.
     */
    int count_char_sakt = 0;
    private Handler handler = new Handler();
    /**
     * Wrong taps still allowed. It is read from the test JSON and also selects the drawable
     * "aaa_flower_" plus this number.
     */
    private int count_flower = 0;
    /**
     * Set when a result popup appears, so later taps on answer buttons are ignored.
     */
    Boolean finish_test = false;
    RelativeLayout relativi_kryesor;
    private Animation anim_sound_icon;
    private Animation fadeAnim;
    private ImageView flower_icon;
    private ImageView heartOne;
    private ImageView heartTwo;
    private ImageView heartThree;
    private Animation showButtonAnim;
    private Animation hideButtonAnim;
    private SharedPreferences shared_level;
    /**
     * Heart count as last drawn by setUpLives; it is saved per level when leaving.
     */
    private int numberOfHeartsFinished = 0;
    private SharedPreferences diamonds_shared;

    // Mopub
    MoPubView banner;
    private MoPubInterstitial mInterstitialAd;
    private TextView diamonds;
    private MoPubRewardedAdListener rewardedAdListener;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test_selektoni_karakteret_qe_mungojn);

        shared_level = getSharedPreferences("shared_level", Context.MODE_PRIVATE);

        createBanner();

        width = getWidth();
        setProgres();
        // The intent must be read before the JSON parse below, because get_data_from_json indexes
        // testet with randomIndex.
        getIntentVariables();
        get_data_from_json();


        fjala_amtare = findViewById(R.id.fjala_amtare);
        heartOne = findViewById(R.id.heart_1);
        heartTwo = findViewById(R.id.heart_2);
        heartThree = findViewById(R.id.heart_3);

        fjala_amtare.setText(string_fjala_amtare);

        hapsira_karaktereve_duke_dalur = findViewById(R.id.hapsira_karaktereve_duke_dalur);
        hapsira_karakterece_shtypur = findViewById(R.id.hapsira_karakterece_shtypur);
        anim_sound_icon = AnimationUtils.loadAnimation(Selektoni_Karakteret_Qe_Mungojn.this, R.anim.sound_icon_animation);
        showButtonAnim = AnimationUtils.loadAnimation(Selektoni_Karakteret_Qe_Mungojn.this, R.anim.shfaq_butonin_e_sakte_animation);
        hideButtonAnim = AnimationUtils.loadAnimation(Selektoni_Karakteret_Qe_Mungojn.this, R.anim.fshije_butonin_e_sakte);
        flower_icon = findViewById(R.id.flower_icon);
        // The drawable is looked up by name at run time, so the test's count_flower needs a
        // matching aaa_flower_N resource.
        flower_icon.setImageResource(getResources().getIdentifier("aaa_flower_" + count_flower, "drawable", getPackageName()));

        diamonds_shared = getSharedPreferences("diamonds_shared", Context.MODE_PRIVATE);
        // Hearts are the int stored under "diamonds"; a missing value counts as 0.
        setUpLives(diamonds_shared.getInt("diamonds", 0));
        relativi_kryesor = findViewById(R.id.relativi_kryesor);

        fadeAnim = AnimationUtils.loadAnimation(this, R.anim.fade_activity);

        relativi_kryesor.startAnimation(fadeAnim);

        click_inapp = MediaPlayer.create(this, R.raw.button_click_inapp);
        correct_inapp = MediaPlayer.create(this, R.raw.button_correct_inapp);
        incorrect_inapp = MediaPlayer.create(this, R.raw.button_incorrect_inapp);

        // Runs last because it needs the parsed word, the extra letters and both containers found
        // above.
        egzekutimi_kodit();

        // Mopub
        loadRewardedVideoAd();
        loadPopUpAds();
    }

    /**
     * Builds and loads the interstitial once; perfundoiPopUp and exit_test call load again and
     * attach their own listener.
     */
    private void loadPopUpAds() {
        // POP UP ADS
        mInterstitialAd = new MoPubInterstitial(this, getString(R.string.popup_id));
        mInterstitialAd.load();
    }

    /**
     * The banner loads only after the SDK reports that initialization finished, through the
     * listener from initSdkListener.
     */
    private void createBanner(){
        banner = findViewById(R.id.banner);
        final SdkConfiguration configBanner = new SdkConfiguration.Builder(getApplicationContext().getString(R.string.banner_id))
                .build();
        MoPub.initializeSdk(this, configBanner, initSdkListener());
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
     * Draws 0 to 3 hearts, filling from the third icon backward, and records the count. A value
     * outside 0..3 matches no case, so the icons and numberOfHeartsFinished stay as they were.
     */
    private void setUpLives(int numberOfHearts) {
        switch(numberOfHearts){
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
     * Builds the word boxes, chooses which letters to blank, and creates one answer button per
     * available letter with the tap logic attached.
     */
    public void egzekutimi_kodit(){

        // FJALA SHTYPURA
        char[] charArray = string_fjala_huaj.toCharArray();
        for (int i = 0; i < charArray.length; i++) {
            array_karakteret_lart.add(charArray[i]);
        }

        // Vendosja e gjithe fjales
        int x = 0;
        int y = 0;
        int hyrja = 14;

        for (int i = 0; i< array_karakteret_lart.size(); i++){

            final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // Each box is 14 dp wide, and x advances by the same 14 dp, so the boxes sit edge to
            // edge.
            params.width = (int) convertDpToPixel(14, getApplicationContext());

            TextView btn = new TextView(this);
            btn.setText(array_karakteret_lart.get(i).toString());
            btn.setLayoutParams(params);
            btn.setTextColor(Color.GRAY);
            btn.setTextSize(18);
            params.setMargins(x, y, 0, 0);
            btn.setGravity(Gravity.CENTER);

            // Spaces get no tag and no box background, so they can never be picked for blanking.
            if(!array_karakteret_lart.get(i).toString().equalsIgnoreCase(" ")){
                btn.setTag(i);
                array_tag.add(i);
                btn.setBackgroundResource(R.drawable.aaa_only_button_div);
            }

            array_textview.add(btn);

            // A space at or after index hyrja wraps the row. Its margins were already set, so the
            // space stays at the end of the current row, and the next letter starts at x = 14 dp,
            // 30 dp lower. Example: a space at index 15 wraps, and the next wrap needs index 29 or
            // more.
            if(i >= hyrja && array_karakteret_lart.get(i).toString().equalsIgnoreCase(" ")){
                hyrja = i + 14;
                y = (int) (y + convertDpToPixel(30, getApplicationContext()));
                x = 0;
            }

            hapsira_karaktereve_duke_dalur.addView(btn);
            x = (int) (x + convertDpToPixel(14, getApplicationContext()));
        }

        //Ketu eshte logjika qe ska me merr aq karak sa far kerkohet
        int karaktere_duhen = 1;

        // Shuffling first makes the blanks a random subset of the letters.
        Collections.shuffle(array_tag);
        for(int i = 0; i < array_tag.size(); i++){
            if(karaktere_duhen == 1 && array_tag.size() > 1){
                // Removing while the index keeps advancing shifts later tags down, so this pass
                // drops about one tag in three. With 6 shuffled tags [a,b,c,d,e,f] it removes a
                // and d and keeps b,c,e,f; with 3 it keeps 2; with 1 it keeps it, so that word
                // still shows a blank.
                array_tag.remove(i);
                karaktere_duhen = 0;
            }else if(karaktere_duhen == 0){
                karaktere_duhen = 1;
            }
        }
        // Sorting restores word order so that the blanks fill from left to right and line up with
        // array_textview_hide.
        Collections.sort(array_tag);

        // The loop walks the boxes in word order, so the k-th recorded letter belongs to the k-th
        // entry of array_tag. Space boxes carry a null tag and never match.
        for(int i = 0; i < array_textview.size(); i++){
          if(array_tag.contains(array_textview.get(i).getTag())){
              array_textview_hide.add(array_textview.get(i).getText().toString().charAt(0));
              array_textview_tjera.add(array_textview.get(i).getText().toString().charAt(0));
              array_textview.get(i).setText("");
          }
       }

        // The extra letters join the button pool as they are, duplicates included.
        for(char c : karaktere_shtes.toCharArray()) {
            array_textview_tjera.add(c);
        }

        Collections.shuffle(array_textview_tjera);

        for (int i = 0; i < array_textview_tjera.size(); i++) {

            final TextView Butonat_posht = new TextView(this);
            Butonat_posht.setText(array_textview_tjera.get(i).toString());
            Butonat_posht.setTextColor(Color.BLACK);
            Butonat_posht.setGravity(Gravity.CENTER);
            Butonat_posht.setBackgroundResource(R.drawable.aaa_testet_button_white_background);
            // Answer buttons are 45 dp squares in the grid.
            Butonat_posht.setWidth((int) convertDpToPixel(45, this.getApplicationContext()));
            Butonat_posht.setHeight((int) convertDpToPixel(45, this.getApplicationContext()));

            Butonat_posht.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(finish_test == true)
                        return;

                    // All answer buttons are disabled for 500 ms so rapid taps cannot be judged
                    // against the same expected letter twice.
                    not_clickableView();
                    // This covers the 500 ms after the last blank is filled, before finish_test is
                    // set.
                    if (count_char_sakt >= array_tag.size()) {
                        System.out.println("ska mo");
                    } else {
                        // The letter is compared, ignoring case, only with the next expected
                        // letter. A letter that belongs to a later blank still counts as wrong at
                        // this point.
                        if(Butonat_posht.getText().toString()
                                .equalsIgnoreCase(array_textview_hide.get(count_char_sakt).toString())){

                            correct_inapp.start();
                            Butonat_posht.setBackgroundResource(R.drawable.aaa_pergjigja_e_sakte);
                            Butonat_posht.setTextColor(Color.WHITE);
                            // The button is hidden after 300 ms so the green "correct" state is
                            // visible briefly first.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Butonat_posht.setVisibility(View.INVISIBLE);
                                    Butonat_posht.startAnimation(hideButtonAnim);
                                }
                            }, 300);
                            // array_tag.get(count_char_sakt) is the word index of the blank being
                            // filled.
                            array_textview.get(array_tag.get(count_char_sakt)).setText(Butonat_posht.getText().toString());
                            array_textview.get(array_tag.get(count_char_sakt)).startAnimation(showButtonAnim);

                            count_char_sakt++;
                            // When every blank is filled, the success popup opens 500 ms later,
                            // and only then are further taps blocked.
                            if(count_char_sakt >= array_tag.size()){
                                System.out.println("finishhh test");
                                Handler handlerr;
                                handlerr = new Handler();
                                final boolean final_sakte = true;
                                handlerr.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        showPopup(final_sakte);
                                        finish_test = true;
                                    }
                                }, 500);
                            }

                        }else{
                            incorrect_inapp.start();
                            Butonat_posht.setBackgroundResource(R.drawable.aaa_pergjigja_e_pasakte);
                            Butonat_posht.setTextColor(Color.WHITE);

                            // Each wrong tap costs one flower. Starting from 3, the third wrong
                            // tap reaches 0 and fails the test.
                            count_flower = count_flower - 1;
                            if(count_flower <= 0){
                                flower_icon.setImageResource(getResources().getIdentifier("aaa_flower_0", "drawable", getPackageName()));
                                Handler handlerr;
                                handlerr = new Handler();
                                final boolean final_sakte = false;
                                handlerr.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        showPopup(final_sakte);
                                        finish_test = true;
                                    }
                                }, 500);
                            }else{
                                flower_icon.startAnimation(anim_sound_icon);
                                flower_icon.setImageResource(getResources().getIdentifier("aaa_flower_"+count_flower, "drawable", getPackageName()));
                                // A wrong button is reset to white after 300 ms and stays usable.
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        Butonat_posht.setBackgroundResource(R.drawable.aaa_testet_button_white_background);
                                        Butonat_posht.setTextColor(Color.BLACK);
                                    }
                                }, 300);
                                System.out.println("so mir");
                            }
                        }
                    }
                }
            });

            hapsira_karakterece_shtypur.addView(Butonat_posht);
        }
    }


//    ##############################################################
//    ##############################################################
//    ##############################################################
//                            T E S T E T
//    ##############################################################
//    ##############################################################
//    ##############################################################
//    Ne koder lexon dhe deklarojme te gjitha variablat
    private FrameLayout progresBar ;
    /**
     * Current progress bar width in pixels, handed from test to test through the intent.
     */
    private int progressWidth;
    /**
     * Pixels the bar grows by on this screen: 0 after a wrong answer, one step after a correct
     * one.
     */
    private int progresToAdd;
    /**
     * Index in testet of the test this screen is showing.
     */
    private int randomIndex;
    /**
     * Tests still left in the level; a test is removed only after it is answered correctly.
     */
    private JSONArray testet;
    private JSONObject testi;
    private int totalTestet;
    private Class className;
    private int width;
    //    Deklarim variablash qe perdir me lart
    public int dpToPx(int dp)
    {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    public int getWidth(){
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels;
    }

    /**
     * The width is set at once from progressWidth as it stands, while the animation posted 200 ms
     * later reads progressWidth and progresToAdd again when it runs.
     */
    public void setProgres(){
        progresBar = findViewById(R.id.progressBar);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.width = progressWidth;
        progresBar.setLayoutParams(lp);
        final AnimateProgress anim = new AnimateProgress(progresBar);
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                anim.setProgres(progressWidth, progressWidth + progresToAdd);
            }
        }, 200);
    }

    /**
     * Missing integer extras default to 0.
     */
    public void getIntentVariables(){
        Intent myIntent = getIntent();
        try {
            testet = new JSONArray(myIntent.getStringExtra("Testet"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        randomIndex =  myIntent.getIntExtra("randomIndex", 0);
        progressWidth =  myIntent.getIntExtra("progressWidth", 0);
        progresToAdd =  myIntent.getIntExtra("progresToAdd", 0);
        totalTestet =  myIntent.getIntExtra("totalTestet", 0);
    }

    /**
     * Each field is a JSON array, and substring(2, length - 2) strips the leading [" and the
     * trailing "]. Example: ["dog"] has length 7, and substring(2, 5) gives dog. The slicing
     * assumes exactly one plain string element.
     */
    public void get_data_from_json() {
        try {
            JSONObject testi = testet.getJSONObject(randomIndex);
            String pyetja_json = testi.getJSONArray("pyetja").toString();
            String pergjigjja_e_sakte_json = testi.getJSONArray("pergjigjja_e_sakte").toString();
            String pergjigjja_e_pasakte_json = testi.getJSONArray("pergjigjja_e_pasakt").toString();

            string_fjala_amtare = pyetja_json.substring(2, pyetja_json.length() - 2);
            string_fjala_huaj = pergjigjja_e_sakte_json.substring(2, pergjigjja_e_sakte_json.length() - 2);
            karaktere_shtes = pergjigjja_e_pasakte_json.substring(2, pergjigjja_e_pasakte_json.length() - 2);
            // A JSONException in an earlier field skips this line, leaving count_flower at 0.
            count_flower = testi.getInt("count_flower");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Picks what follows a finished test. When only one test remains, a correct answer grows the
     * bar and opens the end-of-level popup, while a wrong one relaunches this same screen with
     * unchanged data. Otherwise the next test is chosen at random.
     */
    public void goToNextTest(boolean pergjigjeSakte){
//          Po me sil nje test prej listes
        if(testet.length() == 1){
            if(pergjigjeSakte){
                // The measured current width is used so the growth starts from where the bar is
                // now.
                progressWidth = progresBar.getMeasuredWidth();
                // Step = (screen width - 83 dp) / totalTestet, using integer division. Example:
                // 1080 px wide at density 3 gives (1080 - 249) / 5 = 166 px per correct test.
                progresToAdd =  (width- dpToPx(83)) / totalTestet;
                setProgres();
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        perfundoiPopUp();
                    }
                }, 500);
            }else{
                progresToAdd = 0;
                Intent intent = new Intent(getApplicationContext(), getClass());
                intent.putExtra("Testet", testet.toString());
                intent.putExtra("randomIndex", randomIndex);
                intent.putExtra("progressWidth", progresBar.getMeasuredWidth());
                intent.putExtra("progresToAdd", progresToAdd);
                intent.putExtra("totalTestet", totalTestet);
                finish();
                startActivity(intent);
            }
        }else{
            if (pergjigjeSakte){
                // Only a correctly answered test leaves the list, so a failed one can come up
                // again.
                testet.remove(randomIndex);
                progresToAdd =  (width- dpToPx(83)) / totalTestet;
            }else{
                progresToAdd = 0;
            }
            Random rnum = new Random();
            int size = testet.length();
            if(size > 1)
                randomIndex = rnum.nextInt(size);
            else
                randomIndex = 0;
            try {

                testi = testet.getJSONObject(randomIndex);
                // The screen class is loaded by name as the prefix string + klasa + "." + klasa,
                // so each test type needs a package and a class that share that name. A failed
                // lookup is printed and the screen stays open.
                className = Class.forName(getString(R.string.path_app_name) + testi.getString("klasa") + "." + testi.getString("klasa"));

                Intent intent = new Intent(getApplicationContext(), className);
                intent.putExtra("Testet", testet.toString());
                intent.putExtra("randomIndex", randomIndex);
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

    /**
     * Shows the full-screen end-of-level popup and finishes the level through endTest, either
     * right away or after an interstitial is closed.
     */
    private void perfundoiPopUp(){
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        // ANIMATION LOADER
        final Animation showAnim = AnimationUtils.loadAnimation(this, R.anim.correct_incorrect_anim);

        final SharedPreferences shared_toolbar = getSharedPreferences("toolbar_memory", Context.MODE_PRIVATE);
        final SharedPreferences.Editor shared_toolbar_edit = shared_toolbar.edit();

        final SharedPreferences.Editor shared_level_edit = shared_level.edit();

        int width = dm.widthPixels;
        int height = dm.heightPixels;

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        assert inflater != null;
        View layout = inflater.inflate(R.layout.fundi_i_nivelit_popup, findViewById(R.id.container));
        RelativeLayout mjaltaContainer = layout.findViewById(R.id.mjaltaContainer);
        final Button perfundoj = layout.findViewById(R.id.perfundoj);
        final PopupWindow popUp = new PopupWindow(layout, width, height, true);
        popUp.showAtLocation(relativi_kryesor, Gravity.CENTER, 20, 20);

        // Hide the honey container when there is no level id
        if(shared_level.getString("niveli_id", "null").equalsIgnoreCase("null")){
            mjaltaContainer.setVisibility(View.INVISIBLE);
        }

        // POP UP COUNTER
        final PopUpCounter popUpCounter = new PopUpCounter(this);

        // Closing the interstitial is what completes the level in the ad path, through
        // onInterstitialDismissed.
        mInterstitialAd.load();
        mInterstitialAd.setInterstitialAdListener(new MoPubInterstitial.InterstitialAdListener() {
            @Override
            public void onInterstitialShown(MoPubInterstitial mopubInterstitial) {

            }

            @Override
            public void onInterstitialLoaded(MoPubInterstitial mopubInterstitial) {

            }

            @Override
            public void onInterstitialFailed(MoPubInterstitial mopubInterstitial, MoPubErrorCode moPubErrorCode) {

            }

            @Override
            public void onInterstitialDismissed(MoPubInterstitial mopubInterstitial) {
                endTest(popUp, shared_toolbar_edit, shared_toolbar, shared_level_edit, shared_level);
            }

            @Override
            public void onInterstitialClicked(MoPubInterstitial mopubInterstitial) {

            }
        });

        perfundoj.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is disabled at once so repeated taps cannot run endTest twice.
                perfundoj.setEnabled(false);
                // PopUpCounter decides whether this finish is an ad turn. If an ad is due but not
                // loaded, the counter is reset and the level ends without one.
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
     * Saves the hearts left for this level, records the completion, then returns to the level
     * list.
     */
    private void endTest(PopupWindow popUp, SharedPreferences.Editor  shared_toolbar_edit,
                         SharedPreferences shared_toolbar, SharedPreferences.Editor  shared_level_edit,
                         SharedPreferences shared_level){
        popUp.dismiss();

        // This is written even when no level id is stored, under the key "hearts_finished_null".
        diamonds_shared.edit().putInt("hearts_finished_"+shared_level.getString("niveli_id", "null"), numberOfHeartsFinished).apply();

        if(!shared_level.getString("niveli_id", "null").equalsIgnoreCase("null")) {
            shared_level_edit.putBoolean("isReady_" + shared_level.getString("niveli_id", "null") + shared_level.getString("Activity_string", "null"), false);
            // The mjalta and copeza counters default to 3 and 1, so the first completion stores 4
            // and 2.
            shared_toolbar_edit.putInt("mjalta_" + (shared_level.getString("Activity_string", "null")).toLowerCase(), shared_toolbar.getInt("mjalta_" + (shared_level.getString("Activity_string", "null")).toLowerCase(), 3) + 1);
            shared_toolbar_edit.putInt("copeza_" + (shared_level.getString("Activity_string", "null")).toLowerCase(), shared_toolbar.getInt("copeza_" + (shared_level.getString("Activity_string", "null")).toLowerCase(), 1) + 1);
        }
        // Both editors are applied here, after the conditional puts, so nothing is written before
        // these lines.
        shared_level_edit.apply();
        shared_toolbar_edit.apply();

        Intent intent = new Intent(getApplicationContext(), Nivelet_Activity.class);
        intent.putExtra("Activity_string", shared_level.getString("Activity_string", "null"));
        startActivity(intent);
        finish();
    }

    /**
     * Shows the full-screen correct or wrong popup and then moves on. The popup starts hiding at
     * 2000 ms, closes at 2300 ms, and the next step follows at 3000 ms.
     */
    private void showPopup(final Boolean pergjigjeSakte){
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        final Animation showAnim = AnimationUtils.loadAnimation(this, R.anim.correct_incorrect_anim);

        int width = dm.widthPixels;
        int height = dm.heightPixels;

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        assert inflater != null;
        View layout = inflater.inflate(R.layout.correct_incorrect_popup, findViewById(R.id.correctImg));
        final RelativeLayout img_container = layout.findViewById(R.id.correctImg);
        ImageView img = layout.findViewById(R.id.img);
        TextView saktPaSakte = layout.findViewById(R.id.saktPaSakte);
        final PopupWindow popUp = new PopupWindow(layout, width, height, true);
        popUp.showAtLocation(relativi_kryesor, Gravity.CENTER, 20, 20);
        int hearts = diamonds_shared.getInt("diamonds", 0);
        if(!pergjigjeSakte){
            img.setImageResource(R.drawable.aaa_incorrect_icon);
            img_container.setBackgroundResource(R.drawable.aaa_incorrect_bg_color);
            saktPaSakte.setText(getString(R.string.fjala_gabim));
            saktPaSakte.setTextColor(Color.parseColor("#7A0909"));
            // A wrong answer costs one heart, which is written back under "diamonds" and redrawn
            // straight away.
            hearts = hearts - 1;
            diamonds_shared.edit().putInt("diamonds", hearts).apply();
            setUpLives(hearts);
        }
        img_container.startAnimation(showAnim);
        final Animation animHide = AnimationUtils.loadAnimation(this, R.anim.correct_incorrect_hide);
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                img_container.startAnimation(animHide);
            }
        }, 2000);
        handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                popUp.dismiss();

            }
        }, 2300);


        // This check also runs after a correct answer, so with 0 hearts already stored the video
        // offer appears. Example: 1 heart and a wrong answer leaves 0, which opens the video
        // popup.
        if(hearts < 1){
            handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isFinishing()) return; // the user has left the test
                    showVideoPopup();
                }
            }, 3000);
        }else {

            handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isFinishing()) return; // the user has left the test
                    goToNextTest(pergjigjeSakte);
                }
            }, 3000);
        }
    }


    /**
     * Multiplies by densityDpi / 160. Example: at 480 dpi, 14 dp gives 42 px.
     */
    public static float convertDpToPixel(float dp, Context context){
        return dp * ((float) context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }
//    ##############################################################
//    ##############################################################
//                     E  N  D
//           T  E  S  T  E  T -    T  P  L  A
//    ##############################################################
//    ##############################################################

    private void showVideoPopup() {

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        int width = dm.widthPixels;
        int height = dm.heightPixels;

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        assert inflater != null;
        View layout = inflater.inflate(R.layout.play_rewarded_popup, findViewById(R.id.relativi));

        video = layout.findViewById(R.id.video_button);
        Button back_button = layout.findViewById(R.id.back_button);

        // rewardedAdListener is set only inside showAd, so a non-null value means showAd has run
        // before. The button then waits, disabled, for onRewardedAdLoadSuccess to enable it.
        if(rewardedAdListener != null){
            video.setEnabled(false);
            video.setAlpha(0.4f);
            loadRewardedVideoAd();
        }else{
            final Animation animation = AnimationUtils.loadAnimation(this, R.anim.kosherja_bounce);
            video.startAnimation(animation);

            video.setAlpha(1f);
            video.setEnabled(true);
        }

        videoPopUp = new PopupWindow(layout, width, height, true);
        videoPopUp.showAtLocation(relativi_kryesor, Gravity.CENTER, 20, 20);

        video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.clearAnimation();
                // showAd returns false when no rewarded ad was loaded at the moment of the tap.
                if(!showAd()){
                    Toast.makeText(getApplicationContext(), getString(R.string.video_not_loaded), Toast.LENGTH_SHORT).show();
                    loadRewardedVideoAd();
                }
            }
        });


        back_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves the heart count for this level before leaving, as endTest and goBack do.
                diamonds_shared.edit().putInt("hearts_finished_"+shared_level.getString("niveli_id", "null"), numberOfHeartsFinished).apply();
                click_inapp.start();
                videoPopUp.dismiss();

                SharedPreferences sharedPref = getSharedPreferences("shared_level", Context.MODE_PRIVATE);
                Intent intent = new Intent(getApplicationContext(), Nivelet_Activity.class);
                intent.putExtra("Activity_string", sharedPref.getString("Activity_string", "null"));
                startActivity(intent);
                finish();
            }
        });

    }

    @Override
    public void onBackPressed() {
        exit_test();
    }

    /**
     * Takes a View so it can serve as a click handler.
     */
    public void exit_test_onclick(View view){
        click_inapp.start();
        exit_test();
    }

    /**
     * Asks whether to leave the test. "Yes" may show an interstitial first and leaves through
     * goBack; "No" only closes the dialog.
     */
    public void exit_test() {
        View alertLayout = LayoutInflater.from(this).inflate(R.layout.close_level, null);
        final AlertDialog exitDialog = new AlertDialog.Builder(this).create();
        exitDialog.setView(alertLayout);
        Button yes = alertLayout.findViewById(R.id.yes);
        Button no = alertLayout.findViewById(R.id.no);

        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                click_inapp.start();
                final PopUpCounter popUpCounter = new PopUpCounter(Selektoni_Karakteret_Qe_Mungojn.this);

                mInterstitialAd.load();
                mInterstitialAd.setInterstitialAdListener(new MoPubInterstitial.InterstitialAdListener() {
                    @Override
                    public void onInterstitialShown(MoPubInterstitial mopubInterstitial) {

                    }

                    @Override
                    public void onInterstitialLoaded(MoPubInterstitial mopubInterstitial) {

                    }

                    @Override
                    public void onInterstitialFailed(MoPubInterstitial mopubInterstitial, MoPubErrorCode moPubErrorCode) {

                    }

                    @Override
                    public void onInterstitialDismissed(MoPubInterstitial mopubInterstitial) {
                        goBack(exitDialog);
                    }

                    @Override
                    public void onInterstitialClicked(MoPubInterstitial mopubInterstitial) {

                    }
                });

                // Same ad-turn rule as in perfundoiPopUp: an ad that is due but not ready resets
                // the counter, and the screen leaves at once.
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
     * Closes the dialog, saves the hearts for this level and returns to the level list.
     */
    private void goBack(final AlertDialog exitDialog){
        exitDialog.dismiss();
        diamonds_shared.edit().putInt("hearts_finished_"+shared_level.getString("niveli_id", "null"), numberOfHeartsFinished).apply();

        SharedPreferences sharedPref = getSharedPreferences("shared_level", Context.MODE_PRIVATE);
        Intent intent = new Intent(getApplicationContext(), Nivelet_Activity.class);
        intent.putExtra("Activity_string", sharedPref.getString("Activity_string", "null"));
        startActivity(intent);
        finish();
    }

    // MOPUB
    public void loadRewardedVideoAd() {
        MoPubRewardedAds.loadRewardedAd(getApplicationContext().getString(R.string.ad_rewarded_id));
    }

    /**
     * Shows the rewarded ad if one is loaded and reports whether it was. On every call it also
     * registers a new listener and keeps it in rewardedAdListener.
     */
    public boolean showAd() {

        boolean loaded = MoPubRewardedAds.hasRewardedAd(getApplicationContext().getString(R.string.ad_rewarded_id));
        if (loaded) {
            MoPubRewardedAds.showRewardedAd(getApplicationContext().getString(R.string.ad_rewarded_id));
        }
        MoPubRewardedAds.setRewardedAdListener(rewardedAdListener = new MoPubRewardedAdListener() {
            @Override
            public void onRewardedAdLoadSuccess(@NonNull String adUnitId) {
                // video is set only once showVideoPopup has run, which is why the null checks are
                // needed.
                if(video != null) {
                    final Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.kosherja_bounce);
                    video.startAnimation(animation);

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
            public void onRewardedAdShowError(@NonNull String adUnitId, @NonNull MoPubErrorCode errorCode) {

            }

            @Override
            public void onRewardedAdClicked(@NonNull String adUnitId) {

            }

            @Override
            public void onRewardedAdClosed(@NonNull String adUnitId) {

                if(video != null) {
                    video.setEnabled(false);
                    video.setAlpha(0.4f);
                    loadRewardedVideoAd();
                }
            }

            @Override
            public void onRewardedAdCompleted(@NonNull Set<String> adUnitIds, @NonNull MoPubReward reward) {
                // The reward sets hearts to exactly 1, whatever the previous value was.
                diamonds_shared.edit().putInt("diamonds", 1).apply();
                setUpLives(1);
                videoPopUp.dismiss();

                // Reusing this screen's intent restarts the same test with the same extras.
                Intent intent = getIntent();
                startActivity(intent);
                finish();
            }
        });
        return loaded;
    }


    // Disable all answer buttons briefly
    public void not_clickableView() {
        disableEnableControls(false, hapsira_karakterece_shtypur);
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                    for (int i = 0; i < relativi_kryesor.getChildCount(); i++) {
                        disableEnableControls(true, hapsira_karakterece_shtypur);
                    }
            }
        }, 500);
    }

    /**
     * Walks the view tree depth-first and applies the enabled state to each child, including
     * nested groups.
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
