/*
 * Robolectric tests that drive MainActivity through its toolbar menu, play button, answer field
 * and dialogs. They then check the resulting views, shared preferences, speech engine and Games
 * log lines. Each test launches with start, which sets up the controller and runs pending
 * main-looper work, and moves time forward with idle so that timers and posted tasks run. Helpers
 * read word bubbles from the message layout, the timer and record action views, the latest dialog,
 * and private activity fields by reflection. The language comes from the saved "Paese" value or
 * the default locale and is read at launch, so tests set either one before calling start.
 */
package com.priraren.typeracer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.games.Games;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Colours the timer is compared against: green early in a round, yellow near the end, then red
     * alternating with yellow while it flashes.
     */
    private static final int GREEN = Color.parseColor("#99CC00"), YELLOW = Color.parseColor("#FFBB33"),
            RED = Color.parseColor("#CC0000");
    /**
     * Kept so that a test can pause, resume and destroy the same activity instance.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    // ---- helpers ----

    private void start(Intent intent) {
        // setup takes the activity through create, start and resume. The intent is null for a
        // normal launch, or the restart intent taken from a finished activity.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        idle(0);
    }

    private static void idle(long millis) {
        // The main looper only runs when told to. idleFor advances the clock and runs the tasks
        // that fall due within that span, which is how the countdown is moved.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static SharedPreferences prefs() {
        // The app's default preferences file. Tests seed or read "Paese" (language index),
        // "counter" (rounds played), "TTS" and "notYet" here.
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.priraren.typeracer_preferences", Context.MODE_PRIVATE);
    }

    private MenuItem item(int id) {
        return ((Toolbar) activity.findViewById(R.id.tool_bar)).getMenu().findItem(id);
    }

    private void tap(int menuId) {
        ((Toolbar) activity.findViewById(R.id.tool_bar)).getMenu().performIdentifierAction(menuId, 0);
        idle(0);
    }

    private EditText field() {
        return activity.findViewById(R.id.edit_text);
    }

    private LinearLayout bubbles() {
        return activity.findViewById(R.id.messageLayout);
    }

    private String bubbleText(int i) {
        // Each bubble is a LinearLayout whose first child holds the text. lastWord reads the
        // newest bubble, which after a send is the next word served.
        return ((TextView) ((LinearLayout) bubbles().getChildAt(i)).getChildAt(0)).getText().toString();
    }

    private String lastWord() {
        return bubbleText(bubbles().getChildCount() - 1);
    }

    private int bubbleArt(int i) {
        // The drawable resource the bubble background came from. This tells a served word
        // (incoming) apart from an answer marked right (outgoing normal) or wrong (outgoing bad).
        return shadowOf(bubbles().getChildAt(i).getBackground()).getCreatedFromResId();
    }

    private String timerText() {
        return ((TextView) item(R.id.menu_timer).getActionView()).getText().toString();
    }

    private void send(String answer) {
        field().setText(answer);
        activity.findViewById(R.id.send_btn).performClick();
    }

    private AlertDialog dialog() {
        // Only the most recently shown dialog, so it must be read after the action that opens it.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void press(int button) {
        dialog().getButton(button).performClick();
        idle(0);
    }

    private static List<String> words(String folder) throws Exception {
        // Reads the word lists from the source tree relative to the working directory, so the
        // tests must run from the module root. "raw" is the default list.
        return Files.readAllLines(Paths.get("src/main/res/" + folder + "/words"));
    }

    private static List<String> gamesLog() {
        List<String> lines = new ArrayList<>();
        // Only the lines logged under the "Games" tag, in order, so tests can compare the exact
        // sequence of score submissions and unlocks.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Games")) lines.add(item.msg);
        return lines;
    }

    private void engineSpeaks() {
        // English must be available before init is reported; otherwise the activity hides its
        // speech items, as the test for a missing engine language shows.
        ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH);
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        idle(0);
    }

    private ShadowTextToSpeech engine() {
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    /**
     * Reads a private field by name, so renaming wordIndices, wordPosition or currentWord breaks
     * these tests.
     */
    private Object state(String name) throws ReflectiveOperationException {
        Field field = MainActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(activity);
    }

    private boolean screenKeptOn() {
        // Checks the keep-screen-on window flag, which should be set only while a round runs.
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    // ---- launch ----

    @Test
    public void launchOpensTheMainScreenInTheCountrysLanguage() {
        start(null);
        assertEquals("Typing Race", ((Toolbar) activity.findViewById(R.id.tool_bar)).getTitle().toString());
        assertTrue(activity.findViewById(R.id.adView) instanceof AdView);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.floatingPlayButton).getVisibility());
        assertEquals(0, bubbles().getChildCount());
        assertFalse(field().isEnabled());
        assertEquals("Click play", field().getHint().toString());
        // With nothing saved, the default locale picks the language at launch and its index is
        // written back, here 3.
        assertEquals(3, prefs().getInt("Paese", 0));
        assertTrue(item(R.id.menu_timer).getActionView() instanceof TextView);
        assertTrue(item(R.id.menu_record).getActionView() instanceof TextView);
        assertNotNull(ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    @Test
    public void aSavedLanguageOutsideTheRangeCountsAsUnsetAndBrazilGivesPortuguese() {
        // 12 lies outside the valid indices, so it is treated as unset and the locale decides.
        prefs().edit().putInt("Paese", 12).commit();
        Locale.setDefault(new Locale("pt", "BR"));
        start(null);
        // pt-BR gives index 8, which is saved over the out-of-range 12.
        assertEquals(8, prefs().getInt("Paese", 0));
        assertEquals("Clica em jogar", field().getHint().toString());
    }

    // ---- language ----

    @Test
    public void anUnknownCountryAsksForTheLanguageAndPickingOneRestartsInIt() throws Exception {
        Locale.setDefault(new Locale("ja", "JP"));
        start(null);
        assertTrue(dialog().isShowing());
        // On first launch the dialog cannot be dismissed: a language must be picked.
        assertFalse(shadowOf(dialog()).isCancelable());
        // List position 1 saves index 2, so the saved index is one more than the position.
        dialog().getListView().performItemClick(null, 1, 1);
        assertEquals(2, prefs().getInt("Paese", 0));
        // A new language finishes the activity and starts it again.
        assertTrue(activity.isFinishing());

        // Relaunches with the intent the finished activity started, as the system would.
        start(shadowOf(activity).getNextStartedActivity());
        assertEquals("Klicke auf Spielen", field().getHint().toString());
        activity.findViewById(R.id.floatingPlayButton).performClick();
        // The first word served after the restart must come from the German list.
        assertTrue(words("raw-de").contains(lastWord()));
    }

    @Test
    public void theLanguageItemEndsTheRoundAndPickingTheSavedLanguageChangesNothing() {
        start(null);
        // A round is running when the language item is chosen, and choosing it ends the round.
        tap(R.id.action_play);
        tap(R.id.action_language);
        assertFalse(field().isEnabled());
        // Opened from the menu, the dialog can be dismissed, unlike the one shown on first launch.
        assertTrue(shadowOf(dialog()).isCancelable());
        // Position 2 is index 3, the language already saved, so no restart happens.
        dialog().getListView().performItemClick(null, 2, 2);
        assertFalse(activity.isFinishing());

        // The current engine is kept so the test can check that switching language shuts it down
        // and a new one replaces it.
        TextToSpeech first = ShadowTextToSpeech.getLastTextToSpeechInstance();
        tap(R.id.action_language);
        dialog().getListView().performItemClick(null, 1, 1);
        assertTrue(shadowOf(first).isShutdown());
        // Destroying the activity shuts down the engine made for the new language.
        controller.destroy();
        assertTrue(engine().isShutdown());
    }

    // ---- a round ----

    @Test
    public void aRoundScoresRightAnswersAndEndsAtZero() {
        start(null);
        View play = activity.findViewById(R.id.floatingPlayButton);
        // Starting a round enables the field, serves a first word bubble and hides the play
        // button.
        play.performClick();
        assertTrue(field().isEnabled());
        assertEquals("Write here", field().getHint().toString());
        assertEquals(View.INVISIBLE, play.getVisibility());
        String word = bubbleText(0);

        // Clicking the hidden play button during a round adds no bubble.
        play.performClick();
        assertEquals(1, bubbles().getChildCount());
        View sendButton = activity.findViewById(R.id.send_btn);
        // For "cat" this sends " C at", which must still count as right, so the comparison ignores
        // case and spaces.
        field().setText(" " + word.toUpperCase().charAt(0) + " " + word.substring(1));
        // The send button shows only while the field holds text and is gone after sending.
        assertEquals(View.VISIBLE, sendButton.getVisibility());
        sendButton.performClick();
        assertEquals(View.GONE, sendButton.getVisibility());
        // Bubble 1 is the answer marked right, the score becomes 1, and bubble 2 is the next word.
        assertEquals(R.drawable.balloon_outgoing_normal, bubbleArt(1));
        assertEquals("1", ((TextView) item(R.id.menu_record).getActionView()).getText().toString());
        assertEquals(R.drawable.balloon_incoming_normal, bubbleArt(2));

        // The field is empty after the send, so the done action adds nothing and the count stays
        // 3.
        field().onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(3, bubbles().getChildCount());
        // A wrong answer (the word plus "x") gets the bad bubble and a new word, making 4 bubbles,
        // while the score stays 1.
        field().setText(lastWord() + "x");
        field().onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(R.drawable.balloon_outgoing_bad, bubbleArt(3));
        assertEquals(4, bubbles().getChildCount());
        assertEquals("1", ((TextView) item(R.id.menu_record).getActionView()).getText().toString());

        // A round lasts 60 seconds. Idling 61 seconds passes its end and restores the idle screen.
        idle(61000);
        assertFalse(field().isEnabled());
        assertEquals("Click play", field().getHint().toString());
        assertEquals(View.VISIBLE, play.getVisibility());
    }

    @Test
    public void aRoundServesEachWordOnceBeforeAnyRepeats() throws Exception {
        start(null);
        tap(R.id.action_play);
        List<String> list = words("raw");
        HashSet<String> served = new HashSet<>();
        // Answering once per list entry must show every word in the list. After a full pass, the
        // next word still comes from the list.
        for (int i = 0; i < list.size(); i++) {
            served.add(lastWord());
            send(lastWord());
        }
        assertEquals(new HashSet<>(list), served);
        assertTrue(list.contains(lastWord()));
    }

    @Test
    public void aOneLetterLineInTheWordListIsSkipped() throws Exception {
        // Index 6 loads the raw-it list.
        prefs().edit().putInt("Paese", 6).commit();
        start(null);
        tap(R.id.action_play);
        // wordIndices is the serving order and wordPosition the last slot served. getIndex is
        // one-based into the file, hence the minus one when reading the list.
        List<MainActivity.WordIndex> order = (List<MainActivity.WordIndex>) state("wordIndices");
        int next = (int) state("wordPosition") + 1;
        for (int i = 0; i < order.size(); i++) {
            // Each line shorter than two characters is swapped into the next slot, so nextWord
            // meets a short line first.
            if (words("raw-it").get(order.get(i).getIndex() - 1).length() < 2) Collections.swap(order, next, i);
        }
        Method nextWord = MainActivity.class.getDeclaredMethod("nextWord");
        nextWord.setAccessible(true);
        // Off the main thread so that a loop on the short line fails the test instead of hanging it.
        // Adding the bubble there throws, after the word is chosen.
        Thread reader = new Thread(() -> {
            try {
                nextWord.invoke(activity);
            } catch (ReflectiveOperationException ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        // Waits up to five seconds. A reader still alive means nextWord kept looping on the short
        // line.
        reader.join(5000);
        assertFalse(reader.isAlive());
        // The short line is skipped, so the chosen word is the one in the slot after it.
        assertEquals(words("raw-it").get(order.get(next + 1).getIndex() - 1), state("currentWord"));
    }

    @Test
    public void theCountdownTurnsYellowThenFlashesAndTheStopItemEndsTheRound() {
        start(null);
        tap(R.id.action_play);
        idle(1000);
        // One second in, 59 remains, shown in green.
        assertEquals("59", timerText());
        assertEquals(GREEN, ((TextView) item(R.id.menu_timer).getActionView()).getCurrentTextColor());
        idle(45000);
        // At 46 seconds, 14 remains in yellow. The large timer view shows a translucent copy of
        // the same yellow.
        assertEquals("14", timerText());
        assertEquals(YELLOW, ((TextView) item(R.id.menu_timer).getActionView()).getCurrentTextColor());
        assertEquals(Color.parseColor("#b8FFBB33"), ((TextView) activity.findViewById(R.id.textTimerView)).getCurrentTextColor());
        // At 56 seconds the flashing has begun: two reads 250 ms apart see both red and yellow.
        idle(10000);
        HashSet<Integer> colours = new HashSet<>();
        for (int i = 0; i < 2; i++, idle(250)) {
            colours.add(((TextView) activity.findViewById(R.id.textTimerView)).getCurrentTextColor());
        }
        assertEquals(new HashSet<>(List.of(RED, YELLOW)), colours);
        // Tapping play mid-round stops the round and clears the timer text.
        tap(R.id.action_play);
        assertFalse(field().isEnabled());
        assertEquals("", timerText());
    }

    // ---- speech ----

    @Test
    public void wordsAreSpokenUntilSpeechIsTurnedOff() {
        start(null);
        engineSpeaks();
        assertTrue(item(R.id.tts).isVisible());
        tap(R.id.action_play);
        // Each served word is spoken when it appears, and tapping its bubble speaks it again.
        assertEquals(bubbleText(0), engine().getLastSpokenText());
        engine().clearLastSpokenText();
        bubbles().getChildAt(0).performClick();
        assertEquals(bubbleText(0), engine().getLastSpokenText());

        // Turning speech off saves TTS as false, and the word served after the next right answer
        // is not spoken.
        tap(R.id.tts);
        assertFalse(prefs().getBoolean("TTS", true));
        engine().clearLastSpokenText();
        send(bubbleText(0));
        assertNull(engine().getLastSpokenText());

        tap(R.id.action_tts_settings);
        assertEquals("com.android.settings.TTS_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void withoutTheLanguageInTheEngineTheSpeechItemsHide() {
        start(null);
        // Init succeeds but no language was made available, so the speech items hide and nothing
        // is spoken.
        engine().getOnInitListener().onInit(TextToSpeech.SUCCESS);
        idle(0);
        assertFalse(item(R.id.tts).isVisible());
        assertFalse(item(R.id.action_tts_settings).isVisible());
        tap(R.id.action_play);
        assertNull(engine().getLastSpokenText());
    }

    // ---- leaderboard and sign-in ----

    @Test
    public void theLeaderboardItemSignsInThenOpensTheLeaderboard() {
        start(null);
        // GameHelper signs in on the first tap and nothing opens. The second tap, now signed in,
        // opens the leaderboard for a result with request code 5001.
        tap(R.id.action_record);
        assertNull(shadowOf(activity).getNextStartedActivity());
        tap(R.id.action_record);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(5001, started.requestCode);
        assertEquals(Games.ACTION_SHOW_LEADERBOARD, started.intent.getAction());
        assertEquals("leaderboard_record", started.intent.getStringExtra(Games.EXTRA_LEADERBOARD_ID));
    }

    // ---- score and achievements ----

    @Test
    public void aRoundsEndSubmitsTheScoreAndTheAchievementsItReaches() {
        start(null);
        // Signs in first so that the end of the round reaches Games.
        tap(R.id.action_record);
        tap(R.id.action_play);
        // Ten right answers give a score of 10. This is submitted, and the 5 and 10 achievements
        // are unlocked in that order.
        for (int i = 0; i < 10; i++) send(lastWord());
        tap(R.id.action_play);
        assertEquals(List.of("submitScore leaderboard_record 10", "unlock achievement_5_wpm", "unlock achievement_10_wpm"), gamesLog());
    }

    @Test
    public void theTenRoundsAchievementComesFromTheTenthRoundOnceAndOnlySignedIn() {
        // Starts at 8 played rounds. Each start-and-stop pair below is one round.
        prefs().edit().putInt("counter", 8).commit();
        start(null);
        tap(R.id.action_play);
        tap(R.id.action_play);
        tap(R.id.action_play);
        tap(R.id.action_play);
        // Two rounds end while signed out and nothing is logged. The ten-rounds achievement is not
        // lost: it comes at the first signed-in round, once and ahead of that round's score, and
        // notYet then records it.
        assertTrue(gamesLog().isEmpty());
        tap(R.id.action_record);
        for (int i = 0; i < 2; i++) {
            tap(R.id.action_play);
            tap(R.id.action_play);
        }
        assertEquals(List.of("unlock achievement_10_times", "submitScore leaderboard_record 0", "submitScore leaderboard_record 0"), gamesLog());
        assertFalse(prefs().getBoolean("notYet", true));
    }

    // ---- about ----

    @Test
    public void theInfoItemShowsTheVersionAndRatingOpensTheStore() {
        start(null);
        tap(R.id.action_info);
        // The about dialog's message begins with the version name.
        assertTrue(((TextView) dialog().findViewById(android.R.id.message)).getText().toString().startsWith("Version: 1.0"));
        // Rate opens the store page for the app's own package through a market URI.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Uri.parse("market://details?id=com.priraren.typeracer"), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void withNoStoreAppMyAppsFallsBackToTheWebPage() {
        start(null);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/developer?id=Example+Developer"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, browser);
        // With activity checking on, a start fails unless something resolves the intent. Only the
        // web page resolves here, so the neutral button must fall back to it.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        tap(R.id.action_info);
        press(AlertDialog.BUTTON_NEUTRAL);
        assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void theTwelfthInfoTapShowsThePictureAndVibrates() {
        start(null);
        // The twelfth tap shows the picture dialog and vibrates for 120 ms. The thirteenth shows
        // the normal dialog again.
        for (int i = 0; i < 12; i++) tap(R.id.action_info);
        assertEquals("Sicily", dialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals(120, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        tap(R.id.action_info);
        assertEquals("Rate it", dialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    // ---- exit ----

    @Test
    public void backAsksAndYesSavesTheRoundCounterAndCloses() {
        start(null);
        tap(R.id.action_play);
        tap(R.id.action_play);
        // Back asks first, and No leaves the activity running.
        activity.onBackPressed();
        assertEquals("Do you want to exit?", ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        press(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        // System.exit would end the test process. This manager allows every other check but turns
        // exit into an exception carrying the status.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            press(AlertDialog.BUTTON_POSITIVE);
        } catch (SecurityException exit) {
            assertEquals("exit 0", exit.getMessage());
        } finally {
            // Removed even if no exit happens, so later tests run without it.
            System.setSecurityManager(null);
        }
        // The round counter is saved on exit: one round was played.
        assertEquals(1, prefs().getInt("counter", 0));
        assertTrue(activity.isFinishing());
    }

    // ---- pause and resume ----

    @Test
    public void pauseStopsSpeechAndTheScreenStaysOnOnlyDuringARound() {
        start(null);
        engineSpeaks();
        assertFalse(screenKeptOn());
        tap(R.id.action_play);
        assertTrue(screenKeptOn());
        // Pausing mid-round drops the keep-screen-on flag and stops speech. Resuming sets the flag
        // again because the round is still on.
        controller.pause();
        assertFalse(screenKeptOn());
        assertTrue(engine().isStopped());
        controller.resume();
        assertTrue(screenKeptOn());
        tap(R.id.action_play);
        assertFalse(screenKeptOn());
    }
}
