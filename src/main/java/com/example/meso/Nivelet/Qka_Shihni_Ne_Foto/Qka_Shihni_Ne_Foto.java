/*
 * Runs one picture question of a level. It reads the remaining questions from the intent as a JSON
 * array, shows the picture for the question at randomIndex, spreads its correct and wrong answers
 * over three shuffled buttons, and judges a tap by the tag each button carries. A stored diamond
 * count drives three heart icons: each wrong answer costs one, and below one a rewarded-video
 * popup offers to refill to one. After each answer the array, minus any solved question, goes to
 * the activity class named by the next question's "klasa" field, and the progress bar width is
 * carried forward. When the last question is solved, a level-end popup writes results to shared
 * preferences and returns to Nivelet_Activity, showing a MoPub interstitial first when
 * PopUpCounter reports ready.
 */
package com.example.meso.Nivelet.Qka_Shihni_Ne_Foto;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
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

public class Qka_Shihni_Ne_Foto extends AppCompatActivity {

    /**
     * Questions still to answer in this level; a solved one is removed before the array is passed
     * on, so its length counts what is left.
     */
    private JSONArray testet;
    private JSONObject testi;
    private ImageView foto, heartOne, heartTwo, heartThree;
    private ArrayList<String> pergjigjet;
    /**
     * Text of the correct answer, compared with equals against each button's text to decide which
     * button gets the "sakte" tag.
     */
    private String pergjigjaSakte;
    private MoPubRewardedAdListener rewardedAdListener;
    private MoPubInterstitial mInterstitialAd;
    private Button pergjigja1, pergjigja2, pergjigja3, video;
    /**
     * randomIndex selects the current question in testet. progressWidth is the bar width in pixels
     * on entry, and progresToAdd is the growth to animate. totalTestet is the level's question
     * count and the divisor of each progress step.
     */
    private int randomIndex, progressWidth, progresToAdd, totalTestet;
    private Class className;
    private FrameLayout foto1, progresBar;
    private SharedPreferences shared_level, diamonds_shared;
    private TextView diamonds;
    /**
     * Screen width in pixels, filled by getScreenWidth and used by goToNextTest to size one
     * progress step.
     */
    private int width=0;
    private float px;
    /**
     * Kept as a field so the rewarded listener's onRewardedAdCompleted can dismiss it.
     */
    PopupWindow videoPopUp;
    MoPubView banner;
    RelativeLayout relativi_kryesor;
    Animation fadeAnim, anim_sound_icon;
    MediaPlayer click_inapp, incorrect_inapp, correct_inapp;
    /**
     * Set 1200 ms after an answer tap; from then on testoNeseEshteEsakte ignores taps.
     */
    Boolean finish_test=false;
    /**
     * Mirrors the hearts setUpLives last drew. It is saved under hearts_finished_<niveli_id> when
     * leaving through endTest, goBack or the video popup's back button.
     */
    private int numberOfHeartsFinished=0;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test_qka_shihni_ne_foto);
        shared_level = getSharedPreferences("shared_level", MODE_PRIVATE);
        createBanner();
        // Order matters here: setProgres reads progressWidth and progresToAdd, and
        // get_data_from_json reads testet and randomIndex, so the intent must be read first.
        getIntentVariables();
        setProgres();
        getScreenWidth();
        get_data_from_json();
        // Needs the answer list that get_data_from_json has just filled and shuffled.
        krijoButonatDheFoton();
        relativi_kryesor = findViewById(R.id.relativi_kryesor);
        heartOne = findViewById(R.id.heart_1);
        heartTwo = findViewById(R.id.heart_2);
        heartThree = findViewById(R.id.heart_3);
        fadeAnim = AnimationUtils.loadAnimation(this, R.anim.fade_activity);
        relativi_kryesor.startAnimation(fadeAnim);
        anim_sound_icon = AnimationUtils.loadAnimation(this, R.anim.sound_icon_animation);
        diamonds_shared = getSharedPreferences("diamonds_shared", MODE_PRIVATE);
        int diamonds = diamonds_shared.getInt("diamonds", 0);
        // The hearts must be looked up before this call. A diamond count never stored reads as 0,
        // so all three hearts show as used.
        setUpLives(diamonds);
        click_inapp = MediaPlayer.create(this, R.raw.button_click_inapp);
        correct_inapp = MediaPlayer.create(this, R.raw.button_correct_inapp);
        incorrect_inapp = MediaPlayer.create(this, R.raw.button_incorrect_inapp);
        // The rewarded ad is requested up front so it may be ready by the time the lives run out;
        // the interstitial is loaded for the exit and level-end paths.
        loadRewardedVideoAd();
        loadPopUpAds();
    }

    private void loadPopUpAds() {
        Activity activity = this;
        mInterstitialAd = new MoPubInterstitial(activity, getString(R.string.popup_id));
        mInterstitialAd.load();

    }

    private void createBanner() {
        banner = findViewById(R.id.banner);
        // MoPub needs the SDK initialized before ads load, so the banner is configured and loaded
        // only in the listener's onInitializationFinished.
        MoPub.initializeSdk(this, new SdkConfiguration.Builder(getApplicationContext().getString(R.string.banner_id)).build(), initSdkListener());


    }

    private SdkInitializationListener initSdkListener()
    {
        return new SdkInitializationListener()
        {
            @Override
            public void onInitializationFinished(){
                banner.setAdUnitId(getApplicationContext().getString(R.string.banner_id));
                banner.setAdSize(MoPubView.MoPubAdSize.HEIGHT_50);
                banner.loadAd();
            }
        };
    }


    private void setUpLives(int diamonds)
    {
        // Only the values 3, 2, 1 and 0 are handled. Any other count, for example -1 after a wrong
        // answer at 0, leaves the icons and numberOfHeartsFinished as they were. For 2, the first
        // heart shows as used and the other two stay full.
        switch (diamonds)
        {
            case 3:
                heartOne.setImageResource(R.drawable.aaa_life);
                heartTwo.setImageResource(R.drawable.aaa_life);
                heartThree.setImageResource(R.drawable.aaa_life);
                numberOfHeartsFinished=3;
                break;
            case 2:
                heartOne.setImageResource(R.drawable.aaa_life_used);
                heartTwo.setImageResource(R.drawable.aaa_life);
                heartThree.setImageResource(R.drawable.aaa_life);
                numberOfHeartsFinished=2;
                break;
            case 1:
                heartOne.setImageResource(R.drawable.aaa_life_used);
                heartTwo.setImageResource(R.drawable.aaa_life_used);
                heartThree.setImageResource(R.drawable.aaa_life);
                numberOfHeartsFinished=1;
                break;
            case 0:
                heartOne.setImageResource(R.drawable.aaa_life_used);
                heartTwo.setImageResource(R.drawable.aaa_life_used);
                heartThree.setImageResource(R.drawable.aaa_life_used);
                numberOfHeartsFinished=0;
                break;
        }
    }

    //Function to convert dp into normal pixels
    public int dpToPx(int dp) {

        // Converts with the screen density; for example 83 dp at density 3 gives 249 px, and the
        // cast to int drops any fraction.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    public void setProgres(){
        // The bar first gets the width it had on the previous screen, so the question appears to
        // continue the same bar.
        progresBar = findViewById(R.id.progressBar);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        params.width=progressWidth;
        progresBar.setLayoutParams(params);
        final AnimateProgress anim = new AnimateProgress(progresBar);
        Handler handler = new Handler();
        // After 200 ms, AnimateProgress is asked to go from the carried width to that width plus
        // progresToAdd; progresToAdd is 0 after a wrong answer, so the bar does not move then.
        handler.postDelayed(new Runnable() {
            public void run() {
                anim.setProgres(progressWidth,progressWidth+progresToAdd);
            }
        }, 200);
    }

    //Function to get data passed from intent
    public void getIntentVariables(){
        Intent intent = getIntent();
        try {
            // If the extra is not valid JSON, this is only logged and testet stays null; a
            // missing extra throws NullPointerException.
            testet = new JSONArray(intent.getStringExtra("Testet"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Missing extras default to 0, so a first launch without them shows question 0 with an
        // empty bar.
        randomIndex = intent.getIntExtra("randomIndex", 0);
        progressWidth = intent.getIntExtra("progressWidth", 0);
        progresToAdd = intent.getIntExtra("progresToAdd", 0);
        totalTestet = intent.getIntExtra("totalTestet", 0);
    }


    public void getScreenWidth(){
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Only the width in pixels is needed here; goToNextTest subtracts 83 dp from it to get the
        // track length.
        width = displayMetrics.widthPixels;
        px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
    }

    // Finds the three answer buttons and sets their text and tag
    public void krijoButonatDheFoton(){
        pergjigja1 = findViewById(R.id.qka_gjendet_ne_foto_button1);
        pergjigja2 = findViewById(R.id.qka_gjendet_ne_foto_button2);
        pergjigja3 = findViewById(R.id.qka_gjendet_ne_foto_button3);
        // The shuffled list needs at least three entries, or get throws IndexOutOfBoundsException;
        // entries past the third are not shown.
        pergjigja1.setText(pergjigjet.get(0));
        pergjigja2.setText(pergjigjet.get(1));
        pergjigja3.setText(pergjigjet.get(2));

        // Tags are set by string equality, so a wrong answer whose text equals the correct one
        // would also be tagged "sakte".
        pergjigja1.setTag(pergjigjet.get(0).equals(pergjigjaSakte) ? "sakte" : "pasakte");
        pergjigja2.setTag(pergjigjet.get(1).equals(pergjigjaSakte) ? "sakte" : "pasakte");
        pergjigja3.setTag(pergjigjet.get(2).equals(pergjigjaSakte) ? "sakte" : "pasakte");
    }

    //OnClick Listener for first button
    public void butoni1Click(View view){
        testoNeseEshteEsakte(view);
    }
    //OnClick Listener for second button
    public void butoni2Click(View view){
        testoNeseEshteEsakte(view);
    }
    //OnClick Listener for third button
    public void butoni3Click(View view){
        testoNeseEshteEsakte(view);
    }

    //Function to check which button is right (by using the tag associated with each button)
    public void testoNeseEshteEsakte(final View v){

        // After the result popup has been scheduled, taps do nothing until the next screen starts.
        if (finish_test)
        {
        }
        else
        {
            final Handler handler = new Handler();
            Button button = (Button) v;
            // Disabling all three buttons at once keeps a second tap from starting another timer
            // during the 700 ms wait; they are never re-enabled on this screen.
            button.startAnimation(anim_sound_icon);
            button.setBackgroundResource(R.drawable.aaa_pergjigja_waiting);
            button.setTextColor(Color.WHITE);
            pergjigja1.setEnabled(false);
            pergjigja2.setEnabled(false);
            pergjigja3.setEnabled(false);

            // Timeline of one tap: the waiting style at once, the correct or incorrect style and
            // sound at 700 ms, then showPopup at 1200 ms.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Button button = (Button) v;

                    // The tag set in krijoButonatDheFoton decides the result, not the button's
                    // position or text.
                    if (button.getTag().equals("sakte")){
                        correct_inapp.start();
                        button.setBackgroundResource(R.drawable.aaa_pergjigja_e_sakte);
                        final Handler handler1 = new Handler();
                        handler1.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                showPopup(true);
                                // Set only once the popup is up, so the whole 1200 ms of the
                                // answer sequence runs before taps are shut off.
                                finish_test=true;
                            }
                        }, 500);
                    }else{
                        incorrect_inapp.start();
                        button.setBackgroundResource(R.drawable.aaa_pergjigja_e_pasakte);
                        final Handler handler1 = new Handler();
                        handler1.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                showPopup(false);
                                finish_test=true;
                            }
                        }, 500);
                    }
                }
            }, 700);
        }

    }

    //Function to get data for the current test from the JSON tests
    public void get_data_from_json(){
        pergjigjet = new ArrayList<>();
        pergjigjet  = new ArrayList<>();
        foto = findViewById(R.id.qka_gjendet_ne_foto_img);
        try {
            // An index beyond the array throws JSONException, which is only logged; the answer
            // list then stays empty and krijoButonatDheFoton fails on it.
            JSONObject testiCurrent = testet.getJSONObject(randomIndex);

            JSONArray pergjigjete = testiCurrent.getJSONArray("pergjigjja_e_sakte");
            JSONArray pergjigja_e_pasakte = testiCurrent.getJSONArray("pergjigjja_e_pasakt");
            // The correct answer is stored as a one-element array; cutting two characters from
            // each end of its JSON text strips the brackets and quotes, so ["cat"] gives cat.
            pergjigjaSakte = pergjigjete.toString().substring(2, pergjigjete.toString().length() - 2);

            // The correct answer goes in first and the wrong ones after it; the shuffle at the end
            // mixes their order.
            pergjigjet.add(pergjigjaSakte);
            for(int i= 0;i<pergjigja_e_pasakte.length();i++){
                pergjigjet.add(pergjigja_e_pasakte.get(i).toString());
            }

            JSONArray fotoJSON =  testiCurrent.getJSONArray("foto_sakt");
            // Same bracket-and-quote strip as for the answer. The result names a drawable resource
            // looked up by name in this package; an unknown name gives id 0, and getDrawable then
            // throws Resources.NotFoundException, which this catch does not handle.
            String fotoSakte = fotoJSON.toString().substring(2, fotoJSON.toString().length() - 2);
            int fotoID = getResources().getIdentifier("@drawable/" + fotoSakte, null, getPackageName());
            Drawable foto1 = getResources().getDrawable(fotoID) ;
            foto.setImageDrawable(foto1);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Shuffling after the try means even a partly filled list is mixed.
        Collections.shuffle(pergjigjet);
    }


    //Function to go to the next test and every test has the same intent extras
    public void goToNextTest(boolean isTestSolved){
        // One question left: a solve ends the level, while a miss restarts this activity with the
        // same question.
        if (testet.length() == 1){
            if (isTestSolved){

                // The current measured width becomes the start point, so the final step grows from
                // where the bar is now.
                progressWidth = progresBar.getMeasuredWidth();
                // One step is the track length divided by the question count with integer
                // division. For example, 1080 px wide at density 3 gives (1080 - 249) / 5 = 166
                // px; a totalTestet of 0 throws ArithmeticException.
                progresToAdd  = (width - dpToPx(83)) / totalTestet;

                setProgres();
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Waits 500 ms so the bar animation scheduled by setProgres has started
                        // before the level-end popup covers it.
                        perfundoiPopUp();
                    }
                }, 500);
            }else{
                progresToAdd = 0;
                // Relaunches this same class with the unchanged array and index, so the missed
                // question comes back.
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
            progresToAdd = 0;

            if (isTestSolved){
                // Only a solved question leaves the array; a missed one stays and can be drawn
                // again.
                testet.remove(randomIndex);
                progresToAdd  = (width - dpToPx(83)) / totalTestet;
            }

            Random random = new Random();
            int bound = testet.length();
            // With one question left the index is 0, because Random.nextInt would be pointless for
            // a bound of 1.
            randomIndex = 0;
            if (bound > 1){
                randomIndex = random.nextInt(bound);
            }

            try {
                testi = testet.getJSONObject(randomIndex);
                // The next screen's class is built from the path string plus the question's klasa
                // value used twice, as package and class name. If the class or field is missing,
                // the exception is only logged and this screen stays open.
                className = Class.forName(getString(R.string.path_app_name) + testi.getString("klasa") + "." + testi.getString("klasa"));
                Intent intent = new Intent(getApplicationContext(), className);
                intent.putExtra("Testet", testet.toString());
                intent.putExtra("randomIndex", randomIndex);
                // The measured width is sent as the next screen's starting width, so each screen's
                // bar continues from the last one.
                intent.putExtra("progressWidth", progresBar.getMeasuredWidth());
                intent.putExtra("progresToAdd", progresToAdd);
                intent.putExtra("totalTestet", totalTestet);
                // finish comes before startActivity so this question does not remain in the back
                // stack.
                finish();
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    //Function to showPopup when user finishes a level
    private void perfundoiPopUp(){
        final DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        final Animation animShow = AnimationUtils.loadAnimation(this,  R.anim.correct_incorrect_anim);

        final SharedPreferences.Editor shared_toolbar_edit = getSharedPreferences("toolbar_memory", MODE_PRIVATE).edit();
        final SharedPreferences shared_toolbar = getSharedPreferences("toolbar_memory", MODE_PRIVATE);
        final SharedPreferences.Editor shared_level_edit = getSharedPreferences("shared_level", MODE_PRIVATE).edit();

        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;

        LayoutInflater layoutInflaterAndroid = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View popUpView = layoutInflaterAndroid.inflate(R.layout.fundi_i_nivelit_popup, findViewById(R.id.container));

        RelativeLayout mjaltaContainer = popUpView.findViewById(R.id.mjaltaContainer);

        Button perfundoj = popUpView.findViewById(R.id.perfundoj);

        final PopupWindow popUp = new PopupWindow(popUpView, width, height, true);
        popUp.showAtLocation(relativi_kryesor, Gravity.CENTER, 20, 20);

        // Without a stored niveli_id, the reward container is hidden, matching endTest, which then
        // skips the reward updates.
        if (shared_level.getString("niveli_id", "null").equalsIgnoreCase("null")){
            mjaltaContainer.setVisibility(View.INVISIBLE);
        }

        final PopUpCounter popUpCounter=new PopUpCounter(this);

        // A fresh load is requested and the listener is attached here, so a shown interstitial
        // leads to endTest only after it is dismissed.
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
                endTest(popUp,shared_toolbar_edit,shared_toolbar,shared_level_edit,shared_level);
            }
        });

        perfundoj.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled at once so repeated taps cannot show the ad or call endTest twice.
                perfundoj.setEnabled(false);
                // Three outcomes: counter ready and ad ready shows the ad, with endTest run on
                // dismissal; counter ready but no ad resets the counter and ends now; counter not
                // ready ends now.
                if (popUpCounter.isReadyToShow()){
                    if (mInterstitialAd.isReady()) {

                        mInterstitialAd.show();
                    }else {
                        popUpCounter.resetCounter();
                        endTest(popUp, shared_toolbar_edit, shared_toolbar, shared_level_edit, shared_level);
                    }
                }else {
                    endTest(popUp, shared_toolbar_edit, shared_toolbar, shared_level_edit,shared_level);
                }
            }
        });
    }

    private void endTest(PopupWindow popUp, SharedPreferences.Editor shared_toolbar_edit,
                         SharedPreferences shared_toolbar, SharedPreferences.Editor shared_level_edit,
                         SharedPreferences shared_level) {
        popUp.dismiss();
        // The key uses niveli_id even when it is absent, giving hearts_finished_null in that case.
        diamonds_shared.edit().putInt("hearts_finished_"+shared_level.getString("niveli_id", "null"), numberOfHeartsFinished).apply();
        if (!shared_level.getString("niveli_id", "null").equalsIgnoreCase("null")){
            // Marks this level as not ready under a key joining niveli_id and Activity_string.
            shared_level_edit.putBoolean("isReady_" + shared_level.getString("niveli_id", "null") + shared_level.getString("Activity_string", "null"), false);
            // Both counters are keyed by the lowercased Activity_string. mjalta starts from 3 and
            // copeza from 1 when never stored, so the first completion writes 4 and 2.
            shared_toolbar_edit.putInt("mjalta_" + shared_level.getString("Activity_string", "null").toLowerCase(), shared_toolbar.getInt("mjalta_" + shared_level.getString("Activity_string", "null").toLowerCase(), 3) + 1);
            shared_toolbar_edit.putInt("copeza_" + shared_level.getString("Activity_string", "null").toLowerCase(), shared_toolbar.getInt("copeza_" + shared_level.getString("Activity_string", "null").toLowerCase(), 1) + 1);
        }
        // Both editors are applied even when no level id was found; applying an editor with no
        // changes writes nothing.
        shared_level_edit.apply();
        shared_toolbar_edit.apply();
        Intent intent = new Intent(getApplicationContext(), Nivelet_Activity.class);
        // Activity_string is passed on so Nivelet_Activity can reopen the same group of levels.
        intent.putExtra("Activity_string", shared_level.getString("Activity_string", "null"));
        startActivity(intent);
        finish();
    }

    //Function to show popup for correct or incorrect answer
    private void showPopup(final boolean isTestCorrect){
        final DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        Animation animShow = AnimationUtils.loadAnimation(this,  R.anim.correct_incorrect_anim);


        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;

        LayoutInflater layoutInflaterAndroid = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popUpView = layoutInflaterAndroid.inflate(R.layout.correct_incorrect_popup, findViewById(R.id.correctImg));

        final RelativeLayout imgContainer = popUpView.findViewById(R.id.correctImg);
        ImageView img = popUpView.findViewById(R.id.img);
        TextView saktPaSakte = popUpView.findViewById(R.id.saktPaSakte);

        final PopupWindow popUp = new PopupWindow(popUpView, width, height, true);
        popUp.showAtLocation(relativi_kryesor, Gravity.CENTER, 20, 20);
        // A correct answer leaves the diamond count untouched; only the wrong branch below spends
        // one.
        int diamonds = diamonds_shared.getInt("diamonds", 0);
        if(!isTestCorrect){
            img.setImageResource(R.drawable.aaa_incorrect_icon);
            imgContainer.setBackgroundResource(R.drawable.aaa_incorrect_bg_color);
            saktPaSakte.setText(getString(R.string.fjala_gabim));
            saktPaSakte.setTextColor(Color.parseColor("#7A0909"));
            // The new count is saved and drawn at once. For example, 2 becomes 1, setUpLives(1)
            // leaves only the third heart full, and numberOfHeartsFinished becomes 1.
            diamonds = diamonds - 1;
            diamonds_shared.edit().putInt("diamonds", diamonds).apply();
            setUpLives(diamonds);
        }

        imgContainer.startAnimation(animShow);

        final Animation animHide = AnimationUtils.loadAnimation(this,  R.anim.correct_incorrect_hide);
        final Handler handler1 = new Handler();
        // The hide animation starts 300 ms before the dismiss at 2300 ms so the image slides out
        // before the popup closes.
        handler1.postDelayed(new Runnable() {
            @Override
            public void run() {
                imgContainer.startAnimation(animHide);

            }
        }, 2000);

        // Dismisses at 2300 ms, just after the hide animation has had its time.
        final Handler handler2 = new Handler();
        handler2.postDelayed(new Runnable() {
            @Override
            public void run() {
                popUp.dismiss();
            }
        }, 2300);

        // The choice uses the count after any spend, so a correct answer made with 0 diamonds also
        // leads to the video popup. The 3000 ms delay runs the next step after the popup is gone.
        if(diamonds < 1){
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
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
                    goToNextTest(isTestCorrect);
                }
            }, 3000);
        }
    }

    private void showVideoPopup() {
        final DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;


        LayoutInflater layoutInflaterAndroid = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popUpView = layoutInflaterAndroid.inflate(R.layout.play_rewarded_popup, findViewById(R.id.relativi));

        video = popUpView.findViewById(R.id.video_button);
        Button backButton = popUpView.findViewById(R.id.back_button);

        // rewardedAdListener is set only inside showAd, so a non-null value means a video was
        // already offered on this screen. The button then starts dimmed and disabled until the
        // listener's onRewardedAdLoadSuccess re-enables it.
        if (rewardedAdListener!=null)
        {
            video.setEnabled(false);
            video.setAlpha(0.4f);
            loadRewardedVideoAd();
        }
        else
        {
            Animation anim = AnimationUtils.loadAnimation(this, R.anim.kosherja_bounce);
            video.startAnimation(anim);
            video.setAlpha(1);
            video.setEnabled(true);
        }

        // Stored in the field so a completed video can close it from the listener.
        videoPopUp = new PopupWindow(popUpView, width, height, true);
        videoPopUp.showAtLocation(relativi_kryesor, Gravity.CENTER, 20, 20);
        video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.clearAnimation();
                // When no ad is ready, showAd returns false; the user is told and another load is
                // started for a later tap.
                if(!showAd()){
                    Toast.makeText(getApplicationContext(), getString(R.string.video_not_loaded), Toast.LENGTH_SHORT).show();
                    loadRewardedVideoAd();
                }
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves the hearts before leaving, so the level list can read how many were left.
                diamonds_shared.edit().putInt("hearts_finished_"+shared_level.getString("niveli_id", "null"), numberOfHeartsFinished).apply();
                click_inapp.start();
                videoPopUp.dismiss();
                // A fresh read of the same preferences file as the field, used only for
                // Activity_string.
                SharedPreferences shared_level = getSharedPreferences("shared_level", MODE_PRIVATE);
                Intent intent = new Intent(getApplicationContext(),Nivelet_Activity.class);
                intent.putExtra("Activity_string", shared_level.getString("Activity_string", "null"));
                startActivity(intent);
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back goes through the same confirm dialog as the on-screen exit button instead of
        // closing at once.
        exit_test();
    }

    public void exit_test_onclick(View view){
        click_inapp.start();

        exit_test();}

    public void exit_test(){

        LayoutInflater li = LayoutInflater.from(this);
        // Inflated with a null parent because AlertDialog.setView attaches the view itself.
        View exitDialogView = li.inflate(R.layout.close_level,null);

        final AlertDialog exitDialog = new AlertDialog.Builder(this).create();
        exitDialog.setView(exitDialogView);

        Button i_sigurt = exitDialogView.findViewById(R.id.yes);
        Button jo = exitDialogView.findViewById(R.id.no);

        i_sigurt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                click_inapp.start();
                final PopUpCounter popUpCounter=new PopUpCounter(Qka_Shihni_Ne_Foto.this);
                // Same ad rule as the level-end popup: the listener leads to goBack after the ad
                // is dismissed, so the user leaves the screen only once.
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
                    if (mInterstitialAd.isReady()) {

                        mInterstitialAd.show();
                    }else {
                        popUpCounter.resetCounter();
                        goBack(exitDialog);
                    }
                }else {
                    goBack(exitDialog);
                }
            }
        });

        jo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                click_inapp.start();
                exitDialog.dismiss();
            }
        });
        exitDialog.show();
    }

    private void goBack(AlertDialog exitDialog) {
        // Hearts are saved first, so leaving mid-level still records what was left.
        diamonds_shared.edit().putInt("hearts_finished_"+shared_level.getString("niveli_id", "null"), numberOfHeartsFinished).apply();
        exitDialog.dismiss();
        SharedPreferences shared_level = getSharedPreferences("shared_level", MODE_PRIVATE);
        Intent intent = new Intent(getApplicationContext(),Nivelet_Activity.class);
        intent.putExtra("Activity_string", shared_level.getString("Activity_string", "null"));
        startActivity(intent);
        finish();
    }

    public void loadRewardedVideoAd()
    {
        // Requests an ad for the rewarded unit; whether it is ready is checked later by showAd
        // through hasRewardedAd.
        MoPubRewardedAds.loadRewardedAd(getApplicationContext().getString(R.string.ad_rewarded_id));
    }

    public boolean showAd()
    {

        // The ad is shown only if it is already loaded, but the listener below is registered on
        // both paths, so later load and close events still reach this screen.
        boolean loaded = MoPubRewardedAds.hasRewardedAd(getApplicationContext().getString(R.string.ad_rewarded_id));
        if (loaded) {
            MoPubRewardedAds.showRewardedAd(getApplicationContext().getString(R.string.ad_rewarded_id));
        }
        MoPubRewardedAds.setRewardedAdListener(rewardedAdListener  = new MoPubRewardedAdListener() {
            @Override
            public void onRewardedAdLoadSuccess(String adUnitId) {
                // video is null until showVideoPopup has inflated the popup, so the load callback
                // only updates the button once it exists.
                if (video!=null)
                {
                    Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.kosherja_bounce);
                    video.startAnimation(anim);
                    video.setAlpha(1);
                    video.setEnabled(true);
                }
            }
            @Override
            public void onRewardedAdLoadFailure(String adUnitId, MoPubErrorCode errorCode) {}
            @Override
            public void onRewardedAdStarted(String adUnitId) {}

            @Override
            public void onRewardedAdShowError(String adUnitId, MoPubErrorCode errorCode) {}
            @Override
            public void onRewardedAdClicked(String adUnitId) {}
            @Override
            public void onRewardedAdClosed(String adUnitId) {
                // A closed ad cannot be shown again, so the button is dimmed and a new load is
                // started.
                if (video!=null)
                {
                    video.setEnabled(false);
                    video.setAlpha(0.4f);
                    loadRewardedVideoAd();
                }
            }
            @Override
            public void onRewardedAdCompleted(@NonNull Set<String> adUnitIds, @NonNull MoPubReward reward) {
                // A finished video restores exactly one diamond, whatever the count was before.
                diamonds_shared.edit().putInt("diamonds", 1).apply();
                setUpLives(1);
                videoPopUp.dismiss();
                // Restarting with this screen's own intent replays the same extras, so the same
                // question returns with the same progress.
                Intent intent = getIntent();
                startActivity(intent);
                finish();
            }
        });
        return loaded;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The players were created in onCreate and hold native resources until release.
        click_inapp.release();
        correct_inapp.release();
        incorrect_inapp.release();
        // The banner and interstitial are destroyed with the activity so they stop loading and
        // calling back into it.
        banner.destroy();
        mInterstitialAd.destroy();
        // The listener that showAd registered would keep this screen.
        if (rewardedAdListener != null) {
            MoPubRewardedAds.setRewardedAdListener(null);
        }
    }
}
