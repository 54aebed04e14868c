/*
 * Runs a spelling exercise in which a target word is shown above a 6-by-5 grid of random letters
 * drawn in a WebView, and each letter reported through onLetterTyped either advances through the
 * word or counts as a miss. reloadChart, called from onResume and after the list dialog changes
 * lists, builds the word pool from SQLite rows and the application's built-in lists, keeps only
 * active lists, merges and deduplicates them, then loads the chart page. Once the page finishes
 * loading, ChartWebViewClient sends the grid, colors and letter size into it as javascript: URLs.
 * Per-session counters are reset in onResume and added to lifetime totals in private preferences
 * in onPause. onPostResume then picks one of three dialogs to show.
 */
package com.cyronia.amblyopia.characterchart;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.InflateException;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.snackbar.Snackbar;
import com.cyronia.amblyopia.AmblyopiaApplication;
import com.cyronia.amblyopia.PreferenceItem;
import com.cyronia.amblyopia.R;
import com.cyronia.amblyopia.SubscriptionsActivity;
import com.cyronia.mslibraries.mscachedsubscription.MSCachedSubscription;

import sound.SoundPlayer;
import chart.ChartListener;
import database.WordDbHelper;
import app.dialog.AlertDialogFragment;
import util.FragmentUtils;
import howtoplay.HowToPlayPageOne;
import howtoplay.HowToPlayPageTwo;
import logging.AnalyticsLogger;
import howtoplay.HowToPlayDialogFragment;
import util.Assertions;
import util.RgbColor;
import util.VibrationHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Random;

public class CCActivity extends AppCompatActivity
        implements CCSizeConfigFragment.SizeChangeListener,
        ChartListener,
        ActivateListsDialog.WordListsActivatedListener,
        View.OnClickListener,
        HowToPlayDialogFragment.HowToPlayDialogFragmentListener,
        AlertDialogFragment.OnButtonClickedListener {

    /**
     * Shared by the letter grid, the mask bits, the word picker and the shuffles, so every random
     * choice in the activity comes from one generator.
     */
    private static final Random RANDOM = new Random();

    /**
     * Dialog tags that onPositiveClicked and onNegativeClicked compare against to tell which
     * AlertDialogFragment a button click came from.
     */
    private final String introFragmentTag = "FRAGMENT_TAG_INTRO_FIRST_CONFIG";
    private final String upsellFragmentTag = "FRAGMENT_TAG_UPSELL";

    /**
     * Kept so the same dialog is not shown twice; onHowToPlayDismissed clears it, and onCreate
     * restores it from saved state.
     */
    private HowToPlayDialogFragment howToPlayDialog;
    /**
     * Saved and restored across recreation so onPostResume does not reopen the tutorial after the
     * user has already seen it in this session.
     */
    private boolean shownHowToPlayThisSession = false;
    ActivateListsDialog activateListsDialog;

    WordDbHelper wordListDatabase;


    /**
     * 6 rows by 5 columns gives 30 cells, which is also the length of currentLetters and
     * currentMask.
     */
    final int tableRows = 6, tableColumns = 5;
    final String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    TextView spellWordTextView;
    TextView wordsSpeltTextView;
    ImageView wordsSpeltLockImageView;
    WebView webView;
    /**
     * wordIndex is the position in currentWord of the next letter the user must find; it never
     * rests on a space, because onLetterTyped steps past spaces.
     */
    String currentWord;
    int wordIndex;
    /**
     * wordList holds every playable word after deduplication; remainingWords is the part of it not
     * yet drawn in the current pass.
     */
    ArrayList<String> wordList = new ArrayList<>();
    ArrayList<String> remainingWords = new ArrayList<>();

    /**
     * Both are 30 characters long and are sent together to the page's addTable: one letter per
     * cell and one '0' or '1' bit per cell.
     */
    String currentLetters;
    String currentMask;

    /**
     * Counters for the current resume-to-pause period; reset in onResume and written to lifetime
     * totals in onPause.
     */
    private SessionStats sessionStats = new SessionStats();

    boolean soundEnabled = true;
    boolean vibrationEnabled = true;

    private SoundPlayer soundPlayer;
    private int successSoundId;

    /**
     * Letter size in vmin units. It is loaded in onCreate, changed by the size sheet through
     * onSizeChanged, and saved in onPause.
     */
    private int letterSizeVmin;

    private BottomSheetBehavior<View> sizeConfigBehavior;

    /** -----------------------------------------------------------------------
     * Service methods
     * ----------------------------------------------------------------------*/
    private void showFirstConfigIntro()
    {
        // A zero title and a zero negative-button id make this a message with only an OK button,
        // which leads to the configuration screen through onPositiveClicked.
        AlertDialogFragment.show(getSupportFragmentManager(),
                introFragmentTag,
                0, //no title
                R.string.character_chart_needs_first_config_intro,
                R.string.action_ok,
                0, //no negative button
                false,
                false,
                null);
    }

    private void openConfigActivity()
    {
        Intent intent = new Intent(this, CCConfigActivity.class);
        startActivity(intent);
    }

    /**
     * Builds a string of numBits characters, each '0' or '1' with equal chance; for example, 3
     * bits could give "101".
     */
    private String randomBits(int numBits)
    {
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < numBits; ++i)
        {
            sb.append(RANDOM.nextBoolean() ? '1' : '0');
        }

        return sb.toString();
    }

    /**
     * Draws letters without replacement from a shuffled alphabet and refills the pool when it runs
     * out. With 30 cells and 26 letters, the first 26 picks use every letter once and the last 4
     * come from a fresh pool, so every letter A to Z appears at least once and none appears more
     * than twice.
     */
    private String generateLetters()
    {
        String pool = shuffle(alphabet);
        String letters = "";

        for (int i = 0; i < tableRows; ++i)
        {
            for (int j = 0; j < tableColumns; ++j)
            {
                char c = randomChar(pool);
                letters += c;
                // Removing the picked letter from the pool is what stops a letter from repeating
                // until the whole alphabet has been used.
                pool = pool.replace(String.valueOf(c), "");

                if (pool.length() == 0)
                {
                    pool = shuffle(alphabet);
                }
            }
        }

        // A final shuffle spreads the 4 refill letters across the grid instead of leaving them in
        // the last cells.
        return shuffle(letters);
    }

    private void loadPreferences()
    {
        // Sound and vibration settings come from the default shared preferences and default to on
        // when they have not been set.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        soundEnabled = pref.getBoolean(getString(R.string.pref_sound_enable_key), true);
        vibrationEnabled = pref.getBoolean(getString(R.string.pref_vibration_enable_key), true);
    }

    /**
     * s must be non-empty, because Random.nextInt throws on a bound of zero; generateLetters
     * refills its pool before that can happen.
     */
    private char randomChar(String s)
    {
        return s.charAt(RANDOM.nextInt(s.length()));
    }

    /**
     * known means a cc_wordlistname row existed for the list, and active holds that row's active
     * flag; both start false.
     */
    private static class WordListStatus
    {
        WordListStatus() {known = false; active = false;}
        boolean known;
        boolean active;

        @Override
        public String toString()
        {
            return String.format("Known: %b, Active %b", known, active);
        }
    }

    private class ChartWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            // The grid can only be added once the page's script is loaded, which is why it is
            // pushed here instead of in reloadChart. Colors and font size follow because the grid
            // is rebuilt on every page load.
            view.loadUrl("javascript:addTable(" + tableRows + "," + tableColumns + ",\"" + currentLetters + "\",\"" + currentMask + "\");");

            pushColors();
            pushFontSize();
        }
    }

    /**
     * Picks and removes a random word from remainingWords, so no word repeats until every word has
     * been drawn once; the pass then restarts from a copy of wordList. Because the refill happens
     * right after the last draw, the next call may return that same word. An empty remainingWords
     * makes nextInt throw.
     */
    private String nextWord()
    {
        int index = RANDOM.nextInt(remainingWords.size());
        String s = remainingWords.get(index);
        remainingWords.remove(index);
        if (remainingWords.size() == 0)
        {
            remainingWords = new ArrayList<>(wordList);
        }
        return s;
    }

    /**
     * Reads the list's row and returns its state. If there is no row, it inserts one: active, with
     * a zero first-seen time, for the default list, and inactive, stamped with the current time,
     * for any other list. The returned status describes things before that insert, so a newly
     * added list always reports known=false and active=false.
     */
    private WordListStatus ensureWordListStatus(String listId)
    {
        WordListStatus status = new WordListStatus();
        SQLiteDatabase db = wordListDatabase.getReadableDatabase();

        String selection = "listId = ?";
        Cursor cursor = db.query("cc_wordlistname", new String[]{"active"}, selection, new String[]{listId}, null, null, null);
        // listId should identify at most one row; a second row would make the active flag
        // ambiguous.
        Assertions.assertTrue(cursor.getCount() < 2);

        if (cursor.moveToFirst()) {
            status.known = true;
            int activeIndex = cursor.getColumnIndexOrThrow("active");
            status.active = cursor.getInt(activeIndex) > 0; //cursor.getInt returns integer value of the column (sqlite doesn't know what booleans are)
        }

        cursor.close();

        if (!status.known)
        {
            db = wordListDatabase.getWritableDatabase();
            db.beginTransaction();

            ContentValues values = new ContentValues();
            values.put("listId", listId);
            if (listId.equals("7efa4cc7-45ca-49d4-bd6d-ef8068b3ede4")) { //default word list should always start on for new users
                values.put("active", 1);
                values.put("firstSeenMSSinceEpoch", 0L);
            } else {
                values.put("active", 0);
                values.put("firstSeenMSSinceEpoch", System.currentTimeMillis());
            }

            long rowid = db.insert("cc_wordlistname", null, values);
            Assertions.assertTrue(rowid >= 0);

            db.setTransactionSuccessful();
            db.endTransaction();
        }

        return status;
    }

    /**
     * Inserts the built-in default words and marks the default list active, but only when the
     * table has no words for that list. This makes repeated calls from reloadChart harmless.
     */
    private void seedDefaultWords()
    {
        SQLiteDatabase db = wordListDatabase.getWritableDatabase();
        String selection = "listId = '7efa4cc7-45ca-49d4-bd6d-ef8068b3ede4'";

        Cursor wordsCursor = db.query("cc_wordlist",
                new String[]{"word"},
                selection,
                null,
                null,
                null,
                null);


        boolean needsSeeding = wordsCursor.getCount() == 0;
        wordsCursor.close();

        if (needsSeeding)
        {
            ArrayList<String> defaultWords = new ArrayList<>();
            defaultWords.add("DOG");
            defaultWords.add("CAT");
            defaultWords.add("ANIMALS ARE FUN");
            defaultWords.add("SHARK");
            defaultWords.add("TOUCAN");
            defaultWords.add("MONKEY");
            defaultWords.add("ELEPHANT");
            defaultWords.add("TIGER");
            defaultWords.add("LION");

            // The words and the list row are written in two separate transactions; each commits
            // only when setTransactionSuccessful runs before endTransaction.
            db.beginTransaction();

            for (int i = 0; i < defaultWords.size(); ++i)
            {
                ContentValues values = new ContentValues();
                values.put("listId", "7efa4cc7-45ca-49d4-bd6d-ef8068b3ede4");
                values.put("word", defaultWords.get(i));

                db.insert("cc_wordlist", "null", values);
            }

            db.setTransactionSuccessful();
            db.endTransaction();

            db.beginTransaction();
            ContentValues listValues = new ContentValues();
            listValues.put("listId", "7efa4cc7-45ca-49d4-bd6d-ef8068b3ede4");
            listValues.put("active", 1);
            listValues.put("firstSeenMSSinceEpoch", 0L);
            db.insert("cc_wordlistname", "null", listValues);
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    /**
     * The first-config intro is skipped once this one color key exists in the chart's preference
     * file; the -1 default cannot be a stored color component, so it marks the key as missing.
     */
    private boolean isColorConfigured()
    {
        SharedPreferences prefs = getSharedPreferences(getString(R.string.cc_preference_file_key), Context.MODE_PRIVATE);
        final int defValue = -1;
        int current = prefs.getInt(getString(R.string.character_chart_settings_colorrightbg_b), defValue);

        return defValue != current;
    }

    /**
     * A missing key reads as -1 and zero completed words reads as 0, so both count as a first run
     * until the first word has been completed and saved in onPause.
     */
    private boolean isFirstRun() {
        SharedPreferences prefs = getSharedPreferences(getString(R.string.cc_preference_file_key), Context.MODE_PRIVATE);
        final long defValue = -1;
        final long lifetimeWordsCompleted = prefs.getLong(getString(R.string.character_chart_stat_words_completed), defValue);
        return lifetimeWordsCompleted < 1;
    }

    /**
     * Clears wordList and refills it from cc_wordlist. The query has no filter, so every stored
     * word row is read, and they are added only when the default list's row is active.
     */
    private void loadWordList()
    {
        wordList.clear();

        // get list of words from sql and add to wordList
        SQLiteDatabase db = wordListDatabase.getReadableDatabase();
        Cursor cursor = db.query("cc_wordlist",
                new String[]{"word"},
                null,
                null,
                null,
                null,
                null);

        WordListStatus status = ensureWordListStatus("7efa4cc7-45ca-49d4-bd6d-ef8068b3ede4");

        if (status.active)
        {
            for (boolean hasRow = cursor.moveToFirst(); hasRow; hasRow = cursor.moveToNext())
            {
                int wordColumn = cursor.getColumnIndexOrThrow("word");
                String word = cursor.getString(wordColumn);
                wordList.add(word);
            }
        }

        cursor.close();
    }

    private void loadLetterSize() {
        SharedPreferences settings = getSharedPreferences(getString(R.string.cc_preference_file_key), MODE_PRIVATE);
        // 10 vmin is used until a size has been saved.
        letterSizeVmin = settings.getInt(getString(R.string.character_chart_config_settings_letter_size_vmin), 10 /*defValue*/);
    }

    private void saveLetterSize() {
        SharedPreferences.Editor edit = getSharedPreferences(getString(R.string.cc_preference_file_key), MODE_PRIVATE).edit();
        edit.putInt(getString(R.string.character_chart_config_settings_letter_size_vmin), letterSizeVmin);
        edit.apply();
    }

    /**
     * Reads twelve color components for the foreground and background of each side, falling back
     * to integer resources, and passes them to the page's setColors in the order left fg, left bg,
     * right fg, right bg, each as red, green, blue.
     */
    private void pushColors()
    {
        SharedPreferences prefs = getSharedPreferences(getString(R.string.cc_preference_file_key), Context.MODE_PRIVATE);
        RgbColor leftFg = new RgbColor();
        RgbColor leftBg = new RgbColor();
        RgbColor rightFg = new RgbColor();
        RgbColor rightBg = new RgbColor();

        Resources res = this.getResources();

        leftFg.red = prefs.getInt(getString(R.string.character_chart_settings_colorleft_r), res.getInteger(R.integer.default_cc_colorleft_r));
        leftFg.green = prefs.getInt(getString(R.string.character_chart_settings_colorleft_g), res.getInteger(R.integer.default_cc_colorleft_g));
        leftFg.blue = prefs.getInt(getString(R.string.character_chart_settings_colorleft_b), res.getInteger(R.integer.default_cc_colorleft_b));

        leftBg.red = prefs.getInt(getString(R.string.character_chart_settings_colorleftbg_r), res.getInteger(R.integer.default_cc_colorleftbg_r));
        leftBg.green = prefs.getInt(getString(R.string.character_chart_settings_colorleftbg_g), res.getInteger(R.integer.default_cc_colorleftbg_g));
        leftBg.blue = prefs.getInt(getString(R.string.character_chart_settings_colorleftbg_b), res.getInteger(R.integer.default_cc_colorleftbg_b));

        rightFg.red = prefs.getInt(getString(R.string.character_chart_settings_colorright_r), res.getInteger(R.integer.default_cc_colorright_r));
        rightFg.green = prefs.getInt(getString(R.string.character_chart_settings_colorright_g), res.getInteger(R.integer.default_cc_colorright_g));
        rightFg.blue = prefs.getInt(getString(R.string.character_chart_settings_colorright_b), res.getInteger(R.integer.default_cc_colorright_b));

        rightBg.red = prefs.getInt(getString(R.string.character_chart_settings_colorrightbg_r), res.getInteger(R.integer.default_cc_colorrightbg_r));
        rightBg.green = prefs.getInt(getString(R.string.character_chart_settings_colorrightbg_g), res.getInteger(R.integer.default_cc_colorrightbg_g));
        rightBg.blue = prefs.getInt(getString(R.string.character_chart_settings_colorrightbg_b), res.getInteger(R.integer.default_cc_colorrightbg_b));

        String setColor = "javascript:setColors(" +
                leftFg.red + "," + leftFg.green + "," + leftFg.blue + "," +
                leftBg.red + "," + leftBg.green + "," + leftBg.blue + "," +
                rightFg.red + "," + rightFg.green + "," + rightFg.blue + "," +
                rightBg.red + "," + rightBg.green + "," + rightBg.blue + ");";

        webView.loadUrl(setColor);
    }

    /**
     * From Lollipop on, the page takes the size in vmin directly. Older pages take a 0-to-1
     * fraction between 4 and 12 vmin instead; for example 10 becomes (10 - 4) / 8 = 0.75, and 4
     * gives 0.
     */
    private void pushFontSize() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            webView.loadUrl("javascript:setVMin(" + letterSizeVmin + ");");
        }
        else
        {
            float interpolant = (letterSizeVmin - 4.f) / (12.f - 4.f);
            webView.loadUrl("javascript:setFontSizeLerp(" + interpolant + ");");
        }
    }

    /**
     * The whole word is gray, and the letter at wordIndex is black and 1.5 times larger. wordIndex
     * must be less than the word length for the one-character span to be valid.
     */
    private void renderWord()
    {
        ForegroundColorSpan remainingColor = new ForegroundColorSpan(Color.GRAY);
        ForegroundColorSpan neededColor = new ForegroundColorSpan(Color.BLACK);
        RelativeSizeSpan neededSize = new RelativeSizeSpan(1.5f);

        SpannableStringBuilder builder = new SpannableStringBuilder(currentWord);
        builder.setSpan(remainingColor, 0, currentWord.length(), 0);
        builder.setSpan(neededColor, wordIndex, wordIndex + 1, 0);
        builder.setSpan(neededSize, wordIndex, wordIndex + 1, 0);

        spellWordTextView.setText(builder);
    }

    /**
     * Subscribers see the session word count; other users see a lock icon whose click opens the
     * upsell through onClick.
     */
    private void updateLockIcon() {
        if (MSCachedSubscription.getInstance().isSubscribed()) {
            wordsSpeltTextView.setVisibility(View.VISIBLE);
            wordsSpeltLockImageView.setVisibility(View.GONE);
        } else {
            wordsSpeltTextView.setVisibility(View.GONE);
            wordsSpeltLockImageView.setVisibility(View.VISIBLE);
        }
    }

    private void updateWordsSpelt()
    {
        // Shows an empty text until the first word of the session is completed, so the counter
        // never displays 0.
        wordsSpeltTextView.setText(sessionStats.wordsCompleted > 0 ? String.format("%d", sessionStats.wordsCompleted) : "");
    }

    /**
     * The stored lifetime total only grows in onPause, so this session's count is added to it. For
     * example, 4 stored and 2 this session gives 6, which passes the threshold of more than 5. The
     * reminder is shown at most once ever and not while the size sheet is open.
     */
    private boolean shouldShowSizeReminder() {
        SharedPreferences settings = getSharedPreferences(getString(R.string.cc_preference_file_key), MODE_PRIVATE);
        boolean alreadyShown = settings.getBoolean(getString(R.string.character_chart_save_letter_size_reminder_shown), false /*default*/);
        long wordsCompleted = settings.getLong(getString(R.string.character_chart_stat_words_completed), 0 /*default*/);
        wordsCompleted += sessionStats.wordsCompleted;
        return !alreadyShown && wordsCompleted > 5
                && sizeConfigBehavior.getState() != BottomSheetBehavior.STATE_EXPANDED;
    }

    /** -----------------------------------------------------------------------
     * Java stuff
     * ----------------------------------------------------------------------*/
    private void showHowToPlay(int page)
    {
        //spam prevention
        if (FragmentUtils.isShowing(howToPlayDialog)) {
            return;
        }

        if (null == howToPlayDialog)
        {
            ArrayList<Class<? extends Fragment>> pages = new ArrayList<>();
            pages.add(HowToPlayPageOne.class);
            pages.add(HowToPlayPageTwo.class);
            howToPlayDialog = new HowToPlayDialogFragment();
            howToPlayDialog.setSizeFractions(0.8f, 0.7f, 0.5f, 0.9f);
            howToPlayDialog.setPages(pages);
            howToPlayDialog.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppTheme_NoticeDialogFragment);
            howToPlayDialog.setInitialPage(page);
        }

        howToPlayDialog.show(getSupportFragmentManager(), "CCHowToPlayDialogFragment");
        // Tells onPostResume that the tutorial has been shown in this session.
        shownHowToPlayThisSession = true;
    }

    private void showSizeReminder() {
        // The snackbar stays until dismissed, and its action opens the letter-size sheet.
        Snackbar snackbar = Snackbar.make(webView, R.string.cc_letter_size_reminder, Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction(R.string.cc_letter_size_action, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sizeConfigBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
        snackbar.show();

        // Storing the flag as soon as the snackbar appears is what keeps shouldShowSizeReminder
        // from firing again.
        SharedPreferences.Editor edit = getSharedPreferences(getString(R.string.cc_preference_file_key), MODE_PRIVATE).edit();
        edit.putBoolean(getString(R.string.character_chart_save_letter_size_reminder_shown), true);
        edit.apply();
    }

    /**
     * The positive button leads to openSubscriptions and the negative button to
     * logUpsellDismissed, both through the tag checks in the click callbacks.
     */
    private void showUpsell()
    {
        AlertDialogFragment.show(getSupportFragmentManager(),
                upsellFragmentTag,
                R.string.upsell_dialog_title,
                R.string.upsell_dialog_message_wordlistcounter,
                R.string.upsell_dialog_subscribe_now,
                R.string.upsell_dialog_dismiss,
                false,
                false,
                null);
    }

    private void logUpsellDismissed() {
        AnalyticsLogger.logUpsellToSubscription("CC WordsCompletedCounter", AnalyticsLogger.resultDecline);
    }

    private void openSubscriptions() {
        AnalyticsLogger.logUpsellToSubscription("CC WordsCompletedCounter", AnalyticsLogger.resultAccept);
        Intent intent = new Intent(this, SubscriptionsActivity.class);
        startActivity(intent);
    }

    /**
     * Appends to wordList the items of every app-provided list whose row is active, creating rows
     * for lists seen for the first time. The title is used as the row's listId.
     */
    private void loadWordListsFromApp() {
        AmblyopiaApplication app = (AmblyopiaApplication) getApplication();
        ArrayList<PreferenceItem> wordLists = app.getWordLists();
        for (int i = 0; i < wordLists.size(); ++i) {
            WordListStatus info = ensureWordListStatus(wordLists.get(i).title);
            if (info.active) {
                wordList.addAll(Arrays.asList(wordLists.get(i).items));
            }
        }
    }

    /**
     * Adds the session's counts to the lifetime totals in the chart's preference file. Only
     * positive values are added, and the last-played time is updated only when a word was
     * completed. The last session's length is always stored. commit writes synchronously, so the
     * totals are on disk before onPause returns. When every count and the time are zero, the
     * method saves and returns without logging analytics.
     */
    private void saveSessionStats(long lettersCorrect, long lettersIncorrect, long wordsCompleted)
    {
        final String prefsName = getString(R.string.cc_preference_file_key);
        SharedPreferences prefs = getSharedPreferences(prefsName, MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();

        long now = System.currentTimeMillis();
        // sessionStartMillis is set by SessionStats.reset in onResume, so this is the time from
        // resume to pause.
        long sessionGameTimeMillis = now - sessionStats.sessionStartMillis;
        edit.putLong(getString(R.string.character_chart_stat_last_session_time_played_millis), sessionGameTimeMillis);

        if (lettersCorrect + lettersIncorrect + wordsCompleted + sessionGameTimeMillis <= 0)
        {
            edit.commit();
            return;
        }

        if (lettersCorrect > 0)
        {
            long oldValue = prefs.getLong(getString(R.string.character_chart_stat_letters_correct), 0);
            edit.putLong(getString(R.string.character_chart_stat_letters_correct), oldValue + lettersCorrect);
        }

        if (lettersIncorrect > 0)
        {
            long oldValue = prefs.getLong(getString(R.string.character_chart_stat_letters_incorrect), 0);
            edit.putLong(getString(R.string.character_chart_stat_letters_incorrect), oldValue + lettersIncorrect);
        }

        boolean playedFullGame = false;

        if (wordsCompleted > 0)
        {
            long oldValue = prefs.getLong(getString(R.string.character_chart_stat_words_completed), 0);
            edit.putLong(getString(R.string.character_chart_stat_words_completed), oldValue + wordsCompleted);
            playedFullGame = true;
        }

        if (sessionGameTimeMillis > 0)
        {
            long oldValue = prefs.getLong(getString(R.string.character_chart_stat_time_played_millis), 0);
            edit.putLong(getString(R.string.character_chart_stat_time_played_millis), oldValue + sessionGameTimeMillis);
        }

        if (playedFullGame)
        {
            edit.putLong(getString(R.string.character_chart_stat_time_last_played_millis_since_epoch), now);
        }

        edit.commit();

        AnalyticsLogger.logCcFinished(sessionGameTimeMillis, lettersCorrect, lettersIncorrect, wordsCompleted);
    }

    /**
     * Turns off every active non-default list, except that subscribers keep the app-provided lists
     * named in the NOT IN clause. Without a subscription, only the default list can stay active.
     * If that leaves nothing active, the default list is switched back on. All of this happens in
     * one transaction.
     */
    private void updateActiveLists()
    {
        SQLiteDatabase db = wordListDatabase.getWritableDatabase();
        db.beginTransaction();

        String filter = "listId != '7efa4cc7-45ca-49d4-bd6d-ef8068b3ede4' AND active = 1";

        if (MSCachedSubscription.getInstance().isSubscribed()) {
            StringBuilder builder = new StringBuilder();
            builder.append("(");

            ArrayList<PreferenceItem> wordLists = ((AmblyopiaApplication) getApplication()).getWordLists();

            // Builds a quoted, comma-separated list; for example, titles A and B give ('A','B').
            for (int i = 0, end = wordLists.size(); i < end; ++i) {
                builder.append("'");
                builder.append(wordLists.get(i).title);
                builder.append("'");
                if (i < (end - 1)) {
                    builder.append(",");
                }
            }

            builder.append(")");

            filter += " AND listId NOT IN " + builder.toString();
        }

        ContentValues setInactive = new ContentValues();
        setInactive.put("active", 0);

        db.update("cc_wordlistname",
                setInactive,
                filter,
                null);

        // if no list is left active, fall back to the default list
        long totalActive = DatabaseUtils.queryNumEntries(db, "cc_wordlistname", "active > 0");
        if (totalActive < 1)
        {
            ContentValues setActive = new ContentValues();
            setActive.put("active", 1);
            // Exactly one default row is expected; in reloadChart, seedDefaultWords runs before
            // this call.
            int count = db.update("cc_wordlistname", setActive, "listId = '7efa4cc7-45ca-49d4-bd6d-ef8068b3ede4'", null);

            Assertions.assertTrue( count == 1 );
        }

        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * A Fisher-Yates shuffle: each position from the end is swapped with a random position at or
     * before it, giving every ordering an equal chance.
     */
    private String shuffle(String input)
    {
        char[] array = input.toCharArray();

        for (int i = array.length - 1; i >= 1; --i) {
            // swap i with random item from 0-i
            int replacementIndex = RANDOM.nextInt(i + 1);
            char temp = array[i];
            array[i] = array[replacementIndex];
            array[replacementIndex] = temp;
        }

        return new String(array);
    }

    @Override
    public void onHowToPlayDismissed(HowToPlayDialogFragment dismissed, int finalPage) {
        if (dismissed == howToPlayDialog) {
            if (finalPage == 1) {
                this.showActivateListsDialog();
            }
            howToPlayDialog = null;
        }
    }

    /**
     * Tags must match the ones passed to show.
     */
    @Override
    public void onNegativeClicked(DialogInterface dialog, String tag, Bundle extras) {
        if (tag.contentEquals(introFragmentTag)) {
            // do nothing, the dialog did nothing but take up the user's time
            // we will show it again next launch
        } else if (tag.contentEquals(upsellFragmentTag)) {
            logUpsellDismissed();
        } else {
            Assertions.fail("Unknown dialog " + dialog.toString());
        }
    }

    @Override
    public void onSizeChanged(int newSizeVmin) {
        letterSizeVmin = newSizeVmin;
        pushFontSize();
    }

    /**
     * The order matters: default words and list rows must exist before lists are deactivated, and
     * lists must be settled before words are read. A LinkedHashSet removes duplicates while
     * keeping the order of first appearance. The page load is last because onPageFinished needs
     * currentLetters and currentMask.
     */
    void reloadChart() {
        updateLockIcon();
        seedDefaultWords();
        updateActiveLists();
        loadWordList();
        loadWordListsFromApp();
        wordList = new ArrayList<>(new LinkedHashSet<>(wordList)); // this does nothing to randomize -- it's here to ensure no duplicates in the list
        remainingWords = new ArrayList<>(wordList);

        // nextWord throws if no words were loaded, so at least one active list must contribute
        // words.
        currentWord = nextWord();
        wordIndex = 0;

        renderWord();

        currentLetters = generateLetters();
        currentMask = randomBits(currentLetters.length());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.loadUrl("file:///android_asset/cc/chart.html");
        } else {
            webView.loadUrl("file:///android_asset/cc/pre21/chart.html");
        }
    }

    void showActivateListsDialog() {
        if (FragmentUtils.isShowing(activateListsDialog))
        {
            return; // spam prevention
        }

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment currentFragment = fm.findFragmentByTag("ActivateListsDialogFragment");
        if (currentFragment != null) {
            ft.remove(currentFragment);
        }
        ft.addToBackStack(null);

        // A new dialog instance is made on every call that passes the spam check.
        activateListsDialog = ActivateListsDialog.newInstance();
        activateListsDialog.show(fm, "ActivateListsDialogFragment");
    }

    @Override
    public void onPositiveClicked(DialogInterface dialog, String tag, Bundle extras) {
        if (tag.contentEquals(introFragmentTag)) {
            openConfigActivity();
        } else if (tag.contentEquals(upsellFragmentTag)) {
            openSubscriptions();
        } else {
            Assertions.fail("Unknown dialog " + dialog.toString());
        }
    }

    @Override
    public void onBackPressed() {
        if (sizeConfigBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            sizeConfigBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // The lock image is the only view registered with this listener.
        if (wordsSpeltLockImageView == v) {
            showUpsell();
        } else {
            Assertions.assertTrue(false);
        }
    }

    /** -----------------------------------------------------------------------
     * Lifecycle methods
     * ----------------------------------------------------------------------*/

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // setContentView is wrapped so a layout that cannot be inflated, such as a missing
        // WebView, ends the activity with a toast instead of a crash. The return means no other
        // field in onCreate is set in that case.
        super.onCreate(savedInstanceState);

        try
        {
            setContentView(R.layout.activity_cc);
        }
        catch (InflateException e)
        {
            Toast.makeText(this, R.string.toast_no_webview, Toast.LENGTH_LONG).show();
            AnalyticsLogger.logLayoutInflationError(this.getClass().getSimpleName(), e.toString());
            finish();
            return;
        }
        catch (Exception e)
        {
            Toast.makeText(this, R.string.toast_no_webview, Toast.LENGTH_LONG).show();
            AnalyticsLogger.logSetContentViewError(this.getClass().getSimpleName(), e.toString());
            finish();
            return;
        }

        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // WebDbHelper is not involved here: WordDbHelper.getInstance gives the shared helper used
        // by every database method in this class.
        wordListDatabase = WordDbHelper.getInstance(this);

        webView = findViewById(R.id.webView);
        webView.addJavascriptInterface(new CharacterClickBridge(this, this), "Android"); // exposed to the page's JavaScript as window.Android
        webView.setWebViewClient(new ChartWebViewClient());

        WebSettings settings = webView.getSettings();
        // JavaScript must be on for the javascript: URLs and the bridge to work.
        settings.setJavaScriptEnabled(true);

        spellWordTextView = findViewById(R.id.spellWordTextView);
        wordsSpeltTextView = findViewById(R.id.wordsSpeltTextView);
        wordsSpeltLockImageView = findViewById(R.id.wordsSpeltLockImageView);
        wordsSpeltLockImageView.setOnClickListener(this);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        webView.setKeepScreenOn(true);

        // The size-config fragment's view is driven as a bottom sheet; its state is checked by
        // Back, by the menu and by shouldShowSizeReminder.
        sizeConfigBehavior = BottomSheetBehavior.from(findViewById(R.id.size_config_fragment));

        loadLetterSize();

        // Restores the dialogs and flag using the same keys that onSaveInstanceState writes.
        if (savedInstanceState != null)
        {
            FragmentManager fm = getSupportFragmentManager();
            howToPlayDialog = (HowToPlayDialogFragment)fm.getFragment(savedInstanceState, "CCHowToPlayDialogFragment");
            shownHowToPlayThisSession = savedInstanceState.getBoolean("CCShownHowToPlayThisSession");
            activateListsDialog = (ActivateListsDialog) fm.getFragment(savedInstanceState, "ActivateListsDialogFragment");
        }

        // Registers the subscription cache as a lifecycle observer so it follows this activity's
        // lifecycle.
        getLifecycle().addObserver(MSCachedSubscription.getInstance());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_character_chart, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_cc_howtoplay) {
            showHowToPlay(0);

            return true;
        } else if (id == R.id.action_cc_editwordlists) {
            showActivateListsDialog();

            return true;
        } else if (id == R.id.action_cc_set_letter_size) {
            // The letter-size menu item toggles the bottom sheet between expanded and hidden.
            if (sizeConfigBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                sizeConfigBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            } else {
                sizeConfigBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
            return true;
        } else if (id == R.id.action_cc_settings) {
            Intent intent = new Intent(this, CCConfigActivity.class);
            startActivity(intent);

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        // The sound player is released here and rebuilt in onResume, so onLetterTyped only runs
        // between those two calls.
        super.onPause();
        soundPlayer.release();
        soundPlayer = null;

        saveLetterSize();
        // Stats are saved here and reset in onResume, so each resume-to-pause period is counted
        // exactly once.
        saveSessionStats(sessionStats.lettersCorrect, sessionStats.lettersIncorrect, sessionStats.wordsCompleted);
    }

    @Override
    protected void onPostResume()
    {
        // Runs after resume, when fragment transactions are allowed. The intro comes first until
        // colors are configured. Then the tutorial on page 1 is shown on a first run, unless it
        // was already seen and closed this session. Otherwise the word-list dialog is shown.
        super.onPostResume();

        if (!isColorConfigured())
        {
            showFirstConfigIntro();
        } else if (isFirstRun() && (!shownHowToPlayThisSession || FragmentUtils.isShowing(howToPlayDialog))) {
            showHowToPlay(1);
        } else {
            showActivateListsDialog();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        loadPreferences();
        // reloadChart runs on every resume, so changes made on the config screen, such as colors,
        // take effect on return.
        reloadChart();

        soundPlayer = new SoundPlayer(1);
        successSoundId = soundPlayer.load(this, R.raw.success);

        // Resetting here also sets the session start time that saveSessionStats measures from.
        sessionStats.reset();
        updateWordsSpelt();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        FragmentManager fm = getSupportFragmentManager();

        // Only dialogs currently attached to the fragment manager can be stored with putFragment.
        if (howToPlayDialog != null && howToPlayDialog.isAdded()) {
            fm.putFragment(outState, "CCHowToPlayDialogFragment", howToPlayDialog);
        }

        outState.putBoolean("CCShownHowToPlayThisSession", shownHowToPlayThisSession);

        if (null != activateListsDialog && activateListsDialog.isAdded()) {
            fm.putFragment(outState, "ActivateListsDialogFragment", activateListsDialog);
        }
    }

    @Override
    public void onWordListsChanged() {
        reloadChart();

        // logging
        SQLiteDatabase db = wordListDatabase.getReadableDatabase();
        Cursor cursor = db.query("cc_wordlistname", new String[]{"listId"}, "active > 0", null, null, null, null);
        StringBuilder builder = new StringBuilder();
        boolean hasRow = cursor.moveToFirst();

        while (hasRow) {
            int idIndex = cursor.getColumnIndexOrThrow("listId");
            String id = cursor.getString(idIndex);
            builder.append(id).append(" ");
            hasRow = cursor.moveToNext();
            AnalyticsLogger.logCcWordListChosen(id);
        }

        cursor.close();
        AnalyticsLogger.logCcWordListsChosenTogether(builder.toString().trim());
    }

    /** -----------------------------------------------------------------------
     * ChartListener interface
     * ----------------------------------------------------------------------*/

    @Override
    public void onLetterTyped(char c)
    {
        if (vibrationEnabled) {
            VibrationHelper.vibrate(this, 20 /* ms */);
        }

        // The length check guards charAt; after a completed word, wordIndex has already been reset
        // to 0.
        if (currentWord.length() > wordIndex && currentWord.charAt(wordIndex) == c)
        {
            wordIndex++;

            while (wordIndex < currentWord.length() && currentWord.charAt(wordIndex) == ' ')
            {
                wordIndex++;
            }

            if (currentWord.length() == wordIndex)
            {
                if (soundEnabled) {
                    soundPlayer.play(successSoundId, 0);
                }

                currentWord = nextWord();
                wordIndex = 0;

                currentLetters = generateLetters();
                currentMask = randomBits(currentLetters.length());
                // The page is already loaded here, so the new grid is pushed directly instead of
                // reloading the page.
                webView.loadUrl("javascript:addTable(" + tableRows + "," + tableColumns + ",\"" + currentLetters + "\",\"" + currentMask + "\");");

                ++sessionStats.wordsCompleted;
                updateWordsSpelt();

                if (shouldShowSizeReminder()) {
                    showSizeReminder();
                }
            }

            // Runs after the word switch, so a completed word displays the new word with its first
            // letter highlighted.
            renderWord();
            ++sessionStats.lettersCorrect;
        }
        else
        {
            ++sessionStats.lettersIncorrect;
        }
    }

    /**
     * Counters reported by saveSessionStats. sessionStartMillis stays 0 until reset is first
     * called in onResume.
     */
    private static class SessionStats
    {
        long lettersCorrect = 0;
        long lettersIncorrect = 0;
        long wordsCompleted = 0;
        long sessionStartMillis = 0;

        void reset()
        {
            lettersCorrect = 0;
            lettersIncorrect = 0;
            wordsCompleted = 0;
            sessionStartMillis = System.currentTimeMillis();
        }
    }
}
