/*
 * Runs one quiz item in which the player drags one of three images onto a drop zone to match a
 * shown word. The launching Intent supplies the list of remaining items, the current index and the
 * progress bar values, and the word and shuffled image names are read from that item's JSON. A
 * drop compares the dragged frame's tag with the drop zone's tag and shows a result popup. A wrong
 * answer takes one life from the "diamonds" preference. After 3000 ms the screen offers a rewarded
 * video when no lives remain, or else calls goToNextTest, which starts this or another item screen
 * with the updated list. A correct answer on the last item opens a finish popup, which saves level
 * progress to preferences and returns to Nivelet_Activity, sometimes after an interstitial.
 */
package com.example.meso.Nivelet.Terhiq_Foton_Mbi_Fjale;

import android.content.ClipData;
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
import android.view.Display;
import android.view.DragEvent;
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

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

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

public class Terhiq_Foton_Mbi_Fjale extends AppCompatActivity {

    /**
     * esakteContainer is the drop zone, and its tag holds the correct image name; foto1 to foto3
     * are the draggable frames, each tagged with the name of the image it shows; progresBar is the
     * bar whose width grows.
     */
    private FrameLayout esakteContainer, progresBar, foto1, foto2, foto3;
    private TextView fjala;
    private SharedPreferences shared_level, diamonds_shared;
    /**
     * Remaining items, parsed from the "Testet" extra. goToNextTest removes the answered item only
     * on a correct answer and passes the rest to the next screen as a string.
     */
    private JSONArray testet;
    /**
     * randomIndex selects the current item in testet; progressWidth is the bar width in pixels
     * when this screen opens; progresToAdd is how far the bar grows here; totalTestet is the item
     * count at the start of the level, used as the divisor for each item's share of the bar.
     */
    private int randomIndex, progressWidth, progresToAdd, totalTestet;
    private ArrayList<String> fotot;
    private Class className;
    private JSONObject testi;
    /**
     * Full display width in pixels, set by getScreenWidth and used to size one item's share of the
     * progress bar.
     */
    private int width= 0;
    private ImageView foto_1, foto_2, foto_3, heartOne, heartTwo, heartThree;
    private float initialProgress = 0;
    Boolean finish_test = false;
    Animation anim_sound;
    /**
     * Mirrors the life count last drawn by setUpLives, and is saved under "hearts_finished_" plus
     * the level id whenever the screen leaves for the level list.
     */
    private int numberOfHeartsFinished = 0;
    MoPubView banner;
    private Button video;
    PopupWindow videoPopUp;
    /**
     * Stays null until showAd runs; showVideoPopup uses this to decide whether the video button
     * starts dimmed.
     */
    private MoPubRewardedAdListener rewardedAdListener;
    /**
     * Image name of the correct choice, also set as the drop zone tag so a drop can be checked by
     * plain tag equality.
     */
    private String pergjigjaSakte;
    private float px;
    MediaPlayer correct_inapp, incorrect_inapp, click_inapp;
    Animation fadeAnim;
    private MoPubInterstitial mInterstitialAd;

    RelativeLayout relativi_kryesor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: the intent extras must be read before setProgres, and the views must be
        // found in find_components before init writes the word and the heart icons.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.test_terhiq_fjalen_mbi_foto);

        // Preference file that holds "niveli_id" and "Activity_string", which the finish and exit
        // paths use to build keys and the return Intent.
        shared_level = getSharedPreferences("shared_level", Context.MODE_PRIVATE);

        // Starts ad SDK initialisation; the banner itself loads only in the initialisation
        // callback.
        createBanner();
        getScreenWidth();
        getIntentVariables();
        setProgres();
        find_components();
        init();

        // Requests a rewarded ad early so it may be ready if lives run out and the video popup
        // opens.
        loadRewardedVideoAd();
        loadPopUpAds();
    }

    /**
     * Creates the interstitial and starts loading it. perfundoiPopUp and exit_test call load again
     * and attach their own listener before deciding whether to show it.
     */
    private void loadPopUpAds() {
        mInterstitialAd = new MoPubInterstitial(this, getString(R.string.popup_id));
        mInterstitialAd.load();
    }

    private void find_components() {
        relativi_kryesor = findViewById(R.id.relativi_kryesor);
        fadeAnim = AnimationUtils.loadAnimation(this, R.anim.fade_activity);
        relativi_kryesor.startAnimation(fadeAnim);

        fjala = findViewById(R.id.terhiqfotonFjala);

        heartOne = findViewById(R.id.heart_1);
        heartTwo = findViewById(R.id.heart_2);
        heartThree = findViewById(R.id.heart_3);
    }

    /**
     * get_data_from_json must run first: krijoFototDheFjalen reads fotot entries 0 to 2, and the
     * next line reads pergjigjaSakte. With no stored "diamonds" value the count defaults to 0, so
     * all three hearts are drawn as used. The three media players created here are released in
     * onDestroy.
     */
    private void init() {
        get_data_from_json();
        krijoFototDheFjalen();
        esakteContainer.setTag(pergjigjaSakte);
        diamonds_shared = this.getSharedPreferences("diamonds_shared", Context.MODE_PRIVATE);
        setUpLives(diamonds_shared.getInt("diamonds", 0));

        relativi_kryesor = findViewById(R.id.relativi_kryesor);
        fadeAnim = AnimationUtils.loadAnimation(this, R.anim.fade_activity);
        anim_sound = AnimationUtils.loadAnimation(this, R.anim.sound_icon_animation);
        relativi_kryesor.startAnimation(fadeAnim);

        click_inapp = MediaPlayer.create(this, R.raw.button_click_inapp);
        correct_inapp = MediaPlayer.create(this, R.raw.button_correct_inapp);
        incorrect_inapp = MediaPlayer.create(this, R.raw.button_incorrect_inapp);
    }

    private void createBanner() {
        banner = findViewById(R.id.banner);
        // The SDK is initialised with the banner unit id; initSdkListener then sets the ad size
        // and loads the banner once initialisation finishes.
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
     * Draws the stored life count as three heart icons, using them up from heartOne onward; for
     * example, 2 marks heartOne used and the other two full. A value outside 0 to 3 matches no
     * case, so the icons and numberOfHeartsFinished keep their previous state.
     */
    private void setUpLives(int hearts_shared) {
        switch (hearts_shared) {
            case 3: {
                heartOne.setImageResource(R.drawable.aaa_life);
                heartTwo.setImageResource(R.drawable.aaa_life);
                heartThree.setImageResource(R.drawable.aaa_life);

                numberOfHeartsFinished = 3;
                break;
            }
            case 2: {
                heartOne.setImageResource(R.drawable.aaa_life_used);
                heartTwo.setImageResource(R.drawable.aaa_life);
                heartThree.setImageResource(R.drawable.aaa_life);

                numberOfHeartsFinished = 2;
                break;
            }
            case 1: {
                heartOne.setImageResource(R.drawable.aaa_life_used);
                heartTwo.setImageResource(R.drawable.aaa_life_used);
                heartThree.setImageResource(R.drawable.aaa_life);

                numberOfHeartsFinished = 1;
                break;

            }
            case 0: {
                heartOne.setImageResource(R.drawable.aaa_life_used);
                heartTwo.setImageResource(R.drawable.aaa_life_used);
                heartThree.setImageResource(R.drawable.aaa_life_used);
                numberOfHeartsFinished = 0;

                break;
            }

        }
    }

    /**
     * Sets the bar to progressWidth, the width the previous screen measured, then after 200 ms
     * animates it to progressWidth + progresToAdd. For example, 300 and 100 animate the bar from
     * 300 px to 400 px. goToNextTest calls this again with new values for the last item.
     */
    public void setProgres() {

        progresBar = findViewById(R.id.progressBar);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        params.width = progressWidth;

        progresBar.setLayoutParams(params);
        final AnimateProgress anim = new AnimateProgress(progresBar);

        Handler h = new Handler();
        h.postDelayed(new Runnable()
        {

            public void run()
            {
                anim.setProgres(progressWidth, progressWidth + progresToAdd);
            }
        }, 200);


    }

    /**
     * Missing int extras default to 0. If "Testet" is absent or not a JSON array, the exception is
     * printed and testet keeps its previous value, which is null on a fresh screen.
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
     * The argument is read as dp and the result is in pixels, e.g. 83 at density
     * 2.0 gives 166.
     */
    public int dpToPx(int dp) {
        Resources res = getResources();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, res.getDisplayMetrics());
    }

    /**
     * Only width is read elsewhere in this file; it is the whole display width, not the width of
     * the bar's parent.
     */
    public void getScreenWidth() {
        DisplayMetrics displayMetrics = new DisplayMetrics();

        WindowManager windowmanager = getWindowManager();
        Display display = windowmanager.getDefaultDisplay();
        display.getMetrics(displayMetrics);
        width = displayMetrics.widthPixels;
        px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());

    }

    /**
     * Each item must hold "pyetja", "foto_sakt" and "foto_pasakt" arrays. The word and the correct
     * name come from the array's JSON text with two characters cut from each end, which turns a
     * one-entry array such as ["cat"] into cat. The list gets the correct name first and then each
     * wrong name. The shuffle then puts the correct image in a random frame. If the JSON fails
     * partway, the list keeps whatever entries were added before the exception.
     */
    public void get_data_from_json() {
        fotot = new ArrayList<>();
        JSONObject testi;
        try {
            testi = testet.getJSONObject(randomIndex);

            JSONArray pyetja = testi.getJSONArray("pyetja");
            JSONArray foto_sakta = testi.getJSONArray("foto_sakt");
            JSONArray foto_pasakta = testi.getJSONArray("foto_pasakt");
            String fjala_sakte_string = foto_sakta.toString();
            pergjigjaSakte = fjala_sakte_string.substring(2, fjala_sakte_string.length() - 2);
            fotot.add(pergjigjaSakte);
            String pyetja_string = pyetja.toString();
            fjala.setText(pyetja_string.substring(2, pyetja_string.length() - 2));

            for (int i = 0; i < foto_pasakta.length(); i++) {
                fotot.add(foto_pasakta.get(i).toString());
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }

        Collections.shuffle(fotot);
    }

    /**
     * Needs at least three names in fotot, or get(2) throws IndexOutOfBoundsException. Each
     * frame's tag is set to the same name as its image, so the drop check in ChoiceDragListener
     * compares names.
     */
    public void krijoFototDheFjalen() {

        foto_1 = findViewById(R.id.terhiq_foto_1);
        foto_2 = findViewById(R.id.terhiq_foto_2);
        foto_3 = findViewById(R.id.terhiq_foto_3);

        foto1 = findViewById(R.id.foto_1_frame);
        foto2 = findViewById(R.id.foto_2_frame);
        foto3 = findViewById(R.id.foto_3_frame);

        foto1.setTag(fotot.get(0));
        foto2.setTag(fotot.get(1));
        foto3.setTag(fotot.get(2));

        setFotoImage(foto_1, fotot.get(0));
        setFotoImage(foto_2, fotot.get(1));
        setFotoImage(foto_3, fotot.get(2));


        esakteContainer = findViewById(R.id.fjalaEsakteTerhiq);
        setFotoListeners();
    }

    /**
     * Disabling the frames stops any further drags, because a disabled view does not pass touches
     * to its OnTouchListener. Only one answer is therefore taken per screen.
     */
    public void disable_button() {
        foto_1.setEnabled(false);
        foto_2.setEnabled(false);
        foto_3.setEnabled(false);
        foto1.setEnabled(false);
        foto2.setEnabled(false);
        foto3.setEnabled(false);
    }

    /**
     * getIdentifier returns 0 when no drawable has that name, and getDrawable then throws
     * Resources.NotFoundException, so every name in the item JSON must match a drawable resource.
     */
    public void setFotoImage(ImageView img, String name) {
        int drawableId = getResources().getIdentifier("@drawable/" + name, null, getPackageName());
        img.setImageDrawable(ResourcesCompat.getDrawable(getResources(), drawableId, null));

    }

    /**
     * Each frame gets its own touch listener that starts a drag; only the drop zone listens for
     * drops, so a frame dropped anywhere else is ignored.
     */
    public void setFotoListeners() {
        foto1.setOnTouchListener(new ChoiceTouchListener());
        foto2.setOnTouchListener(new ChoiceTouchListener());
        foto3.setOnTouchListener(new ChoiceTouchListener());

        esakteContainer.setOnDragListener(new ChoiceDragListener());
    }


    /**
     * Branches on how many items remain. With one item left, a correct answer grows the bar by the
     * last share and opens the finish popup after 500 ms. A wrong answer on that item restarts
     * this same class on the same item without growing the bar. With more items left, a correct
     * answer removes the current item. A random remaining item is then started through the class
     * named by its "klasa" field.
     */
    public void goToNextTest(boolean isSakte) {
        int totalTests = testet.length();
        int progress_next = 0;

        if (totalTests == 1) {
            if (isSakte) {
                // Reads the bar's current on-screen width so the final animation starts where the
                // bar now stands, not from the value passed in the Intent.
                progressWidth = progresBar.getMeasuredWidth();
                // One item's share: the display width minus 83 dp, divided by the starting item
                // count, with integer division dropping the remainder. For example, at 1080 px
                // wide and density 2.0 with 5 items: (1080 - 166) / 5 = 182 px.
                progresToAdd = (width - dpToPx(83)) / totalTestet;
                setProgres();

                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        perfundoiPopUp();

                    }
                }, 500);

            } else {
                // A zero share makes setProgres on the restarted screen animate from the current
                // width to the same width, so the bar stays put.
                progresToAdd = 0;
                Intent terhiqFoto = new Intent(getApplicationContext(), getClass());
                terhiqFoto.putExtra("Testet", testet.toString());
                terhiqFoto.putExtra("randomIndex", randomIndex);
                terhiqFoto.putExtra("progressWidth", progresBar.getMeasuredWidth());
                terhiqFoto.putExtra("progresToAdd", progresToAdd);
                terhiqFoto.putExtra("totalTestet", totalTestet);

                finish();
                startActivity(terhiqFoto);
            }

        } else {
            if (isSakte) {
                testet.remove(randomIndex);
                // The share is added only for a correct answer. A wrong answer keeps progress_next
                // at 0, so the next screen's bar does not grow.
                progress_next = (width - dpToPx(83)) / totalTestet;
            }

            Random rnd = new Random();

            // nextInt returns a value from 0 to length - 1. For example, after removing one of 4
            // items, the next index is 0, 1 or 2. After a wrong answer the current item stays in
            // the list and can be picked again.
            int nextIndex = testet.length() > 1 ? rnd.nextInt(testet.length()) : 0;
            randomIndex = nextIndex;
            progresToAdd = progress_next;

            try {
                testi = testet.getJSONObject(nextIndex);
                // The class name is the path_app_name prefix, then the item's "klasa" value, a
                // dot, and the same value again; for example, "Abc" gives prefix + "Abc.Abc". A
                // missing key or unknown class goes to the catch block, which only prints, so the
                // screen stays open.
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

    private final class ChoiceTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Only ACTION_DOWN starts a drag. The touched frame is passed as the local state so
            // the drop listener can read its tag; the clip data is empty because nothing reads it.
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {

                ClipData data = ClipData.newPlainText("", "");
                View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(
                        view);
                view.startDrag(data, shadowBuilder, view, 0);
                return true;
            } else {
                return false;
            }
        }
    }


    // dropzone
    private class ChoiceDragListener implements View.OnDragListener {
        @Override
        public boolean onDrag(View v, DragEvent event) {
            // Only ACTION_DROP does any work. Returning true for every event, including
            // ACTION_DRAG_STARTED, is what keeps the drop zone receiving later events for the
            // drag, including the drop.
            switch (event.getAction()) {
                case DragEvent.ACTION_DROP:
                    // if an item has dropped on a dropzone, check it
                    View view = (View) event.getLocalState();

                    view.startAnimation(anim_sound);

                    // Both tags are image names, so this is a plain string comparison; every frame
                    // was tagged in krijoFototDheFjalen, so getTag is not null here.
                    if ((view.getTag()).equals(esakteContainer.getTag())) {
                        view.setBackgroundResource(R.drawable.aaa_pergjigja_e_sakte);
                        correct_inapp.start();
                        disable_button();

                        // The result popup opens 500 ms after the drop, after the background
                        // change and the sound have started.
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                showPopup(true);
                                finish_test = true;

                            }
                        }, 500);
                    } else {
                        view.setBackgroundResource(R.drawable.aaa_pergjigja_e_pasakte);
                        incorrect_inapp.start();

                        disable_button();
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                showPopup(false);
                                finish_test = true;
                            }
                        }, 500);

                    }
            }
            return true;
        }
    }

    /**
     * Shows a full-screen finish popup. Its button is disabled on the first tap so it cannot run
     * endTest twice. PopUpCounter decides whether an interstitial is due. If it is due and loaded,
     * the screen ends on dismissal of the ad. If it is due but not loaded, the counter is reset
     * and the screen ends at once. Otherwise the screen ends at once.
     */
    private void perfundoiPopUp() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.correct_incorrect_anim);


        final SharedPreferences.Editor shared_toolbar_edit = getSharedPreferences("toolbar_memory", Context.MODE_PRIVATE).edit();
        final SharedPreferences shared_toolbar = getSharedPreferences("toolbar_memory", Context.MODE_PRIVATE);
        final SharedPreferences.Editor shared_level_edit = getSharedPreferences("shared_level", Context.MODE_PRIVATE).edit();


        final int width = dm.widthPixels;
        final int height = dm.heightPixels;

        LayoutInflater inflate = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        //inflate fundi_i_nivelit_popup view
        final View popupView = inflate.inflate(R.layout.fundi_i_nivelit_popup, findViewById(R.id.container));
        //assign mjaltaContainer container
        RelativeLayout mjaltaContainer = popupView.findViewById(R.id.mjaltaContainer);
        Button perfundoj = popupView.findViewById(R.id.perfundoj);

        final PopupWindow popUp = new PopupWindow(popupView, width, height, true);
        //show popup
        popUp.showAtLocation(relativi_kryesor, Gravity.CENTER, 20, 20);

        // "null" is the default returned when no level id is stored; equalsIgnoreCase also treats
        // a stored "null" text as no id. In that case the container is hidden, matching endTest,
        // which then skips the progress updates.
        if(shared_level.getString("niveli_id","null").equalsIgnoreCase("null")){
            mjaltaContainer.setVisibility(View.INVISIBLE);
        }

        final PopUpCounter popUpCounter = new PopUpCounter(this);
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
            public void onClick(final View view) {
                perfundoj.setEnabled(false);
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
     * The hearts count is written even when no level id exists, under the key
     * "hearts_finished_null". With an id, the level's "isReady_" flag is cleared. "mjalta_" and
     * "copeza_" are also each raised by one, from defaults of 3 and 1. A first finish of
     * Activity_string "Foo" therefore stores mjalta_foo = 4 and copeza_foo = 2. Both editors are
     * applied before the level list opens.
     */
    private void endTest(PopupWindow popUp, SharedPreferences.Editor shared_toolbar_edit, SharedPreferences shared_toolbar, SharedPreferences.Editor shared_level_edit, SharedPreferences shared_level) {
        popUp.dismiss();
        diamonds_shared.edit().putInt("hearts_finished_" + shared_level.getString("niveli_id", "null"), numberOfHeartsFinished).apply();
        if (!shared_level.getString("niveli_id", "null").equalsIgnoreCase("null")) {
            //Perditso vlerat e progress barave
            shared_level_edit.putBoolean("isReady_" + shared_level.getString("niveli_id", "null") + shared_level.getString("Activity_string", "null"), false);
            shared_toolbar_edit.putInt("mjalta_" + shared_level.getString("Activity_string", "null").toLowerCase(), shared_toolbar.getInt("mjalta_" + shared_level.getString("Activity_string", "null").toLowerCase(), 3) + 1);
            shared_toolbar_edit.putInt("copeza_" + shared_level.getString("Activity_string", "null").toLowerCase(), shared_toolbar.getInt("copeza_" + shared_level.getString("Activity_string", "null").toLowerCase(), 1) + 1);

        }
        // Save the changes
        shared_level_edit.apply();
        shared_toolbar_edit.apply();
        Intent i = new Intent(getApplicationContext(), Nivelet_Activity.class);
        i.putExtra("Activity_string", shared_level.getString("Activity_string", "null"));
        startActivity(i);
        finish();
    }

    /**
     * On a wrong answer, the popup shows the wrong-answer style and one life is taken. For
     * example, a stored 1 becomes 0, all hearts are drawn as used, and the video popup follows.
     * The lives check after the popup uses the count after any decrement, whatever isSakte is. A
     * stored 0 therefore also leads to the video popup after a correct answer. A wrong answer at 0
     * stores -1, which setUpLives leaves undrawn.
     */
    private void showPopup(final boolean isSakte) {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.correct_incorrect_anim);

        final int width = dm.widthPixels;
        final int height = dm.heightPixels;

        LayoutInflater inflate = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        //inflate correct_incorrect_popup view
        final View popupView = inflate.inflate(R.layout.correct_incorrect_popup, findViewById(R.id.correctImg));
        //assign correctImg container
        final RelativeLayout img_container = popupView.findViewById(R.id.correctImg);
        final ImageView img = popupView.findViewById(R.id.img);
        TextView saktPaSakte = popupView.findViewById(R.id.saktPaSakte);
        final PopupWindow popUp = new PopupWindow(popupView, width, height, true);
        //show popup
        popUp.showAtLocation(relativi_kryesor, Gravity.CENTER, 20, 20);
        int diamonds_me = diamonds_shared.getInt("diamonds", 0);
        if (!isSakte) {
            img.setImageResource(R.drawable.aaa_incorrect_icon);
            img_container.setBackgroundResource(R.drawable.aaa_incorrect_bg_color);
            saktPaSakte.setText(getString(R.string.fjala_gabim));
            saktPaSakte.setTextColor(Color.parseColor("#7A0909"));

            diamonds_me--;
            diamonds_shared.edit().putInt("diamonds", diamonds_me).apply();
            setUpLives(diamonds_me);

        }
        img_container.startAnimation(anim);

        final Animation hide_animation = AnimationUtils.loadAnimation(this, R.anim.correct_incorrect_hide);

        Handler handler = new Handler();
        // The popup slides down at 2000 ms and is dismissed at 2300 ms. Both happen before the 3000
        // ms step below, so the popups never overlap.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                img_container.startAnimation(hide_animation);
            }
        }, 2000);

        Handler hide = new Handler();
        hide.postDelayed(new Runnable() {

            @Override
            public void run() {
                popUp.dismiss();
            }
        }, 2300);
        if (diamonds_me < 1) {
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
                    goToNextTest(isSakte);
                }
            }, 3000);
        }
    }

    /**
     * Full-screen popup offering a rewarded video to restore a life, or a return to the level
     * list.
     */
    private void showVideoPopup() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        final int width = dm.widthPixels;
        final int height = dm.heightPixels;

        LayoutInflater inflate = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        //inflate play_rewarded_popup view
        final View popupView = inflate.inflate(R.layout.play_rewarded_popup, findViewById(R.id.relativi));
        //assign video and back buttons
        video = popupView.findViewById(R.id.video_button);
        Button back = popupView.findViewById(R.id.back_button);

        // A non-null listener means showAd has run (the video button was tapped), so the button
        // stays dimmed until the load-success callback enables it again.
        if (rewardedAdListener != null) {
            video.setEnabled(false);
            video.setAlpha(0.4f);
            loadRewardedVideoAd();
        } else {
            Animation kosherjaAnim = AnimationUtils.loadAnimation(this, R.anim.kosherja_bounce);
            video.startAnimation(kosherjaAnim);
            video.setAlpha(1.0f);
            video.setEnabled(true);
        }
        videoPopUp = new PopupWindow(popupView, width, height, true);
        //show popup
        videoPopUp.showAtLocation(relativi_kryesor, Gravity.CENTER, 20, 20);

        video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.clearAnimation();
                // showAd returns whether an ad was ready. When none was, a toast is shown and
                // another load is requested; the button stays enabled.
                if (showAd()) {
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.video_not_loaded), Toast.LENGTH_SHORT).show();
                    loadRewardedVideoAd();
                }
            }
        });

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaving through this button saves the hearts count the same way goBack and
                // endTest do, but stores no level progress.
                diamonds_shared.edit().putInt("hearts_finished_" + shared_level.getString("niveli_id",
                        "null"), numberOfHeartsFinished).apply();
                click_inapp.start();
                videoPopUp.dismiss();
                // Same preference file as shared_level, opened again to read the "Activity_string"
                // that the level list needs.
                SharedPreferences sharedPreferences = getSharedPreferences("shared_level", Context.MODE_PRIVATE);
                Intent i = new Intent(getApplicationContext(), Nivelet_Activity.class);
                i.putExtra("Activity_string", sharedPreferences.getString("Activity_string", "null"));
                startActivity(i);
                finish();
            }
        });


    }

    @Override
    public void onBackPressed() {
        // The back key opens the confirmation dialog instead of closing the screen.
        exit_test();
    }

    public void exit_test_onclick(View v) {
        click_inapp.start();
        exit_test();
    }

    /**
     * Confirmation dialog for leaving mid-level. "Yes" goes through the same interstitial check as
     * perfundoiPopUp, ending in goBack, either directly or when the ad is dismissed. "No" only
     * closes the dialog.
     */
    public void exit_test() {
        // Create an alert builder
        final View view = LayoutInflater.from(this).inflate(R.layout.close_level, null);
        final AlertDialog exitDialog = new AlertDialog.Builder(this).create();
        exitDialog.setView(view);
        Button no = view.findViewById(R.id.no);
        Button yes = view.findViewById(R.id.yes);
        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                click_inapp.start();
                final PopUpCounter popUpCounter = new PopUpCounter(Terhiq_Foton_Mbi_Fjale.this);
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
     * Unlike endTest, this saves only the hearts count and changes no level progress before
     * returning to the level list with the stored Activity_string.
     */
    private void goBack(AlertDialog exitDialog) {
        exitDialog.dismiss();
        diamonds_shared.edit().putInt("hearts_finished_"
                + shared_level.getString("niveli_id", "null"), numberOfHeartsFinished).apply();
        SharedPreferences sharedPreferences = getSharedPreferences("shared_level", Context.MODE_PRIVATE);
        Intent i = new Intent(getApplicationContext(), Nivelet_Activity.class);
        i.putExtra("Activity_string", sharedPreferences.getString("Activity_string", "null"));
        startActivity(i);
        finish();
    }

    public void loadRewardedVideoAd() {
        MoPubRewardedAds.loadRewardedAd(getApplicationContext().getString(R.string.ad_rewarded_id));
    }

    /**
     * Shows the ad only if one is loaded, but always installs a new listener and returns the
     * loaded flag. Load success re-enables the video button, and closing the ad dims it and
     * requests another load. Completion sets the life count to exactly 1 rather than adding one.
     * It then restarts this screen with its original Intent, so the same item and bar values are
     * used again.
     */
    public boolean showAd() {
        boolean loaded = MoPubRewardedAds.hasRewardedAd(getApplicationContext().getString(R.string.ad_rewarded_id));
        if (loaded) {
            MoPubRewardedAds.showRewardedAd(getApplicationContext().getString(R.string.ad_rewarded_id));
        }
        rewardedAdListener = new MoPubRewardedAdListener() {
            @Override
            public void onRewardedAdLoadSuccess(String adUnitId) {
                if (video != null) {
                    Animation kosherjaAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.kosherja_bounce);
                    video.startAnimation(kosherjaAnim);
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
            public void onRewardedAdShowError(String adUnitId, MoPubErrorCode errorCode) {

            }

            @Override
            public void onRewardedAdClicked(String adUnitId) {

            }

            @Override
            public void onRewardedAdClosed(String adUnitId) {
                if (video != null) {
                    video.setEnabled(false);
                    video.setAlpha(0.4f);
                    loadRewardedVideoAd();
                }
            }

            @Override
            public void onRewardedAdCompleted(Set<String> adUnitIds, MoPubReward reward) {
                diamonds_shared.edit().putInt("diamonds", 1).apply();
                setUpLives(1);
                videoPopUp.dismiss();
                startActivity(getIntent());
                finish();
            }
        };
        MoPubRewardedAds.setRewardedAdListener(rewardedAdListener);
        return loaded;
    }

    @Override
    protected void onDestroy() {
        // Releases the three media players created in init and destroys both ad views; the players
        // were created in init, which onCreate always runs.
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
