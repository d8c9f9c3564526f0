package moo.locker.backend;

import android.content.Context;

import java.util.List;

import moo.locker.core.AppCore;
import moo.locker.database.DaoSession;
import moo.locker.database.SearchTable;
import moo.locker.database.SharedTableDao;
import moo.locker.util.AppUtils;

/**
 * Keeps one row of settings. The read methods use the first row returned; a store built with no
 * session leaves settingsDao null.
 */
public class SharedSettingsStore {

	private final Context context;
	private SharedTableDao settingsDao;

	public SharedSettingsStore(Context context) {
		this.context = context;
		DaoSession daoSession = AppCore.getDaoSession();
		if(daoSession != null) {
			settingsDao = daoSession.getSharedTableDao();
			settingsDao.detachAll();
		}
	}

	/**
	 * Writes only when the table check gives 0. The row starts with an empty label; a non-empty
	 * label is then stored encoded through setCode. label must not be null.
	 */
	public void saveSettings(boolean active, boolean visible, boolean locked, int sortOrder, String label) {

			if (settingsDao == null || settingsDao.count() != 0L) {
				//should be empty
				return;
			}

			SearchTable settings = new SearchTable();
			settings.setActive(active);
			settings.setVisible(visible);
			settings.setLocked(locked);
			settings.setSortOrder(sortOrder);
			settings.setLabel("");

			settingsDao.insert(settings);

			if(!label.isEmpty()) {
				setCode(label);
			}

	}

	public boolean hasSettings() {
		return (settingsDao != null && settingsDao.count() > 0L);
	}

	public void setLevel(int level) {
		List<SearchTable> allSettings = settingsDao.queryBuilder().limit(1).list();
		for (SearchTable settings : allSettings) {
			settings.setSortOrder(level);
			settingsDao.update(settings);
		}
	}

	public int getLevel() {
		int sortOrder = 0;

		if(settingsDao != null) {
			List<SearchTable> allSettings = settingsDao.queryBuilder().limit(1).list();
			for (SearchTable settings : allSettings) {
				sortOrder = settings.getSortOrder();
			}
		}

		return sortOrder;
	}

	public void setCode(String code) {
		List<SearchTable> allSettings = settingsDao.queryBuilder().limit(1).list();
		for (SearchTable settings : allSettings) {
			settings.setLabel(AppUtils.encodeValue(code));
			settingsDao.update(settings);
		}

		// After the label is written, a session is opened again from the stored context and
		// settingsDao is replaced.
		DaoSession daoSession = AppCore.openDaoSession(context);
		settingsDao = daoSession.getSharedTableDao();
		settingsDao.detachAll();
	}

	public String getCode() {
		org.greenrobot.greendao.database.Database database = settingsDao.getDatabase();
		database.beginTransaction();
		String code = "";
		try {
			List<SearchTable> allSettings = settingsDao.queryBuilder().limit(1).list();
			for (SearchTable settings : allSettings) {
				 // An empty stored label leaves code as "", which is also the value returned when
				 // reading fails.
				 code = (!settings.getLabel().isEmpty()) ? AppUtils.decodeValue(settings.getLabel()) : code;
			}
			database.setTransactionSuccessful();
		} catch (Exception e) {
			return code;
		} finally {
			database.endTransaction();
		}
		return code;
	}

	public void setEnabled(boolean active) {
		List<SearchTable> allSettings = settingsDao.queryBuilder().limit(1).list();
		for (SearchTable settings : allSettings) {
			settings.setActive(active);
			settingsDao.update(settings);
		}
	}

	public boolean isEnabled() {
		for (SearchTable settings : settingsDao.queryBuilder().limit(1).list()) {
			return settings.isActive();
		}
		// With no rows, isEnabled gives false while isHidden and isNotified give true.
		return false;
	}

	public void setHidden(boolean visible) {
		List<SearchTable> allSettings = settingsDao.queryBuilder().limit(1).list();
		for (SearchTable settings : allSettings) {
			settings.setVisible(visible);
			settingsDao.update(settings);
		}
	}

	public boolean isHidden() {
		for (SearchTable settings : settingsDao.queryBuilder().limit(1).list()) {
			return settings.isVisible();
		}
		return true;
	}

	public void setNotified(boolean locked) {
		List<SearchTable> allSettings = settingsDao.queryBuilder().limit(1).list();
		for (SearchTable settings : allSettings) {
			settings.setLocked(locked);
			settingsDao.update(settings);
		}
	}

	public boolean isNotified() {
		for (SearchTable settings : settingsDao.queryBuilder().limit(1).list()) {
			return settings.isLocked();
		}
		return true;
	}
}
