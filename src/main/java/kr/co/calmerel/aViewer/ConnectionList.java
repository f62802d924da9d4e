/*
 * Shows the stored DVR entries held by a GroupManager in a searchable single-choice list, and lets
 * the user add, edit, delete and connect to them. Add and edit open DVRInfoActivity, and connect
 * opens DisplayActivity. Each result comes back through onActivityResult, which changes
 * groupManager.dvrList, saves it and reloads the list. The list view and adapter are built lazily
 * by initList once at least one entry exists. For that reason every selection-based action first
 * calls hasSelection, which also records the chosen adapter position in selectedPosition for the
 * later steps. When another app starts it with a "toDVRApp" extra, onCreate also starts a
 * connection straight away from the extras.
 */
package kr.co.calmerel.aViewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Toast;

import com.directviewer.viewer.R;
import com.google.protobuf.InvalidProtocolBufferException;

import common.DvrListStorage;
import common.GroupManager;
import common.ProtoBufDVRInfo.DVRInfo;
import common.ProtoBufDVRInfo.DVRListInfo;

import java.util.ArrayList;
import java.util.Calendar;

import viewer.AboutActivity;
import viewer.DvrListAdapter;
import viewer.DvrActivityBase;

public class ConnectionList extends DvrActivityBase {
	// Request codes passed to startActivityForResult
	private static final int REQUEST_ADD_DVR = 0;
	private static final int REQUEST_EDIT_DVR = 1;
	/**
	 * A successful connect result carries a whole "dvrList" that replaces the stored entries.
	 */
	private static final int REQUEST_CONNECT_DVR = 2;

	private ListView listView;
	private DvrListAdapter listAdapter;
	/**
	 * False until initList has built the view and adapter; while false, listView and listAdapter
	 * are unset and selection actions show a no-items toast instead.
	 */
	private boolean listInitialized;
	/**
	 * Names of all stored entries in stored order, rebuilt on each refresh and handed to
	 * DVRInfoActivity so it can reject duplicate names.
	 */
	private ArrayList<String> dvrNames;
	/**
	 * Adapter position of the chosen row, which can be a position in the filtered view; set by
	 * hasSelection and read later by connect, edit, delete and the edit result.
	 */
	private int selectedPosition;
	/**
	 * Group checked in the group dialog; -1 opens the dialog with nothing checked.
	 */
	private int selectedGroup = -1;
	private GroupManager groupManager;

	private void initList() {
		// Runs only once; later changes go through refreshList.
		if (listInitialized) return;
		
		final int nDvrInfoCount = groupManager.dvrList.getDvrinfoCount();
		// With no entries nothing is built and listInitialized stays false, so refreshList calls
		// this again after entries appear.
		if (nDvrInfoCount <= 0) return;
		

		dvrNames.clear();
		for (int i = 0; i < nDvrInfoCount; i++) {
			dvrNames.add(groupManager.dvrList.getDvrinfo(i).getName());
		}

		// The adapter works on a built snapshot of the stored builder, not on the builder itself.
		listAdapter = new DvrListAdapter(this, groupManager.dvrList.build());
		listView = (ListView) findViewById(R.id.listview);
		listView.setTextFilterEnabled(true);
		listView.setAdapter(listAdapter);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		listInitialized = true;

    	listView.setOnItemClickListener( new AdapterView.OnItemClickListener()
    	{
    	    public void onItemClick(AdapterView<?> parent, View v, int position, long id)
    	    {
    	    	// The list view owns the checked position; it is copied into the adapter and the
    	    	// adapter is refreshed.
    	    	listAdapter.setSelectedPosition(listView.getCheckedItemPosition());
    	    	listAdapter.notifyDataSetChanged();
    	    }
    	});
    	    	
    	
    	((SearchView) findViewById(R.id.search)).setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextSubmit(String query) {
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				// Row positions change with the filter, so the old choice is cleared in both the
				// view and the adapter before filtering.
				listView.clearChoices();
		    	listAdapter.setSelectedPosition(-1);
		    	listAdapter.setFilter(newText);
		    	return false;
			}
		});
    	
    	((SearchView) findViewById(R.id.search)).setOnCloseListener(new SearchView.OnCloseListener() {

			@Override
			public boolean onClose() {
				findViewById(R.id.search).setVisibility(View.GONE);
				return false;
			}
		});
	}

	/**
	 * Returns null for a null or non-numeric value; " 8000 " gives 8000 after trimming, and "80a"
	 * gives null.
	 */
	private static Integer parsePort(String strPort) {
		if (strPort == null) return null;
		try {
			return Integer.valueOf(strPort.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private void refreshList() {
		if (!listInitialized) {
			initList();
			return;
		}
		
		final int nDvrInfoCount = groupManager.dvrList.getDvrinfoCount();

		dvrNames.clear();
		for (int i = 0; i < nDvrInfoCount; i++) {
			dvrNames.add(groupManager.dvrList.getDvrinfo(i).getName());
		}

		// The adapter gets a fresh snapshot, and the current search text is reapplied so the
		// visible rows still match the search box.
		listAdapter.setDvrList(groupManager.dvrList.build());
		
		listAdapter.setFilter(((SearchView)findViewById(R.id.search)).getQuery().toString());
	}

	private boolean hasSelection() {
		if (!listInitialized) {
			Toast.makeText(ConnectionList.this, R.string.noitems, Toast.LENGTH_SHORT).show();
			return false;
		}
		// Stores the position for the caller's next step; -1 means nothing is checked.
		selectedPosition = listView.getCheckedItemPosition();

		if (selectedPosition < 0) {
			Toast.makeText(ConnectionList.this, R.string.selectitem, Toast.LENGTH_SHORT).show();
			return false;
		}
		
		return selectedPosition != -1;
	}

	private void deleteSelected() {
		if (selectedPosition == -1)
			return;
		
		dvrNames.remove(selectedPosition);
		listView.clearChoices();
		listAdapter.setSelectedPosition(-1);
		
		// Rebuild the list without the selected entry
		DVRListInfo.Builder b = DVRListInfo.newBuilder();
				
		// Each entry equal to the selected adapter item is left out, so an identical duplicate is
		// dropped too. The position still resolves in the adapter here because only reloadList
		// replaces the adapter's list.
		for (int i = 0 ; i < groupManager.dvrList.getDvrinfoCount() ; i++) {
			if (!groupManager.dvrList.getDvrinfo(i).equals(listAdapter.getItem(selectedPosition))) {
				b.addDvrinfo(groupManager.dvrList.getDvrinfo(i));
			}
		}
		
		groupManager.dvrList.clear();
		// The stored builder is swapped for a copy of the rebuilt one and saved before the list is
		// reloaded.
		groupManager.dvrList = b.clone();
		groupManager.save();
		
		reloadList();
	}

	private void showGroupDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		
		// Names are listed in groupList order, so the index picked in the dialog is a group index.
		int nCount = groupManager.groupList.getGroupCount();
		CharSequence aString[] = new CharSequence[nCount];
		
		for (int i = 0; i < nCount; i++) {
			aString[i] = groupManager.groupList.getGroup(i).getName();
		}
		
		alert.setTitle(R.string.str_cms_list);
		alert.setSingleChoiceItems(aString, selectedGroup, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				selectedGroup = which;								
			}
		});
		
		alert.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Loads whichever index was last picked, which stays -1 if the user confirmed
				// without choosing.
				groupManager.loadGroup(selectedGroup);
				reloadList();
				dialog.dismiss();
			}
		});
		
		alert.setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();				
			}
		});
		
		alert.show();
	}
	
	@Override
	public void loadList() {
		final DvrListStorage storage = new DvrListStorage(this);
		// All three storage overrides work on the same "DVRlist.pb" store through DvrListStorage.
		storage.load("DVRlist.pb");
	}

	@Override
	public void saveList() {
		final DvrListStorage storage = new DvrListStorage(this);
		storage.save("DVRlist.pb");
	}

	@Override
	public void resetList() {
		final DvrListStorage storage = new DvrListStorage(this);
		storage.reset();
	}
	
	public void selectGroup() {
		// If load() fails but a group list loads, the user picks a group first; if both fail
		// nothing happens; a successful load only refreshes the list.
		if (!groupManager.load()) {
			if (groupManager.loadGroupList()) {
				selectedGroup = -1;
				showGroupDialog();
			} 
			
		} else {
			refreshList();
		}
	}
	
	public void reloadList() {		
		// The result of load() is not checked; the list is refreshed from whatever dvrList now
		// holds.
		groupManager.load();
		refreshList();
	}

	View.OnClickListener connectClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_connection: {
				((SearchView)findViewById(R.id.search)).clearFocus();
				
				if (hasSelection()) {
					Intent intent = new Intent(ConnectionList.this, DisplayActivity.class);

					// The item comes from the adapter, so a filtered position still gives the
					// right entry.
					final DVRInfo dvrInfo = listAdapter.getItem(selectedPosition);

					// Maps the entry back to its index in the stored list (the first equal entry,
					// or -1 if none).
					final int nItemIndex = groupManager.dvrList.getDvrinfoList().indexOf(dvrInfo);
					
					// Entries without auto-login must have their stored id and password typed
					// again before connecting.
					if (!dvrInfo.getAutoLogin()) {
						final Dialog dialog = new Dialog(ConnectionList.this);
						dialog.setContentView(R.layout.login);
						dialog.setTitle(R.string.str_login);

						final Button btnApply = (Button)dialog.findViewById(R.id.btn_apply);
						final Button btnClose = (Button)dialog.findViewById(R.id.btn_close);

						btnApply.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								final EditText edtId = (EditText)dialog.findViewById(R.id.edit_id);
								final EditText edtPw = (EditText)dialog.findViewById(R.id.edit_password);
								
								// Exact, case-sensitive comparison without trimming; a mismatch
								// shows a toast and leaves the dialog open for another try.
								if (!edtId.getText().toString().equals(dvrInfo.getId()) || !edtPw.getText().toString().equals(dvrInfo.getPassword())) {
									Toast.makeText(ConnectionList.this, R.string.str_login_failed, Toast.LENGTH_SHORT).show();
								} else {									
									dialog.dismiss();
									intent.putExtra("dvrInfo", dvrInfo.toByteArray());
									intent.putExtra("selectedItemIndex", nItemIndex);

									startActivityForResult(intent, REQUEST_CONNECT_DVR);
								}
							}
						});
						
						btnClose.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								dialog.dismiss();
							}
						});
						
						dialog.show();
					} else {
						intent.putExtra("dvrInfo", dvrInfo.toByteArray());
						intent.putExtra("selectedItemIndex", nItemIndex);

						startActivityForResult(intent, REQUEST_CONNECT_DVR);
					}
				}
				break;
			}
			default:
				break;
			}
		}
	};	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {		
		DVRInfo dvrInfo = null;		
		
		switch (requestCode) {
		// DVRInfoActivity returns the new entry as serialized bytes under "dvrInfo".
		case REQUEST_ADD_DVR:
			if (resultCode == Activity.RESULT_OK) {
				try {
					dvrInfo = DVRInfo.parseFrom(intent.getByteArrayExtra("dvrInfo"));
				} catch (InvalidProtocolBufferException e) {
					e.printStackTrace();
				}
				
				groupManager.dvrList.addDvrinfo(dvrInfo);
				
				Toast.makeText(this, R.string.str_add_msg, Toast.LENGTH_SHORT).show();
			} 
			break;
		case REQUEST_EDIT_DVR:
			if (resultCode == Activity.RESULT_OK) {
				try {
					dvrInfo = DVRInfo.parseFrom(intent.getByteArrayExtra("dvrInfo"));
				} catch (InvalidProtocolBufferException e) {
					e.printStackTrace();
				}
				
				// Relies on selectedPosition still holding the row chosen when the edit began.
				final DVRInfo selectedDvrInfo = listAdapter.getItem(selectedPosition);
				
				final int nItemIndex = groupManager.dvrList.getDvrinfoList().indexOf(selectedDvrInfo);
					
				// Overwrites the entry in place, so its position in the stored list is kept.
				groupManager.dvrList.setDvrinfo(nItemIndex, dvrInfo);
				
				Toast.makeText(this, R.string.str_edit_msg, Toast.LENGTH_SHORT).show();
			} 
			break;
		case REQUEST_CONNECT_DVR:
			if (resultCode == Activity.RESULT_OK) {
				// The stored entries are cleared first, and the list sent back by DisplayActivity
				// takes their place.
				groupManager.dvrList.clearDvrinfo();
				
				DVRListInfo dvrListInfo = null;
				
				try {
					dvrListInfo = DVRListInfo.parseFrom(intent.getByteArrayExtra("dvrList"));
				} catch (InvalidProtocolBufferException e) {					
					e.printStackTrace();
				}
				
				if (dvrListInfo != null)
					groupManager.dvrList.addAllDvrinfo(dvrListInfo.getDvrinfoList());
			}
		// The connect case has no break and falls into default, which only breaks.
		default:
			break;
		}
		
		
		// Saving and reloading run after every result, including cancelled ones.
		groupManager.save();
		
		reloadList();
		
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		final Intent intent = getIntent();		
		// Read before super.onCreate, so the launching intent decides below whether to connect at
		// once.
		final String strIntentType = intent.getStringExtra("toDVRApp");
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		initActivity();

		listInitialized = false;
		dvrNames = new ArrayList<String>();
		
		findViewById(R.id.btn_connection).setOnClickListener(connectClickListener);
		
		groupManager = new GroupManager(this);
		// groupManager has to be loaded before initList reads dvrList.
		groupManager.load();
		
		initList();
			
		// Started from another app: connect directly with the passed DVR details
		if (strIntentType != null) {			
			final String strName = intent.getStringExtra("dvrName");
			final String strAddress = intent.getStringExtra("dvrAddress");
			final Integer nPort = parsePort(intent.getStringExtra("dvrPort"));
			final String strId = intent.getStringExtra("dvrId");
			final String strPassword = intent.getStringExtra("dvrPassword");
			
			// All five extras are required and the port must parse; with "dvrPort" of "abc"
			// nothing is launched. The built entry leaves auto-login unset.
			if (strName != null && strAddress != null && nPort != null && strId != null && strPassword != null) {
				final Intent newIntent = new Intent(this, DisplayActivity.class);			
				
				final DVRInfo.Builder newBuilder = DVRInfo.newBuilder();
				newBuilder.setName(strName);
				newBuilder.setAddress(strAddress);
				newBuilder.setPort(nPort);
				newBuilder.setId(strId);
				newBuilder.setPassword(strPassword);
				
				newIntent.putExtra("dvrInfo", newBuilder.build().toByteArray());
				// -1 marks an entry that is not in the stored list.
				newIntent.putExtra("selectedItemIndex", -1);
				
				// Any type other than "Live" passes "pbTime" on; a value that is not a Calendar is
				// sent as null.
				if (!strIntentType.equals("Live")) {
					final Object pbTime = intent.getSerializableExtra("pbTime");
					newIntent.putExtra("pbTime", pbTime instanceof Calendar ? (Calendar) pbTime : null);
				}
				
				startActivityForResult(newIntent, REQUEST_CONNECT_DVR);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater mi = this.getMenuInflater();
		mi.inflate(R.menu.main_options_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_add: {
			Intent intent = new Intent(this, DVRInfoActivity.class);
			// Existing names go along so the new entry can be checked for a duplicate name.
			intent.putStringArrayListExtra("dvrNameList", dvrNames);
			startActivityForResult(intent, REQUEST_ADD_DVR);
			break;
		}
		case R.id.menu_edit: {
			if (hasSelection()) {
				Intent intent = new Intent(this, DVRInfoActivity.class);
				
				DVRInfo dvrInfo = listAdapter.getItem(selectedPosition);
				intent.putExtra("dvrInfo", dvrInfo.toByteArray());
				intent.putStringArrayListExtra("dvrNameList", dvrNames);
				// "selectedItem" is the stored-list index, which DVRInfoActivity compares against
				// positions in dvrNames; both follow stored order.
				intent.putExtra("selectedItem", groupManager.dvrList.getDvrinfoList().indexOf(dvrInfo));
				startActivityForResult(intent, REQUEST_EDIT_DVR);
			}			
			break;
		}
		case R.id.menu_delete: {
			if (hasSelection()) {				
				AlertDialog.Builder dialog = new AlertDialog.Builder(this);
				dialog.setTitle(R.string.str_delete);
				dialog.setMessage(R.string.str_delete_msg);
				dialog.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The entry is removed only after the user confirms.
						deleteSelected();
						
					}
				});
				dialog.setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				dialog.show();
			}
			break;
		}
		case R.id.menu_exit: {
			// Ends the whole process rather than just this activity.
			System.exit(0);
			break;
		}
		case R.id.menu_about: {
			Intent intent = new Intent(this, AboutActivity.class);
			startActivity(intent);
			break;
		}
		case R.id.menu_import: {
			selectList(2);
			break;
		}
		case R.id.menu_export: {
			selectList(3);
			break;
		}
		case R.id.menu_search : {
			// Shows the search view and expands it so the user can type at once.
			findViewById(R.id.search).setVisibility(View.VISIBLE);
			((SearchView)findViewById(R.id.search)).setIconified(false);
			break;
		}
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
