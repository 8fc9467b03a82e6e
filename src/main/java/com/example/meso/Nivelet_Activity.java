/*
 * Hosts the level map screen: it builds the scrollable row of level buttons for one difficulty,
 * fills the toolbar and drawer header with counters stored in SharedPreferences, and opens the
 * drawer's statistics, share, info, reminder and link entries. The difficulty comes in as the
 * "Activity_string" extra, and switching difficulty goes through goToLevel, which checks the
 * stored copeza count before a delayed change redraws the map through playAnimation. Each
 * playAnimation call also schedules a scroll back to the saved position, then, two seconds later,
 * the daily streak update in set_flakat and MoPub SDK start-up, which loads the banner. Weekly
 * reminders are scheduled per weekday with AlarmManager from the notification dialog. The three
 * MediaPlayers and the banner live as long as the activity and are released in onDestroy.
 */
package com.example.meso;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.example.meso.Nivelet.Nivelet;
import com.google.android.material.navigation.NavigationView;
import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.mobileads.MoPubView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Nivelet_Activity extends AppCompatActivity  implements NavigationView.OnNavigationItemSelectedListener {
    public HorizontalScrollView horizontalScroll;
    /**
     * Name of the difficulty now shown, first from the intent extra and later from changeLevel; it
     * must match one of "Fillestar", "Mesatar" or "Avancuar", ignoring case, to select a level.
     */
    String Activity_string;
    private int numriNiveleve;
    private ImageView bleta;
    private FrameLayout.LayoutParams contentParams;
    private ScrollView content;
    private Animation kosherja, bounce;
    Boolean set_anim;
    private Dialog statisitc_layout,infoapp_layout, notification_layout;
    private SharedPreferences get_language;
    private SharedPreferences shared_level;
    private SharedPreferences shared_toolbar;
    private SharedPreferences.Editor shared_toolbar_edit;
    private SharedPreferences shared_notification;
    private SharedPreferences.Editor shared_notification_editor;
    private SharedPreferences.Editor shared_level_edit;
    private TimePickerDialog picker;
    private FrameLayout.LayoutParams imgParams;
    private ImageView fotoLevel;
    private RelativeLayout relativi_kryesor;
    private AlarmManager alarm;
    private PendingIntent alarmIntent;
    private Intent intent;
    /**
     * Shared calendar: field initialisers read hour and minutes from it once, and each reminder
     * pick overwrites it while computing the alarm time.
     */
    private final Calendar cldr = Calendar.getInstance();
    /**
     * Captured once when the activity is built, so every TimePickerDialog opens at that time of
     * day rather than at the current time.
     */
    private int hour = cldr.get(Calendar.HOUR_OF_DAY);
    private int minutes = cldr.get(Calendar.MINUTE);
    View header_main;
    /**
     * Fixed when the activity is created; the streak logic treats this moment as today for as long
     * as the activity stays open.
     */
    Date openedAt = new Date();
    /**
     * Day-level date format used both to store "flaka_data" and to strip the time of day before
     * dates are compared.
     */
    @SuppressLint("SimpleDateFormat")
    SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
    TextView flaka_number, copeza_number_header;
    MoPubView banner;
    TextView mjalta_number, copeza_number, niveli_emri;
    private NavigationView navigationView;
    /**
     * Copeza count of the difficulty on screen, reloaded by toolbar_settings; goToLevel uses it as
     * the unlock count when moving up one difficulty.
     */
    private int numriCopzave = 0;
    /**
     * Compared case-insensitively in goToLevel, so tapping the difficulty already shown returns
     * true without redrawing.
     */
    String currentLevel;
    /**
     * 1, 2 or 3 for the difficulty shown; goToLevel compares target numbers against it, and
     * showInfoPopup uses levelNumber - 1 as the drawer item index.
     */
    private int levelNumber = 1;
    MediaPlayer click_inapp, correct_inapp, incorrect_inapp;


    /**
     * Wires the toolbar, drawer, dialogs and preferences, then draws the map for the difficulty
     * named in the intent extra and reads the level count that later sets the unlock threshold.
     */
    @SuppressLint("SetTextI18n")
    @SuppressWarnings("all")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.niveli_fillestar_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        click_inapp = MediaPlayer.create(this, R.raw.button_click_inapp);
        correct_inapp = MediaPlayer.create(this, R.raw.button_correct_inapp);
        incorrect_inapp = MediaPlayer.create(this, R.raw.button_incorrect_inapp);

        // Read before any branch that uses it; the if-chain below matches the value ignoring case,
        // and toolbar_settings gets its lower-case form for preference keys.
        Activity_string = getIntent().getStringExtra("Activity_string");
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);

        // Only onDrawerOpened does anything, printing to standard output; the toggle added below
        // is a second, separate listener on the same drawer.
        drawer.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {

                System.out.println("menu opened");

            }

            @Override
            public void onDrawerClosed(View drawerView) {

            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });

        // The header is inflated once here; playAnimation later fetches it again by index 0 to set
        // the level picture, and toolbar_settings writes the copeza count into it.
        header_main = navigationView.inflateHeaderView(R.layout.niveli_fillestar_header_main);
        copeza_number_header = header_main.findViewById(R.id.copeza_number_header);
        relativi_kryesor = findViewById(R.id.relativi_kryesor);
        kosherja = AnimationUtils.loadAnimation(this, R.anim.kosherja_animation);
        bounce = AnimationUtils.loadAnimation(this, R.anim.kosherja_bounce);

        // The toggle keeps the toolbar's hamburger icon in step with the drawer; syncState after
        // adding it sets the icon's first state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);

        toggle.syncState();

        navigationView.setNavigationItemSelectedListener(this);

        getSupportActionBar().setDisplayShowTitleEnabled(false);

        navigationView.getMenu().getItem(0).setChecked(true); //sets the first level as checked

        horizontalScroll = findViewById(R.id.horizontalScroll);

        // The three dialogs are created once and reused; each drawer tap calls setContentView
        // again, so the views and listeners are rebuilt every time they open.
        statisitc_layout = new Dialog(this);
        infoapp_layout = new Dialog(this);
        notification_layout = new Dialog(this);

        // requestWindowFeature must run before any content is set on a dialog, which is why it is
        // done here and setContentView only happens when an item is tapped.
        statisitc_layout.requestWindowFeature(Window.FEATURE_NO_TITLE);

        infoapp_layout.requestWindowFeature(Window.FEATURE_NO_TITLE);

        notification_layout.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // shared preferences
        shared_toolbar_edit = getSharedPreferences("toolbar_memory", Context.MODE_PRIVATE).edit();
        // The reader and editor point at the same file, so values written through
        // shared_toolbar_edit are visible to shared_toolbar reads once apply has run.
        this.shared_toolbar = getSharedPreferences("toolbar_memory", Context.MODE_PRIVATE);
        get_language=getSharedPreferences("language",Context.MODE_PRIVATE);
        shared_notification_editor=getSharedPreferences("notification", MODE_PRIVATE).edit();
        shared_notification=getSharedPreferences("notification", MODE_PRIVATE);
        shared_level_edit=getSharedPreferences("shared_level",MODE_PRIVATE).edit();
        shared_level=getSharedPreferences("shared_level",MODE_PRIVATE);
        //Create the level map

        Nivelet level = new Nivelet(this, horizontalScroll);

        //Doing content scrollable

        contentParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // One ScrollView is reused as the single child of horizontalScroll for every difficulty;
        // playAnimation empties and refills it.
        content = new ScrollView(this);
        contentParams.gravity = Gravity.CENTER_VERTICAL;

        content.setLayoutParams(contentParams);

        //Animation
        bleta = findViewById(R.id.bleta);
        fotoLevel = findViewById(R.id.fotoLevel);

        // Each known name sets levelNumber, draws the map with its icon and checks the matching
        // drawer item at index levelNumber - 1; any other value leaves levelNumber at 1 and draws
        // nothing.
        if (Activity_string.equalsIgnoreCase("Fillestar")) {
            levelNumber = 1;
            playAnimation(level, Activity_string, R.drawable.aaa_niveli_fillestar_icon);
            navigationView.getMenu().getItem(0).setChecked(true);
        } else if (Activity_string.equalsIgnoreCase("Mesatar")) {
            levelNumber = 2;
            playAnimation(level, Activity_string, R.drawable.aaa_niveli_mesatar_icon);
            navigationView.getMenu().getItem(1).setChecked(true);
        } else if (Activity_string.equalsIgnoreCase("Avancuar")) {
            levelNumber = 3;
            playAnimation(level, Activity_string, R.drawable.aaa_niveli_avancuar_icon);
            navigationView.getMenu().getItem(2).setChecked(true);
        }

         // Lower-casing matters because preference keys are built as "copeza_" + name and
         // "mjalta_" + name, e.g. "Mesatar" reads "copeza_mesatar".
         toolbar_settings(Activity_string.toLowerCase());
        currentLevel = Activity_string;
        // Read after playAnimation has called setLevel and createLevels on this Nivelet;
        // changeLevel does not read it again, so the unlock threshold always uses this first
        // count.
        numriNiveleve = level.getNumberOfLevels();
        View nivele_kryesor = findViewById(R.id.bar);
        // Raises the toolbar bar view above the map so the scroll content cannot draw over it.
        nivele_kryesor.bringToFront();

        horizontalScroll.smoothScrollBy(0, horizontalScroll.getWidth());
    }

    /**
     * Reads the level's mjalta and copeza counters with defaults 3 and 1 and shows them in the
     * toolbar and drawer header; numriCopzave is refreshed from the same key for goToLevel.
     */
    @SuppressLint("SetTextI18n")
    public void toolbar_settings(String niveli){ //this sets the textview of the toolbar
        niveli_emri = findViewById(R.id.niveli_emri);
        mjalta_number = findViewById(R.id.mjalta_number);
        copeza_number = findViewById(R.id.copeza_number);
        // With no stored value the count is 1, so a difficulty never played still counts one
        // copeza toward unlocking the next.
        numriCopzave = shared_toolbar.getInt("copeza_" + niveli, 1);
        mjalta_number.setText(String.valueOf(shared_toolbar.getInt("mjalta_" + niveli, 3)));
        copeza_number.setText(String.valueOf(shared_toolbar.getInt("copeza_" + niveli, 1)));
        copeza_number_header.setText(String.valueOf(shared_toolbar.getInt("copeza_" + niveli, 1)));
        if (niveli.equalsIgnoreCase("fillestar")) {
            niveli_emri.setText(getString(R.string.niveli_fillestar));

        } else if (niveli.equalsIgnoreCase("mesatar")) {
            niveli_emri.setText(getString(R.string.niveli_mesatar));

        } else if (niveli.equalsIgnoreCase("avancuar")) {
            niveli_emri.setText(getString(R.string.niveli_avancuar));

        }

    }

    /**
     * Back does not close the screen directly: it shows the close_level dialog, where "yes"
     * finishes the activity and "no" only dismisses the dialog.
     */
    @Override
    public void onBackPressed() {
        LayoutInflater linf = LayoutInflater.from(this);
        final View exitDialogView = linf.inflate(R.layout.close_level, null);
        final AlertDialog exitDialog = new AlertDialog.Builder(this).create();
        exitDialog.setView(exitDialogView);
        TextView txt_dia = exitDialogView.findViewById(R.id.txt_dia);
        Button yes = exitDialogView.findViewById(R.id.yes);
        Button no = exitDialogView.findViewById(R.id.no);
        txt_dia.setText(getString(R.string.mbylle_aplikacionin));
        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Nivelet_Activity.this.finish();
            }
        });
        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                exitDialog.dismiss();
            }
        });
        exitDialog.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Level items go through goToLevel, whose result decides whether the drawer marks the tapped
     * item; every other item leaves marked true and is handled in place.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        final int id = item.getItemId();
        // Starts true, so statistics, share, info, reminders and the link item are all reported as
        // handled.
        boolean marked = true;

        if (id == R.id.niveli_fillestar) {
            marked = goToLevel(R.drawable.aaa_niveli_fillestar_icon, "Fillestar", 1);
        } else if (id == R.id.niveli_mesatar) {
            marked = goToLevel(R.drawable.aaa_niveli_mesatar_icon, "Mesatar", 2);
        } else if (id == R.id.niveli_avancuar) {
            marked = goToLevel(R.drawable.aaa_niveli_avancuar_icon, "Avancuar", 3);
        } else if (id == R.id.statistic_app) {
            // Shows each difficulty's stored counters with the same defaults as toolbar_settings,
            // 3 for mjalta and 1 for copeza, so an unplayed level reads 3 and 1.
            statisitc_layout.setContentView(R.layout.popup_statistic);
            TextView close = statisitc_layout.findViewById(R.id.close_statistic_popup);


            TextView fillestar_mjalta = statisitc_layout.findViewById(R.id.niveli_fillestar_mjalta_textView);
            TextView fillestar_kupeza = statisitc_layout.findViewById(R.id.niveli_fillestar_kupeza_textView);
            TextView mesatar_mjalta = statisitc_layout.findViewById(R.id.niveli_mesatar_mjalta_textView);
            TextView mesatar_kupeza = statisitc_layout.findViewById(R.id.niveli_mesatar_kupeza_textView);
            TextView avancuar_mjalta = statisitc_layout.findViewById(R.id.niveli_avancuar_mjalta_textView);
            TextView avancuar_kupeza = statisitc_layout.findViewById(R.id.niveli_avancuar_kupeza_textView);

            //mjalta dhe copeza
            fillestar_mjalta.setText(String.valueOf(shared_toolbar.getInt("mjalta_fillestar", 3)));
            // Copeza values come from "copeza_" keys even though the views are named kupeza.
            fillestar_kupeza.setText(String.valueOf(shared_toolbar.getInt("copeza_fillestar", 1)));
            mesatar_mjalta.setText(String.valueOf(shared_toolbar.getInt("mjalta_mesatar", 3)));
            mesatar_kupeza.setText(String.valueOf(shared_toolbar.getInt("copeza_mesatar", 1)));
            avancuar_mjalta.setText(String.valueOf(shared_toolbar.getInt("mjalta_avancuar", 3)));
            avancuar_kupeza.setText(String.valueOf(shared_toolbar.getInt("copeza_avancuar", 1)));

            close.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    statisitc_layout.dismiss();
                }
            });
            statisitc_layout.show();

        } else if (id == R.id.share_app) {
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            String shareBody = getString(R.string.share_body_url);
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
            startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_content)));
        } else if (id == R.id.info_app) {
            infoapp_layout.setContentView(R.layout.popup_infoapp);
            TextView close = infoapp_layout.findViewById(R.id.close_infoapp_popup);
            close.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    infoapp_layout.dismiss();
                }
            });
            infoapp_layout.show();
        } else if (id == R.id.notification_app) {
            // These fields must be set before any switch below is toggled, because each switch
            // listener copies intent into its PendingIntent and calls alarm.
            intent = new Intent(Nivelet_Activity.this, AlarmReceiver.class);
            alarm = (AlarmManager) getSystemService(ALARM_SERVICE);
            notification_layout.setContentView(R.layout.popup_notification);
            TextView close = notification_layout.findViewById(R.id.close_notification_popup);

            final EditText monday_time_e = notification_layout.findViewById(R.id.monday_time);
            final EditText tuesday_time_e = notification_layout.findViewById(R.id.tuesday_time);
            final EditText wednesday_time_e = notification_layout.findViewById(R.id.wednesday_time);
            final EditText thursday_time_e = notification_layout.findViewById(R.id.thursday_time);
            final EditText friday_time_e = notification_layout.findViewById(R.id.friday_time);
            final EditText saturday_time_e = notification_layout.findViewById(R.id.saturday_time);
            final EditText sunday_time_e = notification_layout.findViewById(R.id.sunday_time);

            final Switch switch_monday= notification_layout.findViewById(R.id.switch_id_monday);
            final Switch switch_tuesday= notification_layout.findViewById(R.id.switch_id_tuesday);
            final Switch switch_wednesday= notification_layout.findViewById(R.id.switch_id_wednesday);
            final Switch switch_thursday= notification_layout.findViewById(R.id.switch_id_thursday);
            final Switch switch_friday= notification_layout.findViewById(R.id.switch_id_friday);
            final Switch switch_saturday= notification_layout.findViewById(R.id.switch_id_saturday);
            final Switch switch_sunday= notification_layout.findViewById(R.id.switch_id_sunday);

            // The third argument is the notification id and PendingIntent request code, 1 for
            // Monday through 7 for Sunday; the last is the Calendar day constant, where
            // Calendar.SUNDAY is 1 and Calendar.MONDAY is 2.
            pickup_metoda(switch_monday, monday_time_e, 1, "monday_notification", 2);
            pickup_metoda(switch_tuesday, tuesday_time_e, 2, "tuesday_notification", 3);
            pickup_metoda(switch_wednesday, wednesday_time_e, 3, "wednesday_notification", 4);
            pickup_metoda(switch_thursday, thursday_time_e, 4, "thursday_notification", 5);
            pickup_metoda(switch_friday, friday_time_e, 5, "friday_notification", 6);
            pickup_metoda(switch_saturday, saturday_time_e, 6, "saturday_notification", 7);
            // Sunday is day 7 of the ids but Calendar day 1, the one place the two numbers differ
            // by more than one.
            pickup_metoda(switch_sunday, sunday_time_e, 7, "sunday_notification", 1);


            close.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    notification_layout.dismiss();
                }
            });
            notification_layout.show();
        } else if (id == R.id.meso_gjuhen_ndryshe) {
            try {

                // Opens the link string resource with ACTION_VIEW; the catch wraps the same intent
                // in a chooser.
                String otherAppLink = getString(R.string.linki_apittjeter);
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(otherAppLink)));

            } catch (ActivityNotFoundException anfe) {

                // The chooser tells the user when no app can open the link.
                String otherAppLink = getString(R.string.linki_apittjeter);
                startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW, Uri.parse(otherAppLink)), null));
            }

        }
        // The drawer closes after every item, including a refused level switch whose popup is
        // shown.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        // false leaves the drawer's mark on the current difficulty after a refused switch
        return marked;
    }

    /** Returns false when the switch is refused. */
    private boolean goToLevel(final int image, final String level, final int levelNr) {
        // Same difficulty: nothing to do. Lower difficulty: always allowed. Higher difficulty:
        // allowed only when the relevant copeza count reaches half the level count, using integer
        // division, e.g. 15 levels needs 7.
        if (currentLevel.equalsIgnoreCase(level))
            return true;
        if (levelNr < levelNumber) {
            // The map is hidden and rewound before the delayed change so the old buttons are not
            // seen while the new ones are built; changeLevel makes it visible again.
            horizontalScroll.setVisibility(View.INVISIBLE);
            horizontalScroll.scrollTo(0, 0);
            postLevelChange(image, level, levelNr);
        } else if (levelNr > levelNumber) {
            // Moving from Fillestar to Mesatar tests the copeza of the level on screen; any move
            // to Avancuar tests the stored Mesatar count instead, even when starting from
            // Fillestar.
            int num = numriCopzave;
            if (levelNr == 3) //avancuar
                num = shared_toolbar.getInt("copeza_mesatar", 1);

            // Example: 20 levels and 9 copeza gives 9 >= 10 false, so the popup reports 1 still
            // needed and the switch is refused.
            if (num >= numriNiveleve / 2) {
                horizontalScroll.setVisibility(View.INVISIBLE);
                horizontalScroll.scrollTo(0, 0);
                postLevelChange(image, level, levelNr);
            } else {
                showInfoPopup(level, num);
                return false;
            }
        }
        return true;
    }

    /**
     * Waits 300 ms on the current thread's looper, then calls run() on a new ChangeLevelThread
     * directly, so its work runs on that looper thread rather than on a thread of its own.
     */
    private void postLevelChange(final int image, final String level, final int levelNr) {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                new ChangeLevelThread(Nivelet_Activity.this, image, level, levelNr, currentLevel).run();
            }
        }, 300);
    }

    /**
     * Records the new difficulty, clears the saved scroll position, redraws the map with a fresh
     * Nivelet and refreshes the toolbar for the new level name.
     */
    protected void changeLevel(int image, String level, int levelNr) {
        currentLevel = level;
        levelNumber = levelNr;
        //pozicioni fundit i level behet 0 qe te filloj nga pozita fillestare
        shared_level_edit.putInt("pozicioni_fundit",0);
        // Must be saved before playAnimation, whose 600 ms delayed scroll reads "pozicioni_fundit"
        // and so now starts the new map at the far left.
        shared_level_edit.apply();
        //Animation
        fotoLevel.setImageResource(image);
        Activity_string = level;
        // A new Nivelet is built for each switch; numriNiveleve is not updated from it.
        playAnimation(new Nivelet(Nivelet_Activity.this,horizontalScroll), Activity_string, image);
        toolbar_settings(Activity_string.toLowerCase());
        horizontalScroll.setVisibility(View.VISIBLE);
        // run() is called directly, so PlayAnimationThread's work happens on the calling thread
        // before changeLevel returns.
        new PlayAnimationThread(Nivelet_Activity.this, horizontalScroll).run();
    }

    /**
     * The switch was refused, so the drawer does not mark the tapped item. This resets all three
     * items and re-checks the current level, where items 0..2 stand for levelNumber 1..3.
     */
    protected void showInfoPopup(String level, int copezat) {
        // Shows the map again, since goToLevel does not hide it on a refused switch.
        horizontalScroll.setVisibility(View.VISIBLE);
        navigationView.getMenu().getItem(0).setChecked(false);
        navigationView.getMenu().getItem(1).setChecked(false);
        navigationView.getMenu().getItem(2).setChecked(false);
        navigationView.getMenu().getItem(levelNumber - 1).setChecked(true);

        // The popup names the difficulty whose copeza must be earned, one below the target:
        // Avancuar points to Mesatar, Mesatar to Fillestar.
        if (level.equalsIgnoreCase("avancuar"))
            level = "mesatar";
        else if (level.equalsIgnoreCase("mesatar"))
            level = "fillestar";

        // get screen dimentions
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // correctImg is passed only as a parent for layout parameters; with the two-argument
        // inflate the popup view is also attached to that view when it exists.
        View layout = inflater.inflate(R.layout.nivele_te_pamjaftueshme_popup, findViewById(R.id.correctImg));

        Button back = layout.findViewById(R.id.mbylle);
        TextView copezaCount = layout.findViewById(R.id.copeza_count);
        TextView info = layout.findViewById(R.id.info);

        // Missing copeza = numriNiveleve / 2 - copezat; with 20 levels and 6 copeza it shows 4,
        // and the same number replaces "(numberoflevels)" in the message.
        copezaCount.setText((numriNiveleve / 2 - copezat) + " ");
        info.setText(getString(R.string.nuk_keni_nivele_mjaftueshem).replace("(numberoflevels)",
                (numriNiveleve / 2 - copezat) + "").replace("(emrinivelit)", level));

        // The popup covers the whole screen and takes focus, so it stays up until the mbylle
        // button or Back dismisses it.
        final PopupWindow pw = new PopupWindow(layout, width, height, true);

        // Placed centred over relativi_kryesor with a 20 px offset on each axis; its size is the
        // full display width and height read above.
        pw.showAtLocation(relativi_kryesor, Gravity.CENTER, 20, 20);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pw.dismiss();
            }
        });
    }

    /**
     * Binds one weekday row: restores the saved time text and switch state, then turns the switch
     * into a weekly alarm toggle keyed by notification_ida and saved under
     * sharedpreference_string.
     */
    public void  pickup_metoda(final Switch dita_switchi, final TextView dita_textview, final int notification_ida, final String sharedpreference_string,  final  int Dita_calendar ){
        // An empty stored string means no reminder for this day; any other value is a time such as
        // "7:05".
        dita_textview.setText(shared_notification.getString(sharedpreference_string,""));
        // The checked state is set before the listener is attached, so restoring it does not open
        // a time picker or cancel an alarm.
        dita_switchi.setChecked(!shared_notification.getString(sharedpreference_string, "").equalsIgnoreCase(""));
        // alarmIntent is a shared field, reassigned on every toggle; cancelling works because
        // getBroadcast with the same request code and the same intent returns the PendingIntent
        // that set the alarm, with extras ignored in the match.
        dita_switchi.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // each day's alarm has its own PendingIntent: its notification_ida is the request code
                alarmIntent = PendingIntent.getBroadcast(Nivelet_Activity.this, notification_ida,
                        new Intent(intent).putExtra("notificationId", notification_ida), PendingIntent.FLAG_UPDATE_CURRENT);
                // Turning a switch on only opens the picker; the text, preference and alarm are
                // set in onTimeSet, so closing the picker without a time leaves the switch on with
                // nothing scheduled.
                if(isChecked) {
                    picker = new TimePickerDialog(Nivelet_Activity.this, new TimePickerDialog.OnTimeSetListener() {

                        @SuppressLint("SetTextI18n")
                        @Override
                        public void onTimeSet(TimePicker view, int sHour, int sMinute) {
                            // Pads only the minute, so 9 and 5 become "9:05" while the hour keeps
                            // one digit.
                            String minuteText= String.valueOf(sMinute);
                            String paddedMinute;
                            if(minuteText.length()==1){
                                paddedMinute="0"+minuteText;
                            }else
                                paddedMinute=minuteText;
                            dita_textview.setText(sHour + ":" + paddedMinute);
                            shared_notification_editor.putString(sharedpreference_string, String.valueOf(dita_textview.getText()));
                            shared_notification_editor.apply();
                            // set hour & min from picker, in the current week
                            cldr.setTimeInMillis(System.currentTimeMillis());
                            // The calendar starts from now, so the chosen hour and minute are set
                            // on today before the weekday is moved.
                            cldr.set(Calendar.HOUR_OF_DAY, sHour);
                            cldr.set(Calendar.MINUTE, sMinute);
                            cldr.set(Calendar.SECOND, 0);
                            long time = cldr.getTimeInMillis();
                            // set a weekly alarm on the chosen day, next week once this week's has passed
                            cldr.set(Calendar.DAY_OF_WEEK, Dita_calendar);
                            // Example: on Friday at 18:00, picking Wednesday 08:00 lands on a
                            // Wednesday of the calendar's current week, which is not after now, so
                            // seven days are added and the first alarm falls on the next
                            // Wednesday.
                            if (cldr.getTimeInMillis() <= System.currentTimeMillis()) {
                                cldr.add(Calendar.DATE, 7);
                            }
                            // RTC_WAKEUP uses wall-clock time and wakes the device; the interval
                            // is seven days, so the reminder recurs weekly from the first trigger.
                            alarm.setRepeating(AlarmManager.RTC_WAKEUP, cldr.getTimeInMillis(), AlarmManager.INTERVAL_DAY * 7, alarmIntent);
                        }

                    }, hour, minutes, true);
                    picker.show();
                }else {
                    // Turning a switch off clears both the shown and the stored time before
                    // cancelling the alarm built for this day just above.
                    dita_textview.setText("");
                    shared_notification_editor.putString(sharedpreference_string, "");
                    shared_notification_editor.apply();
                    alarm.cancel(alarmIntent);
                }
            }

        });

    }

    /**
     * Rebuilds the map for one difficulty inside the reused ScrollView and posts two delayed
     * tasks: the scroll restore at 600 ms and the streak and SDK start-up at 2000 ms.
     */
    public void playAnimation(final Nivelet nivelet, final String niveli, final int foto) {
        // The header picture is set to the level's icon before the new buttons are built.
        horizontalScroll.removeAllViews();
        View header_v = navigationView.getHeaderView(0);
        fotoLevel = header_v.findViewById(R.id.fotoLevel);
        fotoLevel.setImageResource(foto);

        // setLevel must come before createLevels and createButtons, which build the map for the
        // level name given here.
        nivelet.setLevel(niveli);
        nivelet.createLevels(); // create levels
        final LinearLayout nivelet_elq = nivelet.createButtons(); //create buttons
        // Both containers are emptied before re-adding because a view that still has a parent
        // cannot be added to another, and a ScrollView holds only one direct child.
        horizontalScroll.removeAllViews();
        content.removeAllViews();
        horizontalScroll.addView(content);
        content.addView(nivelet_elq);
        nivelet_elq.setGravity(Gravity.CENTER_VERTICAL);

        final Handler handler = new Handler();
        // Uses the saved horizontal offset, 0 when none is stored or after changeLevel cleared it.
        handler.postDelayed(new Runnable() {//scroll the horizontal view back to the last saved position
            @Override
            public void run() {
                horizontalScroll.scrollTo(shared_level.getInt("pozicioni_fundit",0),0);
            }
        }, 600);
        //Updates the streak and initializes the ads
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) return; // the map was closed meanwhile and its players released

                // Runs again after every difficulty switch, because each playAnimation call posts
                // this task; on the same day set_flakat only redisplays the stored count.
                set_flakat();

                // The banner id string serves both as the SDK configuration id and, in the
                // listener, as the banner's ad unit id.
                SdkConfiguration.Builder builder = new SdkConfiguration.Builder(getApplicationContext().getString(R.string.banner_id));
                MoPub.initializeSdk(Nivelet_Activity.this, builder.build(), initSdkListener());
            }


        }, 2000);

    }

    /**
     * Called back once the SDK has started; only then is the banner view looked up, sized to 50 dp
     * height and asked to load an ad.
     */
    private SdkInitializationListener initSdkListener() {
        return new SdkInitializationListener() {
            @Override
            public void onInitializationFinished() {
                // The banner field stays null until this runs, which is why onDestroy checks it
                // before destroying.
                banner = findViewById(R.id.banner);
                banner.setAdUnitId(getApplicationContext().getString(R.string.banner_id));
                banner.setAdSize(MoPubView.MoPubAdSize.HEIGHT_50);
                banner.loadAd();
            }
        };
    }
    /**
     * Keeps a daily streak: first run stores today with count 1, the same day only shows the
     * count, the day after the stored one adds one with a sound and toast, and a longer gap resets
     * the count to 1 with another sound.
     */
    @SuppressLint("SetTextI18n")
    public void set_flakat() {
        flaka_number = findViewById(R.id.flaka_number);
        Date todaydate = null;
        try {
            // Formatting and re-parsing with dd/MM/yyyy drops the time of day, so dates compare by
            // calendar day. openedAt is the time the activity was created, so todaydate stays that day
            // while the activity is open.
            todaydate = df.parse(df.format(openedAt));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // The literal string "null" is the default, so a missing "flaka_data" key marks the first
        // visit.
        if (shared_toolbar.getString("flaka_data", "null").equalsIgnoreCase("null")) {
            shared_toolbar_edit.putString("flaka_data", df.format(openedAt));
            shared_toolbar_edit.putInt("flaka_num", 1);
            shared_toolbar_edit.apply();
            flaka_number.setText(String.valueOf(shared_toolbar.getInt("flaka_num", 1)));
        } else {
            Date shared_date = null;

            try {
                // Stored dates were written with df, so parsing them gives midnight of that day,
                // comparable with todaydate.
                shared_date = df.parse(shared_toolbar.getString("flaka_data", "null"));


            } catch (ParseException e) {
                e.printStackTrace();
            }
            // compareTo of 0 means the streak already counted today; nothing is written.
            if (shared_date.compareTo(todaydate) == 0) {
                flaka_number.setText(String.valueOf(shared_toolbar.getInt("flaka_num", 1)));
            } else if (shared_date.compareTo(todaydate) < 0) {
                Date today = new Date();
                Calendar cal = Calendar.getInstance();
                cal.setTime(today);
                cal.add(Calendar.DATE, -1);
                Date yesterdayDate = cal.getTime();
                // Yesterday is taken from the current clock and both sides are formatted with df,
                // so only the calendar day is compared; a stored date of yesterday turns, for
                // example, a count of 4 into 5.
                if (df.format(shared_date).equalsIgnoreCase(df.format(yesterdayDate))) {
                    correct_inapp.start();
                    shared_toolbar_edit.putString("flaka_data", df.format(openedAt));
                    // The new count is read from the reader before apply, so it uses the stored
                    // value, not a pending edit.
                    shared_toolbar_edit.putInt("flaka_num", shared_toolbar.getInt("flaka_num", 1) + 1);

                    LayoutInflater inflater = getLayoutInflater();
                    View layout = inflater.inflate(R.layout.flaka_design,
                            findViewById(R.id.flaka_design));
                    TextView num = layout.findViewById(R.id.num_flaka);
                    num.startAnimation(bounce);
                    Toast toast = new Toast(getApplicationContext());
                    toast.setGravity(Gravity.BOTTOM | Gravity.FILL_HORIZONTAL, 0, 0);
                    toast.setDuration(Toast.LENGTH_LONG);
                    toast.setView(layout);
                    toast.show();

                } else {
                    // A gap of more than one day restarts the streak at 1 from today.
                    incorrect_inapp.start();
                    shared_toolbar_edit.putString("flaka_data", df.format(openedAt));
                    shared_toolbar_edit.putInt("flaka_num", 1);
                }
                // One apply covers both branches; the reader then returns the new count shown and
                // bounced in the toolbar.
                shared_toolbar_edit.apply();
                flaka_number.setText(String.valueOf(shared_toolbar.getInt("flaka_num", 1)));
                flaka_number.startAnimation(bounce);
            }

        }
    }
    /**
     * Releases all three players and destroys the banner if it was created; the 2000 ms task
     * checks isFinishing so it does not start the released players.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        click_inapp.release();
        correct_inapp.release();
        incorrect_inapp.release();
        if (banner != null) {
            banner.destroy();
        }
    }

    /**
     * Shows the flaka_design layout as a long toast across the bottom of the screen, bouncing its
     * number view, the same toast set_flakat builds inline when the streak grows.
     */
    private void showStreakToast() {
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.flaka_design,
                findViewById(R.id.flaka_design));
        TextView num = layout.findViewById(R.id.num_flaka);
        num.startAnimation(bounce);
        Toast toast = new Toast(getApplicationContext());
        toast.setGravity(Gravity.BOTTOM | Gravity.FILL_HORIZONTAL, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
    }
}
