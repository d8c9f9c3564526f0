package moo.locker.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.database.StandardDatabase;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

/**
 * Schema entry point at version 3. The same number is passed to the open helper and to the
 * superclass, and both must change together when the schema changes.
 */
public class DaoMaster extends AbstractDaoMaster {

    /**
     * Creates the five tables in a fixed order. With ifNotExists false, a table that already
     * exists makes its create statement fail.
     */
    public static void createAllTables(Database db, boolean ifNotExists) {
        AppTableDao.createTable(db, ifNotExists);
        HistoryTableDao.createTable(db, ifNotExists);
        LockscreenTableDao.createTable(db, ifNotExists);
        SearchTableDao.createTable(db, ifNotExists);
        SharedTableDao.createTable(db, ifNotExists);
    }

    /**
     * With ifExists true this also runs on a database where some tables were never created.
     */
    public static void dropAllTables(Database db, boolean ifExists) {
        AppTableDao.dropTable(db, ifExists);
        HistoryTableDao.dropTable(db, ifExists);
        LockscreenTableDao.dropTable(db, ifExists);
        SearchTableDao.dropTable(db, ifExists);
        SharedTableDao.dropTable(db, ifExists);
    }

    /**
     * Opening a database stored with a lower version than 3 leads to onUpgrade.
     */
    public static abstract class SchemaOpenHelper extends DatabaseOpenHelper {
        public SchemaOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, 3);
        }

        @Override
        public void onCreate(Database db) {
            Log.i("greenDAO", "Creating tables for schema version 3");
            // Runs only for a fresh database, so the plain create without an existence check is
            // enough.
            createAllTables(db, false);
        }
    }

    public static class DevOpenHelper extends SchemaOpenHelper {
        public DevOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(Database db, int oldVersion, int newVersion) {
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            // Every upgrade discards all stored rows and recreates empty tables. No data is
            // carried between versions.
            dropAllTables(db, true);
            onCreate(db);
        }
    }

    public DaoMaster(SQLiteDatabase db) {
        this(new StandardDatabase(db));
    }

    public DaoMaster(Database db) {
        super(db, 3);
        registerDaoClass(AppTableDao.class);
        registerDaoClass(HistoryTableDao.class);
        registerDaoClass(LockscreenTableDao.class);
        registerDaoClass(SearchTableDao.class);
        registerDaoClass(SharedTableDao.class);
    }

    /**
     * Each session gets its own identity scope, so cached entity instances are not shared between
     * sessions.
     */
    public DaoSession newSession() {
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }

}
