/*
 * Shows one line of text: the app name followed by the installed package's versionName.
 */
package viewer;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.directviewer.viewer.R;

/**
 * Shows the app's name and version.
 */
public class AboutActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView textView = new TextView(this);
		// Stays empty when the package lookup fails, leaving the name and a space.
		String version = "";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		textView.setText(getString(R.string.app_name) + " " + version);
		setContentView(textView);
	}
}
