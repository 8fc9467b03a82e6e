/*
 * Adapts a list of buttons built by the caller to a grid. The count and positions come straight
 * from that list, and getView returns the stored button itself, so the caller owns and styles
 * every button.
 */
package com.example.meso.Nivelet.Krijo_Fjaline_Qe_e_Degjon;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import java.util.ArrayList;

public class KrijoButonat extends BaseAdapter {
    Button btn;
    ArrayList<Button> buttonat;
    String clickedTag = "";
    int counter = 0;
    Krijo_Fjaline_Qe_e_Degjon krijoFjaline;
    private Context mContext;

    public KrijoButonat(Context c, ArrayList<Button> buttonat) {

        mContext = c;
        this.buttonat = buttonat;
    }

    @Override
    public int getCount() {
        return buttonat.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * convertView is ignored, and the same Button instance is returned each time for a position.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {

        btn = buttonat.get(position);
        return btn;
    }
}
