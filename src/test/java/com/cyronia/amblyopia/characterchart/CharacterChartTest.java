/*
 * Tests the letter-chart game, its word-list dialog, its list editor and its colour settings under
 * Robolectric. Each test first clears the word database helper's singleton by reflection, so the
 * helper is rebuilt for that test's application. The chart page is driven by swapping in a WebView
 * subclass that records loaded URLs and then invoking the page-finished callback, after which the
 * activity's javascript: calls are compared. Letter taps go through the bridge registered as
 * "Android", and list state is read straight from the cc_wordlistname and cc_wordlist tables.
 * Swipes are reached through ItemTouchHelper's private callback field.
 */
package com.cyronia.amblyopia.characterchart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.cyronia.amblyopia.AmblyopiaApplication;
import com.cyronia.amblyopia.PreferenceItem;
import com.cyronia.amblyopia.R;
import com.cyronia.mslibraries.mscachedsubscription.MSCachedSubscription;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import database.WordDbHelper;

@RunWith(RobolectricTestRunner.class)
public class CharacterChartTest {
    /**
     * Id of the list the tests treat as My Words; it is also passed as ListId to the editor.
     */
    private static final String MY_WORDS = "7efa4cc7-45ca-49d4-bd6d-ef8068b3ede4";

    private final Context context = RuntimeEnvironment.getApplication();
    private SharedPreferences prefs;

    /** Records every URL the activity sends to its page. */
    static class RecordingWebView extends WebView {
        /**
         * Kept in call order, so tests can index it to see what was sent first.
         */
        final List<String> urls = new ArrayList<>();
        RecordingWebView(Context c) { super(c); }
        /**
         * super is still called, so the view loads the URL as usual after recording it.
         */
        @Override public void loadUrl(String url) { urls.add(url); super.loadUrl(url); }
    }

    @Before
    public void setUp() throws Exception {
        // The helper is a process-wide singleton; each test gets a fresh application and database.
        Field instance = WordDbHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        prefs = context.getSharedPreferences(context.getString(R.string.cc_preference_file_key), Context.MODE_PRIVATE);
    }

    private String key(int id) { return context.getString(id); }

    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Colours configured and one word completed earlier: no intro dialog, no how-to-play. */
    private ActivityController<CCActivity> openChart() {
        // A right-background blue of 77 both marks colours as configured and shows up in
        // setColors; words completed starts at 3.
        prefs.edit().putInt(key(R.string.character_chart_settings_colorrightbg_b), 77)
                .putLong(key(R.string.character_chart_stat_words_completed), 3).commit();
        // Opened as MainActivity's first tile opens it.
        ActivityController<CCActivity> c = Robolectric.buildActivity(CCActivity.class,
                new Intent(context, CCActivity.class)).setup();
        idle();
        return c;
    }

    /** Lets the page report it finished loading, recording what the activity sends then. */
    private static RecordingWebView finishLoading(CCActivity a) {
        // The activity's webView field is replaced before onPageFinished runs, so the calls made
        // from that callback go to the recorder, while the original view's client delivers the
        // callback.
        RecordingWebView rec = new RecordingWebView(a);
        WebView page = a.webView;
        a.webView = rec;
        shadowOf(page).getWebViewClient().onPageFinished(rec, shadowOf(page).getLastLoadedUrl());
        return rec;
    }

    private int isActive(String listId) {
        // Reads a list's active flag, 0 or 1; the assertion fails if the list has no row.
        SQLiteDatabase db = WordDbHelper.getInstance(context).getReadableDatabase();
        try (Cursor c = db.query("cc_wordlistname", new String[]{"active"}, "listId = ?", new String[]{listId}, null, null, null)) {
            assertTrue(c.moveToFirst());
            return c.getInt(0);
        }
    }

    @Test
    public void chartPlaysMyWordsCountsTapsAndSavesStats() {
        // A left red of 200 and a letter size of 7 must reach the page and still be stored after
        // the pause.
        prefs.edit().putInt(key(R.string.character_chart_settings_colorleft_r), 200)
                .putInt(key(R.string.character_chart_config_settings_letter_size_vmin), 7).commit();
        ActivityController<CCActivity> c = openChart();
        CCActivity a = c.get();
        WebView page = a.webView;
        assertEquals("file:///android_asset/cc/chart.html", shadowOf(page).getLastLoadedUrl());

        RecordingWebView rec = finishLoading(a);
        // Page load sends three calls: the table, the colours and the size.
        assertEquals(3, rec.urls.size());
        // A 6 by 5 table: 30 capital letters and a string of 30 zeros and ones.
        assertTrue(rec.urls.get(0).matches("javascript:addTable\\(6,5,\"[A-Z]{30}\",\"[01]{30}\"\\);"));
        // All 26 letters appear among the 30, so any word can be spelled.
        for (char ch = 'A'; ch <= 'Z'; ++ch) assertTrue(a.currentLetters.indexOf(ch) >= 0);
        // Twelve values as four RGB triples: left letter, left background, right letter, right
        // background; 200 and 77 come from the seeded prefs.
        assertEquals("javascript:setColors(200,60,60,240,240,240,60,60,60,209,60,77);", rec.urls.get(1));
        assertEquals("javascript:setVMin(7);", rec.urls.get(2));

        String word = a.currentWord;
        // Which word comes first varies, so only membership in this set is checked.
        assertTrue(Arrays.asList("DOG", "CAT", "ANIMALS ARE FUN", "SHARK", "TOUCAN", "MONKEY",
                "ELEPHANT", "TIGER", "LION").contains(word));
        assertEquals(word, a.spellWordTextView.getText().toString());

        CharacterClickBridge bridge = (CharacterClickBridge) shadowOf(page).getJavascriptInterface("Android");
        // Q, or X if the word begins with Q, is not the first expected letter, so the tap counts
        // as one incorrect letter.
        bridge.onCharacterClick(word.charAt(0) == 'Q' ? "X" : "Q"); // a miss
        idle();
        // Spaces are never tapped: e.g. ANIMALS ARE FUN takes 7 + 3 + 3 = 13 taps.
        String letters = word.replace(" ", "");
        for (char ch : letters.toCharArray()) {
            bridge.onCharacterClick(String.valueOf(ch));
            idle();
        }
        // The completed word brings a new table for the loaded page, and the next word.
        assertEquals(4, rec.urls.size());
        assertEquals("javascript:addTable(6,5,\"" + a.currentLetters + "\",\"" + a.currentMask + "\");", rec.urls.get(3));
        assertEquals(0, a.wordIndex);

        // Two seconds of looper time pass before the pause, so time played is above zero.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        c.pause();
        // Correct taps equal the letter count, the single miss counts 1, and words completed goes
        // from the seeded 3 to 4.
        assertEquals(letters.length(), prefs.getLong(key(R.string.character_chart_stat_letters_correct), 0));
        assertEquals(1, prefs.getLong(key(R.string.character_chart_stat_letters_incorrect), 0));
        assertEquals(4, prefs.getLong(key(R.string.character_chart_stat_words_completed), 0));
        assertTrue(prefs.getLong(key(R.string.character_chart_stat_time_played_millis), 0) > 0);
        assertTrue(prefs.getLong(key(R.string.character_chart_stat_time_last_played_millis_since_epoch), 0) > 0);
        assertEquals(7, prefs.getInt(key(R.string.character_chart_config_settings_letter_size_vmin), 0));
    }

    @Test
    public void listsDialogRefusesBonusListsUnpaidAndKeepsOneListOn() {
        ActivityController<CCActivity> c = openChart();
        // The lists dialog is already showing when the chart opens with these prefs.
        ActivateListsDialog dialog = (ActivateListsDialog) c.get().getSupportFragmentManager()
                .findFragmentByTag("ActivateListsDialogFragment");
        assertNotNull(dialog);
        // The lists from the application are the bonus lists; at least three are needed here and
        // by the ordering test.
        List<PreferenceItem> remote = ((AmblyopiaApplication) c.get().getApplication()).getWordLists();
        assertTrue(remote.size() >= 3);
        View root = dialog.getView();
        // A visible subscribe button marks the unpaid state.
        assertEquals(View.VISIBLE, root.findViewById(R.id.SubscribeNowButton).getVisibility());

        // Unpaid: switching on a bonus list only bounces the subscribe button.
        dialog.onListToggled(remote.get(0).title, true);
        // An animation on the subscribe button is the bounce, and the list stays inactive in the
        // database.
        assertNotNull(root.findViewById(R.id.SubscribeNowButton).getAnimation());
        assertEquals(0, isActive(remote.get(0).title));

        // My Words is the only list on: it stays on.
        RecyclerView mine = root.findViewById(R.id.DefaultWordListRecyclerView);
        // The first row of the default list is My Words; tapping its button tries to switch it
        // off, and the dialog refuses with a toast.
        mine.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ewl_ActivateButton).performClick();
        assertEquals(key(R.string.character_chart_activate_lists_toast_at_least_one_enabled), ShadowToast.getTextOfLatestToast());
        assertEquals(1, isActive(MY_WORDS));

        // A subscriber may switch the bonus list on, and then My Words off.
        MSCachedSubscription.getInstance().setSubscribed(true);
        dialog.onListToggled(remote.get(0).title, true);
        // Order matters: My Words can go off only once another list is on.
        dialog.onListToggled(MY_WORDS, false);
        assertEquals(1, isActive(remote.get(0).title));
        assertEquals(0, isActive(MY_WORDS));
        MSCachedSubscription.getInstance().setSubscribed(false);
    }

    @Test
    public void listsDialogPutsNewListsFirstInTheirOrder() {
        List<PreferenceItem> remote = ((AmblyopiaApplication) context).getWordLists();
        // The first open stores each list with a first-seen time; the activity is closed before
        // the row is edited.
        openChart().pause().stop().destroy();
        // The second bonus list has been known for a week: the first and third are new.
        WordDbHelper.getInstance(context).getWritableDatabase().execSQL(
                "UPDATE cc_wordlistname SET firstSeenMSSinceEpoch = ? WHERE listId = ?",
                new Object[]{System.currentTimeMillis() - 7 * 86400000L, remote.get(1).title});

        ActivateListsDialog dialog = (ActivateListsDialog) openChart().get().getSupportFragmentManager()
                .findFragmentByTag("ActivateListsDialogFragment");
        RecyclerView rv = dialog.getView().findViewById(R.id.WordListsRecyclerView);
        // Expected rows: the new lists 0 and 2 first in their original order, then the older list
        // 1.
        int[] expected = {0, 2, 1};
        for (int i = 0; i < expected.length; ++i) {
            TextView name = rv.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.ewl_ListNameTextView);
            // Rows show each list's summary, while its title is the list id used in the database.
            assertEquals(remote.get(expected[i]).summary, name.getText().toString());
        }
    }

    @Test
    public void editorAddsUpToTenWordsAndSwipesThemAway() throws Exception {
        SQLiteDatabase db = WordDbHelper.getInstance(context).getWritableDatabase();
        // Eight stored words leave room for two more before the limit of ten.
        for (int i = 0; i < 8; ++i) {
            db.execSQL("INSERT INTO cc_wordlist (listId, word) VALUES (?, ?)", new Object[]{MY_WORDS, "W" + i});
        }
        Intent intent = new Intent(context, CCWordListEditActivity.class)
                .putExtra("ListId", MY_WORDS).putExtra("ListName", "My Words");
        CCWordListEditActivity a = Robolectric.buildActivity(CCWordListEditActivity.class, intent).setup().get();
        assertEquals("My Words", a.getTitle().toString());

        View fab = a.findViewById(R.id.fab);
        // Input is trimmed and upper-cased, and a blank entry adds nothing, so three submissions
        // give 8 + 2 = 10 words.
        for (String typed : new String[]{"  owl ", "   ", "fox"}) {
            fab.performClick();
            idle();
            DialogFragment f = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("AddWordDialogFragment");
            AlertDialog d = (AlertDialog) f.getDialog();
            ((EditText) d.findViewById(R.id.addWordEditText)).setText(typed);
            d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
        }
        assertEquals(10, a.words.size());
        // New words are appended after the seeded W0 to W7.
        assertEquals("OWL", a.words.get(8).word);
        assertEquals("FOX", a.words.get(9).word);

        // At ten words the button only explains the limit.
        fab.performClick();
        idle();
        // At the limit, a toast mentioning 10 appears and no add dialog is created.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("10"));
        assertNull(a.getSupportFragmentManager().findFragmentByTag("AddWordDialogFragment"));

        // Rows swipe right only, and a swipe deletes the word.
        Field cb = ItemTouchHelper.class.getDeclaredField("mCallback");
        cb.setAccessible(true);
        ItemTouchHelper.Callback callback = (ItemTouchHelper.Callback) cb.get(a.touchHelper);
        RecyclerView.ViewHolder first = a.wordsRecyclerView.findViewHolderForAdapterPosition(0);
        // No drag directions are allowed, and only a right swipe.
        assertEquals(ItemTouchHelper.Callback.makeMovementFlags(0, ItemTouchHelper.RIGHT),
                callback.getMovementFlags(a.wordsRecyclerView, first));
        // Swiping the first row removes W0 from the list, the table and the adapter, so W1 moves
        // to the top and 9 remain.
        callback.onSwiped(first, ItemTouchHelper.RIGHT);
        assertEquals(9, a.words.size());
        assertEquals("W1", a.words.get(0).word);
        assertEquals(9, android.database.DatabaseUtils.queryNumEntries(db, "cc_wordlist"));
        assertEquals(9, a.wordsRecyclerView.getAdapter().getItemCount());
    }

    @Test
    public void settingsSaveTheColoursTheyShowInThePreview() {
        CCConfigActivity a = Robolectric.buildActivity(CCConfigActivity.class).setup().get();
        RecordingWebView page = new RecordingWebView(a);
        // The same recording swap as finishLoading, done inline: the assignment inside the call
        // passes the recorder as the callback's view.
        shadowOf(a.webView).getWebViewClient().onPageFinished(a.webView = page, "file:///android_asset/cc/config_chart.html");
        // Defaults (Red, 90/11, 70/24) give the default colours.
        assertEquals("javascript:setColors(240,60,60,240,240,240,60,60,60,209,60,60);", page.urls.get(0));

        ((Spinner) a.findViewById(R.id.ColorSpinner)).setSelection(2); // Blue
        // After the idle, the spinner listener has sent new colours and saved them; the last
        // recorded URL is then compared with the saved values.
        idle();
        String sent = page.urls.get(page.urls.size() - 1);
        int[] ids = {R.string.character_chart_settings_colorleft_r, R.string.character_chart_settings_colorleft_g,
                R.string.character_chart_settings_colorleft_b, R.string.character_chart_settings_colorleftbg_r,
                R.string.character_chart_settings_colorleftbg_g, R.string.character_chart_settings_colorleftbg_b,
                R.string.character_chart_settings_colorright_r, R.string.character_chart_settings_colorright_g,
                R.string.character_chart_settings_colorright_b, R.string.character_chart_settings_colorrightbg_r,
                R.string.character_chart_settings_colorrightbg_g, R.string.character_chart_settings_colorrightbg_b};
        // Rebuilds the expected call from the twelve saved ints in the same order, so the preview
        // and the stored settings must match value for value.
        StringBuilder saved = new StringBuilder("javascript:setColors(");
        for (int i = 0; i < ids.length; ++i) {
            saved.append(i > 0 ? "," : "").append(prefs.getInt(key(ids[i]), -1));
        }
        assertEquals(saved + ");", sent);
        // Blue turns the left letter from 240,60,60 to 60,60,240 and the right background from
        // 209,60,60 to 60,60,209, while the other two triples stay the same.
        assertEquals("javascript:setColors(60,60,240,240,240,240,60,60,60,60,60,209);", sent);
        // The chosen spinner index, 2, is stored as the left eye colour index.
        assertEquals(2, prefs.getInt(key(R.string.character_chart_config_settings_lefteyecolor_idx), -1));
    }
}
