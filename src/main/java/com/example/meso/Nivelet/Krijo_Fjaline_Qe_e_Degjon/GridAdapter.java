/*
 * Supplies a grid with one placeholder button per word, built once in the constructor and stored
 * in buttonat at the same index as its word in fjalet. Each button starts fully transparent, with
 * its word as its tag. getView hands back that same button, and gives it its word as text and full
 * opacity when clickedTag matches the tag, ignoring case. Buttons whose tag does not match stay
 * invisible but still take up their cell.
 */
package com.example.meso.Nivelet.Krijo_Fjaline_Qe_e_Degjon;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;

import com.example.meso.R;

import java.util.ArrayList;

public class GridAdapter extends BaseAdapter {
    private Context mContext;
    Button btn;
    ArrayList<Button> buttonat;
    ArrayList<String> fjalet;
    String clickedTag="";
    int counter=0;
    Krijo_Fjaline_Qe_e_Degjon krijoFjaline;
    boolean changeColor;
    int clickedPosition;

    public GridAdapter(Context c, ArrayList<String> fjalet,boolean change, int clicked_position) {


        mContext = c;
        this.fjalet = fjalet;
        changeColor=change;
        clickedPosition=clicked_position;
        krijoFjaline=new Krijo_Fjaline_Qe_e_Degjon();
        buttonat=new ArrayList<>();

        // Every button shares this one params object: full width, 30 dp tall, with 5 dp side
        // margins, so changing it changes all of them.
        LinearLayout.LayoutParams buttonvet = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonvet.height=dpToPx(30);
        buttonvet.leftMargin=dpToPx(5);
        buttonvet.rightMargin=dpToPx(5);

        for(int u=0;u<fjalet.size();u++) {
            Button button = new Button(mContext);
            // The button is transparent and has no text, so it holds its slot but shows nothing
            // until getView reveals it.
            button.setAlpha(0f);
            button.setTag(fjalet.get(u));
            button.setLayoutParams(buttonvet);
            button.setPadding(5, 2, 5, 2);
            button.setBackgroundResource(R.drawable.aaa_krijo_fjaline_text_background);
            buttonat.add(button);
        }
    }

    @Override
    public int getCount() {
        return fjalet.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {

        // convertView is ignored, so each position always gets its own prebuilt button and views
        // are never recycled between positions.
        btn =buttonat.get(position);

        //ngjyros butonin e klikuar qe ne fjalete
        if(clickedTag.equalsIgnoreCase(btn.getTag().toString()))
        {
            btn.setText(clickedTag);
            btn.setAlpha(1f);
        }
        return btn;
    }

    /**
     * Scales by screen density. For example, at density 2.0, 30 dp gives 60 px, and the cast
     * truncates any fraction. mContext must already be set, which the constructor does before its
     * first call.
     */
    public int dpToPx(int dp){
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, mContext.getResources().getDisplayMetrics());
    }


}
