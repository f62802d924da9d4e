/*
 * Lets a list screen supply the list operations while this base decides when they run: on start,
 * and for the import and export choices.
 */
package viewer;

import android.app.Activity;

import common.GroupManager;

/**
 * Base of the list screen: stores the first group on a first start and runs the import and
 * export of the DVR list.
 */
public abstract class DvrActivityBase extends Activity {
	public abstract void loadList();
	public abstract void saveList();
	public abstract void resetList();
	public abstract void selectGroup();

	protected void initActivity() {
		// With no group stored, as on a first start or after an unreadable file, the list is reset
		// to one empty group.
		if (!new GroupManager(this).loadGroupList())
			resetList();
	}

	/**
	 * 2 imports the list and offers its groups, 3 exports it.
	 */
	protected void selectList(int type) {
		switch (type) {
		case 2:
			// The import leaves no group current, so the user is asked to pick one.
			loadList();
			selectGroup();
			break;
		case 3:
			saveList();
			break;
		default:
			break;
		}
	}
}
