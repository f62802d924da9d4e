/*
 * Base for Robolectric tests of the connection list: it builds the list activity, seeds its stored
 * group with entries, clicks rows and pumps the main looper until a condition holds. The list
 * field is set by start and read by every other helper, so start or startWith must run first.
 */
package jobs;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.directviewer.viewer.R;

import common.GroupManager;
import common.ProtoBufDVRInfo.DVRInfo;

import java.util.function.BooleanSupplier;

import kr.co.calmerel.aViewer.ConnectionList;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app from its launcher and stores entries as the list screen does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTest {
	protected ConnectionList list;

	protected ConnectionList start(Intent intent) {
		list = Robolectric.buildActivity(ConnectionList.class, intent).setup().get();
		return list;
	}

	protected static DVRInfo dvr(String name, int port, boolean isAutoLogin, String... relayNames) {
		return DVRInfo.newBuilder().setName(name).setAddress("127.0.0.1").setPort(port).setId("admin")
			.setPassword("1234").setAutoLogin(isAutoLogin).addAllRelayName(java.util.Arrays.asList(relayNames)).build();
	}

	/** Starts the list, stores the entries in its group and shows them. */
	protected ConnectionList startWith(DVRInfo... entries) {
		start(null);
		// Loading before adding means the save writes what start already stored plus these
		// entries, not these entries alone.
		GroupManager groupManager = new GroupManager(list);
		groupManager.load();
		for (DVRInfo entry : entries)
			groupManager.dvrList.addDvrinfo(entry);
		groupManager.save();
		list.reloadList();
		return list;
	}

	protected ListView listView() {
		return (ListView) list.findViewById(R.id.listview);
	}

	protected void select(int position) {
		// The view argument is null and the id equals the position, so the list's click listener
		// has only the position to go by.
		listView().performItemClick(null, position, position);
	}

	protected Intent nextStarted() {
		return shadowOf(list).getNextStartedActivityForResult().intent;
	}

	protected static void waitFor(BooleanSupplier condition) {
		// Polls every 20 ms for up to 45 s, running posted main-looper tasks each round so the
		// work the condition waits on can finish; past the deadline the assert fails the test, and
		// an interrupt ends the wait with a RuntimeException.
		long end = System.currentTimeMillis() + 45000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
