/*
 * Edits one DVR entry in a form and returns it to the caller as serialized DVRInfo bytes under
 * "dvrInfo" with RESULT_OK. onCreate reads an optional entry to prefill the form, the
 * "dvrNameList" of existing names and the "selectedItem" index. The apply listener validates the
 * fields, rejects names used by another entry and builds the new message. The close button and the
 * back key finish without setting a result.
 */
package kr.co.calmerel.aViewer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.directviewer.viewer.R;
import com.google.protobuf.InvalidProtocolBufferException;

import common.ProtoBufDVRInfo.DVRInfo;

import java.util.ArrayList;

public class DVRInfoActivity extends Activity {
	private EditText nameEdit;
	private EditText addressEdit;
	private EditText portEdit;
	private EditText idEdit;
	private EditText passwordEdit;
	private CheckBox autoLoginCheck;
	/**
	 * Null when adding a new entry; the entry being edited otherwise.
	 */
	private DVRInfo dvrInfo;
	/**
	 * Index in dvrNames of the entry being edited, or -1 when adding.
	 */
	private int selectedIndex;
	private ArrayList<String> dvrNames;
	
	public void showMessage(int messageId) {
		Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
	}
	
	View.OnClickListener applyClickListener =  new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The close button shares this listener; any view other than apply goes straight to
			// finish without a result.
			if (v.getId() == R.id.btn_apply) {
				// Name, address and port must be non-blank after trimming, so a name of "  " is
				// rejected.
				if (!TextUtils.isEmpty(((EditText)findViewById(R.id.edit_name)).getText().toString().trim()) &&
					!TextUtils.isEmpty(((EditText)findViewById(R.id.edit_address)).getText().toString().trim()) &&
					!TextUtils.isEmpty(((EditText)findViewById(R.id.edit_port)).getText().toString().trim())) {
										
					// When adding, any existing name is rejected; the comparison uses the
					// untrimmed text.
					if (dvrInfo == null && dvrNames.contains(((EditText)findViewById(R.id.edit_name)).getText().toString())) {
						showMessage(R.string.str_err_dvr_name);
						return;
					}
					
					// When editing, the name may only match the entry being edited
					if (selectedIndex >= 0) {
						for (int i = 0; i < dvrNames.size(); i++) {
							// When editing, the entry's own slot is skipped, so keeping the same
							// name passes.
							if (selectedIndex == i) continue;
							
							if (dvrNames.get(i).equals(((EditText)findViewById(R.id.edit_name)).getText().toString())) {
								showMessage(R.string.str_err_dvr_name);
								return;
							}
						}
					}
					
					final DVRInfo.Builder newBuilder = DVRInfo.newBuilder();
					newBuilder.setName(((EditText)findViewById(R.id.edit_name)).getText().toString());
					newBuilder.setAddress(((EditText)findViewById(R.id.edit_address)).getText().toString());
					try {
						// "8000 " parses to 8000; "80a" or a value outside the int range shows an
						// input error and keeps the form open.
						newBuilder.setPort(Integer.valueOf(((EditText)findViewById(R.id.edit_port)).getText().toString().trim()));
					} catch (NumberFormatException e) {
						showMessage(R.string.errinputvalue);
						return;
					}
					newBuilder.setId(((EditText)findViewById(R.id.edit_id)).getText().toString());
					newBuilder.setPassword(((EditText)findViewById(R.id.edit_password)).getText().toString());
					newBuilder.setAutoLogin(((CheckBox)findViewById(R.id.check_auto_login)).isChecked());
					
					if (dvrInfo != null) {
						// Relay names have no field in the form, so an edited entry keeps the
						// original's list.
						newBuilder.addAllRelayName(dvrInfo.getRelayNameList());
					}
					
					Intent intent = new Intent();
					intent.putExtra("dvrInfo", newBuilder.build().toByteArray());
					setResult(RESULT_OK, intent);
				} else {
					showMessage(R.string.errinputvalue);
					return;
				}
			} 
			
			finish();
		}
	};
	
	@Override
	public void onBackPressed() {
		// No result is set, so the caller sees the default cancelled result.
		finish();
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dvrinfo);
		// The click listener looks the same views up again by id; these fields are used only for
		// prefilling.
		nameEdit = (EditText) findViewById(R.id.edit_name);
		addressEdit = (EditText) findViewById(R.id.edit_address);
		portEdit = (EditText) findViewById(R.id.edit_port);
		idEdit = (EditText) findViewById(R.id.edit_id);
		passwordEdit = (EditText) findViewById(R.id.edit_password);
		autoLoginCheck = (CheckBox)findViewById(R.id.check_auto_login);
		
		findViewById(R.id.btn_close).setOnClickListener(applyClickListener);
		findViewById(R.id.btn_apply).setOnClickListener(applyClickListener);

		final Intent intent = getIntent();
		
		try {
			if (intent.getByteArrayExtra("dvrInfo") != null) {
				dvrInfo = DVRInfo.parseFrom(intent.getByteArrayExtra("dvrInfo"));
			}
		} catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
		}
		
		// Names of all stored entries, used only for the duplicate-name checks.
		dvrNames = intent.getStringArrayListExtra("dvrNameList");
		
		selectedIndex = intent.getIntExtra("selectedItem", -1);
		
		if (dvrInfo != null) {			
			nameEdit.setText(dvrInfo.getName());
			addressEdit.setText(dvrInfo.getAddress());
			portEdit.setText(String.valueOf(dvrInfo.getPort()));
			idEdit.setText(dvrInfo.getId());
			passwordEdit.setText(dvrInfo.getPassword());			
			autoLoginCheck.setChecked(dvrInfo.getAutoLogin());			
		} else {
			// New entries start with auto-login turned on.
			autoLoginCheck.setChecked(true);			
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
