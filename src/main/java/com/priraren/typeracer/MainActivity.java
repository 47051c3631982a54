/*
 * Runs a one-minute typing game on a chat-style screen. startGame starts a CountDownTimer,
 * resetRound shuffles the line numbers of the raw words resource, and nextWord posts each target
 * word as an incoming bubble, which is also spoken when text-to-speech is ready and enabled. Typed
 * answers become outgoing bubbles through sendAnswer and addBubble, which compares each one with
 * currentWord and, on a match, raises score and draws the next word. endGame runs from the timer
 * or the menu, stops input and sends the score to the Play Games leaderboard and achievements
 * through GameHelper. The interface language, the speech toggle and a play counter are kept in
 * SharedPreferences. onCreateOptionsMenu must have run before a round starts, because resetRound
 * and endGame change the menu's play icon.
 */
package com.priraren.typeracer;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.games.Games;
import com.google.example.games.basegameutils.GameHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Implements OnInitListener so the activity itself receives onInit when each TextToSpeech engine
 * it creates finishes starting.
 */
public class MainActivity extends AppCompatActivity implements TextToSpeech.OnInitListener {

    /**
     * Handles Play Games sign-in; created in onCreate, and the activity forwards onStart, onStop
     * and onActivityResult to it.
     */
    private GameHelper gamesClient;
    /**
     * The extra 10 ms keeps the first tick's whole-second value at 60 even if a few milliseconds
     * pass before onTick runs, since onTick divides the remaining time by 1000 (60005 / 1000 = 60,
     * while 59995 would give 59).
     */
    private final int playDurationMillis = 60010; //millis
    private AdView adView;
    private CountDownTimer countDownTimer;
    private InputMethodManager inputMethodManager;
    private ScrollView scrollView;
    private LinearLayout messageLayout;
    private EditText editText;
    private ImageView sendButton;
    private FloatingActionButton playButton;
    /**
     * Preference key for the language code 1 to 8; initialLanguage (0) means no language has been
     * chosen yet.
     */
    private final String languageKey = "Paese";
    private final short initialLanguage = 0;
    /**
     * Current language code, used by getLanguageCode and getLocale; set by ensureLanguageSet or
     * the language dialog and read again when TTS initialisation completes.
     */
    private short language = 1;
    private final String ttsKey = "TTS";
    private TextToSpeech tts;
    /**
     * Preference key under which onBackPressed saves playCount, so the count toward the ten-rounds
     * achievement carries over to the next launch.
     */
    private final String counterKey = "counter";
    private TextView recordView, timerView, countdownView;
    private SharedPreferences preferences;
    private Context appContext;
    private SharedPreferences.Editor editor;
    private boolean playing = false;
    /**
     * wordCount is the number of lines counted in the words resource; wordPosition indexes
     * wordIndices and is -1 between resetRound and its first nextWord.
     */
    private int wordCount = 1, wordPosition = 0;
    /**
     * Lower-cased target word; each outgoing answer is checked against it with spaces removed and
     * case ignored.
     */
    private String currentWord = "";
    private int score = 0;
    /**
     * Taps on the info menu item; the twelfth tap shows the image dialog instead of the about
     * dialog and resets it to 0.
     */
    private byte tapCount = 0;
    /**
     * Time at which the latest incoming bubble was added; outgoing bubbles show the time elapsed
     * since then, so an incoming bubble must exist before any answer is sent.
     */
    private Calendar referenceTime;
    /**
     * Used to format an elapsed duration as if it were a date; only the minute, second and
     * millisecond fields are shown.
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("mm:ss.SSS");
    /**
     * Filled in by onInit before setupTts reads it.
     */
    private int ttsInitStatus = 0;
    private boolean ttsAvailable = false;
    private boolean ttsEnabled = true;
    /**
     * Set in onPause and cleared in onResume; speak does nothing while it is true.
     */
    private boolean paused = false;
    /**
     * Stays true until the ten-rounds achievement has been unlocked; saved under notYetKey once it
     * turns false.
     */
    private boolean tenTimesPending = true;
    private final String notYetKey = "notYet";
    /**
     * Counts started rounds and stops rising at 9; resetRound unlocks the achievement on a start
     * that finds it already at 9.
     */
    private byte playCount = 0;
    /**
     * One entry per line of the words resource, holding 1-based line numbers, rebuilt and shuffled
     * by each resetRound.
     */
    private List<WordIndex> wordIndices;
    /**
     * Set in onCreateOptionsMenu; resetRound and endGame read it to swap the play and stop icons.
     */
    private Menu menu;

    /**
     * Both branches return the same private-mode constant; the result is passed to
     * getSharedPreferences in onCreate.
     */
    @SuppressWarnings("deprecation")
    private int getPrivateMode() {
        int mode;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            mode = MODE_PRIVATE;
        } else {
            mode = Context.MODE_PRIVATE;
        }
        return mode;
    }

    /**
     * Counts newline bytes in a raw resource, reading 1024-byte chunks; a non-empty file with no
     * newline counts as one line and an empty file gives 0. For example "cat\ndog\n" gives 2,
     * "cat" gives 1 and "cat\ndog" gives 1. Both branches count the same way; the older branch
     * closes the stream by hand instead of with try-with-resources. Read errors propagate to the
     * caller.
     */
    private int countLines(Context context, int resourceId) throws IOException {

        int count = 0;
        boolean nothingRead = true;
        byte[] c = new byte[1024];

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            InputStream is = context.getResources().openRawResource(resourceId);
            try {
                int readChars;
                while ((readChars = is.read(c)) != -1) {
                    for (int i = 0; i < readChars; ++i) {
                        if (c[i] == '\n') {
                            ++count;
                        }
                        nothingRead = false;
                    }
                }
            } finally {
                try {
                    is.close();
                } catch (Exception ignored) {
                }
            }
            // Without this, a one-word file with no trailing newline would count as zero lines and
            // resetRound would build an empty index list.
            if (count == 0 && !nothingRead) {
                count = 1;
            }
            return count;
        } else {
            try (InputStream is = context.getResources().openRawResource(resourceId)) {
                int readChars;
                while ((readChars = is.read(c)) != -1) {
                    for (int i = 0; i < readChars; ++i) {
                        if (c[i] == '\n') {
                            ++count;
                        }
                        nothingRead = false;
                    }
                }
            }
            if (count == 0 && !nothingRead) {
                count = 1;
            }
            return count;
        }
    }

    /**
     * Returns the 1-based line number row of a UTF-8 raw resource by reading from the start of the
     * file until row lines have been read, so the cost grows with row. It gives null when the file
     * ends first, when row is 0 or less (the loop then runs to the end of the file), or when
     * reading fails.
     */
    private String readLine(Context context, int resourceId, int row) {
        int i = 0;
        String lineTxt = null;
        String line;
        InputStream inputStream = context.getResources().openRawResource(resourceId);
        InputStreamReader reader = new InputStreamReader(inputStream, Charset.forName("UTF-8"));
        BufferedReader bufferedReader = new BufferedReader(reader);
        try {
            do {
                // A line is kept while one is read; at end of file the method returns null unless
                // the counter already equals row. Example with a two-line file and row 3: after
                // two lines i is 2, the third read gives null, and 2 differs from 3, so null is
                // returned.
                if (((line = bufferedReader.readLine()) != null) || i == row) {
                    lineTxt = line;
                    ++i;
                } else {
                    return null;
                }
            } while (i != row);
        } catch (IOException er) {
            er.printStackTrace();
            return null;
        } finally {
            try {
                bufferedReader.close();
            } catch (Exception ignored) {
            }
        }

        return lineTxt;
    }

    /**
     * Gives the two-digit hex alpha byte for the countdown color: (60 - value) * 4, zero-padded,
     * so the digits grow more opaque as seconds fall. For example 60 gives "00", 59 gives "04", 15
     * gives "b4" (180) and 6 gives "d8" (216). A value above 60 makes the product negative and
     * yields an eight-digit string, which Color.parseColor rejects; the callers catch that
     * IllegalArgumentException.
     */
    private String toHexComponent(int value) {
        String result = Integer.toHexString((60 - value) * 4);
        return result.length() < 2 ? '0' + result : result;
    }

    /**
     * Maps codes 1 to 8 to two-letter language codes for applyLocale; any other code falls back
     * through a recursive call to code 3, giving "en".
     */
    private String getLanguageCode(short paese) {
        String result;
        switch (paese) {
            default:
                result = getLanguageCode((short) 3);
                break;
            case 1:
                result = "bg";
                break;
            case 2:
                result = "de";
                break;
            case 3:
                result = "en";
                break;
            case 4:
                result = "es";
                break;
            case 5:
                result = "fr";
                break;
            case 6:
                result = "it";
                break;
            case 7:
                result = "pl";
                break;
            case 8:
                result = "pt";
                break;
        }
        return result;
    }

    /**
     * Sets up and starts a round: resetRound draws the first word, whose incoming bubble sets
     * referenceTime before the input box is enabled. The timer ticks every tick milliseconds and
     * calls endGame when it finishes. The timer view is null-checked because it comes from the
     * options menu, while countdownView comes from the layout.
     */
    private void startGame(long millis, long tick) {

        // Keeps the screen on for the whole round; endGame and onPause clear the flag again.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        playing = true;
        messageLayout.removeAllViews();
        resetRound();
        editText.setHint(getString(R.string.write_here));
        editText.setText("");
        editText.setEnabled(true);
        inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);

        if (timerView != null) {
            timerView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_alarm_green, 0, 0, 0);
            timerView.setTextColor(Color.parseColor("#99CC00"));
        }
        countdownView.setTextColor(Color.parseColor("#99CC00"));

        countDownTimer = new CountDownTimer(millis, tick) {

            // Flips on every tick within the last five seconds, so the colors alternate red and
            // yellow; with the 250 ms tick used by the callers that is four changes per second.
            boolean centesimi = true;

            @Override
            public void onTick(long millisUntilFinished) {

                byte sec;

                if (timerView != null) {

                    // Remaining time fits in a byte here, because rounds start from 60010 ms,
                    // which gives at most 60.
                    sec = (byte) (millisUntilFinished / 1000);

                    // Three color bands: blinking red and yellow from 5 seconds down, yellow from
                    // 15 down to 6, green above 15.
                    if (sec <= 5) {
                        if (centesimi) {
                            timerView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_alarm_red, 0, 0, 0);
                            timerView.setTextColor(Color.parseColor("#CC0000"));
                            countdownView.setTextColor(Color.parseColor("#CC0000"));
                        } else {
                            timerView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_alarm_yellow, 0, 0, 0);
                            timerView.setTextColor(Color.parseColor("#FFBB33"));
                            countdownView.setTextColor(Color.parseColor("#FFBB33"));
                        }
                        centesimi = !centesimi;
                        countdownView.setText(String.valueOf(sec));
                    } else if (sec <= 15) {

                        // From 15 down to 6 the timer icon and text stay yellow, while the
                        // countdown keeps its fading-in alpha.
                        timerView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_alarm_yellow, 0, 0, 0);
                        timerView.setTextColor(Color.parseColor("#FFBB33"));
                        try {
                            // Builds #AARRGGBB from the alpha digits, e.g. 10 seconds left gives
                            // (50 * 4) = 200, so "#c8FFBB33".
                            countdownView.setTextColor(Color.parseColor("#" + toHexComponent(sec) + "FFBB33"));
                        } catch (IllegalArgumentException er) {
                            er.printStackTrace();
                        }
                    } else {
                        try {
                            // Above 15 seconds the countdown is green; at 60 seconds the alpha is
                            // "00", so the number starts fully transparent.
                            countdownView.setTextColor(Color.parseColor("#" + toHexComponent(sec) + "99CC00"));
                        } catch (IllegalArgumentException er) {
                            er.printStackTrace();
                        }
                    }
                    // The menu timer shows two digits, e.g. 7 as "07", while countdownView shows
                    // the plain number.
                    timerView.setText(String.format("%02d", sec));
                    countdownView.setText(String.valueOf(sec));
                }
            }

            @Override
            public void onFinish() {
                endGame();
            }
        };
        countDownTimer.start();
    }

    /**
     * Sets the JVM default locale and updates the resources configuration, so later getString
     * calls return text in the chosen language; the configuration carries only the locale.
     */
    private void applyLocale(Context context, short code) {
        Locale locale = new Locale(getLanguageCode(code));
        Locale.setDefault(locale);
        Configuration conf = new Configuration();
        conf.locale = locale;
        context.getResources().updateConfiguration(conf, context.getResources().getDisplayMetrics());
    }

    /**
     * Scoring happens inside addBubble, so the bubble is added before the input is cleared.
     */
    private void sendAnswer(String s) {

        addBubble(s, false);
        editText.setText("");
    }

    /**
     * Adds one chat row. Incoming rows (target words) sit on the start side, record referenceTime,
     * show the word's number (score + 1) and speak on tap. Outgoing rows (answers) sit on the end
     * side, use a good or bad background depending on whether the answer matches currentWord, and
     * show the time since the word appeared. A matching answer then raises score and calls
     * nextWord, which adds the next incoming row below it.
     */
    private void addBubble(String s, boolean incoming) {

        final Calendar c = Calendar.getInstance();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT);
        LinearLayout.LayoutParams textLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        final String text = s;

        // Gravity.END and START respect right-to-left layouts on API 14 and later; older versions
        // fall back to fixed RIGHT and LEFT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            textLP.gravity = Gravity.END;
        } else {
            textLP.gravity = Gravity.RIGHT;
        }

        // build the one row in list

        final LinearLayout produceLayout = new LinearLayout(this);
        produceLayout.setOrientation(LinearLayout.VERTICAL);

        if (incoming) {
            //sulla sinistra
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                params.gravity = Gravity.START;
            } else {
                params.gravity = Gravity.LEFT;
            }
            produceLayout.setBackgroundResource(R.drawable.balloon_incoming_normal);
            produceLayout.setPadding(10, 8, 15, 8);
        } else {
            //sulla destra
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                params.gravity = Gravity.END;
            } else {
                params.gravity = Gravity.RIGHT;
            }
            // Spaces are removed and case is ignored, so "Key Board" matches the target
            // "keyboard"; this same test decides scoring further down.
            if (s.replace(" ", "").equalsIgnoreCase(currentWord)) {
                produceLayout.setBackgroundResource(R.drawable.balloon_outgoing_normal);
            } else {
                produceLayout.setBackgroundResource(R.drawable.balloon_outgoing_bad);
            }
            produceLayout.setPadding(15, 8, 10, 8);
        }

        params.setMargins(0, 2, 0, 1);
        produceLayout.setLayoutParams(params);

        // create text view
        final TextView textView = new TextView(this);
        textView.setText(text);
        textView.setPadding(40, 5, 60, 0);
        textView.setTextAppearance(this, android.R.style.TextAppearance_Medium);
        textView.setTextColor(getResources().getColor(android.R.color.black));

        final TextView timingView = new TextView(this);

        if (incoming) {
            // The same Calendar instance is stored, so later outgoing bubbles measure from the
            // moment this word was shown.
            referenceTime = c;
            timingView.setText(String.valueOf(score + 1));
            timingView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.message_achievement, 0, 0, 0);
        } else {
            // The Calendar is reused to hold the difference in milliseconds, which timeFormat
            // prints as minutes, seconds and milliseconds; e.g. a 3250 ms answer shows 03 seconds
            // and 250 milliseconds.
            c.setTimeInMillis(c.getTimeInMillis() - referenceTime.getTimeInMillis());
            timingView.setText(timeFormat.format(c.getTime()));
            timingView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.message_alarm, 0, 0, 0);
        }

        timingView.setPadding(40, 5, 60, 0);
        timingView.setTextAppearance(this, android.R.style.TextAppearance_Small);
        timingView.setTextColor(Color.parseColor("#AAAAAA"));
        textView.setLayoutParams(textLP);
        timingView.setLayoutParams(textLP);
        produceLayout.addView(textView);
        produceLayout.addView(timingView);
        produceLayout.setLongClickable(false);
        // Only target words get a tap listener, which repeats the word through speak when speech
        // is available and enabled.
        if (incoming) {
            produceLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ttsAvailable && ttsEnabled) speak(text);
                }
            });
        }
        messageLayout.addView(produceLayout);

        messageLayout.setClickable(true);

        // Delaying the scroll by 100 ms lets the new row be laid out first, so scrolling to the
        // bottom reaches it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
            }
        }, 100);

        // A wrong answer leaves currentWord unchanged, so the player can retry the same word until
        // the timer ends.
        if (!incoming) {
            if (s.replace(" ", "").equalsIgnoreCase(currentWord)) {
                score++;
                if (recordView != null) recordView.setText(String.valueOf(score));
                nextWord();
            }
        }
    }

    /**
     * Works out the language code. A stored code outside 0 to 8 is treated as unset. When none is
     * stored, the device country is mapped to a code, which is saved and becomes language, but the
     * locale is applied later by onCreate. Returns true when a code is known, e.g. country "BR"
     * saves 8 and returns true, while an unlisted country such as "JP" leaves 0 and returns false,
     * so onCreate shows the language dialog.
     */
    private boolean ensureLanguageSet(Context context) {
        short paese = (short) preferences.getInt(languageKey, initialLanguage); //if there's no setting the initial language will leave the method
        if ((paese < initialLanguage) || (paese > 8)) {
            paese = initialLanguage;
        }
        if (paese == initialLanguage) { //fresh install
            String country = Locale.getDefault().getCountry(); //get country
            /*  Bulgaria (BG) Bulgarian
                Deutschland (DE) Germany
                United Kingdom (GB) English
                United States (US) English
                España (ES) Spain
                France (FR) France
                Italia (IT) Italy
                Polska (PL) Poland
                Portugal (PT) Portuguese
                Brasil (BR) Portuguese
            */
            if ("BG".equals(country)) {
                paese = 1;
            } else if ("DE".equals(country)) {
                paese = 2;
            } else if ("EN".equals(country) || "US".equals(country) || "GB".equals(country)) {
                paese = 3;
            } else if ("ES".equals(country)) {
                paese = 4;
            } else if ("FR".equals(country)) {
                paese = 5;
            } else if ("IT".equals(country)) {
                paese = 6;
            } else if ("PL".equals(country)) {
                paese = 7;
            } else if ("PT".equals(country) || "BR".equals(country)) {
                paese = 8;
            }
            if (paese != initialLanguage) { //there's a default given
                editor.putInt(languageKey, paese); //record the given country default
                editor.apply();
                language = paese;
            }
        } else { //language already set
            // A stored choice is applied to the given context right away.
            applyLocale(context, paese);
            language = paese;
        }
        // False only when neither a saved code nor a recognised country produced a language.
        return paese != initialLanguage;
    }

    /**
     * Builds the preferences file name from the package name; onCreate uses it on API 11 and
     * later.
     */
    private String getPreferencesName(Context context) {
        return context.getPackageName() + "_preferences";
    }

    /**
     * Gives the speech locale for a language code; codes outside 1 to 8 leave Locale.ROOT.
     */
    private Locale getLocale(short paese) {
        Locale locale = Locale.ROOT;
        switch (paese) {
            case 1:
                locale = new Locale("bg", "BG");
                break;
            case 2:
                locale = Locale.GERMAN;
                break;
            case 3:
                locale = Locale.ENGLISH;
                break;
            case 4:
                locale = new Locale("es", "ES");
                break;
            case 5:
                locale = Locale.FRENCH;
                break;
            case 6:
                locale = Locale.ITALIAN;
                break;
            case 7:
                locale = new Locale("pl", "PL");
                break;
            case 8:
                locale = new Locale("pt", "PT");
                break;
        }
        return locale;
    }

    /**
     * Shows the language picker. The dialog cannot be dismissed while no language is stored, so a
     * first launch must make a choice. Picking a language that differs from the stored one, or
     * picking any language when none is stored, saves it, applies the locale, replaces the speech
     * engine and restarts the activity so every string reloads. Picking the current language only
     * closes the dialog.
     */
    private void showLanguageDialog() {

        // Item order must match the codes: list position p stands for code p + 1, so position 0 is
        // 1 and position 7 is 8.
        final String[] listItems = new String[]{getString(R.string.BG), getString(R.string.DE), getString(R.string.EN), getString(R.string.ES), getString(R.string.FR), getString(R.string.IT), getString(R.string.PL), getString(R.string.PT)};

        final ArrayAdapter<String> languageAdapter = new ArrayAdapter<>(MainActivity.this, R.layout.language, listItems);

        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);

        if ((short) preferences.getInt(languageKey, initialLanguage) == initialLanguage) {
            builder.setCancelable(false);
        } else {
            builder.setCancelable(true);
        }

        builder.setTitle(Html.fromHtml("<font color='#3957D6'>" + getString(R.string.action_language) + "</font>"))
                .setIcon(R.drawable.languaged)
                .setInverseBackgroundForced(true)
                .setAdapter(languageAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int position) {
                        if (((short) preferences.getInt(languageKey, initialLanguage) == initialLanguage) || ((short) preferences.getInt(languageKey, initialLanguage) != (position + 1))) {
                            language = (short) (position + 1);
                            editor.putInt(languageKey, language); //record the selected language
                            editor.apply();
                            applyLocale(appContext, language);
                            // The old engine is shut down before a new one is created for the new
                            // language; onInit will set it up once it is ready.
                            if (tts != null) tts.shutdown();
                            tts = new TextToSpeech(appContext, MainActivity.this);
                            // Finishing and starting the same intent recreates the activity under
                            // the new locale.
                            Intent intent = getIntent();
                            finish();
                            startActivity(intent);
                        }
                    }
                });
        builder.show();
    }

    /**
     * Called by endGame. Does nothing unless signed in. The thresholds add up, so a score of 12
     * submits 12 and unlocks the 5 and 10 achievements.
     */
    private void submitScore(int s) {

        if (isGamesConnected()) {
            Games.Leaderboards.submitScore(gamesClient.getApiClient(), getString(R.string.leaderboard_record), s);
            if (s >= 5) unlockAchievement(getString(R.string.achievement_5_wpm));
            if (s >= 10) unlockAchievement(getString(R.string.achievement_10_wpm));
            if (s >= 15) unlockAchievement(getString(R.string.achievement_15_wpm));
            if (s >= 25) unlockAchievement(getString(R.string.achievement_25_wpm));
        }
    }

    /**
     * Unlocks only while signed in; other calls are dropped without retry.
     */
    private void unlockAchievement(String id) {

        if (isGamesConnected()) {
            Games.Achievements.unlock(gamesClient.getApiClient(), id);
        }

    }

    /**
     * Prepares a new round: updates the ten-rounds counter, resets score, swaps the play icon for
     * stop, hides the floating play button and builds a new shuffled list of line numbers 1 to
     * wordCount, then draws the first word. Needs menu, so it cannot run before
     * onCreateOptionsMenu.
     */
    private void resetRound() {


        // The first nine starts raise playCount; from the tenth start on, the achievement is tried
        // each round while it is still pending, and a round played signed out leaves it pending
        // for the next one.
        if (playCount < 9) {
            ++playCount;
        } else if (tenTimesPending) {
            if (isGamesConnected()) {
                tenTimesPending = false;
                unlockAchievement(getString(R.string.achievement_10_times));
                editor.putBoolean(notYetKey, tenTimesPending);
                editor.apply();
            }
        }
        wordCount = 1;
        score = 0;
        if (recordView != null) recordView.setText(String.valueOf(score));
        menu.findItem(R.id.action_play).setIcon(R.drawable.ic_action_playback_stop);
        playButton.setVisibility(View.INVISIBLE);
        try {
            wordCount = countLines(this, R.raw.words);
        } catch (IOException er) {
            er.printStackTrace();
        }
        wordIndices = new ArrayList<>();
        for (int i = 0; i < wordCount; i++) {
            wordIndices.add(new WordIndex(i + 1));
        }
        Collections.shuffle(wordIndices);
        // nextWord moves this -1 to position 0 before reading.
        wordPosition = -1;
        nextWord();
    }

    /**
     * Stores the engine and, if initialisation succeeded, sets its language to the locale of
     * paese; missing data or an unsupported language marks speech unavailable. Refreshing the menu
     * makes onPrepareOptionsMenu show or hide the speech items to match.
     */
    public void setupTts(TextToSpeech tts, short paese) {
        this.tts = tts;
        int result;
        if (ttsInitStatus == TextToSpeech.SUCCESS) {
            result = this.tts.setLanguage(getLocale(paese));
            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                ttsAvailable = false;
            } else {
                ttsAvailable = true;
            }
        } else {
            ttsAvailable = false;
        }
        refreshOptionsMenu();
    }

    /**
     * Speaks nothing while paused, unavailable or without an engine. QUEUE_FLUSH drops any word
     * still being spoken; on API 21 and later the text also serves as the utterance id.
     */
    private void speak(String text) {
        if (ttsAvailable && tts != null && !paused) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
            } else {
                tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, text);
            }
        }
    }

    /**
     * Advances to the next shuffled position, reshuffling and starting again at 0 after the last
     * one; e.g. with wordCount 3 positions go 0, 1, 2 and then a fresh shuffle at 0. Then it reads
     * that line, skips lines shorter than two characters, sets currentWord, speaks it and posts it
     * as an incoming bubble.
     */
    private void nextWord() {
        if (wordPosition < (wordCount - 1)) {
            ++wordPosition;
        } else {
            Collections.shuffle(wordIndices);
            wordPosition = 0;
        }

        String word = "";
        boolean error = false;

        // word starts as "" so at least one read happens; the loop stops on a line of two or more
        // characters, on null, or on an exception.
        while (word != null && word.length() < 2 && !error) {
            try {
                word = readLine(this, R.raw.words, wordIndices.get(wordPosition).getIndex());
                // A short line moves to the next position without wrapping, so skipping past the
                // last entry lands in the exception path.
                if (word != null && word.length() < 2) ++wordPosition;
            } catch (IndexOutOfBoundsException er) {
                error = true;
                er.printStackTrace();
            }
        }

        // Falls back to a fixed word when the line is past the end of the file, when only short
        // lines are left in the list, or when the list is empty. Running past the last position or,
        // with wordCount 0, get(0) throws and sets error.
        if (word == null || error) word = "keyboard";
        // Stored lower-cased, so the bubble and speech show the lower-case form.
        currentWord = word.toLowerCase();
        if (ttsAvailable && ttsEnabled) speak(currentWord);
        addBubble(currentWord, true);
    }

    /**
     * Ends the round, whether the timer finished or the player stopped it through the menu.
     * Cancelling is harmless when the timer has already finished. Input is disabled, the keyboard
     * hidden, the timer text cleared, the play icon and floating button restored, and the score
     * submitted.
     */
    private void endGame() {
        if (countDownTimer != null) countDownTimer.cancel();

        editText.setEnabled(false);
        editText.setHint(getString(R.string.click_play));
        inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        editText.setText("");
        if (timerView != null) {
            timerView.setText("");
            timerView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
        countdownView.setText("");
        menu.findItem(R.id.action_play).setIcon(R.drawable.ic_action_playback_play);
        playButton.setVisibility(View.VISIBLE);
        playing = false;
        submitScore(score);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Looks up the layout views and wires the input box, the send button and the floating play
     * button. Must run after setContentView, and before anything that reads these fields.
     */
    private void bindViews() {

        playButton = findViewById(R.id.floatingPlayButton);
        sendButton = findViewById(R.id.send_btn);
        messageLayout = findViewById(R.id.messageLayout);
        countdownView = findViewById(R.id.textTimerView);
        scrollView = findViewById(R.id.scrollView);
        editText = findViewById(R.id.edit_text);
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        scrollView.setSmoothScrollingEnabled(true);
        // Long press is disabled and the selection action mode refuses to start, so cut, copy and
        // paste are not offered; before API 11 the context menu is emptied instead.
        editText.setLongClickable(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            editText.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    return false;
                }

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    return false;
                }

                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    return false;
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {
                }
            });
            editText.setTextIsSelectable(false);
        } else {
            editText.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                @Override
                public void onCreateContextMenu(ContextMenu contextMenu, View view,
                                                ContextMenu.ContextMenuInfo contextMenuInfo) {
                    contextMenu.clear();
                }
            });
        }
        // Shows the send button only while the box holds text.
        editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (editText.getText().toString().length() > 0) {
                    sendButton.setVisibility(View.VISIBLE);
                } else {
                    sendButton.setVisibility(View.GONE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // The listed keyboard action ids submit the answer; returning true consumes the action
        // even when the box is empty.
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if ((actionId == EditorInfo.IME_ACTION_NEXT) || (actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_FLAG_NO_ENTER_ACTION) || (actionId == EditorInfo.IME_MASK_ACTION)) {
                    String editMessage = editText.getText().toString();
                    if (!editMessage.isEmpty()) {
                        sendAnswer(editMessage);
                    }
                    return true;
                }
                return false;
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String editMessage = editText.getText().toString();
                if (!editMessage.isEmpty()) {
                    sendAnswer(editMessage);
                }

            }
        });

        // Starts a 60-second round with 250 ms ticks unless one is already running.
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!playing) {
                    startGame(playDurationMillis, 250);
                }
            }
        });
    }

    /**
     * Signed in only when the helper exists and reports a signed-in user; every Play Games call is
     * gated on this.
     */
    private boolean isGamesConnected() {
        return (gamesClient != null && gamesClient.isSignedIn());
    }

    /**
     * Starts the sign-in flow the user asked for; any exception is printed and otherwise ignored.
     */
    private void connectGames() {
        try {
            gamesClient.beginUserInitiatedSignIn();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the leaderboard screen when signed in, with request code 5001; otherwise it starts
     * sign-in instead, so the player taps again afterwards.
     */
    private void showLeaderboard() {
        if (isGamesConnected()) {
            try {
                startActivityForResult(Games.Leaderboards.getLeaderboardIntent(gamesClient.getApiClient(), getString(R.string.leaderboard_record)), 5001);
            } catch (SecurityException | ActivityNotFoundException ignored) {
            }
        } else {
            connectGames();
        }
    }

    @Override
    public void onActivityResult(
            int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarding lets the helper finish sign-in flows that return through activity results.
        gamesClient.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Asks before leaving. On yes, playCount is saved only while the achievement is still pending,
     * then the task goes to the back, the activity finishes and the process exits.
     */
    @Override
    public void onBackPressed() {
        new AlertDialog.Builder(this)
                .setIcon(R.drawable.ic_action_exit)
                .setTitle(Html.fromHtml("<font color='#3957D6'>" + getString(android.R.string.dialog_alert_title) + "</font>"))
                .setMessage(getString(R.string.exit))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (tenTimesPending) {
                            editor.putInt(counterKey, playCount);
                            editor.apply();
                        }
                        try {
                            moveTaskToBack(true);
                        } catch (Throwable ignored) {
                        }
                        MainActivity.this.finish();
                        System.exit(0);
                    }

                })
                .setNegativeButton(android.R.string.no, null).show();
    }

    /**
     * Loads preferences and the saved speech toggle, play counter and achievement flag, sets the
     * toolbar, loads the banner ad, binds views and sets up GameHelper. Then either shows the
     * language dialog, when no language can be found, or applies the saved locale, sets the title
     * and hint and creates the speech engine, whose onInit completes the setup.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        appContext = getApplicationContext();
        // Below API 11 the default shared preferences are used; later versions open the file named
        // by getPreferencesName in private mode.
        preferences = Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? PreferenceManager.getDefaultSharedPreferences(this) : getSharedPreferences(getPreferencesName(this), getPrivateMode());
        editor = preferences.edit();
        ttsEnabled = preferences.getBoolean(ttsKey, true);
        playCount = (byte) preferences.getInt(counterKey, 0);
        tenTimesPending = preferences.getBoolean(notYetKey, true);
        setSupportActionBar(findViewById(R.id.tool_bar));
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        bindViews();

        if (gamesClient == null) {
            gamesClient = new GameHelper(this, GameHelper.CLIENT_GAMES);
            gamesClient.setConnectOnStart(true);
            gamesClient.enableDebugLog(false);
        }
        GameHelper.GameHelperListener ourListener = new GameHelper.GameHelperListener() {

            @Override
            public void onSignInFailed() {
            }

            @Override
            public void onSignInSucceeded() {
            }
        };

        // Caps automatic sign-in attempts at three; connect-on-start is enabled just above, so
        // onStart triggers them.
        gamesClient.setMaxAutoSignInAttempts(3);
        gamesClient.setup(ourListener);

        // When the dialog path runs, no engine is created here; the dialog's choice creates one
        // and restarts the activity.
        if (!ensureLanguageSet(this)) {
            showLanguageDialog();
        } else {
            applyLocale(this, (short) preferences.getInt(languageKey, initialLanguage));
            setTitle(Html.fromHtml("<font color='#C3FFFF'>" + getString(R.string.app_name) + "</font>"));
            editText.setHint(getString(R.string.click_play));
            tts = new TextToSpeech(this, this);
        }
    }

    /**
     * Takes the timer and score TextViews from the menu items' action views and keeps the menu for
     * resetRound and endGame. The views are created here, which is why startGame and resetRound
     * null-check them.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        timerView = (TextView) MenuItemCompat.getActionView(menu.findItem(R.id.menu_timer));
        timerView.setPadding(10, 0, 10, 0);
        timerView.setGravity(Gravity.CENTER);
        recordView = (TextView) MenuItemCompat.getActionView(menu.findItem(R.id.menu_record));
        recordView.setPadding(10, 0, 10, 0);
        recordView.setGravity(Gravity.CENTER);
        recordView.setTypeface(null, Typeface.BOLD);
        recordView.setTextColor(Color.parseColor("#FFFFFF"));
        this.menu = menu;
        return true;
    }

    /**
     * invalidateOptionsMenu exists from API 11, so older versions skip the refresh.
     */
    private void refreshOptionsMenu(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            try {
                invalidateOptionsMenu();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Called by the speech engine once it is ready; the status is stored first because setupTts
     * reads it.
     */
    @Override
    public void onInit(int status) {
        ttsInitStatus = status;
        setupTts(tts, language);
    }

    /**
     * Handles the menu. Play toggles between startGame and endGame; record opens the leaderboard;
     * language and speech settings end a running round first; the speech toggle is saved so
     * onCreate restores it. Info counts taps for the image dialog or shows the about dialog.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_play) {
            if (playing) {
                endGame();
            } else {
                startGame(playDurationMillis, 250);
            }
            return true;
        } else if (id == R.id.action_record) {
            showLeaderboard();
            return true;
        } else if (id == R.id.action_language) {
            if (playing) {
                endGame();
            }
            showLanguageDialog();
            return true;
        } else if (id == R.id.tts) {
            // Flips the checked state and saves the new value under ttsKey.
            if (item.isChecked()) {
                item.setChecked(false);
                ttsEnabled = false;
            } else {
                item.setChecked(true);
                ttsEnabled = true;
            }
            editor.putBoolean(ttsKey, ttsEnabled);
            editor.apply();
            return true;
        } else if (id == R.id.action_tts_settings) {
            if (playing) endGame();
            openTtsSettings();
        } else if (id == R.id.action_info) {

            // On the twelfth tap the device vibrates for 120 ms and an image dialog appears, after
            // which the count restarts.
            ++tapCount;
            if (tapCount == 12) {
                Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                if (vibrator != null) vibrator.vibrate(120);
                ImageView sicily = new ImageView(this);
                sicily.setImageResource(R.drawable.sircily);
                AlertDialog.Builder sicilyMessage = new AlertDialog.Builder(MainActivity.this);
                sicilyMessage
                        .setCancelable(true)
                        .setView(sicily)
                        .setInverseBackgroundForced(false)
                        .setPositiveButton(getString(R.string.sircily), null);
                sicilyMessage.create().show();
                tapCount = 0;
                return true;
            }

            // "ED" stays as the shown version when the package lookup fails.
            String versionName = "ED";
            PackageManager packageManager = getPackageManager();
            String packageName = getPackageName();
            try {
                versionName = packageManager.getPackageInfo(packageName, 0).versionName;
            } catch (PackageManager.NameNotFoundException er) {
                er.printStackTrace();
            }

            String message = getString(R.string.version) + ": " + versionName + "\n\n" + getString(R.string.powered) + " Example Developer.";

            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setTitle(Html.fromHtml("<font color='#7893F8'>" + getString(R.string.app_name) + "</font>"))
                    .setMessage(message)
                    .setCancelable(true)
                    .setIcon(R.mipmap.ic_launcher)
                    .setInverseBackgroundForced(true)
                    .setPositiveButton(getString(R.string.rateIt), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Tries the store app first and falls back to the store web page when
                            // no activity can handle the first intent.
                            try {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                            } catch (SecurityException | ActivityNotFoundException er) {
                                try {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                                } catch (SecurityException | ActivityNotFoundException erMarket) {
                                    erMarket.printStackTrace();
                                }
                            }
                        }
                    })
                    .setNeutralButton(getString(R.string.myApps), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            try {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:Example+Developer")));
                            } catch (SecurityException | ActivityNotFoundException er) {
                                try {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/developer?id=Example+Developer")));
                                } catch (SecurityException | ActivityNotFoundException erMarket) {
                                    erMarket.printStackTrace();
                                }
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.ok, null);
            builder.create().show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Pauses the ad, clears the keep-screen-on flag, stops speech and sets paused. The countdown
     * is not cancelled, so a round keeps running in the background and can end through onFinish.
     */
    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        stopSpeech();
        paused = true;
    }

    /**
     * Runs after refreshOptionsMenu: the speech toggle and settings items are visible only when
     * speech is available, and the toggle's checked state, title and icon follow ttsEnabled.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        menu.findItem(R.id.tts).setVisible(ttsAvailable);
        menu.findItem(R.id.action_tts_settings).setVisible(ttsAvailable);
        if (ttsEnabled) {
            menu.findItem(R.id.tts).setChecked(true);
            menu.findItem(R.id.tts).setTitle(getString(R.string.TtsOn));
            menu.findItem(R.id.tts).setIcon(R.drawable.tts_on);
        } else {
            menu.findItem(R.id.tts).setChecked(false);
            menu.findItem(R.id.tts).setTitle(getString(R.string.TtsOff));
            menu.findItem(R.id.tts).setIcon(R.drawable.tts_off);
        }
        return true;
    }

    /**
     * Opens the system text-to-speech settings: by action name on API 14 and later, by explicit
     * settings component before that. A failed start is only printed.
     */
    private void openTtsSettings() {

        Intent installIntent = new Intent();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            installIntent.setAction("com.android.settings.TTS_SETTINGS");
        } else {
            final ComponentName cn = new ComponentName("com.android.settings", "com.android.settings.TextToSpeechSettings");
            installIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            installIntent.setComponent(cn);
        }
        installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(installIntent);
        } catch (SecurityException | ActivityNotFoundException er) {
            er.printStackTrace();
        }
    }

    /**
     * Stops current speech when an engine exists and speech is available.
     */
    private void stopSpeech() {
        if (ttsAvailable && tts != null) tts.stop();
    }

    /**
     * Restores the keep-screen-on flag cleared in onPause only while a round is running, and lets
     * speak work again.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
        if (playing) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        paused = false;
    }

    /**
     * Releases the speech engine before the activity is destroyed.
     */
    @Override
    public void onDestroy() {
        if (tts != null) tts.shutdown();
        super.onDestroy();
    }

    /**
     * Lets GameHelper connect as the activity becomes visible.
     */
    @Override
    public void onStart() {
        super.onStart();
        gamesClient.onStart(this);
    }

    /**
     * Lets GameHelper disconnect when the activity is no longer visible.
     */
    @Override
    public void onStop() {
        super.onStop();
        gamesClient.onStop();
    }

    /**
     * Holds one 1-based line number of the words resource; resetRound shuffles these and nextWord
     * passes them to readLine.
     */
    public class WordIndex {
        int index;

        WordIndex(int index) {
            this.index = index;
        }

        int getIndex() {
            return index;
        }
    }
}
