/*
 * Runs one sentence-building exercise in which the learner taps shuffled words, taken from the
 * correct sentence plus distractors, to fill hidden slots in the right order. onCreate reads the
 * remaining tests from the intent, parses the chosen test, lays out the slot views and the choice
 * word views, and restores lives from the "diamonds" preference. Wrong taps spend flowers, and
 * either filling the slots or running out of flowers opens a result popup. Three seconds later
 * that popup moves to another randomly chosen test activity, repeats this one, or offers a
 * rewarded video when no lives remain. The shrinking JSON test list, the progress width and the
 * total test count travel between screens as intent extras, and the last test ends in a completion
 * popup that updates level progress in shared preferences.
 */
package com.example.meso.Nivelet.Perkthe_Fjaline;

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

public class Perkthe_Fjaline extends AppCompatActivity {
    private FrameLayout soundButton;
    private TextView fjalia;
    /**
     * Tests still left in this level, passed in and out as a JSON string extra; a test is removed
     * only when it is answered correctly.
     */
    private JSONArray testet;
    /**
     * Position in testet of the test shown on this screen.
     */
    private int randomIndex;
    private SharedPreferences diamonds_shared;
    /**
     * Correct sentence as space-separated words; it is set by get_data_from_json before onCreate
     * splits it.
     */
    private String fjalaEsakte = null;
    /**
     * Distractor words, space-separated, which are mixed in with the correct words.
     */
    private String fjalaEpAsakte = null;
    /**
     * Name of a raw audio resource, or "ska" to hide the listen button.
     */
    private String sound_i_fjales = null;
    private RelativeLayout fjaliaEkrijuar;
    private RelativeLayout fjaliteContainer;
    /**
     * Correct words in sentence order; index i is the text of slot i.
     */
    private String[] fjalaEsakteEndare;
    /**
     * Correct and distractor words together, shuffled, one choice view each.
     */
    private String[] kompletFjalia;
    private int width;
    /**
     * Layout cursor shared across krijoButonat calls: leftM is the x offset of the next word, topM
     * the y offset of the current row.
     */
    private int leftM = 0;
    private int topM = 0;
    private int px;
    private ArrayList<Button> butonat;
    private Class className;
    /**
     * Slot views in sentence order, filled from fjaliaEkrijuar after the slots are built.
     */
    private ArrayList<View> teGjithaFjaletEsakta;
    /**
     * Only its size is read: it counts how many slots have been filled so far, which is also the
     * index of the next slot to fill.
     */
    private ArrayList<Integer> fjaletEklikuara;
    private Animation fadeAnim;
    private ImageView flower_icon;
    /**
     * Mistakes the learner may still make on this test, read from the test's "count_flower" value;
     * it also selects the flower image.
     */
    private int count_flower = 0;
    private Animation showButtonAnim;
    private Animation hideButtonAnim;
    private FrameLayout progresBar;
    /**
     * Bar width in pixels carried over from the previous screen; progresToAdd is the growth to
     * animate on this one.
     */
    private int progressWidth;
    private int progresToAdd;
    /**
     * Set when a wrong-answer popup opens, after which choice taps are ignored.
     */
    Boolean finish_test = false;
    private Animation soundAnim;
    PopupWindow videoPopUp;
    private ImageView heartOne;
    private ImageView heartTwo;
    private ImageView heartThree;
    /**
     * Mirrors the lives value last passed to setUpLives and is saved per level when leaving.
     */
    private int numberOfHeartsFinished = 0;

    MediaPlayer click_inapp, correct_inapp, incorrect_inapp;
    private MediaPlayer sound;
    private MoPubInterstitial mInterstitialAd;
    private SharedPreferences shared_level;
    /**
     * Number of tests in the level at its start; it divides the bar's usable width into equal
     * steps.
     */
    private int totalTestet;
    private JSONObject testi;
    private Button video;
    private MoPubRewardedAdListener rewardedAdListener;

    MoPubView banner;
    RelativeLayout relativi_kryesor;

    /**
     * Order matters: intent extras must be read before get_data_from_json indexes testet, and the
     * parsed sentence fields must be set before the sound check and the word splitting below.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test_perkthe_fjaline);

        //objects
        shared_level = getSharedPreferences("shared_level", MODE_PRIVATE);

        createBanner();

        width = getWidth();
        fjalia = findViewById(R.id.fjalia);
        heartOne = findViewById(R.id.heart_1);
        heartTwo = findViewById(R.id.heart_2);
        heartThree = findViewById(R.id.heart_3);
        getIntentVariables();
        get_data_from_json();
        setProgres();
        //Animations
        showButtonAnim = AnimationUtils.loadAnimation(this, R.anim.shfaq_butonin_e_sakte_animation);
        hideButtonAnim = AnimationUtils.loadAnimation(this, R.anim.fshije_butonin_e_sakte);
        soundAnim = AnimationUtils.loadAnimation(this, R.anim.sound_icon_animation);

        diamonds_shared = getSharedPreferences("diamonds_shared", MODE_PRIVATE);
        // Lives are kept in the "diamonds" key; a missing key counts as zero lives.
        int hearts_finished = diamonds_shared.getInt("diamonds", 0);
        setUpLives(hearts_finished);

        //ArrayList
        fjaletEklikuara = new ArrayList<>();
        fjaliaEkrijuar = findViewById(R.id.fjaliaQeDoTeKrijohet);
        fjaliteContainer = findViewById(R.id.wordsContainer);
        soundButton = findViewById(R.id.soundContainerDegjoFjaline);
        // The value "ska" hides the listen button; any other value is looked up by name as a raw
        // resource.
        if (sound_i_fjales.equalsIgnoreCase("ska")) {
            soundButton.setVisibility(View.GONE);
        } else {
            //Nga stringu bene identifikimin
            sound = MediaPlayer.create(this, getResources().getIdentifier(sound_i_fjales, "raw", getPackageName()));
        }
        butonat = new ArrayList<>();
        fjalaEsakteEndare = fjalaEsakte.split(" ");
        String[] fjaletEpasakta = fjalaEpAsakte.split(" ");
        List<String> listaEStringuveEpranderura = new ArrayList<>();
        Collections.addAll(listaEStringuveEpranderura, fjalaEsakteEndare);
        Collections.addAll(listaEStringuveEpranderura, fjaletEpasakta);
        Collections.shuffle(listaEStringuveEpranderura);
        int size = listaEStringuveEpranderura.size();
        kompletFjalia = new String[size];
        kompletFjalia = listaEStringuveEpranderura.toArray(kompletFjalia);
        // Slots are built first because that call also fills teGjithaFjaletEsakta, which the
        // choice listeners read.
        krijoButonat(true);
        // Resets the shared cursor so the choice words start at the top left of their own
        // container instead of continuing after the last slot.
        leftM = 0;
        topM = 0;
        krijoButonat(false);
        relativi_kryesor = findViewById(R.id.relativi_kryesor);
        fadeAnim = AnimationUtils.loadAnimation(this, R.anim.fade_activity);
        relativi_kryesor.startAnimation(fadeAnim);
        flower_icon = findViewById(R.id.flower_icon);
        // The image is chosen by name from the flower count, so a count of 3 loads "aaa_flower_3".
        flower_icon.setImageResource(getResources().getIdentifier("aaa_flower_" + count_flower, "drawable", getPackageName()));

        click_inapp = MediaPlayer.create(this, R.raw.button_click_inapp);
        correct_inapp = MediaPlayer.create(this, R.raw.button_correct_inapp);
        incorrect_inapp = MediaPlayer.create(this, R.raw.button_incorrect_inapp);

        // Both ads are requested up front so they may be ready when a popup or the video offer
        // needs them.
        loadRewardedVideoAd();
        loadPopUpAds();
    }

    /**
     * The interstitial is created once here and loaded again in each place that may show it.
     */
    private void loadPopUpAds() {
        mInterstitialAd = new MoPubInterstitial(this, getString(R.string.popup_id));
        mInterstitialAd.load();
    }

    /**
     * The SDK is initialized with the banner id, and the banner is configured and loaded only in
     * the callback after initialization finishes.
     */
    private void createBanner() {
        banner = findViewById(R.id.banner);
        MoPub.initializeSdk(
                this,
                new SdkConfiguration.Builder(getApplicationContext().getString(R.string.banner_id)).build(),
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

    /**
     * Used lives are drawn from the left, so 2 shows one used heart and two full ones. Values
     * outside 0..3 change neither the images nor numberOfHeartsFinished.
     */
    private void setUpLives(int hearts) {
        switch (hearts) {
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
     * Called from onCreate and again from goToNextTest; it first sizes the bar to progressWidth
     * without animation.
     */
    public void setProgres() {
        progresBar = findViewById(R.id.progressBar);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.width = progressWidth;
        progresBar.setLayoutParams(params);

        final AnimateProgress anim = new AnimateProgress(progresBar);
        // After 200 ms AnimateProgress receives the start and end widths, for example 300 to 466
        // when progresToAdd is 166.
        new android.os.Handler().postDelayed(new Runnable() {
            public void run() {
                anim.setProgres(progressWidth, progressWidth + progresToAdd);
            }
        }, 200);
    }

    public void getIntentVariables() {
        // Missing integer extras default to 0, so a fresh start has an empty bar and the first
        // test.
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
     * Full display width in pixels, used for row wrapping and for the progress step.
     */
    public int getWidth() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        return width;
    }

    /**
     * Returns pixels for a dp value. For example, 5 dp at density
     * 3 gives 15 px.
     */
    public int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    /**
     * With esSakte true it builds the hidden answer slots; with false it builds the tappable
     * choices. Both paths place TextViews by margins inside a RelativeLayout, wrapping rows like
     * text.
     */
    public void krijoButonat(boolean esSakte) {
        int numriFjaleve;
        int backGround;
        // Padding is 10 dp on each side; at density 3, dpToPx(5) gives 15 px, so the padding is 30
        // px.
        int spacing = dpToPx(5);
        if (esSakte == true) {
            numriFjaleve = fjalaEsakteEndare.length;
            backGround = R.drawable.aaa_krijo_fjaline_text_background;
        } else {
            numriFjaleve = kompletFjalia.length;
            backGround = R.drawable.aaa_foto_background_shadow;
        }
        for (int i = 0; i < numriFjaleve; i++) {

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            TextView fjala = new TextView(this);


            if (esSakte) {
                fjala.setText(fjalaEsakteEndare[i]);

            } else {
                fjala.setText(kompletFjalia[i]);
                fjala.setTextColor(Color.BLACK);
            }
            fjala.setPadding(spacing + spacing, spacing + spacing, spacing + spacing, spacing + spacing);
            fjala.setBackgroundResource(backGround);
            // Measuring with unspecified specs yields the word's natural size, which is needed
            // before deciding whether it fits in the current row.
            fjala.measure(0, 0); //must call measure!
            int wordWidth = fjala.getMeasuredWidth();
            // The row wraps when the space left (screen width minus 20 dp minus the cursor) is not
            // wider than the word. For example, at 1080 px wide with 60 px reserved and the cursor
            // at 900, 120 px remain, so a 150 px word moves to a new row.
            if ((width - dpToPx(20) - leftM) <= wordWidth) {
                leftM = 0;
                // The row height adds 5 raw pixels, not dp, between rows.
                topM = topM += fjala.getMeasuredHeight() + 5;
            }
            layoutParams.leftMargin = leftM;
            layoutParams.topMargin = topM;
            fjala.setLayoutParams(layoutParams);
            // Target slots sit edge to edge, while choice words get a spacing gap between them.
            if (esSakte) {
                leftM += wordWidth;
            } else {
                leftM += wordWidth + spacing;
            }

            if (esSakte) {
                // Slot text is transparent, which keeps the answer hidden until a correct tap
                // turns it black.
                fjala.setTextColor(Color.TRANSPARENT);
                fjaliaEkrijuar.addView(fjala);
            } else {
                fjaliteContainer.addView(fjala);
            }
            if (!esSakte) {

                fjala.setOnClickListener(new View.OnClickListener() {
                    public void onClick(final View v) {
                        final TextView t = (TextView) v;
                        // After a failed test the popup is still showing, so further taps do
                        // nothing.
                        if (finish_test == true) {
                            return;
                        }
                        // Blocks all choices for 500 ms so quick double taps cannot be judged
                        // while the previous feedback is running.
                        not_clickableView();
                        //Kontrollo nese gjithsejt tekstet eshte hidhur
                        if (fjaletEklikuara.size() == teGjithaFjaletEsakta.size()) {
                            //Do nje animacion me ngjyre te kuqe
                            t.setBackgroundResource(R.drawable.aaa_pergjigja_e_pasakte);
                            t.setTextColor(Color.WHITE);
                            new android.os.Handler().postDelayed(
                                    new Runnable() {
                                        public void run() {
                                            t.setBackgroundResource(R.drawable.aaa_foto_background_shadow);
                                            t.setTextColor(Color.BLACK);
                                        }
                                    }, 700);
                        } else {
                            // The loop body always breaks on its first pass, so only i == 0 is
                            // ever handled; the two branches below split on whether any slot has
                            // been filled yet.
                            for (int i = 0; i < teGjithaFjaletEsakta.size(); i++) {
                                final TextView slot = (TextView) teGjithaFjaletEsakta.get(i);
                                if (i == 0 && fjaletEklikuara.size() == 0) {
                                    // Words match by text, so a distractor with the same text as
                                    // the needed word is accepted too.
                                    if (t.getText().equals(slot.getText())) {
                                        correct_inapp.start();

                                        slot.setTextColor(Color.BLACK);
                                        t.setTextColor(Color.WHITE);
                                        t.setVisibility(View.INVISIBLE);
                                        //Animo fshirjen
                                        slot.startAnimation(showButtonAnim);
                                        t.startAnimation(hideButtonAnim);
                                        // Here i is 0, which records the first filled slot.
                                        fjaletEklikuara.add(i);

                                        break;
                                    } else {
                                        //Me esht gabim lu flowerat dhe losho njenen fjale
                                        incorrect_inapp.start();
                                        t.setBackgroundResource(R.drawable.aaa_pergjigja_e_pasakte);
                                        t.setTextColor(Color.WHITE);
                                        // Each mistake costs one flower; at zero or below the
                                        // flower icon shows the empty image and the failure popup
                                        // opens after 500 ms, while the red marking stays on the
                                        // word.
                                        count_flower--;
                                        if (count_flower <= 0) {
                                            flower_icon.setImageResource(getResources().getIdentifier("aaa_flower_" + 0, "drawable", getPackageName()));
                                            new android.os.Handler().postDelayed(
                                                    new Runnable() {
                                                        public void run() {
                                                            showPopup(false);
                                                        }
                                                    }, 500);
                                            break;
                                        }
                                        // With flowers left, the icon pulses and shows the new
                                        // count, and the word returns to its normal look after 700
                                        // ms.
                                        flower_icon.startAnimation(soundAnim);
                                        flower_icon.setImageResource(getResources().getIdentifier("aaa_flower_" + count_flower, "drawable", getPackageName()));

                                        new android.os.Handler().postDelayed(
                                                new Runnable() {
                                                    public void run() {
                                                        t.setBackgroundResource(R.drawable.aaa_foto_background_shadow);
                                                        t.setTextColor(Color.BLACK);
                                                    }
                                                }, 700);
                                        break;

                                    }
                                }
                                // With n slots filled, the next slot is at index n; after two
                                // correct words, the tap is checked against the third slot.
                                if (fjaletEklikuara.size() > 0) {
                                    final TextView nextSlot = (TextView) teGjithaFjaletEsakta.get(fjaletEklikuara.size());
                                    if (t.getText().equals(nextSlot.getText())) {
                                        correct_inapp.start();
                                        nextSlot.setTextColor(Color.BLACK);
                                        t.setTextColor(Color.WHITE);

                                        //Animo fshirjen
                                        nextSlot.startAnimation(showButtonAnim);
                                        t.startAnimation(hideButtonAnim);
                                        t.setVisibility(View.INVISIBLE);
                                        // The value added is the loop index, which is 0 here, so
                                        // only the growing size matters.
                                        fjaletEklikuara.add(i);
                                        // Filling the last slot opens the success popup after 500
                                        // ms, leaving time for the reveal animation.
                                        if (fjaletEklikuara.size() == teGjithaFjaletEsakta.size()) {
                                            new android.os.Handler().postDelayed(
                                                    new Runnable() {
                                                        public void run() {
                                                            showPopup(true);
                                                        }
                                                    }, 500);

                                        }
                                        break;
                                    } else {
                                        incorrect_inapp.start();
                                        t.setBackgroundResource(R.drawable.aaa_pergjigja_e_pasakte);
                                        t.setTextColor(Color.WHITE);
                                        count_flower--;
                                        if (count_flower <= 0) {
                                            flower_icon.setImageResource(getResources().getIdentifier("aaa_flower_" + 0, "drawable", getPackageName()));
                                            new android.os.Handler().postDelayed(
                                                    new Runnable() {
                                                        public void run() {
                                                            showPopup(false);
                                                        }
                                                    }, 500);
                                            break;
                                        }
                                        flower_icon.startAnimation(soundAnim);
                                        flower_icon.setImageResource(getResources().getIdentifier("aaa_flower_" + count_flower, "drawable", getPackageName()));
                                        new android.os.Handler().postDelayed(
                                                new Runnable() {
                                                    public void run() {
                                                        t.setBackgroundResource(R.drawable.aaa_foto_background_shadow);
                                                        t.setTextColor(Color.BLACK);
                                                    }
                                                }, 700);
                                        break;

                                    }
                                }
                            }
                        }
                    }

                });
            }
        }

        // Slots are taken as children 0 to n-1 of fjaliaEkrijuar, so the slots must be that
        // container's first children, in the order added above.
        if (esSakte) {
            teGjithaFjaletEsakta = new ArrayList<>();
            for (int i = 0; i < fjalaEsakteEndare.length; i++) {
                teGjithaFjaletEsakta.add(fjaliaEkrijuar.getChildAt(i));
            }
        }

    }

    /**
     * A music stream volume below 2 steps (0 or 1) shows a custom toast across the bottom asking
     * for more volume; playback is not stopped.
     */
    public void kontrollo_volumin() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int media_volumi = (int) (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        if (media_volumi < 2) {
            LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.popup_increase_volume,
                    null);
            Toast toast = new Toast(getApplicationContext());
            toast.setGravity(Gravity.FILL_HORIZONTAL | Gravity.BOTTOM, 0, 0);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setView(layout);
            toast.show();
        }
    }

    /**
     * The volume hint is shown before playback, and any exception from starting the audio is
     * printed and ignored.
     */
    public void soundButtonClick(View view) {
        kontrollo_volumin();
        try {
            sound.start();
            view.startAnimation(soundAnim);
            sound.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {

                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Each field comes from a JSON array holding one string. Its toString form, such as ["Hello
     * world"], is cut by two characters at each end, which leaves Hello world.
     */
    public void get_data_from_json() {
        try {
            JSONObject testi = testet.getJSONObject(randomIndex);
            JSONArray pyetja = testi.getJSONArray("pyetja");
            String pyetjaStr = pyetja.toString();

            JSONArray pergjigjjaSakteJson = testi.getJSONArray("pergjigjja_e_sakte");
            String sakteStr = pergjigjjaSakteJson.toString();
            JSONArray pergjigjjaPasakteJson = testi.getJSONArray("pergjigjja_e_pasakt");
            String pasakteStr = pergjigjjaPasakteJson.toString();

            JSONArray soundJson = testi.getJSONArray("sound_sakt");
            String soundStr = soundJson.toString();

            fjalaEsakte = sakteStr.substring(2, sakteStr.length() - 2);
            fjalaEpAsakte = pasakteStr.substring(2, pasakteStr.length() - 2);
            sound_i_fjales = soundStr.substring(2, soundStr.length() - 2);

            String pyetjaS = pyetjaStr.substring(2, pyetjaStr.length() - 2);
            fjalia.setText(pyetjaS);
            // The flower allowance comes from the test itself, so each test can allow a different
            // number of mistakes.
            count_flower = testi.getInt("count_flower");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Decides where to go after the result popup. A correct answer earns one progress step of
     * (width minus 83 dp) divided by totalTestet, using integer division: at 1080 px and density 3
     * that is (1080 - 249) / 5 = 166 px.
     */
    public void goToNextTest(boolean correct) {
        int pesha = 0;
        // A length of 1 means the current test is the last one left.
        if (testet.length() == 1) {
            if (correct) {
                // The measured width of the bar already includes earlier steps, so the new
                // animation starts from there.
                int barWidth = progresBar.getMeasuredWidth();
                pesha = (width - dpToPx(83)) / totalTestet;
                progressWidth = barWidth;
                progresToAdd = pesha;
                setProgres();
                new android.os.Handler().postDelayed(
                        new Runnable() {
                            public void run() {
                                // The completion popup opens 500 ms later, after the bar has
                                // started growing.
                                perfundoiPopUp();
                            }
                        }, 500);
            } else {
                // A wrong answer on the last test reopens this same class with the same list and
                // index, so that test repeats with no progress gained.
                progresToAdd = pesha;
                Intent intent = new Intent(getApplicationContext(), getClass());
                intent.putExtra("Testet", testet.toString());
                intent.putExtra("randomIndex", randomIndex);
                intent.putExtra("progressWidth", progresBar.getMeasuredWidth());
                intent.putExtra("progresToAdd", progresToAdd);
                intent.putExtra("totalTestet", totalTestet);
                finish();
                startActivity(intent);
            }

        } else {
            if (correct) {
                // Only a correct answer removes the test; a wrong one keeps it in the pool, so it
                // can come back later.
                testet.remove(randomIndex);
                pesha = (width - dpToPx(83)) / totalTestet;
            }
            int random = 0;
            Random rand = new Random();
            int len = testet.length();
            // Because testet had at least two entries before any removal, at least one remains;
            // with exactly one left the index stays 0.
            if (len > 1) {
                random = rand.nextInt(len);
            }
            randomIndex = random;
            progresToAdd = pesha;

            try {
                testi = testet.getJSONObject(random);
                // The target activity is built from a string resource prefix plus the test's
                // "klasa" value used twice, so "X" gives prefix + "X.X". If the lookup or the
                // launch throws, the error is printed and this screen stays open.
                className = Class.forName(getString(R.string.path_app_name) + testi.getString("klasa") + "." + testi.getString("klasa"));
                Intent intent = new Intent(getApplicationContext(), className);
                intent.putExtra("Testet", testet.toString());
                intent.putExtra("randomIndex", randomIndex);
                intent.putExtra("progressWidth", progresBar.getMeasuredWidth());
                intent.putExtra("progresToAdd", progresToAdd);
                intent.putExtra("totalTestet", totalTestet);
                // This screen is finished and then the next one is started, so only one test
                // screen stays on the back stack.
                finish();
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


    }


    /*
PopUp qe shfaqet nese perfundoj nivelin e nje mesimi
 */
    private void perfundoiPopUp() {
        // Shows the full-screen level-complete popup. Its button either shows an interstitial,
        // whose dismissal ends the level, or ends the level directly.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        final Animation bounce_icon = AnimationUtils.loadAnimation(this, R.anim.correct_incorrect_anim);

        final SharedPreferences.Editor shared_toolbar_edit = getSharedPreferences("toolbar_memory", MODE_PRIVATE).edit();
        final SharedPreferences shared_toolbar = getSharedPreferences("toolbar_memory", MODE_PRIVATE);

        final SharedPreferences.Editor shared_levels_edit = getSharedPreferences("shared_level", MODE_PRIVATE).edit();

        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.fundi_i_nivelit_popup, findViewById(R.id.container));
        final RelativeLayout mjaltaContainer = layout.findViewById(R.id.mjaltaContainer);
        final Button perfundoj = layout.findViewById(R.id.perfundoj);
        final PopupWindow mypopupWindow = new PopupWindow(layout, width, height, true);
        mypopupWindow.showAtLocation(relativi_kryesor, Gravity.CENTER, 20, 20);

        // The literal string "null" marks a missing level id; in that case the reward container is
        // hidden.
        String niveli_id = shared_level.getString("niveli_id", "null");
        if (niveli_id.equalsIgnoreCase("null")) {
            mjaltaContainer.setVisibility(View.INVISIBLE);
        }
        final PopUpCounter popUpCounter = new PopUpCounter(this);
        // The listener is attached here, so dismissing the interstitial is what triggers endTest
        // when an ad was shown.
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
                endTest(mypopupWindow, shared_toolbar_edit, shared_toolbar, shared_levels_edit, shared_level);
            }
        });
        perfundoj.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button disables itself at once so a second tap cannot show the ad or end the
                // level twice.
                perfundoj.setEnabled(false);
                // PopUpCounter decides whether an ad is due. If one is due but not loaded, the
                // counter is reset and the level ends without an ad.
                if (popUpCounter.isReadyToShow()) {
                    if (mInterstitialAd.isReady()) {
                        mInterstitialAd.show();
                    } else {
                        popUpCounter.resetCounter();
                        endTest(mypopupWindow, shared_toolbar_edit, shared_toolbar, shared_levels_edit, shared_level);
                    }
                } else {
                    endTest(mypopupWindow, shared_toolbar_edit, shared_toolbar, shared_levels_edit, shared_level);
                }
            }
        });
    }

    /**
     * Saves the lives under a key for each level, updates level and toolbar progress, and returns
     * to the level list. With no level id the key becomes "hearts_finished_null" and only the
     * lives are stored.
     */
    private void endTest(PopupWindow mypopupWindow, SharedPreferences.Editor shared_toolbar_edit, SharedPreferences shared_toolbar, SharedPreferences.Editor shared_levels_edit, SharedPreferences shared_level) {
        mypopupWindow.dismiss();
        diamonds_shared.edit().putInt("hearts_finished_" + shared_level.getString("niveli_id", "null"), numberOfHeartsFinished).apply();
        if (!shared_level.getString("niveli_id", "null").equalsIgnoreCase("null")) {
            //Shkruj qe mesimi ka nevojë te ikoni mesimit
            shared_levels_edit.putBoolean("isReady_" + shared_level.getString("niveli_id", "null") + shared_level.getString("Activity_string", "null"), false);
            //incremento mjaltat
            int memorja = (shared_toolbar.getInt("mjalta_" + shared_level.getString("Activity_string", "null").toLowerCase(), 3) + 1);
            shared_toolbar_edit.putInt("mjalta_" + shared_level.getString("Activity_string", "null").toLowerCase(), memorja);
            int memoria_copeza = (shared_toolbar.getInt("copeza_" + shared_level.getString("Activity_string", "null").toLowerCase(), 1) + 1);
            shared_toolbar_edit.putInt("copeza_" + shared_level.getString("Activity_string", "null").toLowerCase(), memoria_copeza);
        }
        // Both editors are applied before leaving, because the preference changes above are only
        // staged until then.
        shared_levels_edit.apply();
        shared_toolbar_edit.apply();
        Intent intent = new Intent(getApplicationContext(), Nivelet_Activity.class);
        intent.putExtra("Activity_string", shared_level.getString("Activity_string", "null"));
        startActivity(intent);
        finish();
    }

    /**
     * Shows the correct or wrong overlay for about 2.3 seconds and then, at 3 seconds, moves on. A
     * wrong answer also spends one stored life.
     */
    private void showPopup(boolean correct) {
        final boolean sakte = correct;
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        final Animation bounce_icon = AnimationUtils.loadAnimation(this, R.anim.correct_incorrect_anim);

        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.correct_incorrect_popup, findViewById(R.id.correctImg));
        final RelativeLayout imgContainer = layout.findViewById(R.id.correctImg);
        ImageView image = layout.findViewById(R.id.img);
        TextView saktPaSakte = layout.findViewById(R.id.saktPaSakte);
        final PopupWindow mypopupWindow = new PopupWindow(layout, width, height, true);
        mypopupWindow.showAtLocation(relativi_kryesor, Gravity.CENTER, 20, 20);
        // The life count is read from preferences rather than the field, so it reflects any
        // earlier change saved there.
        int hearts_finished = diamonds_shared.getInt("diamonds", 0);
        if (correct) {
            imgContainer.startAnimation(bounce_icon);

        } else {
            // Setting this first stops further choice taps while the failure is handled.
            finish_test = true;
            image.setImageResource(R.drawable.aaa_incorrect_icon);
            imgContainer.setBackgroundResource(R.drawable.aaa_incorrect_bg_color);
            imgContainer.startAnimation(bounce_icon);
            saktPaSakte.setText(getString(R.string.fjala_gabim));
            saktPaSakte.setTextColor(Color.parseColor("#7A0909"));
            // For example, one stored life becomes 0, which is saved and shown as three used
            // hearts.
            hearts_finished--;
            diamonds_shared.edit().putInt("diamonds", hearts_finished).apply();
            setUpLives(hearts_finished);
        }
        final Animation hide_animation = AnimationUtils.loadAnimation(this, R.anim.correct_incorrect_hide);


        // The hide animation starts at 2000 ms and the window closes at 2300 ms, shortly after the
        // animation begins.
        new android.os.Handler().postDelayed(
                new Runnable() {
                    public void run() {
                        imgContainer.startAnimation(hide_animation);
                    }
                }, 2000);

        new android.os.Handler().postDelayed(
                new Runnable() {
                    public void run() {
                        mypopupWindow.dismiss();
                    }
                }, 2300);
        // The check uses the stored count, so with zero lives even a correct answer leads to the
        // video offer instead of the next test.
        if (hearts_finished < 1) {
            new android.os.Handler().postDelayed(
                    new Runnable() {
                        public void run() {
                            if (isFinishing()) return; // the user has left the test
                            showVideoPopup();
                        }
                    }, 3000);
        } else {
            new android.os.Handler().postDelayed(
                    new Runnable() {
                        public void run() {
                            if (isFinishing()) return; // the user has left the test
                            goToNextTest(sakte);
                        }
                    }, 3000);
        }
    }

    /**
     * Offers a rewarded video to regain a life, or a way back to the level list.
     */
    private void showVideoPopup() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.play_rewarded_popup, findViewById(R.id.relativi));
        video = layout.findViewById(R.id.video_button);
        Button back_button = layout.findViewById(R.id.back_button);
        // rewardedAdListener is only set inside showAd. After a first attempt, the button starts
        // disabled and a new ad is requested. Its load callback then re-enables it.
        if (rewardedAdListener != null) {
            video.setEnabled(false);
            video.setAlpha(0.4f);
            loadRewardedVideoAd();
        } else {
            Animation bounce_icon = AnimationUtils.loadAnimation(this, R.anim.kosherja_bounce);
            video.startAnimation(bounce_icon);
            video.setAlpha(1f);
            video.setEnabled(true);
        }
        // The popup is focusable and fills the display, so it takes input until it is closed.
        videoPopUp = new PopupWindow(layout, width, height, true);
        videoPopUp.showAtLocation(relativi_kryesor, Gravity.CENTER, 20, 20);
        video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.clearAnimation();
                // When no ad is ready the learner sees a toast and a new load is requested, and
                // the button stays usable.
                if (!showAd()) {
                    Toast.makeText(getApplicationContext(), getString(R.string.video_not_loaded), Toast.LENGTH_SHORT).show();
                    loadRewardedVideoAd();
                }
            }
        });
        back_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaving from here saves the current lives for this level, as endTest and goBack
                // do, before returning to the level list.
                diamonds_shared.edit().putInt("hearts_finished_" + shared_level.getString("niveli_id", "null"), numberOfHeartsFinished).apply();
                click_inapp.start();
                videoPopUp.dismiss();
                SharedPreferences shared = getSharedPreferences("shared_level", MODE_PRIVATE);
                Intent intent = new Intent(getApplicationContext(), Nivelet_Activity.class);
                intent.putExtra("Activity_string", shared.getString("Activity_string", "null"));
                startActivity(intent);
                finish();
            }
        });


    }


    @Override
    public void onBackPressed() {
        // The back key opens the same confirmation as the exit button instead of closing the test.
        exit_test();
    }

    public void exit_test_onclick(View view) {
        click_inapp.start();
        exit_test();
    }

    /**
     * Asks for confirmation to leave. On "yes" it may show an interstitial, under the same
     * PopUpCounter rules as the completion popup, before returning to the level list.
     */
    public void exit_test() {
        LayoutInflater li = LayoutInflater.from(this);
        View confirmDialog = li.inflate(R.layout.close_level, null);

        final AlertDialog exitDialog = new AlertDialog.Builder(this).create();
        exitDialog.setView(confirmDialog);

        Button yes = confirmDialog.findViewById(R.id.yes);
        Button no = confirmDialog.findViewById(R.id.no);
        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                click_inapp.start();

                final PopUpCounter popUpCounter = new PopUpCounter(Perkthe_Fjaline.this);
                // The listener makes dismissing the ad lead to goBack, so the learner leaves only
                // after the ad closes.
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
     * Saves lives for the current level, closes the dialog, and opens the level list for the
     * stored Activity_string.
     */
    private void goBack(AlertDialog exitDialog) {
        exitDialog.dismiss();
        diamonds_shared.edit().putInt("hearts_finished_" + shared_level.getString("niveli_id", "null"), numberOfHeartsFinished).apply();
        SharedPreferences shared = getSharedPreferences("shared_level", MODE_PRIVATE);
        Intent intent = new Intent(getApplicationContext(), Nivelet_Activity.class);
        intent.putExtra("Activity_string", shared.getString("Activity_string", "null"));
        startActivity(intent);
        finish();
    }

    /*
Rewarded video Ad for heart Lives
 */
    public void loadRewardedVideoAd() {
        // Only requests a load; readiness is checked later through hasRewardedAd in showAd.
        MoPubRewardedAds.loadRewardedAd(getApplicationContext().getString(R.string.ad_rewarded_id));
    }

    /**
     * The listener is installed after the show request and kept in rewardedAdListener. showVideoPopup
     * checks that field.
     */
    public boolean showAd() {
        // Returns whether an ad was ready; the listener is registered either way.
        boolean loaded = MoPubRewardedAds.hasRewardedAd(getApplicationContext().getString(R.string.ad_rewarded_id));
        if (loaded) {
            MoPubRewardedAds.showRewardedAd(getApplicationContext().getString(R.string.ad_rewarded_id));
        }
        MoPubRewardedAds.setRewardedAdListener(rewardedAdListener = new MoPubRewardedAdListener() {
            @Override
            public void onRewardedAdLoadSuccess(String adUnitId) {
                // A finished load re-enables and animates the video button, but only if the video
                // popup has been built.
                if (video != null) {
                    Animation bounce_icon = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.kosherja_bounce);
                    video.startAnimation(bounce_icon);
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
                // After an ad closes the button is dimmed and disabled until the next load
                // succeeds.
                if (video != null) {
                    video.setEnabled(false);
                    video.setAlpha(0.4f);
                    loadRewardedVideoAd();
                }
            }

            @Override
            public void onRewardedAdCompleted(Set<String> adUnitIds, MoPubReward reward) {
                // A completed video grants exactly one life, whatever the count was, and restarts
                // this screen with its original intent so the same test is tried again.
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

    public void not_clickableView() {
        // Disables every choice view, including nested ones, then re-enables them all after 500
        // ms.
        disableEnableControls(false, fjaliteContainer);
        new android.os.Handler().postDelayed(
                new Runnable() {
                    public void run() {
                        for (int i = 0; i < relativi_kryesor.getChildCount(); i++) {
                            disableEnableControls(true, fjaliteContainer);
                        }
                    }
                }, 500);
    }

    /**
     * Walks the view tree depth first, setting enabled on each child and recursing into child
     * groups.
     */
    private void disableEnableControls(boolean enable, ViewGroup vg) {
        for (int i = 0; i < vg.getChildCount(); i++) {
            View child = vg.getChildAt(i);
            child.setEnabled(enable);
            if (child instanceof ViewGroup) {
                disableEnableControls(enable, (ViewGroup) child);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Each MediaPlayer created in onCreate is released here; sound is null when the test has
        // no audio, so it is checked first.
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
