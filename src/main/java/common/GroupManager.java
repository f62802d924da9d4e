/*
 * Keeps all DVR groups in one protobuf file, groups.pb, and exposes the current group's entries as
 * dvrList for editing. loadGroupList reads the file into groupList, load then copies the current
 * group's entries into dvrList, and save writes dvrList back into that group before store rewrites
 * the file. Both load methods rebuild their builders from scratch, so unsaved edits held in
 * groupList or dvrList are dropped by them.
 */
package common;

import android.content.Context;

import common.ProtoBufDVRInfo.DVRListInfo;
import common.ProtoBufDVRInfo.GroupListInfo;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The stored DVR groups, kept as one protobuf file in the app's private files. dvrList holds the
 * entries of the current group.
 */
public class GroupManager {
	private static final String FILE_NAME = "groups.pb";

	private Context context;
	public GroupListInfo.Builder groupList = GroupListInfo.newBuilder();
	public DVRListInfo.Builder dvrList = DVRListInfo.newBuilder();

	public GroupManager(Context cxt) {
		context = cxt;
	}

	/**
	 * Reads the stored groups. A missing or unreadable file leaves no groups.
	 */
	public boolean loadGroupList() {
		groupList = GroupListInfo.newBuilder();
		try {
			FileInputStream in = context.openFileInput(FILE_NAME);
			groupList.mergeFrom(in);
			in.close();
		} catch (IOException e) {
			groupList.clear();
		}
		// True only when at least one group was read; an empty or failed read gives false.
		return groupList.getGroupCount() > 0;
	}

	/**
	 * Fills dvrList from the current group. It stays empty when no group is current.
	 */
	public boolean load() {
		dvrList = DVRListInfo.newBuilder();
		if (!loadGroupList() || !hasCurrent())
			return false;

		// getCurrent is used unchecked only because hasCurrent has just passed.
		dvrList.mergeFrom(groupList.getGroup(groupList.getCurrent()).getDvrlist());
		return true;
	}

	public void loadGroup(int index) {
		// Reloads before setting the index so the stored groups are the base; the index is not
		// checked, and one outside the group range leaves dvrList empty after load.
		loadGroupList();
		groupList.setCurrent(index);
		store();
		load();
	}

	/**
	 * Writes dvrList back into the current group and stores all groups.
	 */
	public void save() {
		if (!hasCurrent())
			return;

		// Uses the groupList already in memory, so load should have run first; store then writes
		// whatever groupList holds.
		groupList.getGroupBuilder(groupList.getCurrent()).setDvrlist(dvrList);
		store();
	}

	boolean store() {
		try {
			FileOutputStream out = context.openFileOutput(FILE_NAME, Context.MODE_PRIVATE);
			groupList.build().writeTo(out);
			out.close();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	private boolean hasCurrent() {
		// Example: with 2 groups, current 0 and 1 pass, while 2 or -1 fail.
		return groupList.getCurrent() >= 0 && groupList.getCurrent() < groupList.getGroupCount();
	}
}
