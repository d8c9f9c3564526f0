package moo.locker.database;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * Holds one DAO per table, each built from this session's own copy of the master configuration.
 */
public class DaoSession extends AbstractDaoSession {

    private final AppTableDao appTableDao;
    private final HistoryTableDao historyTableDao;
    private final LockscreenTableDao lockscreenTableDao;
    private final SearchTableDao searchTableDao;
    private final SharedTableDao sharedTableDao;

    private final DaoConfig appTableConfig;
    private final DaoConfig historyTableConfig;
    private final DaoConfig lockscreenTableConfig;
    private final DaoConfig searchTableConfig;
    private final DaoConfig sharedTableConfig;

    /**
     * The map must hold all five DAO classes. A missing entry makes map.get return null and the
     * clone call throw.
     */
    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> map) {
        super(db);
        // Cloning keeps the identity scope set up below private to this session and leaves the
        // master's config untouched.
        appTableConfig = map.get(AppTableDao.class).clone();
        appTableConfig.initIdentityScope(type);
        historyTableConfig = map.get(HistoryTableDao.class).clone();
        historyTableConfig.initIdentityScope(type);
        lockscreenTableConfig = map.get(LockscreenTableDao.class).clone();
        lockscreenTableConfig.initIdentityScope(type);
        searchTableConfig = map.get(SearchTableDao.class).clone();
        searchTableConfig.initIdentityScope(type);
        sharedTableConfig = map.get(SharedTableDao.class).clone();
        sharedTableConfig.initIdentityScope(type);
        // DAOs are built only after every config has its scope, because each DAO takes its config
        // when it is constructed.
        appTableDao = new AppTableDao(appTableConfig, this);
        historyTableDao = new HistoryTableDao(historyTableConfig, this);
        lockscreenTableDao = new LockscreenTableDao(lockscreenTableConfig, this);
        searchTableDao = new SearchTableDao(searchTableConfig, this);
        sharedTableDao = new SharedTableDao(sharedTableConfig, this);
        registerDao(AppTable.class, appTableDao);
        registerDao(HistoryTable.class, historyTableDao);
        registerDao(LockscreenTable.class, lockscreenTableDao);
        registerDao(SearchTable.class, searchTableDao);
        registerDao(SharedTable.class, sharedTableDao);
    }

    public AppTableDao getAppTableDao() {
        return appTableDao;
    }

    public HistoryTableDao getHistoryTableDao() {
        return historyTableDao;
    }

    public LockscreenTableDao getLockscreenTableDao() {
        return lockscreenTableDao;
    }

    public SearchTableDao getSearchTableDao() {
        return searchTableDao;
    }

    public SharedTableDao getSharedTableDao() {
        return sharedTableDao;
    }

}
