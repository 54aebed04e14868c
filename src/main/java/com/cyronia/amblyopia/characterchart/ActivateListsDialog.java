/*
 * Shows a dialog where the user switches word lists on and off. In onCreate it loads the fixed
 * default list and the application's word lists from the cc_wordlistname table into two in-memory
 * lists of WordListEntry, and onCreateView then binds them to two EditWordListsAdapter views. Each
 * toggle comes back through onListToggled. It enforces two rules: enabling any list other than the
 * default needs a subscription, and at least one list must stay enabled. It then writes the active
 * flag, updates the matching entry and refreshes both adapters. The host activity must implement
 * WordListsActivatedListener, and it is notified each time the dialog is dismissed.
 */
package com.cyronia.amblyopia.characterchart;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyronia.amblyopia.AmblyopiaApplication;
import com.cyronia.amblyopia.PreferenceItem;
import com.cyronia.amblyopia.R;
import com.cyronia.amblyopia.SubscriptionsActivity;
import com.cyronia.mslibraries.mscachedsubscription.MSCachedSubscription;
import animation.SpringInterpolator;
import database.WordDbHelper;
import base.BaseDialogFragment;
import logging.AnalyticsLogger;
import util.Assertions;
import util.TimeSpan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public class ActivateListsDialog extends BaseDialogFragment implements EditWordListsAdapter.ListToggleListener {

    /**
     * Set in onAttach and cleared in onDetach, so onDismiss checks it for null before calling it.
     */
    private WordListsActivatedListener listener;

    /**
     * Holds only the single default list. The same object is given to defaultListAdapter, so
     * changes made in place show up after notifyDataSetChanged.
     */
    private ArrayList<WordListEntry> defaultLists = new ArrayList<>();
    private RecyclerView defaultListRecycler;
    private RecyclerView.LayoutManager defaultListLayoutManager;
    private EditWordListsAdapter defaultListAdapter;
    /**
     * Filled in onCreate with recent lists first, and bound to userListAdapter by reference.
     */
    private ArrayList<WordListEntry> userLists = new ArrayList<>();
    private RecyclerView userListRecycler;
    private TextView introTextView;
    private RecyclerView.LayoutManager userListLayoutManager;
    private EditWordListsAdapter userListAdapter;
    private Button subscribeButton;
    /**
     * Assigned in onCreate, and onListToggled skips the database write while it is null.
     */
    WordDbHelper dbHelper;

    // A list first seen less than 2 time units ago counts as recent; if the span can't be computed it is treated as recent.
    private void addWordList(ArrayList<WordListEntry> dest,
                             String listId, String listName, long now, SQLiteDatabase database)
    {
        // Each listId must match exactly one row, and the assertion checks the count before
        // moveToFirst reads the first row.
        Cursor listCursor = database.query("cc_wordlistname", new String[]{"active", "firstSeenMSSinceEpoch"}, "listId = ?", new String[]{listId}, null, null, null);
        String errorMessage = listId + ": cursor.getCount is " + listCursor.getCount();
        Assertions.assertWithMessage(errorMessage, listCursor.getCount() == 1);

        listCursor.moveToFirst();
        int activeColumnIndex = listCursor.getColumnIndexOrThrow("active");
        boolean active = listCursor.getInt(activeColumnIndex) > 0;
        int firstSeenColumnIndex = listCursor.getColumnIndexOrThrow("firstSeenMSSinceEpoch");
        long firstSeenMSSinceEpoch = listCursor.getLong(firstSeenColumnIndex);
        // Stays 0 when between throws, and 0 is below the threshold of 2, so such a list is marked
        // recent.
        long elapsedSinceFirstSeen = 0;
        try {
            TimeSpan duration = TimeSpan.between(now, firstSeenMSSinceEpoch);
            elapsedSinceFirstSeen = duration.elapsed;
        } catch (IllegalArgumentException e) {
            Log.e("Minian", e.getMessage());
        }
        boolean isRecent = elapsedSinceFirstSeen < 2L;
        WordListEntry entry = new WordListEntry(listId, listName, active, isRecent);
        dest.add(entry);

        listCursor.close();
    }

    private void loadLists(){
        // One timestamp is taken for every list, so all of them are measured against the same
        // instant.
        long now = System.currentTimeMillis();
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        addWordList(defaultLists, "7efa4cc7-45ca-49d4-bd6d-ef8068b3ede4","My Words", now, database);

        AmblyopiaApplication amblyApp = (AmblyopiaApplication) getActivity().getApplication();
        ArrayList<PreferenceItem> appWordLists = amblyApp.getWordLists();
        Iterator<PreferenceItem> itr = appWordLists.iterator();
        while (itr.hasNext()) {
            PreferenceItem item = itr.next();
            // The PreferenceItem title is used as the row's listId and its summary as the
            // displayed name.
            addWordList(userLists, item.title, item.summary, now, database);
        }

        // Recent entries come first, because Boolean.compare(right, left) is positive when only
        // right is recent. For example, [A old, B recent] gives compare(A, B) = 1, so the result
        // is [B, A]. Collections.sort is stable, so each group keeps the application's order.
        Collections.sort(userLists, new Comparator<WordListEntry>() {
            @Override
            public int compare(WordListEntry left, WordListEntry right) {
                return Boolean.compare(right.isRecent, left.isRecent);
            }
        });
    }



    /**
     * The intro text and the subscribe button follow the cached subscription state. The user rows
     * are rebound as well, so they reflect a change made in SubscriptionsActivity once onResume
     * runs.
     */
    private void updateSubscriptionViews()
    {
        if (MSCachedSubscription.getInstance().isSubscribed()) {
            introTextView.setText(R.string.character_chart_activate_lists_bonus_content_subscribed);
            subscribeButton.setVisibility(View.GONE);
        } else {
            introTextView.setText(R.string.character_chart_activate_lists_bonus_content_notsubscribed);
            subscribeButton.setVisibility(View.VISIBLE);
        }
        userListAdapter.notifyDataSetChanged();
    }

    public static ActivateListsDialog newInstance() {
        ActivateListsDialog fragment = new ActivateListsDialog();
        return fragment;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // onResume runs after onCreateView, so introTextView, subscribeButton and userListAdapter
        // already exist here.
        updateSubscriptionViews();
    }

    public interface WordListsActivatedListener {
        void onWordListsChanged();
    }

    /**
     * Called by both adapters when a row is switched. An early return leaves the database and the
     * entries unchanged and refreshes no adapter.
     */
    @Override
    public void onListToggled(String listId, boolean enabled) {
        if (enabled) {
            if (!listId.equals("7efa4cc7-45ca-49d4-bd6d-ef8068b3ede4")) {
                // not my words list, make sure they're subscribed...
                if (!MSCachedSubscription.getInstance().isSubscribed()) {
                    // first, make sure they're subscribed
                    Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.bounce);
                    // Instead of enabling the list, a spring-interpolated bounce on the subscribe
                    // button points the user to subscribing.
                    SpringInterpolator interpolator = new SpringInterpolator(0.2, 20.0);
                    animation.setInterpolator(interpolator);
                    subscribeButton.startAnimation(animation);
                    return;
                }
            }
        } else {
            // make sure there's at least one other list enabled...
            int enabledCount = 0;
            // The count covers both lists and includes the list being switched off. With two lists
            // enabled the count is 2 and the change goes ahead; with one it is 1, so a toast is
            // shown and the change is refused.
            Iterator<WordListEntry> dItr = defaultLists.iterator();
            while(dItr.hasNext()) {
                WordListEntry item = dItr.next();
                if (item.enabled) ++enabledCount;
            }
            Iterator<WordListEntry> uItr = userLists.iterator();
            while(uItr.hasNext()) {
                WordListEntry item = uItr.next();
                if (item.enabled) ++enabledCount;
            }
            if (enabledCount <= 1) {
                Toast.makeText(getContext(), getString(R.string.character_chart_activate_lists_toast_at_least_one_enabled), Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // setTransactionSuccessful comes before endTransaction, so the single update is committed.
        if (dbHelper != null) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.beginTransaction();
            ContentValues contentValues = new ContentValues();
            contentValues.put("active", enabled ? 1 : 0);
            db.update("cc_wordlistname", contentValues, "listId = ?", new String[]{listId});
            db.setTransactionSuccessful();
            db.endTransaction();
        }

        // The in-memory entry is updated to match the database, which avoids reloading. Both lists
        // are searched because the id could be in either one.
        Iterator<WordListEntry> dItr = defaultLists.iterator();
        while(dItr.hasNext()) {
            WordListEntry item = dItr.next();
            if (item.listId.equals(listId)) {
                item.enabled = enabled;
                break;
            }
        }

        Iterator<WordListEntry> uItr = userLists.iterator();
        while(uItr.hasNext()) {
            WordListEntry item = uItr.next();
            if (item.listId.equals(listId)) {
                item.enabled = enabled;
                break;
            }
        }

        // Both adapters are refreshed because the code does not track which list held the id.
        defaultListAdapter.notifyDataSetChanged();
        userListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // A host that does not implement the interface makes attaching fail at once with a
        // RuntimeException.
        if (context instanceof WordListsActivatedListener) {
            this.listener = (WordListsActivatedListener)context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement WordListsActivatedListener");
        }
    }


    @Override
    public void onDismiss(DialogInterface dialogInterface)
    {
        // The host is called before the base dismissal on every dismiss, even when nothing was
        // toggled.
        if (this.listener != null) this.listener.onWordListsChanged();
        super.onDismiss(dialogInterface);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The lists are loaded here, before onCreateView, so both adapters are created with filled
        // lists.
        dbHelper = WordDbHelper.getInstance(getContext());
        loadLists();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View layout = inflater.inflate(R.layout.fragment_cc_activate_lists_dialog, container, false);
        defaultListRecycler = layout.findViewById(R.id.DefaultWordListRecyclerView);
        // Vertical scrolling is turned off for the default list's recycler only; the user list's
        // recycler keeps normal scrolling.
        defaultListLayoutManager = new LinearLayoutManager(getContext()) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };
        defaultListRecycler.setLayoutManager(defaultListLayoutManager);
        defaultListAdapter = new EditWordListsAdapter(defaultLists, this,
                ContextCompat.getColor(getContext(), R.color.newListImage),
                ContextCompat.getColor(getContext(), R.color.listEnabled),
                ContextCompat.getColor(getContext(), R.color.listDisabled));
        defaultListRecycler.setAdapter(defaultListAdapter);

        introTextView = layout.findViewById(R.id.SubscriberWordListsIntroTextView);

        userListRecycler = layout.findViewById(R.id.WordListsRecyclerView);
        userListLayoutManager = new LinearLayoutManager(getContext());
        userListRecycler.setLayoutManager(userListLayoutManager);
        userListAdapter = new EditWordListsAdapter(userLists, this,
                ContextCompat.getColor(getContext(), R.color.newListImage),
                ContextCompat.getColor(getContext(), R.color.listEnabled),
                ContextCompat.getColor(getContext(), R.color.listDisabled));
        userListRecycler.setAdapter(userListAdapter);

        subscribeButton = layout.findViewById(R.id.SubscribeNowButton);
        // Logs the upsell as accepted and opens SubscriptionsActivity; onResume refreshes the
        // views when the user comes back.
        subscribeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentActivity activity = requireActivity();
                AnalyticsLogger.logUpsellToSubscription("CC WordList", AnalyticsLogger.resultAccept);
                Intent intent = new Intent(activity, SubscriptionsActivity.class);
                startActivity(intent);
            }
        });

        return layout;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // Cleared so that a later dismiss does not call back into the detached host.
        this.listener = null;
    }

    /**
     * A mutable row model whose enabled flag onListToggled changes in place.
     */
    public static class WordListEntry {
        String listId;
        String title;
        boolean enabled;
        boolean isRecent;

        WordListEntry(String listId, String title, boolean enabled, boolean isRecent)
        {
            this.listId = listId;
            this.title = title;
            this.enabled = enabled;
            this.isRecent = isRecent;
        }
    }
}
