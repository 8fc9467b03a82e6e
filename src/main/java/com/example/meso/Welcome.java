/*
 * Splash activity that initializes the MoPub, Audience Network and Vungle ad SDKs, spins two
 * images and primes the pop-up ad counter. After a fixed delay it opens Nivelet_Activity with the
 * saved level and closes itself.
 */
package com.example.meso;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.facebook.ads.AudienceNetworkAds;
import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;
import com.vungle.warren.InitCallback;
import com.vungle.warren.Vungle;
import com.vungle.warren.error.VungleException;

public class Welcome extends Activity
{
    /**
     * Splash delay in milliseconds before the level screen opens.
     */
    private static int SPLASH_TIME_OUT=3000;
    ImageView outer,inner;
    SharedPreferences.Editor editor;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // MoPub is configured with the banner_id string as its ad unit, and no completion listener
        // is passed.
        SdkConfiguration sdkConfiguration = new SdkConfiguration.Builder(
                getApplicationContext().getString(R.string.banner_id)).build();
        MoPub.initializeSdk(this, sdkConfiguration, null);
        MoPub.onCreate(this);
        AudienceNetworkAds.initialize(this);
        // The Vungle init callbacks are empty, so success, failure and cached ads are not acted
        // on.
        Vungle.init(getApplicationContext().getString(R.string.vungle_app_id), getApplicationContext(), new InitCallback()
        {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onError(VungleException exception) {

            }

            @Override
            public void onAutoCacheAdAvailable(String placementId) {

            }
        });
        setContentView(R.layout.activity_welcome);
        outer = findViewById(R.id.outterImg);
        inner = findViewById(R.id.innerImg);

        final SharedPreferences shared_level = getSharedPreferences("shared_level", MODE_PRIVATE);

        Animation outterRotate = AnimationUtils.loadAnimation(this,R.anim.rotate_outter);
        Animation rotateInner = AnimationUtils.loadAnimation(this,R.anim.rotate_inner);

        outer.startAnimation(outterRotate);
        inner.startAnimation(rotateInner);

        // Writes 2 to the same counter that PopUpCounter reads, so the first PopUpCounter built
        // after launch reports ready and resets the counter to 0.
        editor = getSharedPreferences("Adsatpopup",MODE_PRIVATE).edit();
        editor.putInt("ads_int",2);
        editor.apply();

        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // Nothing opens once the user has left the splash.
                if (isFinishing()) {
                    return;
                }
                Intent intent = new Intent(Welcome.this,Nivelet_Activity.class);
                // Passes on the level saved under "Activity_string", or "Fillestar" when none is
                // saved.
                intent.putExtra("Activity_string",
                        shared_level.getString("Activity_string",
                                "Fillestar"));
                startActivity(intent);
                // Finishing removes the splash from the back stack, so Back from the level screen
                // does not return here.
                finish();
            }
        },SPLASH_TIME_OUT);
    }
}
