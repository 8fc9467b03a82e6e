/*
 * Launches the level map and checks that it opens at Fillestar, holds one button for each entry of
 * nivelet.json's nivelet array, and sizes each column to its own row count.
 */
package com.example.meso;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {
    @Test
    public void splashOpensTheLevelMapAtTheSavedDifficulty() throws Exception {
        Nivelet_Activity map = AppDriver.launchLevelMap();

        assertEquals("Fillestar", ((TextView) map.findViewById(R.id.niveli_emri)).getText().toString());
        // The strip holds one button per level of nivelet.json, column by column.
        ViewGroup strip = (ViewGroup) ((ViewGroup) map.horizontalScroll.getChildAt(0)).getChildAt(0);
        // A column's buttons sit in its first child, so summing those counts over the columns
        // gives the total.
        int buttons = 0;
        for (int column = 0; column < strip.getChildCount(); column++) {
            buttons += ((ViewGroup) ((ViewGroup) strip.getChildAt(column)).getChildAt(0)).getChildCount();
        }
        assertEquals(new JSONObject(AppDriver.asset("nivelet.json")).getJSONArray("nivelet").length(), buttons);
        // Each column is as tall as its own rows: column 1 holds 2 buttons, column 2 holds 3.
        float dp = map.getResources().getDisplayMetrics().density;
        // At density 1.5, two rows give (int) 489.0 = 489 px and three give (int) 733.5 = 733, the
        // cast dropping the fraction.
        assertEquals((int) (163 * 2 * dp), strip.getChildAt(1).getLayoutParams().height);
        assertEquals((int) (163 * 3 * dp), strip.getChildAt(2).getLayoutParams().height);
    }
}
