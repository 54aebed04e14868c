package database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The letter chart's word lists: cc_wordlist holds the words, cc_wordlistname one row per list
 * (active flag, first seen). Only the tables are created here; CCActivity seeds the rows.
 */
public class WordDbHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "cc_words.db";
    private static final int DATABASE_VERSION = 1;

    private static WordDbHelper instance;

    public static synchronized WordDbHelper getInstance(Context context) {
        if (instance == null) {
            instance = new WordDbHelper(context.getApplicationContext());
        }
        return instance;
    }

    private WordDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE cc_wordlist (_id INTEGER PRIMARY KEY AUTOINCREMENT, listId TEXT, word TEXT NOT NULL)");
        db.execSQL("CREATE TABLE cc_wordlistname (_id INTEGER PRIMARY KEY AUTOINCREMENT, listId TEXT NOT NULL UNIQUE, "
                + "active INTEGER NOT NULL DEFAULT 0, firstSeenMSSinceEpoch INTEGER NOT NULL DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
