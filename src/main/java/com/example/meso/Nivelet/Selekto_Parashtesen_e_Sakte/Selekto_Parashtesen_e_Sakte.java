package com.example.meso.Nivelet.Selekto_Parashtesen_e_Sakte;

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
import android.widget.CheckBox;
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
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One test screen: three shuffled words, each with a row of three answer checkboxes. The user
 * picks one answer per row, and the screen tracks lives, a progress bar carried between tests
 * through intent extras, and ads.
 */
public class Selekto_Parashtesen_e_Sakte extends AppCompatActivity {
    //Percaktohen Checkboxat
    private CheckBox opsioni_1,opsioni_2,opsioni_3,
                     opsioni_4,opsioni_5,opsioni_6,
                     opsioni_7,opsioni_8,opsioni_9;

    //Percaktohen TextView
    private TextView fjala_1, fjala_2, fjala_3 ;

    //Percaktohen FrameLayout
    private FrameLayout progresBar, frame_1, frame_2, frame_3;

    //Percaktohen variablat globale
    private int progressWidth = 0; //Ndryshohet ne rendesine e bar-it te progresit
    private int progresToAdd;      //Sa shtohet ne gjeresine e bar-it te progresit



    //Merr variablat nga Intent
    private JSONArray testet;
    private int randomIndex;
    private int totalTestet;

    private JSONObject testi; //Per te marr objektin ne pozicionin 'randomIndex' kur caktohet ne funksionin: goToNextTest(final boolean removeTest)
    private Class className;


    private ArrayList<String> pergjigjet;
    private ArrayList<String> fjalet;  //Shton te gjithat fjalet qe jane te pa rendituara
    private ArrayList<Integer> indekast; // Ruan indekset e renditura me random
    private int width = 0;     //Ruan gjeresine e ekranit
    private float px = 0;      //Per te kthyer DP ne pixela

    private ImageView heartOne,heartTwo,heartThree;
    private TextView diamonds;
    private int gabimet = 0;
    private Button video;
    RelativeLayout relativi_kryesor;
    Boolean finish_test = false;


    Animation anim_sound_icon,fadeAnim;


    //Tingujt e butonave
    MediaPlayer click_inapp,
                correct_inapp,
                incorrect_inapp;



    //Shtohet per Reward-Video
    private MoPubRewardedAdListener rewardedAdListener;
    PopupWindow videoPopUp;

    //Shtohet per Banner
    MoPubView banner;

    private SharedPreferences shared_level,diamonds_shared;
    private int numberOfHeartsFinished = 0;

    //PopUp Ads
    private MoPubInterstitial mInterstitialAd;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here. The intent extras must be read before setProgres uses them, and the
        // JSON must be parsed before krijoFjalet reads the lists.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test_selekto_parashtesen);

        shared_level  = getSharedPreferences("shared_level",MODE_PRIVATE);
        createBanner();
        getIntentVariables();
        setProgres();
        setUpFrames();
        getScreenWidth();
        get_data_from_json();
        krijoFjalet();

        //Instanco variablat per live
        relativi_kryesor = findViewById(R.id.relativi_kryesor);
        heartOne         = findViewById(R.id.heart_1);
        heartTwo         = findViewById(R.id.heart_2);
        heartThree       = findViewById(R.id.heart_3);

        // load the animation
        fadeAnim = AnimationUtils.loadAnimation(this,R.anim.fade_activity);
        anim_sound_icon = AnimationUtils.loadAnimation(this,R.anim.sound_icon_animation);

        relativi_kryesor.startAnimation(fadeAnim);

        diamonds_shared = getSharedPreferences("diamonds_shared",MODE_PRIVATE);
        // Lives are kept under the "diamonds" key, defaulting to 0.
        int lives = diamonds_shared.getInt("diamonds",0);
        setUpLives(lives);

        click_inapp     = MediaPlayer.create(this,R.raw.button_click_inapp);
        correct_inapp   = MediaPlayer.create(this,R.raw.button_correct_inapp);
        incorrect_inapp = MediaPlayer.create(this,R.raw.button_incorrect_inapp);


        //Shtohet per Reward-Video
       loadRewardedVideoAd();

        //Percaktohen per Pop-Up-Adds
        loadPopUpAds();
    }

    private void loadPopUpAds() {
        // Loading at start gives the interstitial time to be ready when the level ends or the user
        // exits.
        mInterstitialAd = new MoPubInterstitial(this, getString(R.string.popup_id));
        mInterstitialAd.load();
    }


    private void createBanner() {

        //Initialize Banner
        banner = findViewById(R.id.banner);

        //SdkConfiguration part
        final SdkConfiguration sdkConfiguration = new SdkConfiguration.Builder(getApplicationContext().getString(R.string.banner_id)).build();
        // The banner gets its ad unit and loads only once the SDK reports initialization finished.
        MoPub.initializeSdk(Selekto_Parashtesen_e_Sakte.this, sdkConfiguration, initSdkListener());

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
     * Hearts fill from the right. numberOfHeartsFinished follows the value shown. Values outside
     * 0–3 leave both the images and the count unchanged.
     */
    private void setUpLives(int lives){
        switch (lives) {
            case 0:
                heartOne.setImageResource(R.drawable.aaa_life_used);
                heartTwo.setImageResource(R.drawable.aaa_life_used);
                heartThree.setImageResource(R.drawable.aaa_life_used);

                numberOfHeartsFinished =  0;
                break;
            case 1:
                heartOne.setImageResource(R.drawable.aaa_life_used);
                heartTwo.setImageResource(R.drawable.aaa_life_used);
                heartThree.setImageResource(R.drawable.aaa_life);
                numberOfHeartsFinished =  1;
                break;
            case 2:
                heartOne.setImageResource(R.drawable.aaa_life_used);
                heartTwo.setImageResource(R.drawable.aaa_life);
                heartThree.setImageResource(R.drawable.aaa_life);
                numberOfHeartsFinished =  2;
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
     * Returns pixels for a dp value, truncated to int. For example, 83 at density 3.0
     * gives 249.
     */
    public int dpToPx(int dp) {//Kthen DP ne pixela
        return (int)  TypedValue.applyDimension(TypedValue
                .COMPLEX_UNIT_DIP,
                dp,
                getResources()
                        .getDisplayMetrics());
    }

    public void setProgres(){

        //Gjen te FramLayout-i i cili gjendet ne xml
        progresBar = findViewById(R.id.progressBar);

        //Vendosen majat e Progres-it
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT);

        //Krijohet objekti "anim" per te qene ne dispozicion ne handler
        params.width = progressWidth;
        progresBar.setLayoutParams(params);

        final AnimateProgress anim = new AnimateProgress(progresBar);

        Handler handler1 = new Handler();
        handler1.postDelayed(new Runnable() {
            @Override
            public void run() {

               anim.setProgres(progressWidth,progressWidth + progresToAdd);
            }
        }, 200);
    }

    public void getIntentVariables(){

        Intent intent = getIntent();
        try {
            // The extra must hold a JSON array of test objects, each with "pyetja",
            // "pergjigjja_e_sakte" and "klasa".
            testet = new JSONArray(intent.getStringExtra("Testet"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // All numeric extras default to 0 when they are absent.
        randomIndex = intent.getIntExtra("randomIndex",0);
        progressWidth = intent.getIntExtra("progressWidth",0);
        progresToAdd = intent.getIntExtra("progresToAdd",0);
        totalTestet = intent.getIntExtra("totalTestet",0);
    }

    public void setUpFrames(){
        //Gjen te FrameLayout-at
        frame_1 = findViewById(R.id.frame_1);
        frame_2 = findViewById(R.id.frame_2);
        frame_3 = findViewById(R.id.frame_3);
    }

    public void getScreenWidth(){
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        this.width = metrics.widthPixels; //Percakton gjeresine e Ekianit
        // This holds 20 dp in pixels, for example 60 at density 3.0.
        this.px  = TypedValue.
                applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        20,
                        getResources()
                                .getDisplayMetrics()); //Konverton 20DP ne PX
    }

    public void get_data_from_json(){

        fjalet = new ArrayList<String>();
        pergjigjet = new ArrayList<String>();
        indekast = new ArrayList<Integer>();

        try {

            JSONObject testi = testet.getJSONObject(randomIndex);
            JSONArray pyetja = testi.getJSONArray("pyetja");
            JSONArray pergjigja_e_sakte = testi.getJSONArray("pergjigjja_e_sakte");

            // The loop runs over the answer count, so "pyetja" needs at least as many entries.
            // Word i and answer i form a pair by index.
            for (int i = 0; i < pergjigja_e_sakte.length(); i++) {

                fjalet.add(pyetja.get(i).toString()); //Shton fjalet ne një array të vetin
                pergjigjet.add(pergjigja_e_sakte.get(i).toString()); //Shton pergjigjet ne nje array te vet

                indekast.add(i); // Shton indekset ne array sipas rendit
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Only the index list is shuffled. fjalet and pergjigjet keep their original order, so
        // each word still lines up with its answer.
        Collections.shuffle(indekast); //Shperjet indeket ne menyre rendomte
    }

    public void krijoFjalet(){


        //Gjen te TextView-et te cilat gjenden ne layout
        fjala_1 = findViewById(R.id.fjala_1);
        fjala_2 = findViewById(R.id.fjala_2);
        fjala_3 = findViewById(R.id.fjala_3);


        //Vendos nga tre fjale qe duhet te krijohen, duke njehsuarr indeket e bera rendom tek metoda Collections.shuffle();
        fjala_1.setText(fjalet.get(indekast.get(0)));
        fjala_2.setText(fjalet.get(indekast.get(1)));
        fjala_3.setText(fjalet.get(indekast.get(2)));

        //Vendos pergjigjet e sakta ne 'fjala' si tag qe te krahasohet me perzgjedhien e opsioneve
        fjala_1.setTag(pergjigjet.get(indekast.get(0)));
        fjala_2.setTag(pergjigjet.get(indekast.get(1)));
        fjala_3.setTag(pergjigjet.get(indekast.get(2)));


        krijoCheckboksat();

    }

    public void krijoCheckboksat(){


        //Percakton checkboxin e rradheres te pare
        opsioni_1 = findViewById(R.id.opsioni_1);
        opsioni_2 = findViewById(R.id.opsioni_2);
        opsioni_3 = findViewById(R.id.opsioni_3);

        //Vendos pergjigjet ne checkboksat ne rradheren e pare
        opsioni_1.setText(pergjigjet.get(0));
        opsioni_2.setText(pergjigjet.get(1));
        opsioni_3.setText(pergjigjet.get(2));



        //Percakton checkboxin e rradheres se dyte
        opsioni_4 = findViewById(R.id.opsioni_4);
        opsioni_5 = findViewById(R.id.opsioni_5);
        opsioni_6 = findViewById(R.id.opsioni_6);

        //Vendos pergjigjet ne checkboksat ne rradheren e dyte
        opsioni_4.setText(pergjigjet.get(0));
        opsioni_5.setText(pergjigjet.get(1));
        opsioni_6.setText(pergjigjet.get(2));



        //Percakton checkboxin e rradheres se trete
        opsioni_7 = findViewById(R.id.opsioni_7);
        opsioni_8 = findViewById(R.id.opsioni_8);
        opsioni_9 = findViewById(R.id.opsioni_9);

        //Vendos pergjigjet ne checkboksat ne rradheren e trete
        opsioni_7.setText(pergjigjet.get(0));
        opsioni_8.setText(pergjigjet.get(1));
        opsioni_9.setText(pergjigjet.get(2));

    }

    //Kur klikohet opsioni 1 ose opsioni 2 ose opsioni 3 thirret metoda.
    public void opsioni1Click(View view){

        setCheckbox(view,opsioni_1,opsioni_2,opsioni_3);
    }

    //Kur klikohet opsioni 1 ose opsioni 2 ose opsioni 3 thirret metoda.
    public void opsioni2Click(View view){

       setCheckbox(view,opsioni_1,opsioni_2,opsioni_3);
    }

    //Kur klikohet opsioni 1 ose opsioni 2 ose opsioni 3 thirret metoda.
    public void opsioni3Click(View view){

        setCheckbox(view,opsioni_1,opsioni_2,opsioni_3);
    }

    //Kur klikohet opsioni 4 ose opsioni 5 ose opsioni 6 thirret metoda.
    public void opsioni4Click(View view){

        setCheckbox(view,opsioni_4,opsioni_5,opsioni_6);

    }

    //Kur klikohet opsioni 4 ose opsioni 5 ose opsioni 6 thirret metoda.
    public void opsioni5Click(View view){

        setCheckbox(view,opsioni_4,opsioni_5,opsioni_6);

    }

    //Kur klikohet opsioni 4 ose opsioni 5 ose opsioni 6 thirret metoda.
    public void opsioni6Click(View view){

        setCheckbox(view,opsioni_4,opsioni_5,opsioni_6);

    }

    //Kur klikohet opsioni 7 ose opsioni 8 ose opsioni 9 thirret metoda.
    public void opsioni7Click(View view){

        setCheckbox(view,opsioni_7,opsioni_8,opsioni_9);

    }

    //Kur klikohet opsioni 7 ose opsioni 8 ose opsioni 9 thirret metoda.
    public void opsioni8Click(View view){

        setCheckbox(view,opsioni_7,opsioni_8,opsioni_9);

    }

    //Kur klikohet opsioni 7 ose opsioni 8 ose opsioni 9 thirret metoda.
    public void opsioni9Click(View view){

        setCheckbox(view,opsioni_7,opsioni_8,opsioni_9);
    }

    public void setCheckbox(View view,CheckBox c1,CheckBox c2,CheckBox c3){

        // After the result popup, all input is ignored.
        if(finish_test) return;

        click_inapp.start();

        CheckBox checkbox = (CheckBox) view;

        view.startAnimation(anim_sound_icon);

        // Clearing the whole row and then checking the clicked box keeps exactly one box checked
        // per row. Clicking the box that is already checked leaves it checked.
        c1.setChecked(false);
        c2.setChecked(false);
        c3.setChecked(false);

        //Zgjidhet vetem checkboksi i klikuar ne rradhe
        checkbox.setChecked(true);
    }

    //Kur klikohet butoni "Vazhdo" thirret kjo metode
    public void nextButtonClick(View view){

        if(finish_test) return;

        view.startAnimation(anim_sound_icon);

        //Kontrollohet niqoftese nje opsion ne nje rradher nuk eshte i ngjyrosur
        // atehere nuk kryehn asnje veprim
        if((!  opsioni_1.isChecked() &&
                !opsioni_2.isChecked() &&
                !opsioni_3.isChecked() )||

                (!opsioni_4.isChecked() &&
                        !opsioni_5.isChecked() &&
                        !opsioni_6.isChecked() )||
                (!opsioni_7.isChecked() &&
                        !opsioni_8.isChecked() &&
                        !opsioni_9.isChecked() )){

            Toast.makeText(this,getString(R.string.selekto_tegjitha_checkboksat), Toast.LENGTH_SHORT).show();
        }else{

            // Disabling the button stops a second grading during the 500 ms before finish_test is
            // set.
            view.setEnabled(false);


            // Each row is graded against its own word. gabimet ends between 0 and 3, and any value
            // above 0 counts as a wrong result.
            checkFjalaOptions(fjala_1,opsioni_1,opsioni_2,opsioni_3);
            checkFjalaOptions(fjala_2,opsioni_4,opsioni_5,opsioni_6);
            checkFjalaOptions(fjala_3,opsioni_7,opsioni_8,opsioni_9);

            //Kontrollohet numri i gabimeve
            if(gabimet > 0){

                incorrect_inapp.start();

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        showPopup(false); //False nuk kemi pergjigje te mira

                        finish_test = true;

                    }
                }, 500);

            }else{

                correct_inapp.start();

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        showPopup(true);  //True sone pergjigjet e sakta

                        finish_test = true;

                    }
                }, 500);

            }

        }

    }

    public void checkFjalaOptions(TextView fjala,CheckBox opt_1, CheckBox opt_2, CheckBox opt_3) {

        // setCheckbox allows one checked box per row, so only one branch applies. On a wrong pick,
        // the correct box in the row is also coloured so the user sees it.
        if(opt_1.isChecked()){//Nese eshte zgjedhur checkboksi i parre atehere

            if(opt_1.getText().equals(fjala.getTag())){//Kontrollohet niqoftese pergjigja eshte e sakte

                opt_1.setTextColor(Color.parseColor("#61E8CC"));//Checkboxi me pergjigjen e sakte rikthehet ne ngjyre jeshile
            }
            else{//Pergjigja nuk eshte e sakte
                opt_1.setTextColor(Color.parseColor("#B40000"));//Checkboxi me pergjigjen recti rikthehet ne ngjyre te kuqe

                gabimet++;//Numri i gabimeve rritet per 1

                //Kontrollohet pjesa tjeter e pergjigjjes se saktete

                if(opt_2.getText().equals(fjala.getTag())){//Kontrollohet niqoftese pergjigja eshte e sakte
                    opt_2.setTextColor(Color.parseColor("#61E8CC"));//Checkboxi me pergjigjen e sakte rikthehet ne ngjyre jeshile
                }
                else if(opt_3.getText().equals(fjala.getTag())){//Kontrollohet checkboksi tjeter
                    opt_3.setTextColor(Color.parseColor("#61E8CC"));//Checkboxi me pergjigjen e sakte rikthehet ne ngjyre jeshile
                }

            }
        }
        else if(opt_2.isChecked()){//Nese eshte zgjedhur checkboksi i dyte atehere

            if(opt_2.getText().equals(fjala.getTag())){// Kontrollohet niqoftese pergjigja eshte e sakte
                opt_2.setTextColor(Color.parseColor("#61E8CC"));//Checkboxi me pergjigjen e sakte rikthehet ne ngjyre jeshile
            }
            else{// Pergjigja nuk eshte e sakte
                gabimet++;//Numri i gabimeve rritet per 1

                opt_2.setTextColor(Color.parseColor("#B40000"));//Checkboxi me pergjigjen recti rikthehet ne ngjyre te kuqe

                //Kontrollohet pjesa tjeter e pergjigjjes se saktete

                if(opt_1.getText().equals(fjala.getTag())){//Kontrollohet niqoftese pergjigja eshte e sakte
                    opt_1.setTextColor(Color.parseColor("#61E8CC"));//Checkboxi me pergjigjen e sakte rikthehet ne ngjyre jeshile
                }
                else if(opt_3.getText().equals(fjala.getTag())){//Kontrollohet checkboksi tjeter
                    opt_3.setTextColor(Color.parseColor("#61E8CC"));//Checkboxi me pergjigjen e sakte rikthehet ne ngjyre jeshile
                }
            }
        }
        else if(opt_3.isChecked()){//Nese eshte zgjedhur checkboksi i trete atehere

            if(opt_3.getText().equals(fjala.getTag())){// Pergjigja e zgjedhur eshte e sakte
                opt_3.setTextColor(Color.parseColor("#61E8CC"));//Checkboxi me pergjigjen e sakte rikthehet ne ngjyre jeshile
            }
            else{// Pergjigja e zgjedhur eshte e pa sakte
                gabimet++;//Numri i gabimeve rritet per 1

                opt_3.setTextColor(Color.parseColor("#B40000"));//Checkboxi me pergjigjen recti rikthehet ne ngjyre te kuqe

                //Kontrollohet pjesa tjeter e pergjigjjes se saktete

                if(opt_2.getText().equals(fjala.getTag())){//Kontrollohet niqoftese pergjigja eshte e sakte
                    opt_2.setTextColor(Color.parseColor("#61E8CC"));//Checkboxi me pergjigjen e sakte rikthehet ne ngjyre jeshile
                }
                else if(opt_1.getText().equals(fjala.getTag())){//Kontrollohet checkboksi tjeter
                    opt_1.setTextColor(Color.parseColor("#61E8CC"));//Checkboxi me pergjigjen e sakte rikthehet ne ngjyre jeshile
                }
            }

        }


    }

    //Thirret ne rastin se eshte perfunduar pergjigjja se saktete e ketij hapi vazhdon ne hapin tjeter brenda niveli apo ne nivelin tjter
    public void goToNextTest(final boolean removeTest){

        // A length of 1 means this is the only test left in the level.
        if(testet.length() == 1 ){//Nese instanca eshte fundi i levelit

            int barWidth = 0;

            if(removeTest){

                // The bar's current on-screen width becomes the start of the final animation.
                barWidth  = progresBar.getMeasuredWidth(); //Percakton mase width ekzistue te progres baar-it ne moment qe kryhet Activity aktual
                this.progressWidth   = barWidth;       //Vendoset randesi e Progress baar-it sipas width te perftuar

                // Example: screen width 1080, dpToPx(83) = 249 at density 3.0,
                // totalTestet 5, so (1080 - 249) / 5 = 166 pixels per test, using integer
                // division. totalTestet must be above zero.
                progresToAdd = (this.width - dpToPx(83)) / totalTestet;
                this.setProgres();

                Handler handler = new Handler();

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        // The delay lets the last progress animation start before the end-of-level
                        // popup covers it.
                        perfundoiPopUp();
                    }
                }, 500);

            }else{

                // The same last test is reopened with nothing to add, so the bar keeps its width
                // until it is answered correctly.
                progresToAdd = 0;

                //Rihapet i njejti test
                Intent intent = new Intent(getApplicationContext(), getClass());
                intent.putExtra("Testet",testet.toString());
                intent.putExtra("randomIndex",randomIndex);
                intent.putExtra("progressWidth",progresBar.getMeasuredWidth());
                intent.putExtra("progresToAdd",progresToAdd);
                intent.putExtra("totalTestet",totalTestet);

                finish();

                startActivity(intent);

            }

        }
        else{

            int progresStep = 0;
            if(removeTest){

                // Only a correctly answered test is removed. After a wrong answer it stays in the
                // array and can be drawn again.
                testet.remove(randomIndex);
                // This step uses the screen-width field and
                // gives the same per-test step as the last-test branch. It stays 0 after a wrong
                // answer, so the bar does not grow.
                progresStep = (width - dpToPx(83)) / totalTestet;
            }

            Random rand = new Random();

            int n = testet.length();

            // nextInt needs n > 0. With one test left, index 0 is the only choice.
            if(n > 1 )
                randomIndex = rand.nextInt(n);
            else
                randomIndex = 0 ;

            progresToAdd = progresStep;
            //Permes lojes random gjenden edhe klasat te cilat duhet te thirren
            try {
                testi = testet.getJSONObject(randomIndex);

               // The class is looked up as prefix + klasa + "." + klasa, so each test screen must
               // live in a package with the same name as its class, as this one does.
               className = Class.forName(getString(R.string.path_app_name)+testi.getString("klasa")+"."+testi.getString("klasa"));

                //I dergohen variablat Activity-t e ardhshem
                Intent intent = new Intent(getApplicationContext(),className  );
                intent.putExtra("Testet",testet.toString());
                intent.putExtra("randomIndex",randomIndex);
                // The measured width of the bar is passed on, so the next screen starts its bar
                // where this one stopped and then adds progresToAdd.
                intent.putExtra("progressWidth",progresBar.getMeasuredWidth());
                intent.putExtra("progresToAdd",progresToAdd);
                intent.putExtra("totalTestet",totalTestet);

                finish();

                startActivity(intent);

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    private void perfundoiPopUp() {

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        Animation animation = AnimationUtils.loadAnimation(Selekto_Parashtesen_e_Sakte.this,R.anim.correct_incorrect_anim);


        SharedPreferences.Editor shared_toolbar_edit = getSharedPreferences("toolbar_memory",MODE_PRIVATE).edit();
        SharedPreferences shared_toolbar    = getSharedPreferences("toolbar_memory",MODE_PRIVATE);
        SharedPreferences.Editor shared_level_edit = getSharedPreferences("shared_level",MODE_PRIVATE).edit();

        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;

        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        View popupView = layoutInflater.inflate(R.layout.fundi_i_nivelit_popup, findViewById(R.id.container));

        RelativeLayout jeniMjalta = popupView.findViewById(R.id.mjaltaContainer);
        final Button perfundoj = popupView.findViewById(R.id.perfundoj);
        final PopupWindow popUp = new PopupWindow(popupView,screenWidth,screenHeight,true);
        popUp.showAtLocation(relativi_kryesor, Gravity.CENTER, 20, 20);

        // The "null" default means no level id is stored. The honey reward area is then hidden,
        // matching endTest, which skips the rewards in that case.
        if(shared_level.getString("niveli_id","null").equalsIgnoreCase("null")){
            jeniMjalta.setVisibility(View.INVISIBLE);
        }

        final PopUpCounter popUpCounter = new PopUpCounter(this);
        // The listener is attached before the ad can be shown, so closing the ad still ends the
        // level.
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

                endTest(popUp,shared_toolbar_edit,shared_toolbar,shared_level_edit,shared_level);

            }
        });

        perfundoj.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Disabling this stops a second tap from calling endTest or show twice.
                perfundoj.setEnabled(false);
                // The interstitial is shown only when PopUpCounter allows it and the ad is ready.
                // If it is not ready, the counter is reset and the level ends straight away.
                if(popUpCounter.isReadyToShow()){
                    if(mInterstitialAd.isReady())
                        mInterstitialAd.show();
                    else {
                        popUpCounter.resetCounter();
                        endTest(popUp,shared_toolbar_edit,shared_toolbar,shared_level_edit,shared_level);
                    }
                }else{
                    endTest(popUp,shared_toolbar_edit,shared_toolbar,shared_level_edit,shared_level);
                }
            }
        });


    }

    private void endTest(PopupWindow popUp, SharedPreferences.Editor shared_toolbar_edit, SharedPreferences shared_toolbar, SharedPreferences.Editor shared_level_edit, SharedPreferences shared_level) {
       
        popUp.dismiss();

        // This is written on every finish, before the level-id check. The key ends in "null" when
        // no level id is stored.
        diamonds_shared.edit().putInt("hearts_finished_" + shared_level.getString("niveli_id","null"),numberOfHeartsFinished).apply();

        if(!shared_level.getString("niveli_id","null").equalsIgnoreCase("null")){
            shared_level_edit.putBoolean("isReady_" + shared_level.getString("niveli_id","null") + shared_level.getString("Activity_string","null"),false);

            //Shtohet nje Bletic per levelin e kryer
            shared_toolbar_edit.putInt("mjalta_" + shared_level.getString("Activity_string","null").toLowerCase() ,shared_toolbar.getInt("mjalta_" + shared_level.getString("Activity_string","null").toLowerCase() ,3)+1);
            shared_toolbar_edit.putInt("copeza_" + shared_level.getString("Activity_string","null").toLowerCase()  ,shared_toolbar.getInt("copeza_" + shared_level.getString("Activity_string","null").toLowerCase() ,1)+1);

        }

        // The puts take effect only when both editors are applied here, before navigation.
        shared_level_edit.apply();
        shared_toolbar_edit.apply();

        Intent intent = new Intent(getApplicationContext(),Nivelet_Activity.class);
        intent.putExtra("Activity_string",shared_level.getString("Activity_string","null"));
        startActivity(intent);
        finish();
    }


    private void showPopup(final boolean sakt_pa_sakte){


        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        Animation animation = AnimationUtils.loadAnimation(Selekto_Parashtesen_e_Sakte.this,R.anim.correct_incorrect_anim);
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;

        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        View popupView = layoutInflater.inflate(R.layout.correct_incorrect_popup, findViewById(R.id.correctImg));
        final RelativeLayout correctImg = popupView.findViewById(R.id.correctImg);
        final ImageView img = popupView.findViewById(R.id.img);
        final TextView saktPaSakte = popupView.findViewById(R.id.saktPaSakte);

        final PopupWindow popUp = new PopupWindow(popupView,screenWidth,screenHeight,true);
        popUp.showAtLocation(relativi_kryesor, Gravity.CENTER, 20, 20);
        int lives = diamonds_shared.getInt("diamonds",0);

        if(!sakt_pa_sakte) {
            img.setImageResource(R.drawable.aaa_incorrect_icon);
            correctImg.setBackgroundResource(R.drawable.aaa_incorrect_bg_color);
            saktPaSakte.setText(getString(R.string.fjala_gabim));
            saktPaSakte.setTextColor(Color.parseColor("#7A0909"));

            // A wrong result costs one stored life, and this runs before the next step is chosen.
            lives--;

            diamonds_shared.edit().putInt("diamonds",lives).apply();

            setUpLives(lives);
        }


        correctImg.startAnimation(animation);

        Animation hide = AnimationUtils.loadAnimation(Selekto_Parashtesen_e_Sakte.this,R.anim.correct_incorrect_hide);

        Handler handler = new Handler();
        // The timing is: hide animation at 2000 ms, popup dismissed at 2300 ms, next step at 3000
        // ms, so the popup is gone before navigation.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                correctImg.startAnimation(hide);

            }
        }, 2000);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                popUp.dismiss();

            }
        }, 2300);


        // With fewer than one life left, the video offer replaces moving on. This applies even
        // after a correct answer if the stored lives were already 0.
        if(lives < 1){

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    if (isFinishing()) return; // the user has left the test
                    showVideoPopup();

                }

            }, 3000);

        }else{

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    // true removes the test and advances the bar. false keeps the test for a later
                    // retry.
                    if (isFinishing()) return; // the user has left the test
                    goToNextTest(sakt_pa_sakte);

                }
            }, 3000);

        }

    }


    private void showVideoPopup() {

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;

        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        View popupView = layoutInflater.inflate(R.layout.play_rewarded_popup,findViewById(R.id.relativi));
        video = popupView.findViewById(R.id.video_button);

        Button back_button = popupView.findViewById(R.id.back_button);

        // rewardedAdListener is set only after showAd has run once. From then on, the button stays
        // disabled until its load-success callback enables it again.
        if(rewardedAdListener != null){
            video.setEnabled(false);
            video.setAlpha(0.4f);
            loadRewardedVideoAd();

        }else{

            Animation videoAnim = AnimationUtils.loadAnimation(this,R.anim.kosherja_bounce);
            video.startAnimation(videoAnim);
            video.setAlpha(1f);
            video.setEnabled(true);
        }


        videoPopUp = new PopupWindow(popupView,screenWidth,screenHeight,true);
        videoPopUp.showAtLocation(relativi_kryesor, Gravity.CENTER, 20, 20);


        video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.clearAnimation();
                if (!showAd()) {
                    Toast.makeText(getApplicationContext(), getString(R.string.video_not_loaded), Toast.LENGTH_SHORT).show();
                    loadRewardedVideoAd();

                }
            }
        });

        back_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                // Here shared_level is still the field. The local below reads the same
                // "shared_level" file.
                diamonds_shared.edit().putInt("hearts_finished_" + shared_level.getString("niveli_id","null"),numberOfHeartsFinished).apply();

                click_inapp.start();
                videoPopUp.dismiss();
                SharedPreferences shared_level  = getSharedPreferences("shared_level",MODE_PRIVATE);
                Intent intent = new Intent(getApplicationContext(),Nivelet_Activity.class);
                intent.putExtra("Activity_string",shared_level.getString("Activity_string","null"));
                startActivity(intent);
                finish();
            }
        });

    }


    @Override
    public void onBackPressed() {


        // Back goes through the same confirmation dialog as the exit button.
        exit_test();
    }

    public void exit_test_onclick(View view){

        click_inapp.start();
        exit_test();
    }

    public void exit_test(){

        LayoutInflater layoutInflater = LayoutInflater.from(this);
        final View popupView = layoutInflater.inflate(R.layout.close_level, null);
        final AlertDialog exitDialog = new AlertDialog.Builder(this).create();
        exitDialog.setView(popupView);

        Button yes = popupView.findViewById(R.id.yes);
        Button no  = popupView.findViewById(R.id.no);

        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                click_inapp.start();

                final PopUpCounter counter = new PopUpCounter(Selekto_Parashtesen_e_Sakte.this);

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


                // The same counter rule applies here as at the end of a level. Closing the ad, or
                // having no ad to show, leads to goBack.
                if(counter.isReadyToShow() ){
                    if(mInterstitialAd.isReady())
                        mInterstitialAd.show();
                    else{
                        counter.resetCounter();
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

    private void goBack(AlertDialog exitDialog){
        // The dialog is dismissed before the new activity starts and this one finishes.
        exitDialog.dismiss();

        // The heart count is saved before leaving so the level screen can read it.
        diamonds_shared.edit().putInt("hearts_finished_" + shared_level.getString("niveli_id","null"),numberOfHeartsFinished).apply();
        SharedPreferences shared_level  = getSharedPreferences("shared_level",MODE_PRIVATE);
        Intent intent = new Intent(getApplicationContext(),Nivelet_Activity.class);
        intent.putExtra("Activity_string",shared_level.getString("Activity_string","null"));
        startActivity(intent);
        finish();
    }



    public void loadRewardedVideoAd() {
        MoPubRewardedAds.loadRewardedAd(getApplicationContext()
                        .getString(R.string.ad_rewarded_id));
    }

    public boolean showAd() {


        boolean loaded = MoPubRewardedAds.hasRewardedAd(getApplicationContext().getString(R.string.ad_rewarded_id));
        if (loaded) {
            MoPubRewardedAds.showRewardedAd(getApplicationContext().getString(R.string.ad_rewarded_id));
        }

        rewardedAdListener = new MoPubRewardedAdListener() {
            @Override
            public void onRewardedAdLoadSuccess(String adUnitId) {

                if (video != null) {
                    Animation videoAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.kosherja_bounce);
                    video.startAnimation(videoAnim);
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
                // After the video closes, the button is disabled until a new ad loads.
                if (video != null) {
                    video.setEnabled(false);
                    video.setAlpha(0.4f);
                    loadRewardedVideoAd();
                }

            }

            @Override
            public void onRewardedAdCompleted(Set<String> adUnitIds, MoPubReward reward) {

                // A completed video sets lives to exactly 1 rather than adding one. It then
                // restarts this screen with the same intent, so the same test comes back.
                diamonds_shared.edit().putInt("diamonds", 1).apply();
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
