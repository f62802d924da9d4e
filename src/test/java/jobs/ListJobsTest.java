/*
 * Drives the connection list through its menu, form and dialogs and checks the toasts, rows and
 * stored group that result. openForm builds the edit activity from the intent the list started,
 * types the fields and presses apply; returnForm then hands the form's result back to the list,
 * which is how an add or edit reaches the list. Several tests call start again to build a fresh
 * list and prove changes survive a restart, and clickDialog idles the main looper so the dialog's
 * listener has run before the next check.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SearchView;
import android.widget.TextView;

import com.directviewer.viewer.R;

import common.GroupManager;
import common.ProtoBufDVRInfo.DVRInfo;

import java.io.File;

import kr.co.calmerel.aViewer.DVRInfoActivity;
import kr.co.calmerel.aViewer.DisplayActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import viewer.AboutActivity;

public class ListJobsTest extends JobTest {
	/**
	 * The form from the last openForm; returnForm reads its result, so it must follow an openForm
	 * whose apply finished the form.
	 */
	private DVRInfoActivity form;

	/** Opens the form from the menu item and types the given fields. */
	private void openForm(int menuItem, String name, String address, String port) {
		shadowOf(list).clickMenuItem(menuItem);
		// Peeking leaves the start request queued, so returnForm's nextStarted can take it later
		// and pair the form's result with it.
		form = Robolectric.buildActivity(DVRInfoActivity.class, shadowOf(list).peekNextStartedActivityForResult().intent).setup().get();
		((EditText) form.findViewById(R.id.edit_name)).setText(name);
		((EditText) form.findViewById(R.id.edit_address)).setText(address);
		((EditText) form.findViewById(R.id.edit_port)).setText(port);
		form.findViewById(R.id.btn_apply).performClick();
	}

	private void returnForm() {
		// Delivers the form's result code and data to the list as the answer to the request
		// openForm peeked.
		shadowOf(list).receiveResult(nextStarted(), shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
	}

	private String row(int position) {
		View row = listView().getAdapter().getView(position, null, listView());
		return ((TextView) row.findViewById(android.R.id.text1)).getText() + " " + ((TextView) row.findViewById(android.R.id.text2)).getText();
	}

	/** The dialog runs its button's listener through the main looper. */
	private static void clickDialog(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	private String text(int id) {
		return list.getString(id);
	}

	@Test
	public void firstStartStoresAnEmptyGroupAndAddedEntriesStayAfterRestart() {
		start(null);
		GroupManager groupManager = new GroupManager(list);
		// The first start already stored one group, so load succeeds and finds exactly one.
		assertTrue(groupManager.load());
		assertEquals(1, groupManager.groupList.getGroupCount());
		// Edit with no entries only toasts the noitems message.
		shadowOf(list).clickMenuItem(R.id.menu_edit);
		assertEquals(text(R.string.noitems), toast());

		openForm(R.id.menu_add, "Shop", "10.0.0.5", "8000");
		// A valid form finishes itself; the add message appears once returnForm passes the result
		// back to the list.
		assertTrue(form.isFinishing());
		returnForm();
		assertEquals(text(R.string.str_add_msg), toast());

		// A new list activity reads the stored group, so the added entry was persisted.
		start(null);
		assertEquals(1, listView().getCount());
		assertEquals("Shop 10.0.0.5:8000", row(0));
	}

	@Test
	public void formRefusesBlankFieldsAndTakenNames() {
		startWith(dvr("Shop", 8000, true));
		// A port of a single space is refused and the form stays open, as it does for each refusal
		// below.
		openForm(R.id.menu_add, "Home", "10.0.0.6", " ");
		assertEquals(text(R.string.errinputvalue), toast());
		assertFalse(form.isFinishing());

		// A name already used by a stored entry is refused.
		openForm(R.id.menu_add, "Shop", "10.0.0.6", "8000");
		assertEquals(text(R.string.str_err_dvr_name), toast());
		assertFalse(form.isFinishing());

		// A port too large for an int gives the same error as a blank one.
		openForm(R.id.menu_add, "Home", "10.0.0.6", "99999999999");
		assertEquals(text(R.string.errinputvalue), toast());
		assertFalse(form.isFinishing());
		// Spaces around a valid port are accepted, so the field is trimmed before it is checked.
		openForm(R.id.menu_add, "Home", "10.0.0.6", " 8001 ");
		assertTrue(form.isFinishing());
	}

	@Test
	public void editReplacesTheSelectedEntryAndKeepsItsRelayNames() {
		startWith(dvr("Shop", 8000, true, "Door"), dvr("Home", 8001, true));
		// Edit before any row is selected only asks for a selection.
		shadowOf(list).clickMenuItem(R.id.menu_edit);
		assertEquals(text(R.string.selectitem), toast());

		select(0);
		// Renaming the first entry to the second entry's name is refused as taken.
		openForm(R.id.menu_edit, "Home", "10.0.0.7", "9000");
		assertEquals(text(R.string.str_err_dvr_name), toast());
		assertFalse(form.isFinishing());

		// The form was filled with the entry; its own name is allowed.
		((EditText) form.findViewById(R.id.edit_address)).setText("10.0.0.7");
		// Auto-login was true in the entry and the form shows it checked.
		assertTrue(((CheckBox) form.findViewById(R.id.check_auto_login)).isChecked());
		((EditText) form.findViewById(R.id.edit_name)).setText("Shop");
		// Keeping the name Shop is allowed since it is the entry being edited; the port 9000 typed
		// earlier is still in the field.
		form.findViewById(R.id.btn_apply).performClick();
		returnForm();
		assertEquals(text(R.string.str_edit_msg), toast());

		GroupManager groupManager = new GroupManager(list);
		groupManager.load();
		// The edited entry stays at index 0, keeps the relay name Door, and the count is still 2,
		// so edit replaced the entry rather than adding one.
		DVRInfo edited = groupManager.dvrList.getDvrinfo(0);
		assertEquals("Shop 10.0.0.7:9000", row(0));
		assertEquals("Door", edited.getRelayName(0));
		assertEquals(2, groupManager.dvrList.getDvrinfoCount());
	}

	@Test
	public void deleteRemovesOnlyAfterOk() {
		startWith(dvr("Shop", 8000, true), dvr("Home", 8001, true));
		// Selects Home, the second row.
		select(1);
		shadowOf(list).clickMenuItem(R.id.menu_delete);
		// Cancel leaves both rows.
		clickDialog(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(2, listView().getCount());

		// The selection is still Home, so OK deletes it.
		shadowOf(list).clickMenuItem(R.id.menu_delete);
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		// A restart reads storage, so the deletion was saved and only Shop is left.
		start(null);
		assertEquals(1, listView().getCount());
		assertEquals("Shop 127.0.0.1:8000", row(0));
	}

	@Test
	public void searchFiltersAndTheChosenRowIsTheRealEntry() {
		startWith(dvr("Shop", 8000, true), dvr("Home", 8001, true), dvr("Office", 8002, true));
		shadowOf(list).clickMenuItem(R.id.menu_search);
		SearchView search = (SearchView) list.findViewById(R.id.search);
		assertEquals(View.VISIBLE, search.getVisibility());
		// "hO" matches Shop and Home but not Office, so the match ignores case and can fall inside
		// the name; Home becomes row 1 of two.
		search.setQuery("hO", false);
		assertEquals(2, listView().getCount());
		assertEquals("Home 127.0.0.1:8001", row(1));

		select(1);
		shadowOf(list).clickMenuItem(R.id.menu_edit);
		// Both extras carry index 1, Home's place in the full list, which here equals its filtered
		// position.
		assertEquals(1, nextStarted().getIntExtra("selectedItem", -1));
		list.findViewById(R.id.btn_connection).performClick();
		assertEquals(1, nextStarted().getIntExtra("selectedItemIndex", -1));
		shadowOf(list).clickMenuItem(R.id.menu_delete);
		// OK deletes the chosen row; clearing the query then shows Shop and Office, so the deleted
		// entry was Home.
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		search.setQuery("", false);
		assertEquals("Shop 127.0.0.1:8000", row(0));
		assertEquals("Office 127.0.0.1:8002", row(1));
	}

	@Test
	public void connectAsksForTheLoginWithoutAutoLogin() throws Exception {
		startWith(dvr("Shop", 8000, true), dvr("Home", 8001, false));
		select(0);
		// Shop has auto-login, so connect starts DisplayActivity at once and passes the entry as
		// serialized DVRInfo bytes.
		list.findViewById(R.id.btn_connection).performClick();
		Intent intent = nextStarted();
		assertEquals(DisplayActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("Shop", DVRInfo.parseFrom(intent.getByteArrayExtra("dvrInfo")).getName());

		select(1);
		list.findViewById(R.id.btn_connection).performClick();
		// Home has no auto-login, so connect shows a login dialog instead.
		Dialog login = ShadowDialog.getLatestDialog();
		((EditText) login.findViewById(R.id.edit_id)).setText("admin");
		((EditText) login.findViewById(R.id.edit_password)).setText("wrong");
		// The stored login is admin and 1234, so this wrong password toasts a failure and starts
		// nothing, while the dialog stays open for another try.
		login.findViewById(R.id.btn_apply).performClick();
		assertEquals(text(R.string.str_login_failed), toast());
		assertNull(shadowOf(list).peekNextStartedActivityForResult());

		((EditText) login.findViewById(R.id.edit_password)).setText("1234");
		login.findViewById(R.id.btn_apply).performClick();
		// The right password starts the viewer with Home's index 1.
		assertEquals(1, nextStarted().getIntExtra("selectedItemIndex", -1));
	}

	@Test
	public void exportThenImportOnAFreshInstallGivesTheSameGroups() {
		startWith(dvr("Shop", 8000, true));
		// Import before any export fails and leaves the list unchanged.
		shadowOf(list).clickMenuItem(R.id.menu_import);
		assertEquals(text(R.string.str_import_failed), toast());
		assertEquals(1, listView().getCount());

		shadowOf(list).clickMenuItem(R.id.menu_export);
		assertEquals(text(R.string.str_export_done), toast());
		// Deleting the group file and starting again gives a list with no adapter, as on a fresh
		// install.
		new File(list.getFilesDir(), "groups.pb").delete();
		start(null);
		assertEquals(null, listView().getAdapter());

		shadowOf(list).clickMenuItem(R.id.menu_import);
		assertEquals(text(R.string.str_import_done), toast());
		// Import offers the exported groups by name; choosing the default group and pressing OK
		// brings Shop back.
		AlertDialog groups = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(text(R.string.str_default_group), shadowOf(groups).getItems()[0].toString());
		shadowOf(groups).clickOnItem(0);
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Shop 127.0.0.1:8000", row(0));
	}

	@Test
	public void aboutShowsTheNameAndVersion() {
		start(null);
		shadowOf(list).clickMenuItem(R.id.menu_about);
		Intent intent = shadowOf(list).getNextStartedActivity();
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
		// The about screen's content is a single TextView holding the name and version.
		View content = ((android.view.ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("DVR Viewer 1.0", ((TextView) content).getText().toString());
	}
}
