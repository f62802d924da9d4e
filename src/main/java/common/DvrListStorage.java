/*
 * Moves the stored groups between GroupManager's private file and a file of a given name in the
 * app's external files dir, or rebuilds them as one empty default group. Each method replaces or
 * reads GroupManager.groupList and then stores or writes it, and import and export report the
 * outcome with a toast.
 */
package common;

import android.content.Context;
import android.widget.Toast;

import com.directviewer.viewer.R;

import common.ProtoBufDVRInfo.GroupInfo;
import common.ProtoBufDVRInfo.GroupListInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Imports and exports the stored groups as a file in the app's external files dir, and stores
 * the first, empty group.
 */
public class DvrListStorage {
	private Context context;
	private GroupManager groupManager;

	public DvrListStorage(Context cxt) {
		context = cxt;
		groupManager = new GroupManager(cxt);
	}

	/**
	 * Replaces the stored groups with those of the file. No group is current afterwards, so the
	 * caller offers the group list. A missing or unreadable file changes nothing.
	 */
	public void load(String name) {
		boolean isDone = false;
		try {
			FileInputStream in = new FileInputStream(new File(context.getExternalFilesDir(null), name));
			// clearCurrent drops the imported current index, so the next GroupManager.load finds
			// no current group and leaves dvrList empty.
			groupManager.groupList = GroupListInfo.parseFrom(in).toBuilder().clearCurrent();
			in.close();
			// isDone is true only when the private file was rewritten too; a read or parse error
			// skips this and leaves the stored groups as they were.
			isDone = groupManager.store();
		} catch (IOException e) {
			e.printStackTrace();
		}
		Toast.makeText(context, isDone ? R.string.str_import_done : R.string.str_import_failed, Toast.LENGTH_SHORT).show();
	}

	public void save(String name) {
		boolean isDone = false;
		// Reloads from the private file first, so the export holds what is stored and not any
		// unsaved builder state.
		groupManager.loadGroupList();
		try {
			FileOutputStream out = new FileOutputStream(new File(context.getExternalFilesDir(null), name));
			groupManager.groupList.build().writeTo(out);
			out.close();
			isDone = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		Toast.makeText(context, isDone ? R.string.str_export_done : R.string.str_export_failed, Toast.LENGTH_SHORT).show();
	}

	public void reset() {
		// One group, with no DVR entries, set current at index 0, so a following load yields an
		// empty dvrList.
		groupManager.groupList = GroupListInfo.newBuilder()
			.addGroup(GroupInfo.newBuilder().setName(context.getString(R.string.str_default_group)))
			.setCurrent(0);
		groupManager.store();
	}
}
