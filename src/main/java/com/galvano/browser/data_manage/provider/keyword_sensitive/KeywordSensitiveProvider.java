/*
 * Keeps a SQLite table of lowercased sensitive words and answers membership lookups against it. A
 * data update (verifyFile or startUpdate) reads a JSON file and takes its "words" array. In one
 * transaction it drops and recreates the table and inserts every word, so any empty word or failed
 * insert rolls the whole batch back. Lookups lowercase the query with Locale.US, so they match
 * stored rows regardless of ASCII case. Schema creation, upgrade and downgrade all rebuild an
 * empty table, so stored words do not survive a schema version change.
 */
package com.galvano.browser.data_manage.provider.keyword_sensitive;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.galvano.browser.data_manage.manager.IDataEvent;
import com.galvano.browser.data_manage.manager.IDataUpdateComplete;
import com.galvano.browser.data_manage.manager.IGetDateEvent;
import com.galvano.browser.data_manage.manager.IGetIDataBackend;
import com.galvano.browser.data_manage.manager.ThreadedDataManager;
import com.galvano.browser.data_manage.manager.db_manager.DbBackendBase;
import com.galvano.browser.data_manage.manager.db_manager.IDataDbBackend;
import com.galvano.browser.task.TaskExecutor;
import com.galvano.browser.utils.CloseUtils;
import com.galvano.browser.utils.ColorUtil;
import com.galvano.browser.utils.Logger;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KeywordSensitiveProvider extends ThreadedDataManager implements 
        IGetDateEvent,  IGetIDataBackend {

    /**
     * Package-private so ContainsWordTask and the event handler reach the helper directly.
     */
    SensitiveWordDbHelper dbHelper;
    SensitiveWordDataEvent eventHandler;

    public KeywordSensitiveProvider() {
        eventHandler = new SensitiveWordDataEvent();
        dbHelper = new SensitiveWordDbHelper();
    }
    
    public IDataDbBackend getDbBackend() {
        return dbHelper;
    }

    public IDataEvent getDataEvent() {
        return eventHandler;
    }

    /**
     * Database backend for the single sensitive_words table; its public methods assert they run on
     * TaskExecutor handler thread 2.
     */
    class SensitiveWordDbHelper extends DbBackendBase<Object> {

        private SensitiveWordDbHelper() { 
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            rebuildTables(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int previousVersion, int newVersion) {
            Logger.info("KeywordSensitiveProvider", "onUpgrade , old ver : " + previousVersion + ", new ver : " + newVersion);
            // Upgrading reuses onCreate, which drops and recreates the table, so existing words
            // are discarded until the next data update.
            onCreate(db);
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Logger.warn("KeywordSensitiveProvider", "onDowngrade , clean db, old ver : " + oldVersion + ", new ver : " + newVersion);
            rebuildTables(db);
        }

        /**
         * Returns false for a null or empty word and also when the lookup throws, so false can
         * mean either "not present" or "lookup failed".
         */
        public boolean containsWord(String word) {
            assertHandlerThread();
            if (TextUtils.isEmpty(word)) {
                return false;
            }
            boolean result = false;
            try { 
                SQLiteDatabase writableDatabase = readableDatabase();
                // Lowercased the same way insertWords stores words, e.g. "Foo" is looked up as
                // "foo".
                result = existsWord(writableDatabase, word.toLowerCase(Locale.US));
            } catch (Exception e) {
                e.printStackTrace();
                Logger.error("KeywordSensitiveProvider", e.toString());
                logError("sensitive_words", e);
            }
            return result;
        }

        /**
         * Replaces the entire table rather than appending, and returns true only when every entry
         * was inserted. A null or empty array returns false and leaves the table untouched.
         */
        public boolean insertWords(JSONArray words) {
            assertHandlerThread();
            if (null == words || words.length() == 0) {
                return false;
            }

            SQLiteDatabase writableDatabase = null;
            try {
                writableDatabase = writableDatabase();
                // The transaction makes drop, recreate and inserts atomic: if any step throws,
                // endTransaction runs without setTransactionSuccessful and the previous table is
                // restored.
                writableDatabase.beginTransaction();
                //first : rebuild table for sensitive words
                createTables(writableDatabase);
                //then : insert
                for (int i = 0; i < words.length(); i++) {
                    String word = words.getString(i);
                    if (TextUtils.isEmpty(word)) {
                        // One empty entry aborts the whole batch, e.g. ["a", "", "b"] keeps the
                        // old word list.
                        throw new IllegalStateException("invalid word");
                    }
                    ContentValues cv = new ContentValues();
                    cv.put("word", word.toLowerCase(Locale.US));
                    if (!insertWord(writableDatabase, cv)) {
                        throw new IllegalStateException("cant insert word");
                    }
                }
                // Reached only after every word went in; the commit itself happens in
                // endTransaction in the finally block.
                writableDatabase.setTransactionSuccessful();
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                Logger.error("KeywordSensitiveProvider", e.toString());
                logError("sensitive_words", e);
            } finally {
                // Guards against writableDatabase() having thrown before the handle was assigned.
                if (null != writableDatabase) {
                    writableDatabase.endTransaction();
                }
            }
            return false;
        }

        private boolean insertWord(SQLiteDatabase writableDatabase, ContentValues cv) {
            // SQLite insert returns the new row id or -1 on error, so any non-negative id counts
            // as success.
            return writableDatabase.insert("sensitive_words", null, cv) >= 0;
        }

        private boolean existsWord(SQLiteDatabase writableDatabase, String word) {
            assertHandlerThread();
            boolean result = false;
            Cursor cursor = null;
            try {
                // Selects only _id on the indexed word column, since only whether a row exists
                // matters.
                cursor = writableDatabase.query("sensitive_words", new String[]{"_id"}, "word = ?", new String[]{word}, null, null, null);
                while (cursor.moveToNext()) {
                    // The first row found is enough; the loop never reads a second row.
                    result = true;
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
                Logger.error("KeywordSensitiveProvider", e.toString());
                logError("sensitive_words", e);
            } finally {
                CloseUtils.close(cursor);
            }
            return result;
        }

        /**
         * Wraps createTables in its own transaction and swallows errors after logging, so
         * onCreate, onUpgrade and onDowngrade do not throw.
         */
        private void rebuildTables(SQLiteDatabase writableDatabase) {
            try{
                writableDatabase.beginTransaction();
                createTables(writableDatabase);
                writableDatabase.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
                Logger.error("KeywordSensitiveProvider", e.toString());
                logError("sensitive_words", e);
            } finally {
                if (null != writableDatabase) {
                    writableDatabase.endTransaction();
                }
            }


        }

        // Drops the word table and its index, then creates them empty.
        private void createTables(SQLiteDatabase writableDatabase) {
            String indexName = "index_word_of_sensitive_words";
            String tableIdColName = "_id";
            String tableName = "sensitive_words";
            String wordColumnName = "word";
            writableDatabase.execSQL("DROP INDEX IF EXISTS " + indexName);
            writableDatabase.execSQL("DROP TABLE IF EXISTS " + tableName);
            // The word column has no uniqueness constraint, so a word repeated in the input is
            // stored twice; lookups still just report presence.
            writableDatabase.execSQL(String.format(Locale.US, "CREATE TABLE %s (%s INTEGER PRIMARY KEY AUTOINCREMENT, %s TEXT);", tableName, tableIdColName, wordColumnName));
            // Index on word backs the equality query in existsWord.
            writableDatabase.execSQL("CREATE INDEX IF NOT EXISTS " + indexName + " ON " + tableName + " (" + wordColumnName + ")");
        }


    }

    /**
     * verifyFile and startUpdate both parse and apply the file, so verifying a file already
     * replaces the stored words.
     */
    private class SensitiveWordDataEvent implements IDataEvent {
        @Override
        public boolean verifyFile(String filePath) {
            return parseAndApply(filePath);
        }

        @Override
        public void startUpdate(String filePath, IDataUpdateComplete dataUpdateComplete) {
            if (null != dataUpdateComplete) {
                // The result is reported under this provider's data type, 5.
                dataUpdateComplete.onUpdateComplete(getDataType(),
                        parseAndApply(filePath));
            } else {
                parseAndApply(filePath);
            }
        }

        /**
         * Returns false for a null path, an empty or unreadable file, or malformed JSON. Otherwise
         * it returns whatever insertWords returns.
         */
        private boolean parseAndApply(String filePath) {
            if (null == filePath) {
                return false;
            }
            String s = ColorUtil.readFileAsString(filePath);
            if (null == s || s.length() == 0) {
                return false;
            }

            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(s);
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }
            if(null == jsonObject) {
                return false;
            }
            // optJSONArray gives null when "words" is missing or not an array, and insertWords
            // then returns false.
            JSONArray wordArray = jsonObject.optJSONArray("words");
            return applyWords(wordArray);
        }

        private boolean applyWords(JSONArray words) {
            return dbHelper.insertWords(words);
        }

        @Override
        public void load() {

        }

        @Override
        public boolean isReady() {
            // Always ready, since lookups go straight to the database.
            return true;
        }

        @Override
        public void onCleared() {
        }

        @Override
        public int getDataType() { 
            return 5;
        }
    }

    public interface IsSensitiveWordCallback {
        void onResult(boolean isSensitive);
    }

    @Override
    protected void assertHandlerThread() {
        // Checked only when JVM assertions are enabled; otherwise this is a no-op.
        assert getHandlerThreadId() == Thread.currentThread().getId();
    }

    public static long getHandlerThreadId() {
        // Id of the thread behind TaskExecutor handler thread 2; ContainsWordTask has to run there
        // for the helper's assertions to hold.
        return TaskExecutor.getHandlerThread(2).getLooper().getThread().getId();
    }
}
