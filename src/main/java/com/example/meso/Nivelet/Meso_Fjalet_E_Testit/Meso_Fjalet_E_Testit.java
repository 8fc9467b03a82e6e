package com.example.meso.Nivelet.Meso_Fjalet_E_Testit;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.example.meso.PopUpCounter;
import com.example.meso.R;
import com.google.android.material.tabs.TabLayout;
import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//Sherben per te paraqitur pytejet per cdo fjale qe jane mesuar ose testuar nga nxenesi
public class Meso_Fjalet_E_Testit extends AppCompatActivity {

    private ViewPager mSlideViewPaper;
    private LinearLayout mDotLayout;
    private TextView[] mDots;
    private LinearLayout mDotLayout2;
    private SliderAdapter sliderAdapter;

    private Button nextBtn;
    private Button prevBtn;

    private int mCurrentPage;

    private Animation anim_click_button;

    //Niveli i cili vjen nga intenti
    private String level;
    //emri i skedarit json te nivelit
    private String level_string;

    //MoPubInterstitial eshte objekti i reklamave pop up
    private MoPubInterstitial mInterstitialAd;

    //MoPub view eshte Banner
    MoPubView banner;

    //Sherben per te vendosur kur shfaqet pop up reklama
    PopUpCounter popUpCounter;

    //Pergjigjja_e_sakte eshte e tipit jsonArray mbasi ne json files i kemi percaktuar si array
    //Pastaj per cdo fjale ruhet ne ArrayList
    ArrayList<JSONArray> pergjigjja_e_sakte = new ArrayList<>();
    ArrayList<JSONArray> pergjigjja_e_pasakte = new ArrayList<>();
    ArrayList<String> klasa = new ArrayList<>();
    ArrayList<String> perkthimi = new ArrayList<>();
    ArrayList<JSONArray> pyetjet = new ArrayList<>();
    ArrayList<JSONArray> sound_sakt = new ArrayList<>();
    ArrayList<JSONArray> fotot = new ArrayList<>();

    int[] klasat_int = null;


    /**
     * The button labels depend on the page. The next button's click handler compares its text to
     * finish_test, so these labels also decide whether it closes the test.
     */
    ViewPager.OnPageChangeListener viewListener = new ViewPager.OnPageChangeListener(){

        //keqyren kur kalojme nga nje slide ne tjetrin
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        //Kur te zgjedhim nga nje lejle ne tjetrin
        //Po keqyrim vetem ne fund te dots
        @Override
        public void onPageSelected(int position) {

            addDotsIndicator(position);

            // Both click handlers move relative to this value.
            mCurrentPage =position;

            // With a single page this branch matches before the last-page branch, so the next
            // button keeps the next label. The initial page 0 never passes through here, so the
            // button state there comes from the layout, and onCreate gives a single page the
            // finish label.
            if(position == 0){
                nextBtn.setEnabled(true);
                prevBtn.setEnabled(false);
                prevBtn.setVisibility(View.INVISIBLE);

                nextBtn.setText(getString(R.string.next_test));
                prevBtn.setText("");

            } else if(position == mDots.length-1){
                nextBtn.setEnabled(true);
                prevBtn.setEnabled(true);
                prevBtn.setVisibility(View.VISIBLE);

                nextBtn.setText(getString(R.string.finish_test));
                prevBtn.setText(getString(R.string.previus_test));
            }else{
                nextBtn.setEnabled(true);
                prevBtn.setEnabled(true);
                prevBtn.setVisibility(View.VISIBLE);

                nextBtn.setText(getString(R.string.next_test));
                prevBtn.setText(getString(R.string.previus_test));
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }

    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_meso_fjalet_e_testit);

        // Order matters here. json_files needs level and level_string from the intent, and it must
        // fill the lists before SliderAdapter and addDotsIndicator read their sizes.
        popUpCounter= new PopUpCounter(Meso_Fjalet_E_Testit.this);
        createBanner();
        level = getIntent().getStringExtra("niveli");
        level_string = getIntent().getStringExtra("niveli_string");
        json_files();



        mSlideViewPaper = findViewById(R.id.slideViewPapaer);
        mDotLayout = findViewById(R.id.dotsLayout);
        mDotLayout2 = findViewById(R.id.dotsLayout2);

        anim_click_button = AnimationUtils.loadAnimation(Meso_Fjalet_E_Testit.this,R.anim.sound_icon_animation);

        //merr referencat e butonave nga layouti
        nextBtn = findViewById(R.id.nextBtn);
        prevBtn = findViewById(R.id.prevBtn);

        // The adapter gets the same list objects that json_files filled, in this argument order.
        sliderAdapter = new SliderAdapter(this,pergjigjja_e_sakte,pyetjet,sound_sakt,fotot,klasa,perkthimi,pergjigjja_e_pasakte);
        mSlideViewPaper.setAdapter(sliderAdapter);

        addDotsIndicator(0);
        if(mDots.length == 1) nextBtn.setText(getString(R.string.finish_test));

        mSlideViewPaper.addOnPageChangeListener(viewListener);

        //kalo ne faqen tjeter, ose mbyll testin ne faqen e fundit
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When finishing, the animation and setCurrentItem below still run.
                if(nextBtn.getText().toString().equalsIgnoreCase(getString(R.string.finish_test)))
                {
                    //tregoi pop up reklam nese eshte koha
                    mInterstitialAd.load();
                    mInterstitialAd.setInterstitialAdListener(new MoPubInterstitial.InterstitialAdListener() {
                        @Override
                        public void onInterstitialLoaded(MoPubInterstitial mopubInterstitial) {

                        }

                        @Override
                        public void onInterstitialFailed(MoPubInterstitial mopubInterstitial, MoPubErrorCode errorCode) {

                        }

                        @Override
                        public void onInterstitialShown(MoPubInterstitial mopubInterstitial) {

                        }

                        @Override
                        public void onInterstitialClicked(MoPubInterstitial mopubInterstitial) {

                        }

                        @Override
                        public void onInterstitialDismissed(MoPubInterstitial mopubInterstitial) {
                            //mbyll aktivitetin kur eshte mbyllur reklama
                            finish();
                        }
                    });
                    // If the counter is ready and the ad is loaded, the ad is shown and finish
                    // waits for its dismissal. If the counter is ready but the ad isn't loaded,
                    // the counter is reset and the activity closes. Otherwise the activity closes
                    // at once.
                    if(popUpCounter.isReadyToShow()){
                        if(mInterstitialAd.isReady()) {
                            mInterstitialAd.show();
                        }else {
                            popUpCounter.resetCounter();
                            finish();
                        }
                    }
                    else{
                        finish();
                    }

                }
                view.startAnimation(anim_click_button);
                mSlideViewPaper.setCurrentItem(mCurrentPage+1);

            }
        });

        prevBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.startAnimation(anim_click_button);

                mSlideViewPaper.setCurrentItem(mCurrentPage-1);
            }
        });

        //lidh tabat tregues me faqet
        TabLayout tabLayout = findViewById(R.id.indicatorsTab);
        tabLayout.setupWithViewPager(mSlideViewPaper,true);

        //Sherben per ngarkimin e reklamave pop up
        loadPopUpAds();
    }

    private void loadPopUpAds() {
        mInterstitialAd =new MoPubInterstitial(Meso_Fjalet_E_Testit.this,getString(R.string.popup_id));
        mInterstitialAd.load();
    }

    private void createBanner ()
    {
        banner = findViewById(R.id.banner);
        // The banner is set up only after the SDK reports that initialisation has finished.
        final SdkConfiguration sdkConfiguration = new SdkConfiguration.Builder(getApplicationContext().getString(R.string.banner_id)).build();
        MoPub.initializeSdk(this, sdkConfiguration, initSdkListener());
    }
    private SdkInitializationListener initSdkListener() {
        return new SdkInitializationListener() {
            @Override
            public void onInitializationFinished() {
                banner.setAdUnitId(getApplicationContext().getString(R.string.banner_id));
                banner.setAdSize(MoPubView.MoPubAdSize.HEIGHT_50);       // Set the ad unit size.
                banner.loadAd();
            }
        };
    }

    //lexon skedarin json te nivelit nga assets
    public String loadJSONFromAsset() {
        String json = null;
        try {
            // The asset name is level_string plus ".json".
            InputStream is = getAssets().open(level_string + ".json");
            // The whole asset is read in one read() call into a buffer sized by available().
            // Returns null if opening or reading throws IOException.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;
    }

    /**
     * Levels are cumulative. Fillestar uses its own array, Mesatar uses fillestar then mesatar,
     * and Avancuar uses all three. Each array's brackets are stripped, the contents are joined
     * with commas and then wrapped again. For example, [a,b] and [c] give "a,b" + "," + "c", which
     * becomes [a,b,c]. Any other level leaves joinedQuestions empty and yields no questions.
     */
    public void json_files() {
        try {
            JSONObject levelJson = new JSONObject(loadJSONFromAsset());

            String joinedQuestions = "";

            if (level.equalsIgnoreCase("Fillestar")) {

                joinedQuestions += levelJson.getJSONArray(level.toLowerCase()).toString().substring(1, levelJson.getJSONArray(level.toLowerCase()).toString().length() - 1);
            } else if (level.equalsIgnoreCase("Mesatar")) {

                joinedQuestions = levelJson.getJSONArray("fillestar").toString().substring(1, levelJson.getJSONArray("fillestar").toString().length() - 1) + ",";
                joinedQuestions += levelJson.getJSONArray(level.toLowerCase()).toString().substring(1, levelJson.getJSONArray(level.toLowerCase()).toString().length() - 1);

            } else if (level.equalsIgnoreCase("Avancuar")) {
                joinedQuestions = levelJson.getJSONArray("fillestar").toString().substring(1, levelJson.getJSONArray("fillestar").toString().length() - 1) + ",";
                joinedQuestions += levelJson.getJSONArray("mesatar").toString().substring(1, levelJson.getJSONArray("mesatar").toString().length() - 1) + ",";
                joinedQuestions += levelJson.getJSONArray(level.toLowerCase()).toString().substring(1, levelJson.getJSONArray(level.toLowerCase()).toString().length() - 1);
            }
            joinedQuestions = "[" + joinedQuestions + "]";
            JSONArray arr = new JSONArray(joinedQuestions);
            // Every question object must have all seven keys. A missing key throws before anything
            // is added for that question, which ends the loop. The questions added before it stay,
            // and all lists keep the same length.
            for (int i = 0; i < arr.length(); i++) {
                JSONObject pyetjaJson = arr.getJSONObject(i);

                String klasa_temp = pyetjaJson.getString("klasa");
                JSONArray pyetja_temp = pyetjaJson.getJSONArray("pyetja");
                JSONArray pergjigjja_e_sakte_temp = pyetjaJson.getJSONArray("pergjigjja_e_sakte");

                JSONArray pergjigjja_e_pasakte_temp = pyetjaJson.getJSONArray("pergjigjja_e_pasakt");
                JSONArray sound_sakt_temp = pyetjaJson.getJSONArray("sound_sakt");
                JSONArray foto_sakt_temp = pyetjaJson.getJSONArray("foto_sakt");
                String perkthimi_temp = pyetjaJson.getString("perkthimi");


                // All seven lists are appended together, so index i is the same question in each
                // of them.
                pyetjet.add(pyetja_temp);
                pergjigjja_e_sakte.add(pergjigjja_e_sakte_temp);
                pergjigjja_e_pasakte.add(pergjigjja_e_pasakte_temp);
                klasa.add(klasa_temp);
                sound_sakt.add(sound_sakt_temp);
                fotot.add(foto_sakt_temp);
                perkthimi.add(perkthimi_temp);

            }
        } catch (JSONException e) {
            // On a parse error the activity carries on with whatever questions were added so far.
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds every dot on each call. Dots 0 to 12 (thirteen dots) go in the first row and the
     * rest in the second, so 20 questions give 13 + 7.
     */
    public void addDotsIndicator(int position){

        //pikat tregojne faqet e testit, faqja aktuale ngjyroset ndryshe
        mDots = new TextView[sound_sakt.size()];
        //update the pages dots
        mDotLayout.removeAllViews();
        mDotLayout2.removeAllViews();
        for(int i=0; i < mDots.length; i++){
            mDots[i] = new TextView(this);
            mDots[i].setText(Html.fromHtml("&#8226"));
            //madhesia e pikave
            mDots[i].setTextSize(35);
            // Every dot gets the normal colour first, then the current page's dot is recoloured
            // below.
            mDots[i].setTextColor(Color.parseColor("#FFF4B05D"));

            if(i<=12){
                mDotLayout.addView(mDots[i]);
            }else{
                mDotLayout2.addView(mDots[i]);
            }
        }

        // The check avoids indexing into an empty array when no questions loaded.
        if(mDots.length > 0){


            mDots[position].setTextColor(Color.parseColor("#FFB3B2B2"));

        }

    }
    /**
     * super is not called, so back closes the activity only through the finish calls below, using
     * the same ad flow as the finish button.
     */
    @Override
    public void onBackPressed() {

        //tregoi pop up reklam nese eshte koha
        mInterstitialAd.load();
        mInterstitialAd.setInterstitialAdListener(new MoPubInterstitial.InterstitialAdListener() {
            @Override
            public void onInterstitialLoaded(MoPubInterstitial mopubInterstitial) {

            }

            @Override
            public void onInterstitialFailed(MoPubInterstitial mopubInterstitial, MoPubErrorCode errorCode) {

            }

            @Override
            public void onInterstitialShown(MoPubInterstitial mopubInterstitial) {

            }

            @Override
            public void onInterstitialClicked(MoPubInterstitial mopubInterstitial) {

            }

            @Override
            public void onInterstitialDismissed(MoPubInterstitial mopubInterstitial) {
                //mbyll aktivitetin kur eshte mbyllur reklama
                finish();
            }
        });
        if(popUpCounter.isReadyToShow()){
            if(mInterstitialAd.isReady()) {
                mInterstitialAd.show();
            }else {
                popUpCounter.resetCounter();
                finish();
            }
        }
        else{
            finish();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        banner.destroy();
        mInterstitialAd.destroy();
        if(sliderAdapter.sound != null) sliderAdapter.sound.release();
    }
}
