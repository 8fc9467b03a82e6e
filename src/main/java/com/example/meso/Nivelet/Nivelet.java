/*
 * Builds a horizontal map of level buttons from an asset list and, from each button's popup,
 * starts a randomly chosen test or opens Meso_Fjalet_E_Testit. The constructor parses nivelet.json
 * into three parallel lists. After setLevel, createLevels turns those lists into NiveliObject
 * entries, with lock and ready flags read from shared preferences, and createButtons lays them out
 * in columns. A click opens a dialog whose actions may first show an interstitial ad. They then
 * update preferences, merge the tier's test arrays from the level's own JSON file, pick one test
 * at random and start the activity named by its "klasa" field. convertStringToJson must run just
 * before startTest, because the chosen pool and index pass between them through fields.
 */
package com.example.meso.Nivelet;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.meso.Nivelet.Meso_Fjalet_E_Testit.Meso_Fjalet_E_Testit;
import com.example.meso.Nivelet_Activity;
import com.example.meso.PopUpCounter;
import com.example.meso.R;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Nivelet {
    public HorizontalScrollView horizontalScroll;


    /**
     * Tier name given to setLevel. createLevels and the popup paths call equalsIgnoreCase and
     * toLowerCase on it, so it must be set before they run, or a NullPointerException follows.
     * Lock keys append it with its case unchanged, so the same spelling must be used on every run.
     */
    private String level;
    private Context c;
    /**
     * Holds per-level "isLocked_" and "isReady_" flags keyed by level file plus tier, and the
     * tier, level id and scroll offset written before a test starts.
     */
    private SharedPreferences shared_level;
    private SharedPreferences.Editor shared_level_edit;
    /**
     * One interstitial serves all popups; each button action reloads it and sets its own listener,
     * whose dismiss callback carries on that action.
     */
    private MoPubInterstitial mInterstitialAd;


    private SharedPreferences diamonds_shared;
    private SharedPreferences.Editor diamonds_shared_edit;

    /**
     * Filled by createLevels in the same order as the three lists below; createButtons walks it in
     * that order.
     */
    private ArrayList<NiveliObject> niveletArray;
    private LinearLayout buttonContainer;

    /**
     * Parallel lists filled together from each entry of the "nivelet" array: index i of all three
     * describes one level (name, icon drawable name, test file name).
     */
    private ArrayList<String> emri_level;
    private ArrayList<String> foto_level;
    private ArrayList<String> json_level;


    /**
     * Holds a per-tier count under "mjalta_<lowercased tier>", read with default 3; starting a
     * locked level needs it above zero and spends one.
     */
    private SharedPreferences shared_toolbar;
    private SharedPreferences.Editor shared_toolbar_edit;
    /**
     * The "klasa" field of the chosen test; startTest builds the activity class name from it.
     */
    private String activity;
    /**
     * testi, testet and randomIndex are set by convertStringToJson and read by startTest right
     * after it.
     */
    private JSONObject testi;
    private JSONArray testet;
    private int randomIndex;
    /**
     * Column layout params; createButtons replaces it with a fresh copy for each column.
     */
    private LinearLayout.LayoutParams params;
    private int dp=0;
    private String mesoFjaletLevel;
    private Class testClass;
    private int top =0;


    /**
     * Part of the currently shown popup; hidden when the clicked level was unlocked at the time
     * its button was built.
     */
    RelativeLayout relativi_mjalt;

    //Creating the constructor and geting all the variables that we need
    public Nivelet(Context c, HorizontalScrollView horizontalScrollView){
        // The context is cast to Activity here, so a Nivelet can only be built with an Activity;
        // loading starts before any popup is opened.
        mInterstitialAd = new MoPubInterstitial((Activity) c, c.getApplicationContext().getString(R.string.popup_id));
        mInterstitialAd.load();

        //getting context of current activity
        this.c = c;
        //getting current horizontalScroll
        this.horizontalScroll = horizontalScrollView;
        buttonContainer = new LinearLayout(c);


        niveletArray = new ArrayList<>();
        emri_level = new ArrayList<>();
        foto_level = new ArrayList<>();
        json_level = new ArrayList<>();

        //getting shared and saving it
        shared_level = c.getSharedPreferences("shared_level", Context.MODE_PRIVATE);
        shared_level_edit = shared_level.edit();

        //shared for diamonds
        diamonds_shared = c.getSharedPreferences("diamonds_shared",Context.MODE_PRIVATE);
        diamonds_shared_edit = diamonds_shared.edit();
        // Every construction stores 3 under "diamonds", replacing any saved value.
        diamonds_shared_edit.putInt("diamonds",3).apply();

        //shared for toolbar
        shared_toolbar = c.getSharedPreferences("toolbar_memory",Context.MODE_PRIVATE);
        shared_toolbar_edit = shared_toolbar.edit();


        //Getting the json file and converting to object
        get_data_from_json();
    }

    //We make a function that gives the width of screen
    public int getWidth(){
        // Uses the default display from the window service, so the result is the full screen width
        // in pixels, not the scroll view's width.
        DisplayMetrics displaymetrics = new DisplayMetrics();
        ((WindowManager) c.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displaymetrics);
        return displaymetrics.widthPixels;
    }

    //Making a function that converts dp to pixels
    public int dpToPx(int dp){
        // Converts dp to whole pixels. For example, 120 dp at
        // density 2.0 gives 240 px, and a fractional result is truncated.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, c.getResources().getDisplayMetrics());
    }


    /**
     * Appends one NiveliObject per parsed name. Stored flags default to true, so a level with no
     * saved state is locked and ready. Index 0 is then forced unlocked, not ready and opened
     * whatever is stored. A tier name matching none of the three leaves the background name null.
     */
    public void createLevels(){
        for(int i=0;i<emri_level.size();i++){
            NiveliObject temp = new NiveliObject();
            temp.setEmri(emri_level.get(i));

            // The tier picks one button background shared by every level of this map.
            if(getLevel().equalsIgnoreCase("fillestar")){
                temp.setBackgroundRes("aaa_button_bg_v1");
            }else if(getLevel().equalsIgnoreCase("mesatar")){
                temp.setBackgroundRes("aaa_button_bg_v2");
            }else if(getLevel().equalsIgnoreCase("avancuar")){
                temp.setBackgroundRes("aaa_button_bg_v3");
            }

            temp.setLevelIcon(foto_level.get(i));
            // Keys join file name and tier as given, e.g. file "f1" with tier "Mesatar" reads
            // "isLocked_f1Mesatar"; goToTest writes the same form.
            temp.isLocked(shared_level.getBoolean("isLocked_"+json_level.get(i)+getLevel(),true));
            temp.isReady(shared_level.getBoolean("isReady_"+json_level.get(i)+getLevel(),true));
            temp.setLevel(json_level.get(i));
            temp.setID(i);
            // This key has no tier part, so a file's hearts count is shared across tiers.
            temp.setHeartsFinished(diamonds_shared.getInt("hearts_finished_"+json_level.get(i),0));
            if(i == 0){
                temp.isLocked(false);
                temp.isReady(false);
                temp.isOpened(true);
            }
            niveletArray.add(temp);
        }
    }

    //In this function we are creating buttons.
    //We arrange the buttons in columns and we return a linear layout
    public LinearLayout createButtons(){
        // Each button frame is 120 by 120 dp with a 22 dp top margin, its icon is 50 dp wide and
        // centred, and the hearts image is 30 dp wide at the bottom-right, 20 dp from the right
        // and offset 90 dp by a negative bottom margin.
        params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        FrameLayout.LayoutParams lockLayoutParams = new FrameLayout.LayoutParams(  FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);

        FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(  FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);

        FrameLayout.LayoutParams diamantetParams = new FrameLayout.LayoutParams(  FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);

        imageParams.width= dpToPx(50);
        imageParams.gravity = Gravity.CENTER;

        diamantetParams.width=dpToPx(30);
        diamantetParams.gravity= Gravity.BOTTOM|Gravity.END;
        diamantetParams.bottomMargin = -dpToPx(90);
        diamantetParams.rightMargin = dpToPx(20);

        params.width = dpToPx(120);

        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonParams.width =dpToPx(120);
        buttonParams.height =dpToPx(120);
        // All button frames share this one object. The -30 dp bottom margin set below when i is 0
        // first happens for the very first button, so every button gets it.
        buttonParams.topMargin=dpToPx(22);


        // The outer loop bound is never reached in practice: each column takes at least one level,
        // and the break below ends layout once every level is placed.
        int index = 0;
            // index walks niveletArray across all columns, while j only numbers the columns.
            for (int j = 0; j < niveletArray.size(); j++) {
                FrameLayout frameLayout = new FrameLayout(c);

                final LinearLayout linearLayout = new LinearLayout(c);
                linearLayout.setOrientation(LinearLayout.VERTICAL);
                linearLayout.setClipChildren(false);

                // Each column gets its own copy, so its height stays its own.
                params = new LinearLayout.LayoutParams(params);
                // The negative 23 dp left margin pulls each column over its left neighbour; the
                // first column does not use these params.
                params.leftMargin = -dpToPx(23);

                //Number of buttons in this column
                int rows;
                // Checked in this order: j 0 gives 1, even j gives 3, odd multiples of 3 give 4,
                // and the rest give 2. Columns therefore hold 1,2,3,4,3,2,3,2,3,4,… levels; e.g.
                // 10 levels fill columns 0 to 3 exactly.
                if (j == 0) {
                    rows = 1;
                } else if (j % 2 == 0) {
                    rows = 3;
                } else if (j % 3 == 0) {
                    rows = 4;
                } else if (j % 7 == 0) {
                    rows = 2;
                } else {
                    rows = 2;
                }
                // 163 dp per row, e.g. 4 rows give 652 dp; the last column keeps this height even
                // when it holds fewer buttons.
                params.height = dpToPx(163 * rows);

                    for (int i = 0; i < rows; i++) {
                        NiveliObject niveli = niveletArray.get(index);
                        FrameLayout frameLayoutImage = new FrameLayout(c);
                        FrameLayout frameLayoutMjalta = new FrameLayout(c);
                        final ImageView image = new ImageView(c);
                        ImageView diamonds_mjalta = new ImageView(c);
                        TextView mjalta_textview = new TextView(c);

                        // Drawable names stored on the level are resolved at run time;
                        // getIdentifier returns 0 when no drawable has that name.
                        int resId = c.getResources().getIdentifier(niveli.getBackgroundRes(), "drawable", c.getPackageName());
                        int resId_level_icon = c.getResources().getIdentifier(niveli.getLevelIcon(), "drawable", c.getPackageName());
                        image.setImageResource(resId_level_icon);

                        // Locked wins over ready, so a locked level shows the locked overlay
                        // whatever its ready flag. Only an unlocked, not-ready level gets the tier
                        // background. It also gets a heart image, but only for counts 1 to 3; 0
                        // shows none.
                        if (niveli.isLocked() == true) {
                            frameLayoutMjalta.setBackgroundResource(R.drawable.aaa_locked_button_v3);
                        } else if (niveli.isReady() == true) {
                            frameLayoutMjalta.setBackgroundResource(R.drawable.aaa_locked_button_mjalta);
                        } else if (niveli.isReady() == false) {
                            frameLayoutImage.setBackgroundResource(resId);
                            if (niveli.getHeartsFinished() == 1) {
                                diamonds_mjalta.setImageResource(R.drawable.aaa_1zemer);
                            } else if (niveli.getHeartsFinished() == 2) {
                                diamonds_mjalta.setImageResource(R.drawable.aaa_2zemra);
                            } else if (niveli.getHeartsFinished() == 3) {
                                diamonds_mjalta.setImageResource(R.drawable.aaa_3zemra);
                            }
                        }

                        if (i == 0) {
                            buttonParams.bottomMargin = -dpToPx(30);
                        }


                        frameLayoutMjalta.setLayoutParams(lockLayoutParams);

                        frameLayoutMjalta.addView(mjalta_textview);

                        image.setLayoutParams(imageParams);

                        frameLayoutImage.setLayoutParams(buttonParams);


                        diamonds_mjalta.setLayoutParams(diamantetParams);

                        frameLayoutImage.addView(image);

                        frameLayoutMjalta.addView(diamonds_mjalta);

                        // Added after the icon and sized to fill the frame, the overlay draws on
                        // top of the icon.
                        frameLayoutImage.addView(frameLayoutMjalta);

                        linearLayout.addView(frameLayoutImage);

                        // The lock state is captured now and clicks read it back. A later unlock
                        // in goToTest is not seen by this button until the buttons are rebuilt.
                        frameLayoutImage.setTag(niveli.isLocked());

                        setButtonOnClick(niveli, frameLayoutImage);

                        index++;
                        // The column ends here as soon as the last level has a button.
                        if (index >= niveletArray.size()) {
                            break;
                        }
                    }
                    linearLayout.setBackgroundColor(Color.TRANSPARENT);
                // The first column gets new params with 160 dp per row and no negative margin;
                // every other column uses its own copy of params.
                if (j != 0) {
                    frameLayout.setLayoutParams(params);
                } else {
                    LinearLayout.LayoutParams first_params = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);

                    first_params.height = dpToPx(160 * rows);
                    frameLayout.setLayoutParams(first_params);
                }
                linearLayout.setGravity(Gravity.CENTER_VERTICAL);

                frameLayout.addView(linearLayout);

                buttonContainer.addView(frameLayout);
                // Layout ends once the column holding the last level is added.
                if (index >= niveletArray.size()) {
                    break;
                }
            }


        // The same container is returned each time; calling again appends another full set of
        // columns to it.
        return buttonContainer;
    }



    private void setButtonOnClick(final NiveliObject niveliObject,FrameLayout imageFrameLayout){
        imageFrameLayout.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Unboxes the Boolean stored as the tag in createButtons.
                final boolean locked = (boolean) v.getTag();
                showStartTestPopup(locked,niveliObject);
            }
        });
    }

    //Setting the level we are currently
    public void setLevel(String level){
        // Must run before createLevels or any popup action, since they all read the tier.
        this.level = level;
    }
    //Getting the level we are currently
    private String getLevel(){
        return this.level;
    }

    //Getting the number of levels
    public int getNumberOfLevels(){
        // Returns two fewer than the levels built, e.g. 12 levels give 10; before createLevels it
        // returns -2.
        return niveletArray.size()-2;
    }


    //Function that loads the json files
    private String loadJsonFile(String fileName){
        // Opens "<fileName>.json" from assets, reads available() bytes in a single read and
        // decodes them with the platform default charset; returns null if opening or reading
        // fails.
        String json = null;
        try {
            InputStream is = c.getAssets().open(fileName+".json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer);
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;
    }

    //Function that converts the string json files to objects
    private void convertStringToJson(String level_id){
        // Builds the test pool for the current tier, so each tier also includes the arrays of the
        // tiers below it. Each array's text loses its outer brackets, the pieces are joined with
        // commas and wrapped again. E.g. fillestar [a,b] and mesatar [c] with tier Mesatar give
        // [a,b,c]. Only JSONException is caught.
        try {
            JSONObject obj = new JSONObject(loadJsonFile(level_id));
            JSONArray m_jArry_Testet = null;
            String temp = "";
            if(getLevel().equalsIgnoreCase("Fillestar")){
                temp += obj.getJSONArray(getLevel().toLowerCase()).toString().substring(
                        1,obj.getJSONArray(getLevel().toLowerCase()).toString().length()-1
                );
            }else if(getLevel().equalsIgnoreCase("Mesatar")){
                temp += obj.getJSONArray("fillestar").toString().substring(
                        1,obj.getJSONArray("fillestar").toString().length()-1
                )+",";
                temp += obj.getJSONArray(getLevel().toLowerCase()).toString().substring(
                        1,obj.getJSONArray(getLevel().toLowerCase()).toString().length()-1
                );
            }else if(getLevel().equalsIgnoreCase("Avancuar")){
                temp += obj.getJSONArray("fillestar").toString().substring(
                        1,obj.getJSONArray("fillestar").toString().length()-1
                )+",";
                temp += obj.getJSONArray("mesatar").toString().substring(
                        1,obj.getJSONArray("mesatar").toString().length()-1
                )+",";
                temp += obj.getJSONArray(getLevel().toLowerCase()).toString().substring(
                        1,obj.getJSONArray(getLevel().toLowerCase()).toString().length()-1
                );
            }
            // If the tier matches none of the three, temp stays empty and the pool is [].
            temp = "["+temp+"]";

            m_jArry_Testet = new JSONArray(temp);
            testet = m_jArry_Testet;

            Random random = new Random();
            // nextInt needs a positive bound, so an empty pool throws IllegalArgumentException,
            // which the catch below does not handle.
            randomIndex = random.nextInt(m_jArry_Testet.length());

            testi = m_jArry_Testet.getJSONObject(randomIndex);
            // A chosen test without a string "klasa" leaves activity unchanged, and the exception
            // is only printed.
            activity = testi.getString("klasa");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //Function that is for starting test
    private void startTest(){
        try {
            testi = testet.getJSONObject(randomIndex);

            // The class name is the path_app_name string followed by klasa twice. With klasa "K"
            // it loads "<prefix>K.K", so each test class sits in a package of its own name.
            String className_String = c.getString(R.string.path_app_name) +activity+"."+activity;
            testClass = Class.forName(className_String);


            // Any exception on the way, such as an unknown class, a null pool or a host that is
            // not a Nivelet_Activity, is only printed.
            Intent i = new Intent(c,testClass);

            // The whole pool goes as JSON text along with the index, so the test activity can
            // rebuild it. progressWidth is 20 dp in pixels and progresToAdd starts at 0.
            i.putExtra("Testet",testet.toString());
            i.putExtra("randomIndex",randomIndex);
            i.putExtra("progressWidth",dpToPx(20));
            i.putExtra("totalTestet",testet.length());
            i.putExtra("progresToAdd",0);
            c.startActivity(i);
            ((Nivelet_Activity)c).finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    //Showing a popup at the bottom that allows loading the test or Meso Fjalet
    private void showStartTestPopup(boolean locked,NiveliObject niveli){
        // Final copies so the click listeners below can capture them.
        final NiveliObject niveliObject_start = niveli;
        final boolean locked_boolean = locked;

        //Creating and showing the pop up
        final Dialog popup = new Dialog(c);
        popup.requestWindowFeature(Window.FEATURE_NO_TITLE);
        popup.setContentView(R.layout.popup_start_test);

        //Counter for popups
        final PopUpCounter popUpCounter = new PopUpCounter(c);


        //Getting the buttons
        Button startTestButton = popup.findViewById(R.id.startTestButton);
        Button seeTestButton = popup.findViewById(R.id.seeTestButton);
        TextView close_popup = popup.findViewById(R.id.close_infoapp_popup);
        TextView levelName = popup.findViewById(R.id.levelName);

        relativi_mjalt = popup.findViewById(R.id.relativi_mjalt);

        // The title is the string resource named by the level's emri; if no such resource exists,
        // getString throws Resources.NotFoundException.
        levelName.setText(c.getString(c.getResources().getIdentifier(niveliObject_start.getEmri(),"string",c.getPackageName())));

        // relativi_mjalt stays visible only for a locked level.
        if(locked == false){
            relativi_mjalt.setVisibility(View.INVISIBLE);
        }

        startTestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //We save the last position of the scroll so we open it once we return from playing
                shared_level_edit.putInt("pozicioni_fundit",horizontalScroll.getScrollX());
                shared_level_edit.apply();

                // The lock state passed on is the one read from the button's tag.
                checkIfLevelUnlocked(locked_boolean,niveliObject_start,popup,popUpCounter);
            }
        });

        seeTestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When the counter allows an ad and one is loaded, navigation waits until the ad
                // is closed. If no ad is loaded, the counter is reset and the page opens at once;
                // otherwise the page opens directly. The popup is dismissed after navigating.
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
                        goToMesoPage(niveliObject_start);
                        popup.dismiss();

                    }
                });

                if(popUpCounter.isReadyToShow()){
                    if(mInterstitialAd.isReady()){
                        mInterstitialAd.show();
                    }else{
                        popUpCounter.resetCounter();
                        goToMesoPage(niveliObject_start);
                        popup.dismiss();
                    }
                }else{
                    goToMesoPage(niveliObject_start);
                    popup.dismiss();
                }
            }
        });


        //close popup
        close_popup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();

            }
        });

        popup.show();
    }

    //Function that go to meso fjalet
    private void goToMesoPage(NiveliObject niveliObject_start){
        // Passes the lowercased tier and the level's file name; unlike startTest, it leaves the
        // host activity running.
        Intent intent = new Intent(c,Meso_Fjalet_E_Testit.class);
        intent.putExtra("niveli",getLevel().toLowerCase());
        intent.putExtra("niveli_string",niveliObject_start.getLevel());
        c.startActivity(intent);
    }



    //Check if level is unlocked
    private void checkIfLevelUnlocked(boolean locked,final NiveliObject niveliObject_start,final Dialog popup,PopUpCounter popUpCounter){
        // A locked tap goes to goToTest, which spends one unit and unlocks the level. An unlocked,
        // ready level calls goToTestIfOpened with the level's file name, and an unlocked,
        // not-ready one passes the literal "null". In each branch, if the counter is ready and an
        // ad is loaded, the ad is shown and the step runs from onInterstitialDismissed; otherwise
        // it runs at once. The opened flag is set only on the in-memory object.
        niveliObject_start.isOpened(true);
        if(locked == true){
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
                    goToTest(niveliObject_start,popup);
                }
            });
            // With the default 3 and nothing else changing the count, three locked starts succeed
            // (3, 2 and 1 are above 0) and the fourth shows the toast instead.
            if(shared_toolbar.getInt("mjalta_"+getLevel().toLowerCase(), 3) > 0){
                if(popUpCounter.isReadyToShow()){
                    if(mInterstitialAd.isReady()){
                        mInterstitialAd.show();

                    }else{
                        goToTest(niveliObject_start,popup);
                    }
                }else{
                    goToTest(niveliObject_start,popup);
                }

            }else{
                // No test starts here and the popup stays open; a long toast with the
                // popup_skemjalta layout spans the bottom of the screen.
                LayoutInflater inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                View layout = inflater.inflate(R.layout.popup_skemjalta, null);

                Toast mytoast = new Toast(c.getApplicationContext());
                mytoast.setGravity(Gravity.BOTTOM | Gravity.FILL_HORIZONTAL, 0, 0);
                mytoast.setDuration(Toast.LENGTH_LONG);
                mytoast.setView(layout);
                mytoast.show();
            }
        }else{
            if(niveliObject_start.isReady() == true){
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
                        goToTestIfOpened(niveliObject_start,popup,niveliObject_start.getLevel());
                    }
                });
                if(popUpCounter.isReadyToShow()){
                    if(mInterstitialAd.isReady()){
                        mInterstitialAd.show();

                    }else{
                        goToTestIfOpened(niveliObject_start,popup,niveliObject_start.getLevel());
                    }
                }else{
                    goToTestIfOpened(niveliObject_start,popup,niveliObject_start.getLevel());
                }
            }else{
                // Same flow as the ready branch, but niveli_id is stored as the string "null".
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
                        goToTestIfOpened(niveliObject_start,popup,"null");
                    }
                });

                //checking if the popup counter has reached the needed number
                if(popUpCounter.isReadyToShow()){
                    //checking if the interstitial is ready to show
                    if(mInterstitialAd.isReady()){
                        mInterstitialAd.show();

                    }else{
                        //we are opening the level if we are not able to show an interstitial
                        goToTestIfOpened(niveliObject_start,popup,"null");
                    }
                }else{
                    goToTestIfOpened(niveliObject_start,popup,"null");
                }
            }
        }
    }

    /**
     * Called only for locked levels. It lowers the tier's count by one, clears this level's lock
     * flag in storage and records tier and level id, then starts a test. The in-memory object and
     * the button tag keep the old lock state. Both editors are applied before startTest finishes
     * the host activity.
     */
    private void goToTest(NiveliObject niveliObject_start,Dialog popup){
        // Reads with default 3, so the first spend on a fresh install stores 2.
        shared_toolbar_edit.putInt("mjalta_"+getLevel().toLowerCase(),shared_toolbar.getInt("mjalta_"+getLevel().toLowerCase(),3)-1);
        shared_level_edit.putBoolean("isLocked_"+niveliObject_start.getLevel()+getLevel(),false);
        shared_level_edit.putString("Activity_string",getLevel());
        shared_level_edit.putString("niveli_id",niveliObject_start.getLevel());
        shared_level_edit.apply();
        shared_toolbar_edit.apply();
        convertStringToJson(niveliObject_start.getLevel());
        startTest();
        popup.dismiss();

    }

    /**
     * Starts a test without spending units or changing locks. niveli_id gets niveliId, which
     * may be the literal "null".
     */
    private void goToTestIfOpened(NiveliObject niveliObject_start,Dialog popup,String niveliId){
        shared_level_edit.putString("Activity_string",getLevel());
        shared_level_edit.putString("niveli_id",niveliId);
        shared_level_edit.apply();
        // Same pool building and start as goToTest; lock flags and the count stay as they are.
        convertStringToJson(niveliObject_start.getLevel());
        startTest();
        popup.dismiss();
    }




    //Function that is for reading the file of nivelet.json from folder assest
    public String loadJSONFromAsset() {
        // Like loadJsonFile, but for the fixed "nivelet.json" and decoded as UTF-8; returns null
        // on failure.
        String json = null;
        try {
            InputStream is = c.getAssets().open("nivelet.json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (java.io.IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;
    }


    //We are putting everything in an object
    public void get_data_from_json() {
        // Expects {"nivelet":[{"emri","foto","json_file"},…]} and appends one value per entry to
        // each list. Called from the constructor; a JSONException is printed and parsing stops at
        // that point.
        JSONObject niveletJson = null;
        try {
            niveletJson = new JSONObject(loadJSONFromAsset());
            JSONArray niveletJsonArray = niveletJson.getJSONArray("nivelet");

            for (int i = 0; i < niveletJsonArray.length(); i++) {
                JSONObject level_json = niveletJsonArray.getJSONObject(i);

                String emri = level_json.getString("emri");
                emri_level.add(emri);

                String foto= level_json.getString("foto");
                foto_level.add(foto);

                String json_file_level = level_json.getString("json_file");
                json_level.add(json_file_level);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
