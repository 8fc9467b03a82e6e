/*
 * Decides, once per construction, whether a pop-up ad may show, by cycling a counter stored under
 * "ads_int" in the "Adsatpopup" preferences through 0, 1 and 2.
 */
package com.example.meso;

import android.content.Context;
import android.content.SharedPreferences;

public class PopUpCounter
{
    SharedPreferences prefs;
    SharedPreferences.Editor editor;
    private boolean isReady;


    public PopUpCounter(Context c)
    {
        editor = c.getSharedPreferences("Adsatpopup",Context.MODE_PRIVATE).edit();
        prefs = c.getSharedPreferences("Adsatpopup",Context.MODE_PRIVATE);

        int count = prefs.getInt("ads_int",0);

        // At 2 the counter goes back to 0 and the result is ready; otherwise it is raised by one,
        // so a stored 0 or 1 gives not ready.
        if(count == 2)
        {
            try
            {
                editor.putInt("ads_int",0);
                editor.apply();
            }
            catch(NullPointerException e)
            {
                e.printStackTrace();
            }
            isReady = true;
        }
        else
        {
            count++;
            try
            {
                editor.putInt("ads_int",count);
                editor.apply();
            }
            catch(NullPointerException e)
            {
                e.printStackTrace();
            }
            isReady = false;
        }
    }

    public void resetCounter()
    {
        // Storing 2 makes the next construction report ready.
        editor.putInt("ads_int",2);
        editor.apply();
    }

    public boolean isReadyToShow()
    {
        return isReady;
    }

}
