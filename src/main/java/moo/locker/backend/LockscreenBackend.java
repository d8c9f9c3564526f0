/*
 * Keeps a greenDAO table of lockscreen entries keyed by package name (the title column), each with
 * pinned and hidden flags and an integer position, and picks which entry is current. setPriority
 * registers this app's row. verifyOpenLockscreen picks a candidate row and marks it hidden when it
 * belongs to this app. rotateActiveItem moves the hidden flag on to the next pinned row, and
 * disableInvalidItems unpins uninstalled packages before rotating. Every public method returns
 * early when dao is null, and writes run inside database transactions that roll back when an
 * exception is caught.
 */
package moo.locker.backend;

import android.content.Context;

import java.util.List;

import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.query.Query;

import moo.locker.core.AppCore;
import moo.locker.core.Logger;
import moo.locker.database.DaoSession;
import moo.locker.database.LockscreenTable;
import moo.locker.database.LockscreenTableDao;
import moo.locker.receiver.LockscreenReceiver;
import moo.locker.util.AppUtils;
import moo.locker.util.PrefsStore;

public class LockscreenBackend {
    private LockscreenTableDao dao;
    /**
     * Built on the first rotateActiveItem call and reused afterwards, so the allow_permission
     * choice made then holds for the life of this instance.
     */
    private Query<LockscreenTable> query;
    private PrefsStore prefs;

    /**
     * Opens the DAO session from the given context; detachAll clears the DAO's identity cache so
     * later queries read current rows instead of entities loaded earlier.
     */
    public LockscreenBackend(Context context) {
      DaoSession daoSession = AppCore.openDaoSession(context);
      if (daoSession != null){
        dao = daoSession.getLockscreenTableDao();
        dao.detachAll();
      }
    }
    /**
     * Uses the session AppCore already holds; if there is none, dao stays null and the instance
     * does nothing.
     */
    public LockscreenBackend() {
       DaoSession daoSession = AppCore.getDaoSession();
       if (daoSession != null){
         dao = daoSession.getLockscreenTableDao();
         dao.detachAll();
       }
    }

    public   void setPriority(int priority,Context context){
        if (dao == null) return;
        // Looks up this app's own row by package name; limit(1) means at most one row is updated
        // below.
        List<LockscreenTable> myListTemp  = dao
                .queryBuilder()
                .where(LockscreenTableDao.Properties.Title.eq(AppUtils.getPackageName(context)))
                .orderDesc(LockscreenTableDao.Properties.Position)
                .limit(1)
                .list();

        // First registration inserts a pinned, not hidden row at the given position and returns
        // without dumping.
        if (myListTemp.size() == 0){
            LockscreenTable lockscreenTable = new LockscreenTable();
            lockscreenTable.setTitle(AppUtils.getPackageName(context));
            lockscreenTable.setPinned(true);
            lockscreenTable.setHidden(false);
            lockscreenTable.setPosition(priority);
            dao.insert(lockscreenTable);
            return;
        }

        Database db = dao.getDatabase();
        db.beginTransaction();
        try {
                for(LockscreenTable lockscreenTable : myListTemp) {
                    // The row is pinned and repositioned only when a notice response is cached in
                    // prefs; otherwise the transaction commits with no change.
                    if (NoticeBackend.getCachedResponse() == null) {

                    } else {
                        lockscreenTable.setPinned(true);
                        lockscreenTable.setPosition(priority);
                        dao.update(lockscreenTable);
                    }
                }
                db.setTransactionSuccessful();
            } catch (Exception stop) {

            } finally {
                // Ending without setTransactionSuccessful, as happens after a caught exception,
                // rolls the update back.
                db.endTransaction();
            }

          dumpItems();

          return;
    }

  public void disableInvalidItems(Context ctx) {
    if (dao == null) {
      return;
    }
    // Takes at most one row, the pinned and hidden one with the highest position, so only the
    // current entry is checked per call.
    List<LockscreenTable> list = dao
        .queryBuilder()
        .where(LockscreenTableDao.Properties.Pinned.eq(true),
            LockscreenTableDao.Properties.Hidden.eq(true))
        .orderDesc(LockscreenTableDao.Properties.Position)
        .limit(1)
        .list();
    for (LockscreenTable item : list) {
      // The title holds a package name; if that package is not installed, the row is unpinned, the
      // hidden flag moves to the next pinned row, and the receiver is asked to start the
      // lockscreen using the application context.
      if (!AppUtils.isPackageInstalled(item.getTitle())) {
        setDisplayForPackage(item.getTitle(), false);
        rotateActiveItem(ctx);
          LockscreenReceiver.startLockscreenIfAllowed(AppCore.getContext());
      }
    }
  }

  // Clears the hidden flag on every item and sets it on the item after the one that had it.
  public void rotateActiveItem(Context ctx) {
    if (dao == null) {
      return;
    }

    if (query == null) {
      if (prefs == null) {
        prefs = new PrefsStore(ctx);
      }
      // With allow_permission set, the query targets pinned rows at position 1, then position 0,
      // keeping the first one that returns rows; if neither does, the position 0 query is kept.
      // Without it, the query covers all pinned rows in descending position order.
      if (prefs.getBoolean("allow_permission", false)) {
        for (int priority = 1; priority >= 0; priority--) {
          query = dao
              .queryBuilder()
              .where(LockscreenTableDao.Properties.Pinned.eq(true),
                  LockscreenTableDao.Properties.Position.eq(priority))
              .build();
          List<LockscreenTable> list = query.list();
          if (list.size() > 0) {
            break;
          }
        }
      } else {
        query = dao
            .queryBuilder()
            .where(LockscreenTableDao.Properties.Pinned.eq(true))
            .orderDesc(LockscreenTableDao.Properties.Position)
            .build();
      }
    }

    // forCurrentThread gives a query instance usable on the calling thread, since the cached query
    // may have been built on another thread.
    List<LockscreenTable> myListTemp = query.forCurrentThread().list();
    LockscreenTable nextItem = null;
    Database db = dao.getDatabase();
    db.beginTransaction();
    try {
      for (int i = 0; i < myListTemp.size(); i++) {
        LockscreenTable lockscreenTable = myListTemp.get(i);
        // Example: for rows A, B, C with B hidden, nextItem is C. With C hidden, get(3) throws,
        // nextItem stays null, and the fallback to A below applies.
        if (lockscreenTable.isHidden()) {
          try {
            nextItem = myListTemp.get(i + 1);
          } catch (IndexOutOfBoundsException e) {

          }
        }
        lockscreenTable.setHidden(false);
        dao.update(lockscreenTable);
      }

      // This also covers the case where no row was hidden. An empty list makes get(0) throw, and
      // the outer catch turns that into a return without committing.
      if (nextItem == null) {
        nextItem = myListTemp.get(0);
      }
      Logger.debug("nextItem:" + nextItem.getTitle());
      nextItem.setHidden(true);
      dao.update(nextItem);
      db.setTransactionSuccessful();
    } catch (Exception e) {
      return;
    } finally {
      db.endTransaction();
    }
  }

    /**
     * Returns an empty string unless debug is on; otherwise it returns one line per row, highest
     * position first, labelling pinned as active and hidden as display, and logs each line too.
     */
    public String dumpItems() {
        if (dao == null || !AppCore.DEBUG) return "";
        List<LockscreenTable> myListTemp = dao
                .queryBuilder()
                .orderDesc(LockscreenTableDao.Properties.Position)
                .list();

        StringBuilder stringBuilder =   new StringBuilder();

        for(LockscreenTable lockscreenTable   : myListTemp){
            stringBuilder.append("item:"+lockscreenTable.getTitle()+",active:"+lockscreenTable.isPinned()+", display:"+lockscreenTable.isHidden()+" ,priority:"+lockscreenTable.getPosition()+"\n");
           Logger.debug("item:"+lockscreenTable.getTitle()+",active:"+lockscreenTable.isPinned()+", display:"+lockscreenTable.isHidden()+" ,priority:"+lockscreenTable.getPosition());
        }

      return stringBuilder.toString();
    }

    /**
     * Sets only the pinned flag, on at most one row whose title equals packageName; if no row
     * matches, nothing changes.
     */
    public void setDisplayForPackage(String packageName,boolean pinned){
      if (dao == null)  return;
        List<LockscreenTable> myListTemp  = dao
                .queryBuilder()
                .where(LockscreenTableDao.Properties.Title.eq(packageName))
                .limit(1)
                .list();
        for(LockscreenTable lockscreenTable : myListTemp) {
            lockscreenTable.setPinned(pinned);
            saveItem(lockscreenTable);
        }
    }

    public   boolean verifyOpenLockscreen(Context context){

        if (dao == null) {
          dumpItems();
          return false;
        }else{
            // Takes the DAO from the shared session and detaches cached entities so the queries
            // below see current rows.
            dao = AppCore.getDaoSession().getLockscreenTableDao();
          dao.detachAll();
          List<LockscreenTable> lockscreenList   = null;
          if (prefs == null) {
            prefs = new PrefsStore(context);
          }
          // Position 1 is searched before position 0, and at each position a pinned hidden row is
          // preferred over any pinned row. Example: a pinned unhidden row at 1 and a pinned hidden
          // row at 0 yield the row at 1.
          if (prefs.getBoolean("allow_permission", false)) {
            for (int priority = 1; priority >= 0; priority--) {
                lockscreenList = dao
                    .queryBuilder()
                    .where(LockscreenTableDao.Properties.Pinned.eq(true),
                        LockscreenTableDao.Properties.Hidden.eq(true),
                        LockscreenTableDao.Properties.Position.eq
                            (priority))
                    .limit(1)
                    .list();
              if (lockscreenList.size() > 0) {
                break;
              }

                lockscreenList = dao
                    .queryBuilder()
                    .where(LockscreenTableDao.Properties.Pinned.eq(true),
                        LockscreenTableDao.Properties.Position.eq
                            (priority))
                    .limit(1)
                    .list();
              if (lockscreenList.size() > 0) {
                break;
              }
            }
          } else {
              lockscreenList = dao
                  .queryBuilder()
                  .where(LockscreenTableDao.Properties.Pinned.eq(true),
                      LockscreenTableDao.Properties.Hidden.eq(true))
                  .orderDesc(LockscreenTableDao.Properties.Position)
                  .limit(1)
                  .list();
          }

            Logger.info("item:lockscreenList.size():"+ lockscreenList.size());
          // When nothing matched, falls back to the pinned row with the highest position, ignoring
          // the hidden flag.
          if (lockscreenList.size() == 0) {
            lockscreenList = dao.queryBuilder().where(LockscreenTableDao.Properties.Pinned.eq(true)).orderDesc(LockscreenTableDao.Properties.Position)
                .limit(1)
                .list();
          }

          for(LockscreenTable lockscreenTable : lockscreenList) {
                 // Only a candidate belonging to this app is marked hidden and saved, and then
                 // true is returned; any other candidate leaves the table unchanged and gives
                 // false.
                 if (lockscreenTable.getTitle().equals(AppUtils.getPackageName(context))){
                     Logger.info("item:verifyOpenLockscreen:" + lockscreenTable.getTitle());
                     lockscreenTable.setHidden(true);
                     saveItem(lockscreenTable);
                     dumpItems();
                     return  true;
                 }
            }
        }


       dumpItems();
       return false;
    }



    /**
     * Updates one row in its own transaction. An exception is caught, so the transaction ends
     * unmarked and the change rolls back with nothing reported to the caller, which must already
     * have checked that dao is not null.
     */
    private void saveItem(LockscreenTable it) {

        Database db = dao.getDatabase();

      db.beginTransaction();

        try {
            dao.update(it);
            db.setTransactionSuccessful();
        } catch(Exception stop) {

        } finally {
          db.endTransaction();
        }

    }
}
