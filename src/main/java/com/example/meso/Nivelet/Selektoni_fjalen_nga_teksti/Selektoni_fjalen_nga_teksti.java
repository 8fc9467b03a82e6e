/*
 * Runs one multiple-choice question of a level. The launching intent supplies a JSON array of
 * questions and an index; the chosen question's prompt is shown, and its shuffled correct and
 * incorrect answers go on three buttons while a progress strip grows. A tap colors the chosen
 * button, plays a sound and, after a delay, shows a result popup; a wrong answer takes one life
 * from the "diamonds" value in SharedPreferences. Afterwards it either relaunches this screen or
 * the activity named by the next question's "klasa" field, passing along the remaining questions,
 * the strip width and the total, or it offers a rewarded video when no lives are left. A correct
 * answer to the last question records completion in SharedPreferences and returns to
 * Nivelet_Activity, sometimes after a MoPub interstitial.
 */
package com.example.meso.Nivelet.Selektoni_fjalen_nga_teksti;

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

public class Selektoni_fjalen_nga_teksti extends AppCompatActivity {
    RelativeLayout relativi_kryesor;
    private TextView fjala_gjuha_amptare, diamonds;
    private Button button1, button2, button3, video;
    private SharedPreferences shared_level, diamonds_shared;
    private JSONObject testi;
    private JSONArray testet;
    private Class className;
    private FrameLayout progresBar;
    /**
     * progressWidth is the strip's starting width in pixels and progresToAdd how far it grows on
     * this screen, both read from the intent; width is the screen width from getScreenWidth;
     * numberOfHeartsFinished mirrors the life count last applied by setUpLives and is saved per
     * level when the screen is left.
     */
    private int progresToAdd, progressWidth, totalTestet, randomIndex, width, numberOfHeartsFinished = 0;
    Animation fadeAnim, anim_sound_icon;
    /**
     * Holds the correct answer's text, which the click handlers compare with the tapped button's
     * label.
     */
    private String fjala_sakt;
    /**
     * Gets the correct answer plus every incorrect one, shuffled; onCreate reads indices 0 to 2,
     * so a question needs at least two incorrect answers.
     */
    private ArrayList<String> fjalet = new ArrayList<>();
    private ImageView heartOne, heartTwo, heartThree;
    MediaPlayer click_inapp, correct_inapp, incorrect_inapp;
    PopupWindow videoPopUp;
    MoPubView banner;
    private MoPubInterstitial mInterstitialAd ;
    private MoPubRewardedAdListener rewardedAdListener;
    /**
     * Becomes true once the result popup has been shown, so any later tap on an answer button
     * returns at once.
     */
    Boolean finish_test = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test_selektoni_fjalen_nga_teksti);

        shared_level = getSharedPreferences("shared_level", MODE_PRIVATE);

        createBanner();

        // The width stored here is used by goToNextTest to size one progress step.
        getScreenWidth();

        getIntentVariables();

        // Must run after getIntentVariables, because it reads the progressWidth and progresToAdd
        // values that call fills in.
        setProgres();

        button1 = findViewById(R.id.fjala_par);
        button2 = findViewById(R.id.fjala_dyt);
        button3 = findViewById(R.id.fjala_tret);
        heartOne = findViewById(R.id.heart_1);
        heartTwo = findViewById(R.id.heart_2);
        heartThree = findViewById(R.id.heart_3);
        fjala_gjuha_amptare = findViewById(R.id.fjala_gjuha_amptare);

        // Needs testet and randomIndex from getIntentVariables and the prompt view found just
        // above, so it cannot move earlier.
        get_data_from_json();

        // If the JSON could not be read, fjalet holds fewer than three entries and these get calls
        // throw IndexOutOfBoundsException.
        button1.setText(fjalet.get(0));
        button2.setText(fjalet.get(1));
        button3.setText(fjalet.get(2));

        relativi_kryesor = findViewById(R.id.relativi_kryesor);
        fadeAnim = AnimationUtils.loadAnimation(this, R.anim.fade_activity);
        anim_sound_icon = AnimationUtils.loadAnimation(this, R.anim.sound_icon_animation);
        relativi_kryesor.startAnimation(fadeAnim);

        //set up diamonds
        diamonds_shared = getSharedPreferences("diamonds_shared", MODE_PRIVATE);
        // The stored count defaults to 0 when absent, which shows all three hearts as used.
        setUpLives(diamonds_shared.getInt("diamonds", 0));

        //load sounds
        click_inapp = MediaPlayer.create(this, R.raw.button_click_inapp);
        correct_inapp = MediaPlayer.create(this, R.raw.button_correct_inapp);
        incorrect_inapp = MediaPlayer.create(this, R.raw.button_incorrect_inapp);

        // Both ads are requested up front so they may be ready when a popup later asks for them.
        loadRewardedVideoAd();
        loadPopUpAds();
    }

    /**
     * perfundoiPopUp and exit_test call load on this same object again and attach their own
     * listener before deciding whether to show it.
     */
    private void loadPopUpAds() {
        mInterstitialAd = new MoPubInterstitial(this, getString(R.string.popup_id));
        mInterstitialAd.load();
    }

    private void createBanner() {
        banner = findViewById(R.id.banner);
        // The banner is not loaded here; it loads only after initialization reports back through
        // initSdkListener.
        MoPub.initializeSdk(this, new SdkConfiguration.Builder(getApplicationContext().getString(R.string.banner_id)).build(), initSdkListener());
    }

    private SdkInitializationListener initSdkListener() {
        return new SdkInitializationListener() {
            @Override
            public void onInitializationFinished() {
                /* MoPub SDK initialized, load the banner. */
                banner.setAdUnitId(getApplicationContext().getString(R.string.banner_id));
                banner.setAdSize(MoPubView.MoPubAdSize.HEIGHT_50);
                banner.loadAd();
            }
        };
    }

    /**
     * Shows the given number of lives as filled hearts counted from the right and records that
     * count; for example 2 marks heartOne used and the other two filled. A count outside 0 to 3
     * matches no case, so the images and numberOfHeartsFinished stay as they were.
     */
    private void setUpLives(int diamondCount) {
        switch (diamondCount) {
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

    public void getScreenWidth() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        width = displayMetrics.widthPixels;
    }

    /**
     * Converts density-independent pixels to pixels for the current display; at density 2.0, 83 dp
     * gives 166 px, and the cast drops any fraction.
     */
    public int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp,
                getResources().getDisplayMetrics()
        );
    }


    /**
     * Sets the strip to progressWidth at once, then after 200 ms animates it to progressWidth +
     * progresToAdd; goToNextTest calls it again after changing both values.
     */
    public void setProgres() {
        progresBar = findViewById(R.id.progressBar);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        params.width = progressWidth;
        progresBar.setLayoutParams(params);

        final AnimateProgress anim = new AnimateProgress(progresBar);

        // The delay gives the new layout width time to apply before the growth animation starts.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                anim.setProgres(progressWidth, progressWidth + progresToAdd);
            }
        }, 200);
    }

    /**
     * Missing int extras default to 0; on a JSONException the error is printed and testet keeps
     * its previous value.
     */
    public void getIntentVariables() {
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
     * Reads the question at randomIndex, which must hold the arrays "pyetja", "pergjigjja_e_sakte"
     * and "pergjigjja_e_pasakt". On a JSONException it prints the error and returns with whatever
     * was added so far.
     */
    public void get_data_from_json() {
        JSONObject testi = null;
        String pyetjaJson, pergjigjjaSakteJson;
        JSONArray pergjigjet;
        try {
            testi = testet.getJSONObject(randomIndex);
            pyetjaJson = testi.getJSONArray("pyetja").toString();
            pergjigjjaSakteJson = testi.getJSONArray("pergjigjja_e_sakte").toString();
            pergjigjet = testi.getJSONArray("pergjigjja_e_pasakt");
            // Cutting two characters from each end of the serialized array drops the surrounding
            // bracket and quote, so ["abc"] yields abc; this relies on the array holding exactly
            // one string.
            fjala_gjuha_amptare.setText(pyetjaJson.substring(2, pyetjaJson.length() - 2));
            fjala_sakt = pergjigjjaSakteJson.substring(2, pergjigjjaSakteJson.length() - 2);
            // The same trimmed text goes both into fjala_sakt and into the answer list, so the
            // comparison in the click handlers can match it.
            fjalet.add(pergjigjjaSakteJson.substring(2, pergjigjjaSakteJson.length() - 2));
            for (int i = 0; i < pergjigjet.length(); i++) {
                fjalet.add(pergjigjet.get(i).toString());
            }
            // Shuffling decides which button gets the correct answer; the first three entries
            // afterwards are the ones shown.
            Collections.shuffle(fjalet);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns the screen width without storing it, unlike getScreenWidth, which writes it to the
     * width field.
     */
    public int getWidth() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.widthPixels;
    }

    /**
     * Handles a tap on the first answer button; button2_onclick and button3_onclick repeat the
     * same steps for their own buttons.
     */
    public void button1_onclick(View v) {
        if (finish_test) { return; }
        v.startAnimation(anim_sound_icon);
        // Disabling all three buttons stops a second answer from being given during the delays
        // that follow.
        disable_buttons();
        button1.setTextColor(Color.WHITE);
        if (button1.getText().equals(fjala_sakt)) {
            button1.setBackgroundResource(R.drawable.aaa_pergjigja_e_sakte);
            correct_inapp.start();

            // A correct answer shows the result popup after 500 ms.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    showPopup(true);
                    finish_test = true;
                }
            }, 500);

        } else {
            incorrect_inapp.start();
            // A wrong answer waits 1000 ms and then a further 500 ms, 1500 ms in all, before the
            // popup; the red background below is applied straight away, since posting only
            // schedules the runnables.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {

                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {

                            showPopup(false);
                            finish_test = true;
                        }
                    }, 500);

                }
            }, 1000);
            button1.setBackgroundResource(R.drawable.aaa_pergjigja_e_pasakte);
        }
    }

    /**
     * Same flow as button1_onclick, applied to the second button.
     */
    public void button2_onclick(View v) {
        if (finish_test) { return; }

        v.startAnimation(anim_sound_icon);
        disable_buttons();
        button2.setTextColor(Color.WHITE);
        if (button2.getText().equals(fjala_sakt)) {

            button2.setBackgroundResource(R.drawable.aaa_pergjigja_e_sakte);
            correct_inapp.start();

            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {

                    showPopup(true);
                    finish_test = true;
                }
            }, 500);
        } else {
            incorrect_inapp.start();
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {

                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {

                            showPopup(false);
                            finish_test = true;
                        }
                    }, 500);

                }
            }, 1000);
            button2.setBackgroundResource(R.drawable.aaa_pergjigja_e_pasakte);
        }
    }

    /**
     * Same flow as button1_onclick, applied to the third button.
     */
    public void button3_onclick(View v) {
        if (finish_test) { return; }

        v.startAnimation(anim_sound_icon);
        disable_buttons();
        button3.setTextColor(Color.WHITE);
        if (button3.getText().equals(fjala_sakt)) {

            button3.setBackgroundResource(R.drawable.aaa_pergjigja_e_sakte);
            correct_inapp.start();

            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {

                    showPopup(true);
                    finish_test = true;
                }
            }, 500);
        } else {
            incorrect_inapp.start();
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {

                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {

                            showPopup(false);
                            finish_test = true;
                        }
                    }, 500);

                }
            }, 1000);
            button3.setBackgroundResource(R.drawable.aaa_pergjigja_e_pasakte);
        }
    }

    public void disable_buttons() {
        button1.setEnabled(false);
        button2.setEnabled(false);
        button3.setEnabled(false);
    }

    /**
     * Chooses what follows an answer. With one question left, a correct answer grows the strip by
     * one step and opens the completion popup, while a wrong answer relaunches this activity on
     * the same question with no growth. With more than one left, a correct answer removes the
     * current question; a random remaining question is then launched in the activity its "klasa"
     * names.
     */
    public void goToNextTest(final boolean correct) {

        final int progresToAddCopy;

        if (testet.length() == 1) {
            if (correct) {
                // Taking the measured width lets the next step, or the next screen, start where
                // the strip currently ends.
                progressWidth = progresBar.getMeasuredWidth();
                // One step is the screen width minus 83 dp, divided by the number of questions; at
                // 1080 px wide, density 2.0 and 10 questions that is (1080 - 166) / 10 = 91 px. A
                // totalTestet of 0 makes this division throw ArithmeticException.
                progresToAdd = (width - dpToPx(83)) / totalTestet;
                setProgres();

                // The 500 ms wait comes after the 200 ms delay inside setProgres, so the growth
                // animation starts before the popup covers the screen.
                new Handler().postDelayed(new Runnable() {

                    @Override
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
                // This instance is closed and a fresh one is started with the same question, so
                // its layout and answer order are rebuilt from the intent.
                finish();
                startActivity(intent);
            }
        } else {
            if (correct) {
                // Only a correct answer removes its question, so a question answered wrongly stays
                // in the pool and can be drawn again.
                testet.remove(randomIndex);
                progresToAddCopy = (width - dpToPx(83)) / totalTestet;
            } else {
                // A wrong answer still moves to a random question but adds nothing to the strip.
                progresToAddCopy = 0;
            }
            Random random = new Random();
            // This branch starts with more than one question, and at most one is removed, so
            // length is at least 1 here and nextInt gets a positive bound.
            int length = testet.length();
            if (length > 1) {
                randomIndex = random.nextInt(length);
            } else {
                randomIndex = 0;
            }
            progresToAdd = progresToAddCopy;
            try {
                testi = testet.getJSONObject(randomIndex);
                // The target class name is the path_app_name string followed by klasa, a dot and
                // klasa again, which matches this screen's own package-and-class naming; any
                // failure, such as an unknown class, is printed and this screen stays open.
                className = Class.forName(getString(R.string.path_app_name) + testi.getString("klasa") + "." + testi.getString("klasa"));
                Intent intent = new Intent(getApplicationContext(), className);
                intent.putExtra("Testet", testet.toString());
                intent.putExtra("randomIndex", randomIndex);
                intent.putExtra("progressWidth", progresBar.getMeasuredWidth());
                intent.putExtra("progresToAdd", progresToAdd);
                intent.putExtra("totalTestet", totalTestet);
                // Extras are written from the updated testet and randomIndex, so the next screen
                // sees the shortened pool and the newly chosen index.
                finish();
                startActivity(intent);
            } catch (Exception exc) {
                exc.printStackTrace();
            }
        }

    }

    /**
     * Shows a full-screen completion popup whose button ends the level, either at once or after an
     * interstitial has been dismissed.
     */
    private void perfundoiPopUp() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        final Animation anim = AnimationUtils.loadAnimation(this, R.anim.correct_incorrect_anim);

        final SharedPreferences.Editor shared_toolbar_edit = getSharedPreferences("toolbar_memory", Context.MODE_PRIVATE).edit();
        final SharedPreferences shared_toolbar = getSharedPreferences("toolbar_memory", Context.MODE_PRIVATE);

        final SharedPreferences.Editor shared_level_edit = getSharedPreferences("shared_level", Context.MODE_PRIVATE).edit();

        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        final LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View popUpView = layoutInflater.inflate(R.layout.fundi_i_nivelit_popup, findViewById(R.id.container));
        final RelativeLayout mjaltaContainer = popUpView.findViewById(R.id.mjaltaContainer);
        final Button perfundoj = popUpView.findViewById(R.id.perfundoj);

        final PopupWindow popUp = new PopupWindow(popUpView, width, height, true);
        popUp.showAtLocation(relativi_kryesor, Gravity.CENTER, 20, 20);

        // The stored level id defaults to the string "null", and in that case the container is
        // hidden.
        if (shared_level.getString("niveli_id", "null").equalsIgnoreCase("null")) {
            mjaltaContainer.setVisibility(View.INVISIBLE);
        }

        final PopUpCounter popUpCounter = new PopUpCounter(this);
        // The interstitial is reloaded each time, and the listener below ends the level when the
        // ad is closed, so leaving waits for the ad.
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
                endTest(popUp, shared_toolbar_edit, shared_toolbar, shared_level_edit, shared_level);

            }
        });

        perfundoj.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling the button keeps repeated taps from calling endTest more than once.
                perfundoj.setEnabled(false);
                // PopUpCounter decides whether an ad is due; if one is due but not loaded, the
                // counter is reset and the level ends without it.
                if (popUpCounter.isReadyToShow()) {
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
     * Closes the completion popup and stores the current life count under "hearts_finished_" plus
     * the level id. When a level id exists, it also clears that level's "isReady_" flag and raises
     * two toolbar_memory counters keyed by the lowercased Activity_string. It then returns to
     * Nivelet_Activity.
     */
    private void endTest(PopupWindow popUp, SharedPreferences.Editor shared_toolbar_edit, SharedPreferences shared_toolbar, SharedPreferences.Editor shared_level_edit, SharedPreferences shared_level) {
        popUp.dismiss();

        // With no stored level id the key becomes "hearts_finished_null".
        diamonds_shared.edit().putInt("hearts_finished_" + shared_level.getString("niveli_id", "null"), numberOfHeartsFinished).apply();

        if (!shared_level.getString("niveli_id", "null").equalsIgnoreCase("null")) {
            shared_level_edit.putBoolean("isReady_" + shared_level.getString("niveli_id", "null") + shared_level.getString("Activity_string", "null"), false);
            // Defaults of 3 and 1 are read before adding one, so a first completion stores 4 for
            // the "mjalta_" counter and 2 for the "copeza_" counter.
            shared_toolbar_edit.putInt("mjalta_" + shared_level.getString("Activity_string", "null").toLowerCase(), shared_toolbar.getInt("mjalta_" + shared_level.getString("Activity_string", "null").toLowerCase(), 3) + 1);
            shared_toolbar_edit.putInt("copeza_" + shared_level.getString("Activity_string", "null").toLowerCase(), shared_toolbar.getInt("copeza_" + shared_level.getString("Activity_string", "null").toLowerCase(), 1) + 1);
        }
        // Both editors were created in perfundoiPopUp and collect the puts above; nothing is
        // written until these apply calls run.
        shared_level_edit.apply();
        shared_toolbar_edit.apply();

        Intent intent = new Intent(getApplicationContext(), Nivelet_Activity.class);
        intent.putExtra("Activity_string", shared_level.getString("Activity_string", "null"));
        startActivity(intent);
        // finish runs after startActivity, so the level list is already launched when this screen
        // closes.
        finish();
    }

    /**
     * Shows a full-screen correct or wrong popup and, for a wrong answer, takes one life. At 2000
     * ms the image hides, at 2300 ms the popup closes, and at 3000 ms the test either goes on or
     * offers a video.
     */
    private void showPopup(final boolean correct) {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        final Animation anim = AnimationUtils.loadAnimation(this, R.anim.correct_incorrect_anim);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        final LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View popUpView = layoutInflater.inflate(R.layout.correct_incorrect_popup, findViewById(R.id.correctImg));
        final RelativeLayout correct_incorrect_image_container = popUpView.findViewById(R.id.correctImg);
        final ImageView img = popUpView.findViewById(R.id.img);
        final TextView word = popUpView.findViewById(R.id.saktPaSakte);
        final PopupWindow popUp = new PopupWindow(popUpView, width, height, true);
        popUp.showAtLocation(relativi_kryesor, Gravity.CENTER, 20, 20);

         // The life count is read fresh from storage rather than from numberOfHeartsFinished, so
         // the stored value is what gets decremented.
         int diamondCount = diamonds_shared.getInt("diamonds", 0);

        if (!correct) {
            img.setImageResource(R.drawable.aaa_incorrect_icon);
            correct_incorrect_image_container.setBackgroundResource(R.drawable.aaa_incorrect_bg_color);
            word.setText(getString(R.string.fjala_gabim));
            word.setTextColor(Color.parseColor("#7A0909"));

            // Starting from 0 this gives -1, which is stored and matches no case in setUpLives.
            --diamondCount;
            diamonds_shared.edit().putInt("diamonds", diamondCount).apply();
            setUpLives(diamondCount);
        }

        correct_incorrect_image_container.startAnimation(anim);
        final Animation anim_hide = AnimationUtils.loadAnimation(this, R.anim.correct_incorrect_hide);

        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {

                correct_incorrect_image_container.startAnimation(anim_hide);
            }
        }, 2000);

        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {

                popUp.dismiss();
            }
        }, 2300);

        // Any answer seen with fewer than one life, correct or not, leads to the video popup
        // instead of the next question.
        if (diamondCount < 1) {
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
                    goToNextTest(correct);
                }
            }, 3000);
        }
    }

    /**
     * Offers a rewarded video to restore a life, or a back button that leaves for the level list.
     */
    private void showVideoPopup() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int width = metrics.widthPixels;
        int height = metrics.heightPixels;

        final LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View popUpView = layoutInflater.inflate(R.layout.play_rewarded_popup, findViewById(R.id.relativi));
        video = popUpView.findViewById(R.id.video_button);
        final Button back = popUpView.findViewById(R.id.back_button);

        // rewardedAdListener is set only once showAd has run, so after a first attempt the button
        // starts dimmed and disabled until onRewardedAdLoadSuccess re-enables it; before that the
        // button is enabled whether or not an ad has loaded, and showAd checks availability on
        // tap.
        if (rewardedAdListener != null) {
            video.setEnabled(false);
            video.setAlpha(0.4f);
            loadRewardedVideoAd();

        } else {
            Animation bounce = AnimationUtils.loadAnimation(this, R.anim.kosherja_bounce);
            video.startAnimation(bounce);
            video.setAlpha(1f);
            video.setEnabled(true);
        }

        videoPopUp = new PopupWindow(popUpView, width, height, true);
        videoPopUp.showAtLocation(relativi_kryesor, Gravity.CENTER, 20, 20);

        video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.clearAnimation();
                // When no ad is available, a toast tells the user and another load is requested.
                if (!showAd()) {
                    Toast.makeText(getApplicationContext(), getString(R.string.video_not_loaded), Toast.LENGTH_SHORT).show();
                    loadRewardedVideoAd();
                }
            }
        });

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving this way saves the current life count without restoring any life.
                diamonds_shared.edit().putInt("hearts_finished_" + shared_level.getString("niveli_id", "null"), numberOfHeartsFinished).apply();

                click_inapp.start();
                videoPopUp.dismiss();
                // This local variable hides the field of the same name but reads the same
                // preferences file.
                SharedPreferences shared_level = getSharedPreferences("shared_level", Context.MODE_PRIVATE);
                Intent intent = new Intent(getApplicationContext(), Nivelet_Activity.class);
                intent.putExtra("Activity_string", shared_level.getString("Activity_string", "null"));
                startActivity(intent);
                finish();
            }
        });
    }

    /**
     * The system back button opens the same confirmation dialog as the on-screen exit button.
     */
    @Override
    public void onBackPressed() {
        exit_test();
    }

    public void exit_test_onclick(View v) {
        click_inapp.start();
        exit_test();
    }

    /**
     * Asks whether to leave the test; "yes" follows the same ad rule as perfundoiPopUp but ends in
     * goBack, and "no" only closes the dialog.
     */
    public void exit_test() {
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        View alertView = layoutInflater.inflate(R.layout.close_level, null);
        final AlertDialog exitDialog = new AlertDialog.Builder(this).create();
        exitDialog.setView(alertView);
        final Button yes = alertView.findViewById(R.id.yes);
        Button no = alertView.findViewById(R.id.no);
        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                click_inapp.start();

                final PopUpCounter popUpCounter = new PopUpCounter(Selektoni_fjalen_nga_teksti.this);
                // A fresh load and listener are attached on each "yes", so a dismissed
                // interstitial leads to goBack.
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
                    } else {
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
     * Leaves for the level list without marking the level as finished, after saving the current
     * life count.
     */
    private void goBack(AlertDialog exitDialog) {
        exitDialog.dismiss();

        diamonds_shared.edit().putInt("hearts_finished_" + shared_level.getString("niveli_id", "null"), numberOfHeartsFinished).apply();

        // Shadows the field, but points to the same "shared_level" file, so the Activity_string
        // read is the same.
        SharedPreferences shared_level = getSharedPreferences("shared_level", Context.MODE_PRIVATE);
        Intent intent = new Intent(getApplicationContext(), Nivelet_Activity.class);
        intent.putExtra("Activity_string", shared_level.getString("Activity_string", "null"));

        startActivity(intent);
        finish();
    }


    /**************************** Rewarded Video Ads *******************************/
    public void loadRewardedVideoAd() {
        // Requests a rewarded ad; this does not wait for it to load, and success is reported
        // through the listener registered in showAd.
        MoPubRewardedAds.loadRewardedAd(getApplicationContext().getString(R.string.ad_rewarded_id));
    }

    /**
     * Shows the rewarded ad if one is loaded and returns whether it was, then registers a new
     * listener on every call, whatever the result.
     */
    public boolean showAd() {

        boolean loaded = MoPubRewardedAds.hasRewardedAd(getApplicationContext().getString(R.string.ad_rewarded_id));
        if (loaded) {
            MoPubRewardedAds.showRewardedAd(getApplicationContext().getString(R.string.ad_rewarded_id));
        }
        // The listener is set after the show call and stays registered. A non-null rewardedAdListener
        // later tells showVideoPopup that a video has already been requested.
        MoPubRewardedAds.setRewardedAdListener(rewardedAdListener = new MoPubRewardedAdListener() {
            @Override
            public void onRewardedAdLoadSuccess(@NonNull String adUnitId) {
                // video is assigned only in showVideoPopup, so before that popup has appeared
                // there is no button to update.
                if (video != null) {
                    Animation bounce = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.kosherja_bounce);
                    video.startAnimation(bounce);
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
                // After the ad closes, the button stays disabled until the next ad loaded here
                // arrives.
                if (video != null) {

                    video.setEnabled(false);
                    video.setAlpha(0.4f);

                    loadRewardedVideoAd();
                }
            }

            @Override
            public void onRewardedAdCompleted(@NonNull Set<String> adUnitIds, @NonNull MoPubReward reward) {
                // Completion sets lives to exactly 1, whatever the previous value.
                diamonds_shared.edit().putInt("diamonds", 1).apply();
                setUpLives(1);

                videoPopUp.dismiss();

                // Relaunching from this screen's own intent reloads the same question list, index
                // and progress values, so the question is asked again.
                Intent intent = getIntent();
                startActivity(intent);
                finish();

            }
        });
        return loaded;
    }

    /**
     * Releases the three sound players and destroys the banner and interstitial once the screen is
     * gone.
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
