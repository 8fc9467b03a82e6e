/*
 * A fill-in-the-gap exercise screen. onCreate reads the test list and progress values from the
 * launching Intent and takes the sentence, the correct word and the distractor words of the
 * selected entry. It lays them out as two groups of TextViews: the sentence with one blank, and a
 * shuffled bank of words that can be dragged. ChoiceTouchListener moves a bank word with the
 * finger and, on release, checks its position and tag against the blank. A match redraws both
 * groups with the answer highlighted, while a miss spends one count_flower. showPopup then reports
 * the result and either offers a MoPub rewarded video (no diamonds left) or lets goToNextTest
 * start the next test Activity.
 */
package com.example.meso.Nivelet.Vendos_Fjalen_Ne_Vendin_E_Duhur;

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
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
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

public class Vendos_Fjalen_Ne_Vendin_E_Duhur extends AppCompatActivity {
    /**
     * Remaining tests, passed between screens as the "Testet" string extra; goToNextTest removes
     * solved entries and forwards the rest.
     */
    private JSONArray testet;
    /**
     * Index into testet of the entry shown here; get_data_from_json reads it, and a retry forwards
     * it unchanged.
     */
    private int randomIndex;
    private ImageView heartOne, heartTwo, heartThree;
    /**
     * Resolved by Class.forName in goToNextTest from the next entry's "klasa" value.
     */
    private Class className;
    private JSONObject testi;
    /**
     * Bar width in pixels as this screen received it; setProgres animates from here to
     * progressWidth + progresToAdd.
     */
    private int progressWidth;
    private int progresToAdd;
    private FrameLayout progresBar;
    private int totalTestet;
    /**
     * Screen width in pixels set by getWidth; both row wrapping in krijoButonat and the progress
     * step in goToNextTest use it.
     */
    private int width;
    /**
     * fjaliaEkrijuar holds the sentence tokens; mainRelative holds the word bank and, after every
     * rebuild, fjaliaEkrijuar again.
     */
    private RelativeLayout fjalitContainer, fjaliaEkrijuar, mainRelative;
    private WindowManager windowManager;
    /**
     * The blank TextView in the sentence, set by krijoButonat while unsolved and used by ACTION_UP
     * as the drop target.
     */
    private TextView fjala;
    /**
     * fjalaEsakteEndare is the sentence split on spaces; kompletFjalia is the shuffled bank of
     * distractors plus the correct word.
     */
    private String[] fjalaEsakteEndare, kompletFjalia;
    /**
     * Filled from the JSON entry by get_data_from_json; they stay empty if parsing fails before
     * they are set.
     */
    String fjalia = "", fjalaEsakte = "", fjalet = "";
    private float px;
    private int dpTopX;
    /**
     * Running margins that krijoButonat uses to flow TextViews into rows; the bank call starts
     * from the topM the sentence call left behind.
     */
    private int leftM = 0, topM = 0;
    /**
     * Offset between the finger and the dragged view's margins, captured on ACTION_DOWN and shared
     * by every bank word.
     */
    private int xDelta, yDelta;
    private Button video;
    private ImageView flower_icon;
    /**
     * Tries left for this test, read from the entry's "count_flower"; every missed drop decrements
     * it, and it selects drawable aaa_flower_<count_flower>.
     */
    private int count_flower = 0;
    private Animation click_image, anim_sound_icon;
    RelativeLayout relativi_kryesor;
    private Animation fadeAnim;
    /**
     * Stays null until showAd registers a listener; showVideoPopup and onDestroy branch on it.
     */
    private MoPubRewardedAdListener rewardedAdListener;
    private TextView perkthimi_textview, diamonds;
    private Handler handler = new Handler();
    private SharedPreferences shared_level, diamonds_shared;
    MediaPlayer correct_inapp, incorrect_inapp, click_inapp;
    /**
     * Set true once the result popup appears; while it is true, krijoButonat returns without
     * drawing.
     */
    Boolean finish_test = false;
    MoPubView banner;
    private MoPubInterstitial mInterstitialAd;
    /**
     * Copy of the diamonds count (0 to 3) kept by setUpLives, saved under
     * "hearts_finished_<niveli_id>" whenever the screen is left.
     */
    private int numberOfHeartsFinished = 0;
    PopupWindow videoPopUp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test_vendos_ne_vendin_e_duhur);
        // Read later by endTest, showVideoPopup and goBack to build level-specific keys.
        shared_level = getSharedPreferences("shared_level", Context.MODE_PRIVATE);
        createBanner();
        // Must run before krijoButonat, which wraps rows against width; it also sets px as a side
        // effect.
        width = getWidth();
        // The order matters here: the Intent supplies testet and randomIndex, get_data_from_json
        // needs both, and setProgres needs progressWidth and progresToAdd from the same Intent.
        getIntentVariables();
        get_data_from_json();
        setProgres();
        anim_sound_icon = AnimationUtils.loadAnimation(this, R.anim.sound_icon_animation);
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        click_image = AnimationUtils.loadAnimation(this, R.anim.sound_icon_animation);
        fjalitContainer = findViewById(R.id.fjalitContainer);
        fjaliaEkrijuar = findViewById(R.id.fjaliaQeDoTeKrijohet);
        mainRelative = findViewById(R.id.mainRelative);
        heartOne = findViewById(R.id.heart_1);
        heartTwo = findViewById(R.id.heart_2);
        heartThree = findViewById(R.id.heart_3);

        // Splits and shuffles the strings that get_data_from_json filled, so it must come after it
        // and before the two krijoButonat calls.
        krijoArray();
        // The first call draws the sentence starting 5 dp from the top; the second draws the bank
        // 100 dp below the row where the sentence ended.
        krijoButonat(true, false);
        krijoButonat(false, false);
        relativi_kryesor = findViewById(R.id.relativi_kryesor);
        fadeAnim = AnimationUtils.loadAnimation(this,R.anim.fade_activity);
        diamonds_shared = getSharedPreferences("diamonds_shared", Context.MODE_PRIVATE);
        // A missing "diamonds" key gives 0, so all three hearts show as used.
        int numberOfDiamonds = diamonds_shared.getInt("diamonds", 0);
        setUpLives(numberOfDiamonds);

        relativi_kryesor.startAnimation(fadeAnim);
        flower_icon = findViewById(R.id.flower_icon);
        // The drawable name is built from count_flower; getIdentifier returns 0 if no drawable has
        // that name.
        int resID = getResources().getIdentifier("aaa_flower_"+count_flower , "drawable", getPackageName());
        flower_icon.setImageResource(resID);

        click_inapp = MediaPlayer.create(this, R.raw.button_click_inapp);
        correct_inapp = MediaPlayer.create(this, R.raw.button_correct_inapp);
        incorrect_inapp = MediaPlayer.create(this, R.raw.button_incorrect_inapp);

        // Preloads the rewarded video so that showAd can find one later.
        loadRewardedVideoAd();
        loadPopUpAds();
    }

    /**
     * Creates the single interstitial shared by the level-end and exit flows; each of those flows
     * sets its own listener before showing it.
     */
    private void loadPopUpAds() {
        mInterstitialAd = new MoPubInterstitial(this, getString(R.string.popup_id));

        mInterstitialAd.load();
    }

    /**
     * The banner is configured and loaded only after MoPub initialization finishes, through the
     * listener built by initSdkListener.
     */
    private void createBanner() {
        banner = findViewById(R.id.banner);
        MoPub.initializeSdk(this, new SdkConfiguration.Builder(getApplicationContext().getString(R.string.banner_id)).build(), initSdkListener());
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
     * Maps a diamonds count to the three heart images and fills them from the right: 2 shows heart
     * one used and hearts two and three full. Counts outside 0 to 3 match no case and leave both
     * the images and numberOfHeartsFinished unchanged.
     */
    private void setUpLives(int diamonds) {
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
     * Sets the bar to progressWidth at once, then after 200 ms AnimateProgress grows it to
     * progressWidth + progresToAdd. For example, 300 px plus a 40 px step animates from 300 to
     * 340; a step of 0 leaves the bar where it is.
     */
    public void setProgres(){
        progresBar = findViewById(R.id.progressBar);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.width = progressWidth;
        progresBar.setLayoutParams(params);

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
     * Missing int extras default to 0. A parse failure on "Testet" is only printed, and testet
     * then keeps whatever value it already had.
     */
    public void getIntentVariables(){
        Intent intent = getIntent();
        try {
            testet = new JSONArray(intent.getStringExtra("Testet"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        randomIndex = intent.getIntExtra("randomIndex", 0);
        progressWidth = intent.getIntExtra("progressWidth", 0);
        progresToAdd = intent.getIntExtra("progresToAdd", 0);
        totalTestet = intent.getIntExtra("totalTestet", 0);
    }

    /**
     * Besides returning widthPixels, it stores the same value in width and stores 20 dp converted
     * to pixels in px.
     */
    public int getWidth(){
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        width = metrics.widthPixels;
        px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
        return metrics.widthPixels;
    }

    /**
     * Returns dp as truncated pixels. For example, 5 dp at density 2.75
     * gives 13 px.
     */
    public int dpToPx(int dp){
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    /**
     * Splitting on single spaces means two spaces in a row yield an empty token, which then
     * becomes an empty TextView. Because fjalet always ends with the correct word, the shuffle is
     * what hides that word's position in the bank.
     */
    public void krijoArray(){
        fjalaEsakteEndare = fjalia.split(" ");
        String[] fjaletBankes = fjalet.split(" ");
        List<String> list = new ArrayList<>();
        Collections.addAll(list, fjaletBankes);
        Collections.shuffle(list);
        kompletFjalia = list.toArray(new String[list.size()]);
    }

    /**
     * krijoFjalen selects the sentence (true) or the bank (false); pergjigjaEsakte selects the
     * solved form. In the sentence, the token matching fjalaEsakte becomes the empty blank while
     * unsolved, and is drawn white on the answer background once solved. Bank words get a drag
     * listener only while unsolved.
     */
    public void krijoButonat(boolean krijoFjalen, boolean pergjigjaEsakte){
        if(finish_test){
            return;
        }
        leftM = 0;
        // Because the bank starts 100 dp below the row where the last sentence token was placed,
        // the sentence call has to run first.
        topM = krijoFjalen?dpToPx(5):topM+dpToPx(100);
        RelativeLayout.LayoutParams params = null;
        int count = krijoFjalen?fjalaEsakteEndare.length:kompletFjalia.length;
        int backgroundRes = krijoFjalen?R.drawable.aaa_krijo_fjaline_text_background:R.drawable.aaa_testet_button_white_background;
        for (int i=0; i<count; i++) {
            // These values only count on the sentence path, where they are converted to pixels;
            // the bank path replaces them with 5 dp and 10 dp.
            int paddingY = 2, paddingX = 3;
            params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            TextView button = new TextView(this);
            button.setBackgroundResource(backgroundRes);
            button.setTextColor(Color.BLACK);
            if(krijoFjalen) {
                button.setText(fjalaEsakteEndare[i] + " ");
                // Every sentence token carries the correct word's lower-cased tag, so whichever
                // token ends up as fjala, the tag test in ACTION_UP compares against the correct
                // word.
                button.setTag(fjalaEsakte.toLowerCase());
                paddingY = dpToPx(paddingY);
                paddingX = dpToPx(paddingX);
                if(!pergjigjaEsakte) {
                    // The match ignores case; if several tokens match, each one is blanked and
                    // fjala ends up as the last of them.
                    if(fjalaEsakteEndare[i].equalsIgnoreCase(fjalaEsakte)){
                        button.setText("");
                        paddingX = dpToPx(0);
                        paddingY = dpToPx(2);
                        fjala = button;
                    }
                } else {
                    if(fjalaEsakteEndare[i].equalsIgnoreCase(fjalaEsakte)){
                        button.setTextColor(Color.WHITE);
                        button.setBackgroundResource(R.drawable.aaa_pergjigja_e_sakte);
                    }
                }
            } else {
                button.setText(kompletFjalia[i]);
                // Lower-casing both this tag and the blank's tag makes the drop comparison ignore
                // case.
                button.setTag(kompletFjalia[i].toLowerCase());
                paddingY = dpToPx(5);
                paddingX = dpToPx(10);
                // In the solved form no touch listener is attached, so bank words can no longer be
                // dragged.
                if(pergjigjaEsakte && kompletFjalia[i].equalsIgnoreCase(fjalaEsakte)){
                    button.setTextColor(Color.BLACK);
                } else if(!pergjigjaEsakte){
                    setTouchListeners(button);
                }
            }
            button.setPadding(paddingX*2, paddingY*2, paddingX*2, paddingY*2);
            // measure(0, 0) measures with UNSPECIFIED in both directions, which gives the text's
            // natural size before the view is attached, and wrapping relies on it.
            button.measure(0, 0);
            int buttonWidth = button.getMeasuredWidth();
            // A new row starts when the space left (width minus 20 dp minus leftM) is not wider
            // than the word. Example: width 1080, 20 dp = 55 px at density 2.75, and leftM 900
            // leave 125 px, so a 130 px word moves to a new row. The row gap is the measured
            // height plus 5 px for sentence tokens or 25 px for bank words, in raw pixels.
            if(width - dpToPx(20) - leftM <= buttonWidth){
                leftM = 0;
                topM = topM + button.getMeasuredHeight() + (krijoFjalen?5:25);
            }

            params.leftMargin = leftM;
            params.topMargin = topM;

            button.setLayoutParams(params);
            // Sentence tokens advance by their width minus paddingX, so neighbours overlap
            // slightly; bank words advance by their width plus both paddings. Example at density
            // 2.75: a 200 px bank word with paddings 27 and 13 moves leftM on by 240.
            leftM = krijoFjalen?buttonWidth - paddingX + leftM:buttonWidth + paddingX + paddingY + leftM;
            if(krijoFjalen) {
                fjaliaEkrijuar.addView(button);
            } else{
                mainRelative.addView(button);
            }
        }
    }

    /**
     * Each bank word gets its own listener instance, but the drag offset lives in the shared
     * fields xDelta and yDelta.
     */
    public void setTouchListeners(final TextView fjalaBankes){
        fjalaBankes.setOnTouchListener(new ChoiceTouchListener());
    }

    /**
     * Reads the entry at randomIndex: the first element of "pyetja" is the sentence, of
     * "pergjigjja_e_sakte" the correct word, and of "pergjigjja_e_pasakt" the distractors. The
     * bank string is the distractors, a space, then the correct word. A JSONException stops the
     * remaining steps, so later fields keep their defaults. The local testi is separate from the
     * field of the same name.
     */
    public void get_data_from_json(){
        perkthimi_textview = findViewById(R.id.perkthimi_textview);
        try {
            JSONObject testi = testet.getJSONObject(randomIndex);
            JSONArray pyetja = testi.getJSONArray("pyetja");
            JSONArray pergjigjja_e_sakte = testi.getJSONArray("pergjigjja_e_sakte");
            JSONArray pergjigjja_e_pasakt = testi.getJSONArray("pergjigjja_e_pasakt");

            fjalia = pyetja.getString(0);
            fjalaEsakte = pergjigjja_e_sakte.getString(0);
            fjalet = pergjigjja_e_pasakt.getString(0) + " " + fjalaEsakte;
            count_flower = testi.getInt("count_flower");

            perkthimi_textview.setText(testi.getString("perkthimi"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * With one test left, a correct answer grows the bar by one step and opens perfundoiPopUp
     * after 500 ms. A wrong answer restarts this same Activity class with unchanged data and a
     * zero step. With more tests left, a correct answer removes the current entry, then a
     * remaining entry is picked and the Activity named by its "klasa" is started.
     */
    public void goToNextTest(boolean sakte){
        int testet_number = testet.length();
        if(testet_number == 1){
            if(sakte) {
                // The bar's current measured width becomes the starting point that setProgres
                // animates from.
                progressWidth = progresBar.getMeasuredWidth();
                // One step is (width − 83 dp) / totalTestet. Example: width 1080 and 83 dp = 228
                // px at density 2.75 with 10 tests give (1080 − 228) / 10 = 85 px.
                progresToAdd = (width - dpToPx(83)) / totalTestet;
                setProgres();
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        perfundoiPopUp();
                    }
                }, 500);
            } else {
                progresToAdd = 0;
                Intent intent = new Intent(getApplicationContext(), getClass());
                intent.putExtra("Testet", testet.toString());
                intent.putExtra("randomIndex", randomIndex);
                intent.putExtra("progressWidth", progresBar.getMeasuredWidth());
                intent.putExtra("progresToAdd", progresToAdd);
                intent.putExtra("totalTestet", totalTestet);
                // The new instance rebuilds everything from these extras, so all state that must
                // survive goes into the Intent.
                finish();
                startActivity(intent);
            }
        } else {
            if(sakte){
                // JSONArray.remove shifts the later entries down by one.
                testet.remove(randomIndex);
            }
            int index = 0;
            Random rnd = new Random();
            testet_number = testet.length();
            // With one entry left the index stays 0; otherwise nextInt picks from 0 to length − 1,
            // which after a wrong answer can be the same entry again.
            if(testet_number > 1){
                index = rnd.nextInt(testet_number);
            }
            randomIndex = index;
            progresToAdd = sakte?(width - dpToPx(83))/totalTestet:0;
            try {
                testi = testet.getJSONObject(index);
                // The class name is path_app_name + klasa + "." + klasa, so each test type sits in
                // a package named after its class, as this one does. Any failure here is only
                // printed, and this screen stays open.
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
     * Drags a bank word by changing its RelativeLayout margins and judges the drop on ACTION_UP.
     * Down and move events are always consumed; other actions return false.
     */
    private class ChoiceTouchListener implements View.OnTouchListener {
        public boolean onTouch(View view, MotionEvent event) {
            final int X = (int) event.getRawX();
            final int Y = (int) event.getRawY();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
                    // Storing the finger's offset from the margins lets the view move with the
                    // finger instead of jumping so its corner sits under it.
                    xDelta = X - lParams.leftMargin;
                    yDelta = Y - lParams.topMargin;
                    mainRelative.invalidate();
                    return true;
                case MotionEvent.ACTION_MOVE:
                    lParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
                    lParams.leftMargin = X - xDelta;
                    // On top of the stored offset, the word is placed 50 dp higher than the
                    // finger.
                    lParams.topMargin = Y - yDelta - dpToPx(50);
                    lParams.rightMargin = -250;
                    lParams.bottomMargin = -250;
                    view.setLayoutParams(lParams);
                    mainRelative.invalidate();
                    return true;
                case MotionEvent.ACTION_UP:
                    // Hit test in window pixels: the word's centre must lie between 20 px left and
                    // 50 px right of the blank's left edge, and within 50 px above or below its
                    // top edge. Example: blank at (300, 600) and a 120×60 word at (250, 580) give
                    // a centre of (310, 610), which passes both tests.
                    int widthBtn = view.getMeasuredWidth(), heightBtn = view.getMeasuredHeight();
                    int[] fjala_location = new int[2], view_location = new int[2];
                    fjala.getLocationInWindow(fjala_location);
                    view.getLocationInWindow(view_location);
                    if (view_location[0] + widthBtn / 2 >= fjala_location[0] - 20 && view_location[0] + widthBtn / 2 <= fjala_location[0] + 50) {
                        if (view_location[1] + heightBtn / 2 >= fjala_location[1] - 50 && view_location[1] + heightBtn / 2 <= fjala_location[1] + 50) {
                            // The right word on the blank plays the sound, rebuilds both groups in
                            // solved form, blocks input briefly and shows the success popup after
                            // 500 ms.
                            if (view.getTag().equals(fjala.getTag())) {
                                view.setVisibility(View.INVISIBLE);
                                correct_inapp.start();
                                // Clearing mainRelative also detaches fjaliaEkrijuar, so it is
                                // added back before krijoButonat refills it.
                                mainRelative.removeAllViewsInLayout();
                                fjaliaEkrijuar.removeAllViewsInLayout();
                                mainRelative.addView(fjaliaEkrijuar);
                                // These calls run before the delayed runnable sets finish_test, so
                                // they still draw; once it is set, later krijoButonat calls do
                                // nothing.
                                krijoButonat(true, true);
                                krijoButonat(false, true);
                                not_clickableView();
                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        showPopup(true);
                                        finish_test = true;
                                    }
                                }, 500);
                            } else {
                                // A wrong word dropped on the blank first rebuilds the unsolved
                                // layout, which puts the word back in the bank, and then spends
                                // one try.
                                incorrect_inapp.start();
                                mainRelative.removeAllViewsInLayout();
                                fjaliaEkrijuar.removeAllViewsInLayout();
                                mainRelative.addView(fjaliaEkrijuar);
                                krijoButonat(true, false);
                                krijoButonat(false, false);
                                not_clickableView();
                                --count_flower;
                                // At zero or fewer tries, the controls under fjalitContainer are
                                // disabled and the failure popup follows in 500 ms; otherwise the
                                // flower icon animates and shows the new count.
                                if(count_flower <= 0){
                                    disableEnableControls(false, fjalitContainer);
                                    int resID = getResources().getIdentifier("aaa_flower_0" , "drawable", getPackageName());
                                    flower_icon.setImageResource(resID);
                                    new Handler().postDelayed(new Runnable() {
                                        public void run() {
                                            showPopup(false);
                                            finish_test = true;
                                        }
                                    }, 500);
                                } else {
                                    flower_icon.startAnimation(anim_sound_icon);
                                    int resID = getResources().getIdentifier("aaa_flower_"+count_flower , "drawable", getPackageName());
                                    flower_icon.setImageResource(resID);
                                }
                            }
                        } else {
                            // Horizontally on target but vertically off counts as a miss. Here the
                            // layout is rebuilt only while tries remain, so on the last try the
                            // word stays where it was dropped.
                            incorrect_inapp.start();
                            --count_flower;
                            if(count_flower <= 0){
                                disableEnableControls(false, fjalitContainer);
                                int resID = getResources().getIdentifier("aaa_flower_0" , "drawable", getPackageName());
                                flower_icon.setImageResource(resID);
                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        showPopup(false);
                                        finish_test = true;
                                    }
                                }, 500);
                            } else {
                                flower_icon.startAnimation(anim_sound_icon);
                                int resID = getResources().getIdentifier("aaa_flower_" + count_flower, "drawable", getPackageName());
                                flower_icon.setImageResource(resID);
                                mainRelative.removeAllViewsInLayout();
                                fjaliaEkrijuar.removeAllViewsInLayout();
                                mainRelative.addView(fjaliaEkrijuar);
                                krijoButonat(true, false);
                                krijoButonat(false, false);
                                not_clickableView();
                            }
                        }
                    } else{
                        // A drop that is horizontally off target gets the same treatment as a
                        // vertical miss.
                        incorrect_inapp.start();
                        --count_flower;
                        if(count_flower <= 0){
                            disableEnableControls(false, fjalitContainer);
                            int resID = getResources().getIdentifier("aaa_flower_0" , "drawable", getPackageName());
                            flower_icon.setImageResource(resID);
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    showPopup(false);
                                    finish_test = true;
                                }
                            }, 500);
                        } else {
                            flower_icon.startAnimation(anim_sound_icon);
                            int resID = getResources().getIdentifier("aaa_flower_" + count_flower, "drawable", getPackageName());
                            flower_icon.setImageResource(resID);
                            mainRelative.removeAllViewsInLayout();
                            fjaliaEkrijuar.removeAllViewsInLayout();
                            mainRelative.addView(fjaliaEkrijuar);
                            krijoButonat(true, false);
                            krijoButonat(false, false);
                            not_clickableView();
                        }
                    }
                    return true;
            }
            // Other actions, such as ACTION_CANCEL, are not consumed, and the view stays where the
            // last move put it.
            return false;
        }
    }

    /**
     * Shows the level-complete popup across the whole screen and hides mjaltaContainer when
     * "niveli_id" is unset. The button disables itself and then either shows the interstitial,
     * when PopUpCounter is ready and an ad is loaded, ending the test on dismissal, or ends the
     * test at once. If the counter is ready but no ad is loaded, the counter is reset first.
     */
    private void perfundoiPopUp() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        Animation correctIncorrectAnimation = AnimationUtils.loadAnimation(this, R.anim.correct_incorrect_anim);
        final SharedPreferences.Editor shared_toolbar_edit = this.getSharedPreferences("toolbar_memory", Context.MODE_PRIVATE).edit();
        final SharedPreferences shared_toolbar = this.getSharedPreferences("toolbar_memory", Context.MODE_PRIVATE);
        final SharedPreferences.Editor shared_level_edit = getSharedPreferences("shared_level", Context.MODE_PRIVATE).edit();
        int width = dm.widthPixels;
        int height = dm.heightPixels;

        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View inflatedView = layoutInflater.inflate(R.layout.fundi_i_nivelit_popup, findViewById(R.id.container));
        RelativeLayout mjaltaContainer = inflatedView.findViewById(R.id.mjaltaContainer);
        final Button fshirjNiven = inflatedView.findViewById(R.id.perfundoj);

        final PopupWindow popUp = new PopupWindow(inflatedView, width, height, true);
        popUp.showAtLocation(relativi_kryesor, Gravity.CENTER, 20, 20);

        String niveli_id = shared_level.getString("niveli_id", "null");
        if(niveli_id.equalsIgnoreCase("null")){
            mjaltaContainer.setVisibility(View.INVISIBLE);
        }

        final PopUpCounter popUpCounter = new PopUpCounter(this);
        // The listener set below replaces any earlier one, so dismissing the interstitial shown
        // from here leads to endTest.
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

        fshirjNiven.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabling the button first stops a second tap from showing the ad or running
                // endTest twice.
                fshirjNiven.setEnabled(false);
                if(popUpCounter.isReadyToShow()) {
                    if (mInterstitialAd.isReady()) {
                        mInterstitialAd.show();
                    } else {
                        popUpCounter.resetCounter();
                        endTest(popUp, shared_toolbar_edit, shared_toolbar, shared_level_edit, shared_level);
                    }
                } else {
                    endTest(popUp, shared_toolbar_edit, shared_toolbar, shared_level_edit, shared_level);
                }
            }
        });
    }

    /**
     * Saves numberOfHeartsFinished under "hearts_finished_" plus niveli_id, and the literal "null"
     * is used when that id is unset. For a known level it also clears the isReady flag and adds
     * one to the mjalta_ and copeza_ counters for the lower-cased Activity_string. Those counters
     * default to 3 and 1, so a first completion stores 4 and 2. It then returns to
     * Nivelet_Activity.
     */
    private void endTest(PopupWindow popUp, SharedPreferences.Editor shared_toolbar_edit, SharedPreferences shared_toolbar, SharedPreferences.Editor shared_level_edit, SharedPreferences shared_level) {
        popUp.dismiss();

        diamonds_shared.edit()
                .putInt("hearts_finished_"+shared_level.getString("niveli_id", "null"), numberOfHeartsFinished)
                .apply();

        if(!shared_level.getString("niveli_id", "null").equalsIgnoreCase("null")) {
            shared_level_edit.putBoolean("isReady_" + shared_level.getString("niveli_id", "null") +
                    shared_level.getString("Activity_string", "null"), false);
            shared_toolbar_edit.putInt("mjalta_" + shared_level.getString("Activity_string", "null").toLowerCase(),
                    shared_toolbar.getInt("mjalta_" + shared_level.getString("Activity_string", "null").toLowerCase(), 3) + 1);
            shared_toolbar_edit.putInt("copeza_" + shared_level.getString("Activity_string", "null").toLowerCase(),
                    shared_toolbar.getInt("copeza_" + shared_level.getString("Activity_string", "null").toLowerCase(), 1) + 1);
        }
        // Both editors are applied in every case; when the level is unknown nothing was put, so
        // these applies write nothing new.
        shared_level_edit.apply();
        shared_toolbar_edit.apply();
        Intent intent = new Intent(getApplicationContext(), Nivelet_Activity.class);
        intent.putExtra("Activity_string", shared_level.getString("Activity_string", "null"));
        startActivity(intent);
        finish();
    }

    /**
     * Shows a full-screen correct or incorrect popup: the show animation starts at once, the hide
     * animation at 2000 ms and dismissal at 2300 ms. A wrong result takes one diamond, saves it
     * and redraws the hearts. At 3000 ms it moves on: below 1 diamond to the video offer,
     * otherwise to goToNextTest with the same flag. Example: 1 diamond and a wrong answer save 0,
     * show every heart used and open the video popup.
     */
    private void showPopup(final boolean correct) {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        Animation correctIncorrectAnimation = AnimationUtils.loadAnimation(this, R.anim.correct_incorrect_anim);
        int width = dm.widthPixels;
        int height = dm.heightPixels;

        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View inflatedView = layoutInflater.inflate(R.layout.correct_incorrect_popup, findViewById(R.id.correctImg));
        final RelativeLayout correctImg = inflatedView.findViewById(R.id.correctImg);
        ImageView img = inflatedView.findViewById(R.id.img);
        TextView vazhdoj = inflatedView.findViewById(R.id.saktPaSakte);

        final PopupWindow popUp = new PopupWindow(inflatedView, width, height, true);
        popUp.showAtLocation(relativi_kryesor, Gravity.CENTER, 20, 20);

        // A correct result leaves this stored value unchanged, so a correct answer with 0 diamonds
        // stored also leads to the video popup.
        int numberOfDiamonds = diamonds_shared.getInt("diamonds", 0);
        if(!correct){
            img.setImageResource(R.drawable.aaa_incorrect_icon);
            correctImg.setBackgroundResource(R.drawable.aaa_incorrect_bg_color);
            vazhdoj.setText(getString(R.string.fjala_gabim));
            vazhdoj.setTextColor(Color.parseColor("#7A0909"));
            // There is no lower bound here: from 0 this becomes −1, which setUpLives leaves
            // unmatched.
            --numberOfDiamonds;
            diamonds_shared.edit()
                    .putInt("diamonds", numberOfDiamonds)
                    .apply();
            setUpLives(numberOfDiamonds);
        }
        correctImg.startAnimation(correctIncorrectAnimation);
        final Animation hide = AnimationUtils.loadAnimation(this, R.anim.correct_incorrect_hide);
        new Handler().postDelayed(new Runnable() {
            public void run() {
                correctImg.startAnimation(hide);
            }
        }, 2000);

        new Handler().postDelayed(new Runnable() {
            public void run() {
                popUp.dismiss();
            }
        }, 2000+300);

        if(numberOfDiamonds < 1){
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    if (isFinishing()) return; // the user has left the test
                    showVideoPopup();
                }
            }, 3000);

        } else {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    if (isFinishing()) return; // the user has left the test
                    goToNextTest(correct);
                }
            }, 3000);
        }
    }

    /**
     * Shows the full-screen rewarded-video offer. video is kept in a field so the rewarded
     * listener can enable or disable it later. Tapping it stops the bounce; if showAd finds no
     * loaded ad, a toast appears and a reload starts. Back saves the heart count and returns to
     * Nivelet_Activity.
     */
    private void showVideoPopup() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;

        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View inflatedView = layoutInflater.inflate(R.layout.play_rewarded_popup, findViewById(R.id.relativi));
        video = inflatedView.findViewById(R.id.video_button);
        Button back = inflatedView.findViewById(R.id.back_button);

        // rewardedAdListener is set only by showAd. After one video has been offered, the button
        // stays disabled until onRewardedAdLoadSuccess enables it again.
        if(rewardedAdListener != null) {
            video.setEnabled(false);
            video.setAlpha(0.4f);
            loadRewardedVideoAd();
        } else {
            Animation bounce = AnimationUtils.loadAnimation(this, R.anim.kosherja_bounce);
            video.startAnimation(bounce);
            video.setAlpha(1.0f);
            video.setEnabled(true);
        }
        // Kept in a field so onRewardedAdCompleted can dismiss it.
        videoPopUp = new PopupWindow(inflatedView, width, height, true);
        videoPopUp.showAtLocation(relativi_kryesor, Gravity.CENTER, 20, 20);

        video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.clearAnimation();
                if(!showAd()){
                    Toast.makeText(getApplicationContext(), getString(R.string.video_not_loaded), Toast.LENGTH_SHORT).show();
                    loadRewardedVideoAd();
                }
            }
        });

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Number of hearts
                diamonds_shared.edit()
                        .putInt("hearts_finished_"+shared_level.getString("niveli_id", "null"), numberOfHeartsFinished)
                        .apply();
                click_inapp.start();
                videoPopUp.dismiss();
                SharedPreferences nivelet = getSharedPreferences("shared_level", Context.MODE_PRIVATE);
                Intent intent = new Intent(getApplicationContext(), Nivelet_Activity.class);
                intent.putExtra("Activity_string", nivelet.getString("Activity_string", "null"));
                startActivity(intent);
                finish();
            }
        });
    }

    /**
     * Back goes through the same confirmation dialog as the on-screen exit instead of closing the
     * screen directly.
     */
    @Override
    public void onBackPressed() {
        exit_test();
    }

    /**
     * Takes a View so it can act as a click handler; it plays the click sound before opening the
     * dialog.
     */
    public void exit_test_onclick(View view) {
        click_inapp.start();
        exit_test();
    }

    /**
     * Confirms leaving the test. Yes follows the same PopUpCounter and interstitial gate as
     * perfundoiPopUp but ends in goBack; No only closes the dialog.
     */
    public void exit_test(){
        LayoutInflater inflater = LayoutInflater.from(this);
        View exitDialogView = inflater.inflate(R.layout.close_level, null);
        final AlertDialog exitDialog = new AlertDialog.Builder(this).create();
        exitDialog.setView(exitDialogView);
        Button yes = exitDialogView.findViewById(R.id.yes);
        Button no = exitDialogView.findViewById(R.id.no);
        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                click_inapp.start();
                final PopUpCounter popUpCounter = new PopUpCounter(Vendos_Fjalen_Ne_Vendin_E_Duhur.this);
                // The listener set below replaces the one from perfundoiPopUp, so dismissing the
                // interstitial leads to goBack.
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

                // When the counter is ready but no ad is loaded, the counter is reset and the
                // screen is left without an ad.
                if(popUpCounter.isReadyToShow()) {
                    if(mInterstitialAd.isReady()){
                        mInterstitialAd.show();
                    } else {
                        popUpCounter.resetCounter();
                        //Go Back
                        goBack(exitDialog);
                    }
                } else {
                    //Go Back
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
     * Unlike endTest, this leaves isReady, mjalta_ and copeza_ untouched; it only saves the heart
     * count and returns to the level list.
     */
    private void goBack(AlertDialog exitDialog) {
        //Number of hearts
        diamonds_shared.edit()
                .putInt("hearts_finished_"+shared_level.getString("niveli_id", "null"), numberOfHeartsFinished)
                .apply();
        exitDialog.dismiss();
        SharedPreferences nivelet = getSharedPreferences("shared_level", Context.MODE_PRIVATE);
        Intent intent = new Intent(getApplicationContext(), Nivelet_Activity.class);
        intent.putExtra("Activity_string", nivelet.getString("Activity_string", "null"));
        startActivity(intent);
        finish();
    }

    /**
     * The outcome reaches whatever listener showAd last registered; before the first showAd call
     * none is set.
     */
    public void loadRewardedVideoAd() {
        MoPubRewardedAds.loadRewardedAd(getApplicationContext().getString(R.string.ad_rewarded_id));
    }

    /**
     * Shows the rewarded ad if one is cached and returns whether it did. Either way it registers a
     * new listener and stores it in rewardedAdListener, so the first tap sets that field even when
     * no ad was shown. The listener re-enables the video button on load, disables it and reloads
     * on close, and on completion grants a life and restarts this test.
     */
    public boolean showAd(){
        boolean loaded = MoPubRewardedAds.hasRewardedAd(getApplicationContext().getString(R.string.ad_rewarded_id));
        if (loaded) {
            MoPubRewardedAds.showRewardedAd(getApplicationContext().getString(R.string.ad_rewarded_id));
        }
        MoPubRewardedAds.setRewardedAdListener(rewardedAdListener = new MoPubRewardedAdListener() {
            @Override
            public void onRewardedAdLoadSuccess(@NonNull String s) {
                if(video != null) {
                    Animation bounce = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.kosherja_bounce);
                    video.startAnimation(bounce);
                    video.setAlpha(1.0f);
                    video.setEnabled(true);
                }
            }

            @Override
            public void onRewardedAdLoadFailure(@NonNull String s, @NonNull MoPubErrorCode moPubErrorCode) {

            }

            @Override
            public void onRewardedAdStarted(@NonNull String s) {

            }

            @Override
            public void onRewardedAdShowError(@NonNull String s, @NonNull MoPubErrorCode moPubErrorCode) {

            }

            @Override
            public void onRewardedAdClicked(@NonNull String s) {

            }

            @Override
            public void onRewardedAdClosed(@NonNull String s) {
                if(video != null) {
                    video.setEnabled(false);
                    video.setAlpha(0.4f);
                    loadRewardedVideoAd();
                }
            }

            @Override
            public void onRewardedAdCompleted(@NonNull Set<String> set, @NonNull MoPubReward moPubReward) {
                // Reward: restore one life and restart the current test
                diamonds_shared.edit()
                        .putInt("diamonds", 1)
                        .apply();
                setUpLives(1);
                videoPopUp.dismiss();
                // getIntent still holds the original extras, so the restart reuses testet,
                // randomIndex and the progress values.
                Intent intent = getIntent();
                startActivity(intent);
                finish();
            }
        });
        return loaded;
    }

    /**
     * Disables everything under mainRelative at once and re-enables it after 500 ms, so taps made
     * during a rebuild are ignored. The re-enable runs once for each child of relativi_kryesor,
     * with the same effect each time.
     */
    public void not_clickableView(){
        disableEnableControls(false, mainRelative);
        new Handler().postDelayed(new Runnable() {
            public void run() {
                for (int x = 0; x < relativi_kryesor.getChildCount(); x++) {
                    disableEnableControls(true, mainRelative);
                }
            }
        }, 500);
    }

    /**
     * Walks the tree depth-first and sets enabled and clickable on every descendant of vg, but not
     * on vg itself.
     */
    private void disableEnableControls(boolean enable, ViewGroup vg){
        for (int i = 0; i < vg.getChildCount(); i++){
            View child = vg.getChildAt(i);
            child.setEnabled(enable);
            child.setClickable(enable);
            if (child instanceof ViewGroup){
                disableEnableControls(enable, (ViewGroup)child);
            }
        }
    }

    /**
     * Releases the three MediaPlayers and destroys the banner and the interstitial that onCreate
     * created.
     */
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
