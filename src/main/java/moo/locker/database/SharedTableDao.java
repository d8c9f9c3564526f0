package moo.locker.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;

/**
 * DAO for table "SHARED_TABLE".
 */
public class SharedTableDao extends AbstractDao<SharedTable, Long> {

    public static final String TABLENAME = "SHARED_TABLE";

    /**
     * Properties of entity SharedTable.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Active = new Property(1, boolean.class, "active", false, "ACTIVE");
        public final static Property Visible = new Property(2, boolean.class, "visible", false, "VISIBLE");
        public final static Property Locked = new Property(3, boolean.class, "locked", false, "LOCKED");
        public final static Property SortOrder = new Property(4, int.class, "sortOrder", false, "SORT_ORDER");
        public final static Property Label = new Property(5, String.class, "label", false, "LABEL");
    }


    public SharedTableDao(DaoConfig config) {
        super(config);
    }

    public SharedTableDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"SHARED_TABLE\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"ACTIVE\" INTEGER NOT NULL ," + // 1: active
                "\"VISIBLE\" INTEGER NOT NULL ," + // 2: visible
                "\"LOCKED\" INTEGER NOT NULL ," + // 3: locked
                "\"SORT_ORDER\" INTEGER NOT NULL ," + // 4: sortOrder
                "\"LABEL\" TEXT);"); // 5: label
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"SHARED_TABLE\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, SharedTable entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.isActive() ? 1L: 0L);
        stmt.bindLong(3, entity.isVisible() ? 1L: 0L);
        stmt.bindLong(4, entity.isLocked() ? 1L: 0L);
        stmt.bindLong(5, entity.getSortOrder());

        String label = entity.getLabel();
        if (label != null) {
            stmt.bindString(6, label);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, SharedTable entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.isActive() ? 1L: 0L);
        stmt.bindLong(3, entity.isVisible() ? 1L: 0L);
        stmt.bindLong(4, entity.isLocked() ? 1L: 0L);
        stmt.bindLong(5, entity.getSortOrder());

        String label = entity.getLabel();
        if (label != null) {
            stmt.bindString(6, label);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public SharedTable readEntity(Cursor cursor, int offset) {
        SharedTable entity = new SharedTable( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getShort(offset + 1) != 0, // active
            cursor.getShort(offset + 2) != 0, // visible
            cursor.getShort(offset + 3) != 0, // locked
            cursor.getInt(offset + 4), // sortOrder
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5) // label
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, SharedTable entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setActive(cursor.getShort(offset + 1) != 0);
        entity.setVisible(cursor.getShort(offset + 2) != 0);
        entity.setLocked(cursor.getShort(offset + 3) != 0);
        entity.setSortOrder(cursor.getInt(offset + 4));
        entity.setLabel(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
    }

    @Override
    protected final Long updateKeyAfterInsert(SharedTable entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(SharedTable entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(SharedTable entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
