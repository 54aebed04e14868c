/*
 * Edits the words of one list stored as rows in the SQLite table cc_wordlist, selected by the list
 * id passed in the intent. onCreate loads the rows in _id order into the words list, hands that
 * list to the RecyclerView adapter, and wires two edits. The add button opens
 * AddWordDialogFragment, whose callback inserts a row and appends it, and a right swipe deletes
 * the row at that position. Each edit changes the database first, then the list, then notifies the
 * adapter, so list index, adapter position and row stay aligned.
 */
package com.cyronia.amblyopia.characterchart;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.cyronia.amblyopia.R;

import util.Assertions;
import logging.AnalyticsLogger;
import database.WordDbHelper;

import java.util.ArrayList;

public class CCWordListEditActivity
        extends AppCompatActivity
        implements AddWordDialogFragment.AddWordDialogListener {

    /**
     * Pairs the displayed text with its row _id, which deleteWord uses to delete exactly that row.
     */
    public static class WordItem{
        String word;
        long id;
        WordItem(String word, long id){
            this.word = word;
            this.id = id;
        }
    }

    private String listId;
    private String listName; //used for the title and for logging

    ArrayList<WordItem> words = new ArrayList<>();
    private RecyclerView.LayoutManager layoutManager;
    private WordListAdapter wordsAdapter;

    RecyclerView wordsRecyclerView;
    WordDbHelper dbHelper;
    ItemTouchHelper touchHelper;

    private void loadWords(){
        String whereClause = "listId = ?";
        String[] whereArgs = {String.valueOf(listId)};
        // dbHelper is assigned here and reused by deleteWord and onWordAdded, so loadWords must
        // run before either can be triggered, as it does in onCreate.
        dbHelper = WordDbHelper.getInstance(this);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        String [] projection = {
                "word",
                "_id"
        };

        Cursor wordCursor = db.query("cc_wordlist", projection, whereClause, whereArgs,
                null, null, "_id ASC");

        // moveToFirst returns false on an empty result, so a list with no words leaves words empty
        // without entering the loop.
        for(boolean moreRows = wordCursor.moveToFirst(); moreRows; moreRows = wordCursor.moveToNext()){
            String word = wordCursor.getString(wordCursor.getColumnIndexOrThrow("word"));
            int id = wordCursor.getInt(wordCursor.getColumnIndexOrThrow("_id"));
            words.add(new WordItem(word, id));
        }

        wordCursor.close();
    }


    private void deleteWord(int index){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        // Deletes by the item's own _id rather than by position; the assertion expects exactly one
        // matching row.
        int deletedRows = db.delete("cc_wordlist",  "_id=" + words.get(index).id, null);
        Assertions.assertTrue(deletedRows == 1);
        db.setTransactionSuccessful();
        // Because setTransactionSuccessful was called, endTransaction commits the delete.
        db.endTransaction();

        // The in-memory item is removed only after its row is gone, at the same index the swipe
        // reported.
        WordItem removedItem = words.remove(index);
        wordsAdapter.removeItem(index);
        AnalyticsLogger.logCcRemoveWord(listName, removedItem.word);
    }

    private void showAddWordDialog() {
        // Instantiate an AddWordDialogFragment and show it
        DialogFragment dialog = new AddWordDialogFragment();
        dialog.show(getSupportFragmentManager(), "AddWordDialogFragment");
    }

    @Override
    public void onWordAdded(DialogFragment dialog, CharSequence word) {
        // Input is trimmed and upper-cased before storing, so "  cat " is saved and shown as
        // "CAT"; text that is empty after trimming is dropped with nothing written.
        String wordValue = word.toString().trim().toUpperCase();
        if(wordValue.length() == 0){
            //do nothing, don't add empty words
        }else {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.beginTransaction();
            ContentValues values = new ContentValues();
            values.put("listId", listId);
            values.put("word", wordValue);
            // insert returns the new row id, kept in the WordItem so the word can be deleted
            // later.
            long id = db.insert("cc_wordlist", "null", values);
            db.setTransactionSuccessful();
            db.endTransaction();

            words.add(new WordItem(wordValue, id));
            // The new item is appended, so its adapter position is the last index.
            wordsAdapter.insertItem(words.size() - 1);
            AnalyticsLogger.logCcAddWord(listName, wordValue);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cc_word_list_edit);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The ten-word limit is checked when the button is pressed, before the dialog
                // opens; at ten words a toast showing the limit appears instead.
                int max = 10;
                if(words.size() < max){
                    showAddWordDialog();
                } else{
                    String msg = String.format(
                            getString(R.string.character_chart_toast_word_limit),
                            max);
                    Toast.makeText(CCWordListEditActivity.this,
                            msg,
                            Toast.LENGTH_LONG).show();
                }
            }
        });

        //Set list id received from previous activity (if exists):
        listId = getIntent().getStringExtra("ListId");
        // Without a name the activity keeps its default title; the name is also passed to the add
        // and remove log calls.
        listName = getIntent().getStringExtra("ListName");
        if(listName != null){
            setTitle(listName);
        }
        loadWords();


        wordsRecyclerView = findViewById(R.id.WordsRecyclerView);
        wordsRecyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        wordsRecyclerView.setLayoutManager(layoutManager);
        wordsAdapter = new WordListAdapter(words);
        wordsRecyclerView.setAdapter(wordsAdapter);

        // swiping a word away deletes it
        touchHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.RIGHT) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // Returning false refuses every move; no drag directions are set in the callback
                // anyway.
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                // deleteWord treats this adapter position as an index into words, which the
                // adapter was built from.
                deleteWord(viewHolder.getBindingAdapterPosition());
            }
        });

        // Rows can only be swiped right, and they cannot be dragged.
        touchHelper.attachToRecyclerView(wordsRecyclerView);
    }
}
