package moo.locker.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;

/**
 * DAO for table "LOCKSCREEN_TABLE".
 */
public class LockscreenTableDao extends AbstractDao<LockscreenTable, Long> {

    public static final String TABLENAME = "LOCKSCREEN_TABLE";

    /**
     * Properties of entity LockscreenTable.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Title = new Property(1, String.class, "title", false, "TITLE");
        public final static Property Hidden = new Property(2, boolean.class, "hidden", false, "HIDDEN");
        public final static Property Pinned = new Property(3, boolean.class, "pinned", false, "PINNED");
        public final static Property Position = new Property(4, int.class, "position", false, "POSITION");
    }


    public LockscreenTableDao(DaoConfig config) {
        super(config);
    }

    public LockscreenTableDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"LOCKSCREEN_TABLE\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"TITLE\" TEXT," + // 1: title
                "\"HIDDEN\" INTEGER NOT NULL ," + // 2: hidden
                "\"PINNED\" INTEGER NOT NULL ," + // 3: pinned
                "\"POSITION\" INTEGER NOT NULL );"); // 4: position
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"LOCKSCREEN_TABLE\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, LockscreenTable entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(2, title);
        }
        stmt.bindLong(3, entity.isHidden() ? 1L: 0L);
        stmt.bindLong(4, entity.isPinned() ? 1L: 0L);
        stmt.bindLong(5, entity.getPosition());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, LockscreenTable entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(2, title);
        }
        stmt.bindLong(3, entity.isHidden() ? 1L: 0L);
        stmt.bindLong(4, entity.isPinned() ? 1L: 0L);
        stmt.bindLong(5, entity.getPosition());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public LockscreenTable readEntity(Cursor cursor, int offset) {
        LockscreenTable entity = new LockscreenTable( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // title
            cursor.getShort(offset + 2) != 0, // hidden
            cursor.getShort(offset + 3) != 0, // pinned
            cursor.getInt(offset + 4) // position
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, LockscreenTable entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setTitle(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setHidden(cursor.getShort(offset + 2) != 0);
        entity.setPinned(cursor.getShort(offset + 3) != 0);
        entity.setPosition(cursor.getInt(offset + 4));
    }

    @Override
    protected final Long updateKeyAfterInsert(LockscreenTable entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(LockscreenTable entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(LockscreenTable entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
