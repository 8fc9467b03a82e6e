/*
 * Builds one swipeable page per test question for a ViewPager, reading the same position from
 * several parallel lists. instantiateItem inflates slide_layout and fills the answer and question
 * text from JSONArray contents. It then asks shpjegimi_setings for an explanation sentence chosen
 * by the klaset string. Finally it gives the page one media control: a raw sound player, a
 * drawable image, or a speech-recognition button. The sound field is shared by every page, and the
 * click animation is loaded once and reused by all buttons.
 */
package com.example.meso.Nivelet.Meso_Fjalet_E_Testit;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.speech.RecognizerIntent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.example.meso.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class SliderAdapter extends PagerAdapter {
    Context context;
    LayoutInflater layoutInflater;
    /**
     * Parallel per-question data: index i of each list describes page i, so all lists must be at
     * least getCount() long.
     */
    ArrayList<JSONArray> pergjigjja_e_sakte, pergjigjja_e_pasakte;
    ArrayList<JSONArray> pyetjet;
    ArrayList<JSONArray> sound_sakt;
    ArrayList<String> klaset;
    ArrayList<JSONArray> fotot;
    /**
     * Shared across all pages; each play click releases the previous player before creating the
     * next one.
     */
    MediaPlayer sound;
    ArrayList<String> perkthimi;
    private Animation anim_click_button;
    /**
     * Raw ArrayLists are stored unchecked. klaset and perkthimi must hold Strings and the other
     * lists JSONArrays, or the first get on that list throws ClassCastException.
     */
    public SliderAdapter(Context ctx,ArrayList pergjigjja_e_sakte,ArrayList pyetjet,ArrayList sound_sakt,ArrayList fotot,ArrayList klaset,ArrayList perkthimi, ArrayList pergjigjja_e_pasakte){
        this.context = ctx;
        this.pergjigjja_e_sakte = pergjigjja_e_sakte;
       this.pergjigjja_e_pasakte = pergjigjja_e_pasakte;
        this.pyetjet = pyetjet;
        this.klaset = klaset;
        this.fotot = fotot;
        this.sound_sakt = sound_sakt;
        this.perkthimi = perkthimi;
        anim_click_button = AnimationUtils.loadAnimation(context, R.anim.sound_icon_animation);
    }

    @Override
    public int getCount() {
        // Page count comes from pergjigjja_e_sakte alone, so a shorter parallel list throws
        // IndexOutOfBounds when its page is built.
        return pergjigjja_e_sakte.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull @org.jetbrains.annotations.NotNull View view, @NonNull @org.jetbrains.annotations.NotNull Object object) {
        // instantiateItem returns the page view itself as the key object, so identity comparison
        // is enough.
        return view == object;
    }

    @NonNull
    @org.jetbrains.annotations.NotNull
    @Override
    public Object instantiateItem(@NonNull @org.jetbrains.annotations.NotNull ViewGroup container, final int position) {
        // Reassigned on every call; the field holds no state between pages.
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.slide_layout, container, false);
        ImageView play_sound = view.findViewById(R.id.play_sound_image);
        ImageView test_image = view.findViewById(R.id.test_image);
        TextView pershkrimi = view.findViewById(R.id.pershkrimi);
        TextView fjala_amtare = view.findViewById(R.id.fjala_amtare);
        TextView shpjegimi = view.findViewById(R.id.shpjegimi);
        JSONArray pyet = pyetjet.get(position);
        // The explanation is filled before the other views and uses the same position.
        shpjegimi_setings(container,position,shpjegimi);
        try {
            // A first element equal to "ska", in any case, leaves pershkrimi untouched. Otherwise
            // it is made visible.
            if(!pergjigjja_e_sakte.get(position).get(0).toString().equalsIgnoreCase("ska")){
                pershkrimi.setVisibility(View.VISIBLE);
                if(pergjigjja_e_sakte.get(position).length()>1){
                    // Several answers are flattened from the array's JSON text. For example,
                    // ["a","b"] loses its brackets to give "a","b", loses the quotes to give a,b,
                    // and is then spaced to a, b.
                    pershkrimi.setText(pergjigjja_e_sakte.get(position).toString().substring(1, pergjigjja_e_sakte.get(position).toString().length() - 1).replace("\"",""). replace(",", ", "));
                }else{
                    pershkrimi.setText(pergjigjja_e_sakte.get(position).get(0).toString());
                }

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Strips the brackets and trims, keeping the quotes. This matches only a single-element
        // array holding "ska" or an empty string, such as ["ska"] becoming "ska" or [""] becoming
        // "". Such a question is hidden.
        if(!pyet.toString().substring(1, pyetjet.get(position).toString().length() - 1).trim().equalsIgnoreCase("\"ska\"")&&!pyet.toString().substring(1, pyetjet.get(position).toString().length() - 1).trim().equalsIgnoreCase("\"\"")){
            fjala_amtare.setVisibility(View.VISIBLE);
            if(pyet.length()>1){
                fjala_amtare.setText(pyet.toString().substring(1, pyet.toString().length() - 1).replace("\"",""). replace(",", ", "));
            }else{
                try {
                    fjala_amtare.setText(pyet.get(0).toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }else{
             fjala_amtare.setVisibility(View.GONE);
        }

        try {
            // The first sound entry picks the media slot. Any value other than "ska" or "fol" is
            // treated as a raw resource name and gets a play button. Otherwise the photo list is
            // checked next.
            if(!sound_sakt.get(position).get(0).toString().equalsIgnoreCase("ska")&&!sound_sakt.get(position).get(0).toString().equalsIgnoreCase("fol")){
                play_sound.setVisibility(View.VISIBLE);
                test_image.setVisibility(View.GONE);
                play_sound.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        view.startAnimation(anim_click_button);
                        try {
                            // The resource is looked up by name on every click, and each click
                            // creates a new player after releasing the previous one.
                            if(sound != null) sound.release();
                            sound = MediaPlayer.create(context, context.getResources().getIdentifier(sound_sakt.get(position).get(0).toString(), "raw", context.getPackageName()));

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        sound.start();
                    }
                });
            }else{
                // Reached when the sound entry is "ska" or "fol". A photo name that is not "ska"
                // takes priority, so a "fol" question with a photo shows the image and no
                // microphone.
                if(!fotot.get(position).get(0).toString().equalsIgnoreCase("ska")){
                    test_image.setImageResource(context.getResources().getIdentifier(fotot.get(position).get(0).toString(),"drawable",context.getPackageName()));
                    play_sound.setVisibility(View.GONE);
                    test_image.setVisibility(View.VISIBLE);
                    test_image.setBackground(null);

                }else{
                    // Neither sound nor photo applies, so "fol" turns play_sound into a record
                    // button that starts speech recognition.
                    if(sound_sakt.get(position).get(0).toString().equalsIgnoreCase("fol")){
                        play_sound.setImageResource(R.drawable.aaa_record_sound);
                        play_sound.setVisibility(View.VISIBLE);
                        play_sound.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                view.startAnimation(anim_click_button);
                                Intent mic = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                                mic.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                                // The recognition language and prompt come from string resources,
                                // so they follow the app's localisation.
                                mic.putExtra(RecognizerIntent.EXTRA_LANGUAGE, context.getString(R.string.emri_gjuhes_speach_text));
                                mic.putExtra(RecognizerIntent.EXTRA_PROMPT, context.getString(R.string.thuaj_diqka));
                                // The context must be an Activity for this cast. The recognized
                                // text is delivered to that activity's onActivityResult with
                                // request code 100.
                                try {
                                    ((Activity) context).startActivityForResult(mic, 100);
                                } catch (ActivityNotFoundException e) {
                                    // Thrown when no app on the device handles
                                    // ACTION_RECOGNIZE_SPEECH; the user sees a long toast instead.
                                    Toast.makeText(context,
                                            context.getString(R.string.mevjenkeq_paisjajuaj_nukmbeshtetnjohjenezerit),
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    }else{
                        // Neither sound, photo nor "fol" applies, so both media views are hidden.
                        play_sound.setVisibility(View.GONE);
                        test_image.setVisibility(View.GONE);
                    }


                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // PagerAdapter requires the page to be added to the container here; destroyItem removes
        // the same view.
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(@NonNull @org.jetbrains.annotations.NotNull ViewGroup container, int position, @NonNull @org.jetbrains.annotations.NotNull Object object) {
        // The cast requires the root of slide_layout to be a ScrollView; any other root type
        // throws ClassCastException.
        container.removeView((ScrollView )object);
    }

    public void shpjegimi_setings(ViewGroup container, int position,TextView shpjegimi){
        // Brackets are stripped but quotes are kept. For example, ["dog"] becomes "dog" with its
        // quotes.
        String pyetja = pyetjet.get(position).toString().substring(1, pyetjet.get(position).toString().length() - 1).trim();
        String pergjigjja;
        // Several answers are joined without quotes and with comma-space separators, the same way
        // as pershkrimi. A single answer keeps its quotes.
        if(pergjigjja_e_sakte.get(position).length()>1){
             pergjigjja= pergjigjja_e_sakte.get(position).toString().substring(1, pergjigjja_e_sakte.get(position).toString().length() - 1).replace("\"","").replace(",", ", ");
        }else{
            pergjigjja= pergjigjja_e_sakte.get(position).toString().substring(1, pergjigjja_e_sakte.get(position).toString().length() - 1).trim();
        }
        String perkthimeth = perkthimi.get(position);
       // Each exercise type is matched case-insensitively. A type matching no branch leaves the
       // layout's default text in shpjegimi.
       if(klaset.get(position).equalsIgnoreCase("Perkthe_Fjalen")){
            shpjegimi.setText(pyetja+" "+(context.getString(R.string.Perkthe_Fjalen_p1))+" "+pergjigjja+" "+context.getString(R.string.Perkthe_Fjalen_p2));
        }else if(klaset.get(position).equalsIgnoreCase("Selekto_Fjalet_Eduhur")){
            shpjegimi.setText(context.getString(R.string.Selekto_Fjalet_Eduhur_p1)+" "+pergjigjja+" "+context.getString(R.string.Selekto_Fjalet_Eduhur_p2)+" "+pyetja+" "+context.getString(R.string.Selekto_Fjalet_Eduhur_p3)+" \""+perkthimeth+"\"");
        }else if(klaset.get(position).equalsIgnoreCase("Cila_Fjale_Eshte_Vendosur_Gabim")){
            shpjegimi.setText(context.getString(R.string.Cila_Fjale_Eshte_Vendosur_Gabim_p1)+" "+pergjigjja+" "+context.getString(R.string.Cila_Fjale_Eshte_Vendosur_Gabim_p2)+" \""+perkthimeth+"\"");
        }else if(klaset.get(position).equalsIgnoreCase("Degjo_Fjaline_Dhe_Gjej_Kuptimin_E_Sakte")){
            shpjegimi.setText(context.getString(R.string.Degjo_Fjaline_Dhe_Gjej_Kuptimin_E_Sakte_p1)+" "+pergjigjja+context.getString(R.string.Degjo_Fjaline_Dhe_Gjej_Kuptimin_E_Sakte_p2)+" \""+perkthimeth+"\"");
        }else if(klaset.get(position).equalsIgnoreCase("Selektoni_fjalen_nga_teksti")){
            shpjegimi.setText(context.getString(R.string.Selektoni_fjalen_nga_teksti_p1)+" \""+perkthimeth+"\""+context.getString(R.string.Selektoni_fjalen_nga_teksti_p2)+" "+pergjigjja);
        }else if(klaset.get(position).equalsIgnoreCase("Krijo_Fjaline_Qe_e_Degjon")){
            shpjegimi.setText(pyetja+" "+context.getString(R.string.Krijo_Fjaline_Qe_e_Degjon_p1)+" "+pergjigjja+" "+context.getString(R.string.Krijo_Fjaline_Qe_e_Degjon_p2));
        }else if(klaset.get(position).equalsIgnoreCase("Selektoni_True_False")){
            // Here both strings are single quoted values, and substring(1, length-1) removes the
            // outer quotes. For example, "yes" and "po" become "yes - po".
            shpjegimi.setText(context.getString(R.string.Selektoni_True_False_p1)+" \""+pyetja.substring(1,pyetja.length()-1)+" - "+pergjigjja.substring(1,pergjigjja.length()-1)+"\" "+context.getString(R.string.Selektoni_True_False_p2));
        }else if(klaset.get(position).equalsIgnoreCase("Selektoni_Karakteret_Qe_Mungojn")){
            shpjegimi.setText(context.getString(R.string.Selektoni_Karakteret_Qe_Mungojn_p1)+" "+pergjigjja+" "+context.getString(R.string.Selektoni_Karakteret_Qe_Mungojn_p2));
        }else if(klaset.get(position).equalsIgnoreCase("Perkthe_Fjaline")){
            shpjegimi.setText(pyetja+" "+context.getString(R.string.Perkthe_Fjaline_p1)+" "+pergjigjja+" "+context.getString(R.string.Perkthe_Fjaline_p2));
        }
        else if(klaset.get(position).equalsIgnoreCase("Krahaso_zerin")){
            shpjegimi.setText(context.getString(R.string.Krahaso_zerin_p1)+" \""+perkthimeth+"\"");
        }
       else if(klaset.get(position).equalsIgnoreCase("Selekto_te_njejtat")){
            String shpjegimi_str;
            // The sentence states how many incorrect entries there are, then lists them paired by
            // index with the question entries.
            shpjegimi_str = context.getString(R.string.Selekto_te_njejtat_p1)+" "+pergjigjja_e_pasakte.get(position).length()+" "+context.getString(R.string.Selekto_te_njejtat_p2);

            for(int i =0;i<pergjigjja_e_pasakte.get(position).length();i++){
                try {
                    // Index i must exist in both arrays. A missing question entry raises
                    // JSONException, which is printed, and that pair is skipped.
                    shpjegimi_str = shpjegimi_str +" "+pergjigjja_e_pasakte.get(position).getString(i)+" - "+pyetjet.get(position).getString(i)+",";
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
            // Every pair ends with a comma, so dropping the last character removes only the final
            // comma. For example, " x - y, z - w," becomes " x - y, z - w".
            shpjegimi.setText(shpjegimi_str.substring(0,shpjegimi_str.length()-1));
        }
        else if(klaset.get(position).equalsIgnoreCase("Vendos_Fjalen_Ne_Vendin_E_Duhur")){
            shpjegimi.setText(context.getString(R.string.Vendos_Fjalen_Ne_Vendin_E_Duhur_p1)+" "+pergjigjja+" "+context.getString(R.string.Vendos_Fjalen_Ne_Vendin_E_Duhur_p2)+" \""+perkthimeth+"\"");
        }
        else if(klaset.get(position).equalsIgnoreCase("Terhiq_Foton_Mbi_Fjale")){
            shpjegimi.setText(context.getString(R.string.Terhiq_Foton_Mbi_Fjale_p1)+" "+pyetja+" "+context.getString(R.string.Terhiq_Foton_Mbi_Fjale_p2)+" \""+perkthimeth+"\"");
        }
        else if(klaset.get(position).equalsIgnoreCase("Selektoni_foton_e_duhur")){
            shpjegimi.setText(context.getString(R.string.Selektoni_foton_e_duhur_p1)+" "+pyetja+" "+context.getString(R.string.Selektoni_foton_e_duhur_p2)+" \""+perkthimeth+"\"");
        }else if(klaset.get(position).equalsIgnoreCase("Selekto_Parashtesen_e_Sakte")){
            String parashtesat_str;
            parashtesat_str = context.getString(R.string.Selekto_Parashtesen_e_Sakte_p1);
            // Each correct answer is written directly before the question entry at the same index,
            // followed by a comma.
            for(int i =0;i<pergjigjja_e_sakte.get(position).length();i++){
                try {
                    parashtesat_str = parashtesat_str +" "+pergjigjja_e_sakte.get(position).getString(i)+" "+pyetjet.get(position).getString(i)+",";
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
            // The trailing comma of the last pair is removed before the second resource text and
            // the quoted translation are appended.
            shpjegimi.setText(parashtesat_str.substring(0,parashtesat_str.length()-1)+" "+context.getString(R.string.Selekto_Parashtesen_e_Sakte_p2)+" \""+perkthimeth+"\"");
        }
        else if(klaset.get(position).equalsIgnoreCase("Qka_Shihni_Ne_Foto")){
            shpjegimi.setText(context.getString(R.string.Qka_Shihni_Ne_Foto_p1)+" \""+perkthimeth+"\" "+context.getString(R.string.Qka_Shihni_Ne_Foto_p2)+" "+pergjigjja+" "+context.getString(R.string.Qka_Shihni_Ne_Foto_p3));
        }

    }
}
