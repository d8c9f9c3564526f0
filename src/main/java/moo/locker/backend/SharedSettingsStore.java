/*
 * Stores shared settings in a single-row table: an active flag, a visible flag, a locked flag, an
 * int sort order and an encoded label. saveSettings creates the row only when the table is empty,
 * and every other method reads or updates the first row returned by a limit-1 query. Setters do
 * nothing when no row exists. Getters then return fixed defaults: 0, false, true, true or an empty
 * code.
 */
package moo.locker.backend;

import android.content.Context;

import java.util.List;

import moo.locker.core.AppCore;
import moo.locker.database.DaoSession;
import moo.locker.database.SharedTable;
import moo.locker.database.SharedTableDao;
import moo.locker.util.AppUtils;

public class SharedSettingsStore {

	private final Context context;
	private SharedTableDao settingsDao;

	public SharedSettingsStore(Context context) {
		this.context = context;
		DaoSession daoSession = AppCore.getDaoSession();
		if(daoSession != null) {
			settingsDao = daoSession.getSharedTableDao();
			// Clears the DAO's cached entities so that the queries below load rows fresh from the
			// database.
			settingsDao.detachAll();
		}
	}

	public void saveSettings(boolean active, boolean visible, boolean locked, int sortOrder, String label) {

			if (settingsDao == null || settingsDao.count() != 0L) {
				//should be empty
				return;
			}

			SharedTable settings = new SharedTable();
			settings.setActive(active);
			settings.setVisible(visible);
			settings.setLocked(locked);
			settings.setSortOrder(sortOrder);
			// The label column starts blank and is filled through setCode, so the stored value
			// always passes through AppUtils.encodeValue.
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
		List<SharedTable> allSettings = settingsDao.queryBuilder().limit(1).list();
		for (SharedTable settings : allSettings) {
			settings.setSortOrder(level);
			settingsDao.update(settings);
		}
	}

	/**
	 * Returns 0 when there is no DAO or no row.
	 */
	public int getLevel() {
		int sortOrder = 0;

		if(settingsDao != null) {
			List<SharedTable> allSettings = settingsDao.queryBuilder().limit(1).list();
			for (SharedTable settings : allSettings) {
				sortOrder = settings.getSortOrder();
			}
		}

		return sortOrder;
	}

	/**
	 * Stores the encoded code in the first row, then reopens the session and clears the cached
	 * entities, so later reads use the new DAO.
	 */
	public void setCode(String code) {
		List<SharedTable> allSettings = settingsDao.queryBuilder().limit(1).list();
		for (SharedTable settings : allSettings) {
			settings.setLabel(AppUtils.encodeValue(code));
			settingsDao.update(settings);
		}

		DaoSession daoSession = AppCore.openDaoSession(context);
		settingsDao = daoSession.getSharedTableDao();
		settingsDao.detachAll();
	}

	/**
	 * Returns an empty string when there is no row, when the label is empty, or when reading or
	 * decoding throws.
	 */
	public String getCode() {
		org.greenrobot.greendao.database.Database database = settingsDao.getDatabase();
		database.beginTransaction();
		String code = "";
		try {
			List<SharedTable> allSettings = settingsDao.queryBuilder().limit(1).list();
			for (SharedTable settings : allSettings) {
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
		List<SharedTable> allSettings = settingsDao.queryBuilder().limit(1).list();
		for (SharedTable settings : allSettings) {
			settings.setActive(active);
			settingsDao.update(settings);
		}
	}

	public boolean isEnabled() {
		for (SharedTable settings : settingsDao.queryBuilder().limit(1).list()) {
			return settings.isActive();
		}
		return false;
	}

	/**
	 * The argument is written to the visible column, and isHidden returns that same column.
	 */
	public void setHidden(boolean visible) {
		List<SharedTable> allSettings = settingsDao.queryBuilder().limit(1).list();
		for (SharedTable settings : allSettings) {
			settings.setVisible(visible);
			settingsDao.update(settings);
		}
	}

	public boolean isHidden() {
		for (SharedTable settings : settingsDao.queryBuilder().limit(1).list()) {
			return settings.isVisible();
		}
		return true;
	}

	public void setNotified(boolean locked) {
		List<SharedTable> allSettings = settingsDao.queryBuilder().limit(1).list();
		for (SharedTable settings : allSettings) {
			settings.setLocked(locked);
			settingsDao.update(settings);
		}
	}

	public boolean isNotified() {
		for (SharedTable settings : settingsDao.queryBuilder().limit(1).list()) {
			return settings.isLocked();
		}
		return true;
	}
}
