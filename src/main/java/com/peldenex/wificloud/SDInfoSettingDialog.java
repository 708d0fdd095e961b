/*
 * Shows the SD card's Wi-Fi settings in a dialog and sends any edits back to the card. onCreate
 * picks one of two layouts by MainMenu.IS_WRITABLE_MODE, registers InfoHandler with
 * DXTWiFiSD.sdCard and requests the current info. The reply reaches InfoHandler, which stores it
 * in wifiInfo and calls updateView to fill the fields and build a name/key row for each STA SSID.
 * Confirm runs submitWiFiInfo: it validates, builds a new WiFiInfo from the fields, compares it
 * with wifiInfo and, if anything differs, starts a thread that resends the update every 8 seconds.
 * That loop ends when InfoHandler sees the reply or onStop sets stopScanThread, and each timeout
 * toasts through ScanHandler; both static handlers reach the dialog through the static
 * wifiSetting.
 */
package com.peldenex.wificloud;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.peldenex.wifi.api.DXTWiFiSD;
import com.peldenex.wifi.api.DXTdebug;
import com.peldenex.wifi.protocol.WiFiInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The MIN_* length limits and MAX_SSIS_NAME_LENGTH used below are not declared in this class and
 * come from WiFiSDConfiguration.
 */
public class SDInfoSettingDialog extends Dialog implements
		WiFiSDConfiguration {

	/*
	 * some members for setting SD config
	 */
	private String setSSID, setKey, title;
	/**
	 * Working copy of the STA SSID list shown as rows. Index i ties an entry to the tags titleRow
	 * i, row_1_ i and row_2_ i and to the i-th slot of the three-element id arrays, so rows can
	 * only be built for indexes 0 to 2.
	 */
	private ArrayList<WiFiInfo.SSID> staSSIDs = new ArrayList<WiFiInfo.SSID>();
	private Context context;
	private View dialogLayout;
	private Handler infoHandler;
	/**
	 * wifiInfo is the last info received from the card; it both fills the view and is the baseline
	 * that submitWiFiInfo compares the edited fields against.
	 */
	private WiFiInfo wifiInfo, wifiInfo_afterSetting;
	/**
	 * Assigned in the constructor; the static handlers reach the dialog only through it, so they
	 * act on the most recently constructed instance.
	 */
	private static SDInfoSettingDialog wifiSetting;
	private AlertDialog scanWifiDialog,scanWifiResultsDialog;
	/**
	 * Created anew for each submit that changes something; InfoHandler sets it back to null once
	 * the reply arrives.
	 */
	private Handler scanHandler;
	/**
	 * Set when the dialog closes; it ends the resend loop of submitWiFiInfo.
	 */
	private volatile boolean stopScanThread;

	/**
	 * True when screen density is 2 or more; it makes every text size 14 and sets the row height
	 * to 35 pixels per whole density unit.
	 */
	private boolean isMDPI = false;

	// flag of SD infomation
	private boolean submitSetting = false;
	/**
	 * Set to true in submitWiFiInfo when the max users or the AP name or key differ; nothing in
	 * this class clears them, and they are only read for debug output.
	 */
	private boolean changeWSD_SSID_KEY = false;
	private boolean changeWSD_MaxUser = false;

	/**
	 * Set by InfoHandler once the reply arrives. It and stopScanThread end the resend loop in
	 * submitWiFiInfo, which reads it on its own thread.
	 */
	private volatile boolean receiveInfo = false;

	/**
	 * Static, so every instance shares one lock and condition: the update thread waits on the
	 * condition, and InfoHandler and onStop signal it.
	 */
	private final static Lock lock = new ReentrantLock();
	private final static Condition updateInfoCondition = lock.newCondition();

	/**
	 * context must be an Activity, because onCreate casts it to get the layout inflater.
	 */
	public SDInfoSettingDialog(Context context, String title) {
		super(context);

		this.context = context;
		this.title = title;

		wifiSetting = this;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Decided before any row is built, since createSSIDTableRow reads isMDPI for every height
		// and text size.
		if (this.context.getResources().getDisplayMetrics().density >= 2) {
			isMDPI = true;
		} else {
			isMDPI = false;
		}

		// In writable mode the code never touches the username, password or guest fields:
		// updateView skips them, validate passes at once and submitWiFiInfo leaves them unset.
		dialogLayout = ((Activity) context).getLayoutInflater().inflate(
				MainMenu.IS_WRITABLE_MODE ? R.layout.dialog_sd_setting_writable
						: R.layout.dialog_sd_setting, null);
		setContentView(dialogLayout);

		setTitle(title);
		setCanceledOnTouchOutside(false);

		((Button) this.findViewById(R.id.setting_cancel))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						SDInfoSettingDialog.this.dismiss();
					}
				});

		((Button) this.findViewById(R.id.setting_confirm))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						submitWiFiInfo();
					}
				});

		// The handler is registered before the request is made; its INFO_MSG_READY message carries
		// the info that updateView then shows.
		infoHandler = new InfoHandler();
		DXTWiFiSD.sdCard.setInfoHandler(infoHandler);
		DXTWiFiSD.sdCard.getWifiInfo();

	}

	/**
	 * Runs on each non-submit info message and expects wifiInfo to be set. It fills every field
	 * from wifiInfo and rebuilds the STA rows from scratch.
	 */
	void updateView() {

		if (MainMenu.IS_WRITABLE_MODE == false) {
			((EditText) this.findViewById(R.id.username)).setText(wifiInfo
					.getUsername());
			((EditText) this.findViewById(R.id.password_1)).setText(wifiInfo
					.getPassword());
			((EditText) this.findViewById(R.id.password_2)).setText(wifiInfo
					.getPassword());
			((EditText) this.findViewById(R.id.guest_name)).setText(wifiInfo
					.getGuestName());
			((EditText) this.findViewById(R.id.guest_password_1))
					.setText(wifiInfo.getGuestPassword());
			((EditText) this.findViewById(R.id.guest_password_2))
					.setText(wifiInfo.getGuestPassword());
		}

		// Any mode other than AP falls back to STA, so exactly one radio button is always checked.
		int mode = WiFiInfo.WIFI_MODE_STA;
		switch (wifiInfo.getWifiMode()) {
		case WiFiInfo.WIFI_MODE_STA:
			mode = WiFiInfo.WIFI_MODE_STA;
			break;
		case WiFiInfo.WIFI_MODE_AP:
			mode = WiFiInfo.WIFI_MODE_AP;
			break;
		}

		((RadioGroup) this.findViewById(R.id.mode))
				.check(mode == WiFiInfo.WIFI_MODE_STA ? R.id.sta_mode : R.id.ap_mode);
		String[] ipParts = wifiInfo.getIP().split("\\.");
		if (ipParts.length > 2) {
			EditText edit = (EditText) this.findViewById(R.id.edit_ip_3);
			edit.setText(ipParts[2]);
			edit.addTextChangedListener(new TextWatcher() {
				public void afterTextChanged(Editable s) {
					try {
						// Values above 255 are cut to the first two digits of octet / 10, so "300"
						// becomes "30" and "2560" becomes "25". Empty or non-numeric text is
						// ignored.
						int octet = Integer.parseInt(s.toString());
						if (octet > 255) {
							s.replace(0, s.length(), String.valueOf(octet / 10),
									0, 2);
						}
					} catch (NumberFormatException e) {
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
				}
			});
		}

		Spinner ch_spin = (Spinner) this.findViewById(R.id.channel_spinner);
		ArrayAdapter<CharSequence> ch_adapter = ArrayAdapter.createFromResource(
				this.context, R.array.ch, android.R.layout.simple_spinner_item);
		ch_adapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		ch_spin.setAdapter(ch_adapter);
		ch_spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		// Spinner positions start at 0 and channels at 1, so channel 6 selects position 5;
		// submitWiFiInfo adds the 1 back.
		ch_spin.setSelection(wifiInfo.getChannel() - 1);

		Spinner max_user_spin = (Spinner) this
				.findViewById(R.id.max_users_spinner);
		ArrayAdapter<CharSequence> max_user_adapter = ArrayAdapter
				.createFromResource(this.context, R.array.max_users,
						android.R.layout.simple_spinner_item);
		max_user_adapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		max_user_spin.setAdapter(max_user_adapter);
		max_user_spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		// Values above 3 are clamped to the last of three spinner entries, so 5 users selects
		// position 2.
		int max_user = wifiInfo.getMaxUsers();
		max_user = max_user > 3 ? 3 : max_user;
		max_user_spin.setSelection(max_user - 1);

		((EditText) this.findViewById(R.id.ap_ssid_name)).setText(wifiInfo
				.getApSSID().getName());
		((EditText) this.findViewById(R.id.ap_ssid_key)).setText(wifiInfo
				.getApSSID().getKey());

		// The card's STA SSIDs become the rows.
		clearSTASSIDViews();
		// Cleared only after clearSTASSIDViews ran, since that method walks the old list's indexes
		// to find the rows it removes.
		staSSIDs.clear();
		try {
			// An IOException stops the copy partway; entries already read are kept and still get
			// rows.
			for (int i = 0; i < wifiInfo.getNrStaSSID(); i++)
				staSSIDs.add(wifiInfo.getStaSSID(i));
		} catch (IOException e) {
			e.printStackTrace();
		}
		constructSTASSIDViews();

		this.dialogLayout.invalidate();
	}

	/**
	 * Appends three views per entry to the end of settings_table, in list order, so entry i gets
	 * the tags and ids for index i.
	 */
	private void constructSTASSIDViews() {
		for (int i = 0; i < staSSIDs.size(); i++) {
			createSSIDTableRow(i, staSSIDs.get(i));
		}
		staSSIDs.size();
	}

	/**
	 * Removes the add-STA and add-AP buttons by tag, each only if it is present.
	 */
	private void fillWiFiInfo() {
		TableLayout table = (TableLayout) this.findViewById(R.id.settings_table);
		Button newSTA = (Button) table.findViewWithTag("btnAddSTA");
		if (newSTA != null) {
			table.removeView(newSTA);
		}
		Button newAP = (Button) table.findViewWithTag("btnAddMyAP");
		if (newAP != null) {
			table.removeView(newAP);
		}
	};

	/**
	 * Lists the SSIDs of MainMenu.scanResultsBySetting in a chooser dialog with a scan-again and a
	 * cancel button.
	 */
	private void showScanResults() {
		DXTdebug.debug_autoConnect("Running");
		
		ArrayList<String> ssid_list = new ArrayList<String>();
		for (int i = 0; i < MainMenu.scanResultsBySetting.size(); i++) {

			DXTdebug.debug_autoConnect("SSID:" + MainMenu.scanResultsBySetting.get(i).SSID );
			if(MainMenu.scanResultsBySetting.get(i).SSID != ""){
				ssid_list.add(MainMenu.scanResultsBySetting.get(i).SSID);
			}
			
		}
		scanWifiResultsDialog = new AlertDialog.Builder(context)
				.setTitle(R.string.scanWifi_Title)
				.setAdapter(
						new ArrayAdapter<String>(context,
								android.R.layout.simple_list_item_1, ssid_list),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// The chosen SSID is kept in setSSID and the position is passed on
								// to showSettingPassword.
								setSSID = MainMenu.scanResultsBySetting
										.get(which).SSID;
								showSettingPassword(which);
								DXTdebug.debug_autoConnect("which:"+which);
							}
						})
				.setPositiveButton(R.string.scanWifiAgain_Buttion,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								
							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {

							}
						}).create();
		scanWifiResultsDialog.show();
	}

	/**
	 * Removes the title, name and key rows for each index of the current staSSIDs, plus the add
	 * buttons, so it must run before the list changes size.
	 */
	private void clearSTASSIDViews() {
		TableLayout table = (TableLayout) this
				.findViewById(R.id.settings_table);
		for (int i = 0; i < staSSIDs.size(); i++) {
			View row = table.findViewWithTag("titleRow" + i);
			table.removeView(row);
			TableRow name = (TableRow) table.findViewWithTag("row_1_" + i);
			table.removeView(name);
			TableRow key = (TableRow) table.findViewWithTag("row_2_" + i);
			table.removeView(key);
		}
		Button newSTA = (Button) table.findViewWithTag("btnAddSTA");
		table.removeView(newSTA);
		Button newAP = (Button) table.findViewWithTag("btnAddMyAP");
		if (newAP != null) {
			table.removeView(newAP);
		}
	}

	/**
	 * Builds one STA entry as three table rows: a title with a delete button, a name row and a key
	 * row. The inputs get ids from the fixed arrays, so submitWiFiInfo can find them again by
	 * index; nr must be 0, 1 or 2.
	 */
	@SuppressLint("NewApi")
	private void createSSIDTableRow(final int nr, WiFiInfo.SSID ssid) {
		Configuration config = context.getResources().getConfiguration();
		int screenSize = config.screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK;

		// True for every screen size class except xlarge.
		boolean isScreenLarge = screenSize != Configuration.SCREENLAYOUT_SIZE_XLARGE;

		// Height starts at 50, becomes 60 for any screen that is not xlarge, and isMDPI overrides
		// both: density 2.625 truncates to 2, giving 35 * 2 = 70 pixels.
		int row_height = 50;
		if (isScreenLarge) {
			row_height = 60;
		}
		if (this.isMDPI) {
			row_height = 35 * (int) context.getResources().getDisplayMetrics().density;
		}

		TableLayout table = (TableLayout) this
				.findViewById(R.id.settings_table);

		RelativeLayout title_row = new RelativeLayout(this.context);
		title_row.setTag("titleRow" + nr);
		title_row.setLayoutParams(new TableLayout.LayoutParams(
				TableLayout.LayoutParams.MATCH_PARENT,
				TableLayout.LayoutParams.WRAP_CONTENT));
		title_row.setBackgroundColor(0xFF99D9EA);
		TextView text = new TextView(this.context);
		text.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, row_height));
		final int[] titleIds = new int[] { R.string.sta_ssid_1, R.string.sta_ssid_2,
				R.string.sta_ssid_3 };
		text.setText(titleIds[nr]);
		// Text is 14 when isMDPI; otherwise 18 on non-xlarge screens and 20 on xlarge, and every
		// label and input below uses the same rule.
		text.setTextSize(isMDPI ? 14 : ((isScreenLarge) ? 18 : 20));
		text.setGravity(Gravity.CENTER);
		text.setTextColor(Color.BLUE);
		title_row.addView(text);
		Button bt = new Button(this.context);
		bt.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, row_height + 2));
		// setRight and setLeft exist only from API 11, hence this check and the NewApi
		// suppression.
		if (Build.VERSION.SDK_INT >= 11) {
			bt.setRight(4);
		}
		bt.setGravity(Gravity.CENTER_VERTICAL);
		bt.setText(R.string.delete_sta);
		bt.setTextSize(isMDPI ? 14 : ((isScreenLarge) ? 18 : 20));
		bt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SDInfoSettingDialog.this.deleteSTASSID(nr);
			}
		});
		title_row.addView(bt);
		table.addView(title_row);

		TableRow nameRow = new TableRow(this.context);
		nameRow.setTag("row_1_" + nr);
		nameRow.setLayoutParams(new TableRow.LayoutParams(
				TableRow.LayoutParams.MATCH_PARENT,
				TableRow.LayoutParams.WRAP_CONTENT));
		TextView nameText = new TextView(this.context);
		nameText.setLayoutParams(new TableRow.LayoutParams(
				TableRow.LayoutParams.WRAP_CONTENT, row_height));
		nameText.setText(R.string.ssid_name);
		nameText.setTextSize(isMDPI ? 14 : ((isScreenLarge) ? 18 : 20));
		if (Build.VERSION.SDK_INT >= 11) {
			nameText.setLeft(4);
		}
		nameText.setGravity(Gravity.CENTER_VERTICAL);
		nameRow.addView(nameText);

		EditText nameInput = new EditText(this.context);
		final int[] nameIds = new int[] { R.id.sta_ssid_1_name,
				R.id.sta_ssid_2_name, R.id.sta_ssid_3_name };
		// The id ties this input to slot nr, which is how submitWiFiInfo reads the name back; the
		// filter caps it at MAX_SSIS_NAME_LENGTH characters.
		nameInput.setId(nameIds[nr]);
		nameInput.setLayoutParams(new TableRow.LayoutParams(
				TableRow.LayoutParams.WRAP_CONTENT, row_height));
		nameInput.setTextSize(isMDPI ? 14 : ((isScreenLarge) ? 18 : 20));
		int sdk;
		sdk = Build.VERSION.SDK_INT;
		nameInput.setInputType(InputType.TYPE_CLASS_TEXT);
		nameInput.setSingleLine(true);
		nameInput.setText(ssid.getName());
		nameInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
				MAX_SSIS_NAME_LENGTH) });
		nameRow.addView(nameInput);
		table.addView(nameRow);

		TableRow keyRow = new TableRow(this.context);
		keyRow.setTag("row_2_" + nr);
		keyRow.setLayoutParams(new TableRow.LayoutParams(
				TableRow.LayoutParams.MATCH_PARENT,
				TableRow.LayoutParams.WRAP_CONTENT));
		TextView keyText = new TextView(this.context);
		keyText.setLayoutParams(new TableRow.LayoutParams(
				TableRow.LayoutParams.WRAP_CONTENT, row_height));
		keyText.setText(R.string.ssid_key);
		keyText.setTextSize(isMDPI ? 14 : ((isScreenLarge) ? 18 : 20));
		if (Build.VERSION.SDK_INT >= 11) {
			keyText.setLeft(4);
		}
		keyText.setGravity(Gravity.CENTER_VERTICAL);
		keyRow.addView(keyText);

		EditText keyInput = new EditText(this.context);
		final int[] keyIds = new int[] { R.id.sta_ssid_1_key,
				R.id.sta_ssid_2_key, R.id.sta_ssid_3_key };
		keyInput.setId(keyIds[nr]);
		keyInput.setLayoutParams(new TableRow.LayoutParams(
				TableRow.LayoutParams.WRAP_CONTENT, row_height));
		keyInput.setTextSize(isMDPI ? 14 : ((isScreenLarge) ? 18 : 20));
		if (Build.VERSION.SDK_INT >= 11) {
			keyInput.setLeft(4);
		}
		keyInput.setGravity(Gravity.CENTER_VERTICAL);

		// The key takes one line of plain text, capped at 32 characters by the filter below.
		keyInput.setInputType(InputType.TYPE_CLASS_TEXT);
		keyInput.setSingleLine(true);
		keyInput.setText(ssid.getKey());
		keyInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(32) });
		keyRow.addView(keyInput);
		table.addView(keyRow);

	}

	/**
	 * Rows are cleared while the list still has its old size, then the entry is removed and all
	 * rows are rebuilt. The remaining entries shift down, so after deleting entry 0 of three, the
	 * old entries 1 and 2 become rows 0 and 1, with new ids and delete listeners.
	 */
	private void deleteSTASSID(int nr) {
		clearSTASSIDViews();
		staSSIDs.remove(nr);
		constructSTASSIDViews();
	}

	/**
	 * Runs on confirm. It returns early if validate fails, dismisses if nothing changed, and
	 * otherwise leaves the dialog open while a background thread sends the update.
	 */
	@SuppressLint("NewApi")
	private void submitWiFiInfo() {
		try {
			if (!this.validate())
				return;
			// Each field is copied from the view into a fresh WiFiInfo and compared with wifiInfo;
			// any difference sets infoChanaged.
			final WiFiInfo infoTemp = WiFiInfo.createNew();
			boolean infoChanaged = false;
			if (MainMenu.IS_WRITABLE_MODE == false) {
				infoTemp.setUsername(((EditText) this
						.findViewById(R.id.username)).getText().toString());
				infoTemp.setPassword(((EditText) this
						.findViewById(R.id.password_1)).getText().toString());
				if (!infoTemp.getUsername().equals(wifiInfo.getUsername()))
					infoChanaged = true;
				if (!infoTemp.getPassword().equals(wifiInfo.getPassword()))
					infoChanaged = true;

				infoTemp.setGuestName(((EditText) this
						.findViewById(R.id.guest_name)).getText().toString());
				infoTemp.setGuestPassword(((EditText) this
						.findViewById(R.id.guest_password_1)).getText()
						.toString());
				if (!infoTemp.getGuestName().equals(wifiInfo.getGuestName()))
					infoChanaged = true;
				if (!infoTemp.getGuestPassword().equals(
						wifiInfo.getGuestPassword()))
					infoChanaged = true;
			}

			infoTemp.setWifiMode(((RadioGroup) this.findViewById(R.id.mode))
					.getCheckedRadioButtonId() == R.id.ap_mode ? WiFiInfo.WIFI_MODE_AP : WiFiInfo.WIFI_MODE_STA);
			if (infoTemp.getWifiMode() != wifiInfo.getWifiMode())
				infoChanaged = true;

			String ip = "";
			String[] ipParts = wifiInfo.getIP().split("\\.");
			if (ipParts.length >= 4) {
				EditText edit3 = (EditText) this.findViewById(R.id.edit_ip_3);
				ip += ipParts[0] + ".";
				ip += ipParts[1] + ".";
				ip += edit3.getText().toString() + ".";
				ip += ipParts[3];
				infoTemp.setIP(ip);
			}

			if (!infoTemp.getIP().equals(wifiInfo.getIP()))
				infoChanaged = true;
			// Spinner positions are turned back into values by adding 1, the reverse of
			// updateView.
			infoTemp.setChannel(((Spinner) this
					.findViewById(R.id.channel_spinner))
					.getSelectedItemPosition() + 1);
			if (infoTemp.getChannel() != wifiInfo.getChannel())
				infoChanaged = true;
			infoTemp.setMaxUsers(((Spinner) this
					.findViewById(R.id.max_users_spinner))
					.getSelectedItemPosition() + 1);
			if (infoTemp.getMaxUsers() != wifiInfo.getMaxUsers()) {
				changeWSD_MaxUser = true;
				infoChanaged = true;			
			}

			EditText e_ap_name = ((EditText) this.findViewById(R.id.ap_ssid_name));
			EditText e_ap_key = ((EditText) this.findViewById(R.id.ap_ssid_key));
			infoTemp.setApSSID(infoTemp.new SSID(e_ap_name.getText().toString(),
					e_ap_key.getText().toString() ));
			if (!infoTemp.getApSSID().getName().equals(wifiInfo.getApSSID().getName())){
				changeWSD_SSID_KEY = true;
				infoChanaged = true;
			}
			if (!infoTemp.getApSSID().getKey().equals(wifiInfo.getApSSID().getKey())){
				this.changeWSD_SSID_KEY = true;
				infoChanaged = true;
			}

			final int[] nameIds = new int[] { R.id.sta_ssid_1_name,
					R.id.sta_ssid_2_name, R.id.sta_ssid_3_name };
			final int[] keyIds = new int[] { R.id.sta_ssid_1_key,
					R.id.sta_ssid_2_key, R.id.sta_ssid_3_key };

			// Reads back each row's inputs by the ids they were given in createSSIDTableRow; if
			// addStaSSID throws, that entry is logged and left out.
			for (int i = 0; i < staSSIDs.size(); i++) {
				try {
					EditText e_sta_name = ((EditText) this
							.findViewById(nameIds[i]));
					EditText e_sta_key = ((EditText) this
							.findViewById(keyIds[i]));
					infoTemp.addStaSSID(infoTemp.new SSID(e_sta_name.getText()
							.toString(), e_sta_key.getText()
							.toString()));
				} catch (IOException e) {
					DXTdebug.debug_exception(e.getLocalizedMessage());
					e.printStackTrace();
				}
			}

			// A different count alone marks a change; with equal counts, entries are compared
			// pairwise by name and key.
			if (infoTemp.getNrStaSSID() != wifiInfo.getNrStaSSID())
				infoChanaged = true;
			else {
				for (int i = 0; i < infoTemp.getNrStaSSID(); i++) {
					WiFiInfo.SSID ssid1 = infoTemp.getStaSSID(i);
					WiFiInfo.SSID ssid2 = wifiInfo.getStaSSID(i);
					if (!ssid1.getName().equals(ssid2.getName())
							|| !ssid1.getKey().equals(ssid2.getKey()))
						infoChanaged = true;
				}
			}

			// Nothing differs from wifiInfo, so the dialog closes without contacting the card.
			if (infoChanaged) {
				DXTdebug.debug_autoConnect("1.changeWSD_SSID_KEY:"+changeWSD_SSID_KEY);
				// Reset before the thread starts, so a flag left from an earlier reply cannot end
				// the new loop at once.
				receiveInfo = false; 
				scanHandler = new ScanHandler();
				// InfoHandler clears scanHandler when the reply arrives; the thread keeps its own.
				final Handler timeoutHandler = scanHandler;
				
				// resend the update every 8 seconds until the new info arrives
				new Thread("updateWiFiInfo") {
					public void run() {
						try {
							// Each pass sets submitSetting, sends the update and waits up to 8
							// seconds. With no reply the sends fall at 0, 8, 16 seconds and so on,
							// each wait followed by a timeout toast.
							while (!receiveInfo && !stopScanThread) {
								submitSetting = true;
								DXTWiFiSD.sdCard.updateWiFiInfo(infoTemp);
								DXTdebug.debug_autoConnect("Send UpdateInfo:");
								
								lock.lock();
								// The wait ends early when InfoHandler or onStop signals, or after
								// 8 seconds; the lock is held only around the wait.
								updateInfoCondition.await(8, TimeUnit.SECONDS);
								lock.unlock();
															
								// Both flags are checked again after waking, so a reply or a close
								// never triggers the timeout toast.
								if (!receiveInfo && !stopScanThread) {
									Message m = timeoutHandler
											.obtainMessage(1);
									timeoutHandler.sendMessage(m);
								}
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}.start();
			} else {
				this.dismiss();
			}

		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Checks the fields in order and stops at the first failure, showing its message: username,
	 * password length, matching passwords, guest name, guest password length, matching guest
	 * passwords.
	 */
	private boolean validate() {
		if (MainMenu.IS_WRITABLE_MODE)
			return true;
		if (((EditText) this.findViewById(R.id.username)).getText().toString()
				.length() < MIN_USERNAME_LENGTH) {
			showInvalidInputData(this.context
					.getString(R.string.invalid_username));
			return false;
		}
		EditText e_pass1 = (EditText) this.findViewById(R.id.password_1);
		if (e_pass1.getText().toString().length() < MIN_PASSWORD_LENGTH) {
			showInvalidInputData(this.context
					.getString(R.string.invalid_password));
			return false;
		}
		if (!((EditText) this.findViewById(R.id.password_2)).getText()
				.toString().equals(e_pass1.getText().toString())) {
			showInvalidInputData(this.context
					.getString(R.string.unmatched_passwords));
			return false;
		}

		if (((EditText) this.findViewById(R.id.guest_name)).getText()
				.toString().length() < MIN_GUEST_NAME_LENGTH) {
			showInvalidInputData(this.context
					.getString(R.string.invalid_guest_name));
			return false;
		}
		EditText e_guest_pass1 = (EditText) this
				.findViewById(R.id.guest_password_1);
		if (e_guest_pass1.getText().toString().length() < MIN_GUEST_PASSWORD_LENGTH) {
			showInvalidInputData(this.context
					.getString(R.string.invalid_guest_password));
			return false;
		}
		if (!((EditText) this.findViewById(R.id.guest_password_2)).getText()
				.toString().equals(e_guest_pass1.getText().toString())) {
			showInvalidInputData(this.context
					.getString(R.string.unmatched_guest_passwords));
			return false;
		}

		return true;
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Closed (cancel, back or the submission alert): wake the update thread so it ends.
		stopScanThread = true;
		// The signal is sent while holding the lock, as Condition requires, so a waiting update
		// thread wakes and sees stopScanThread.
		lock.lock();
		updateInfoCondition.signal();
		lock.unlock();
	}

	/**
	 * Shows the message with only an OK button; the settings dialog stays open so the input can be
	 * corrected.
	 */
	private void showInvalidInputData(final String info) {
		new AlertDialog.Builder(this.context)
				.setTitle(R.string.no_device_title)
				.setMessage(info)
				.setPositiveButton(R.string.confirm,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).create().show();
	}
	
	/**
	 * OK dismisses the settings dialog, which runs onStop and ends the update thread.
	 */
	private void alertInfoSubmission() {
		new AlertDialog.Builder(this.context)
				.setTitle(R.string.upadte_wifi_info)
				.setMessage(R.string.wifi_info_submission_alert)
				.setPositiveButton(R.string.confirm,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								SDInfoSettingDialog.this.dismiss();
							}
						}).create().show();
	}

	private void showSettingPassword(int index) {
		
	}

	/**
	 * Created on the UI thread in submitWiFiInfo, so its messages run there. Message 0 cancels the
	 * scan dialog and shows the results; message 1 shows the timeout toast.
	 */
	static class ScanHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				wifiSetting.scanWifiDialog.cancel();
				DXTdebug.debug_autoConnect("Run ScanResults");
				wifiSetting.showScanResults();
				break;
			case 1:
				wifiSetting.toastTimeout();
				break;
			}
		}
	}

	/**
	 * Called by ScanHandler for each wait that ended without a reply.
	 */
	public void toastTimeout() {
		String textToShow = context
				.getString(R.string.updateInfo_Timeout);

		Toast.makeText(context, textToShow, Toast.LENGTH_LONG).show();
	}

	/**
	 * what 0 carries a WiFiInfo. While a submit is pending it is the reply: it becomes the current
	 * info, wakes the update thread and shows the submission alert. Otherwise it becomes the
	 * current info and the view is refilled.
	 */
	static class InfoHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DXTWiFiSD.INFO_MSG_READY:
				DXTdebug.debug_autoConnect("Receive wifi Info1");
				if (wifiSetting.submitSetting) {
					DXTdebug.debug_autoConnect("Receive wifi Info");
					wifiSetting.submitSetting = false;
					wifiSetting.wifiInfo_afterSetting = (WiFiInfo) msg.obj;
					// Set before the signal below, so the woken thread leaves its loop without
					// posting a timeout.
					wifiSetting.receiveInfo = true;
					// The card took the change: it becomes the current info and the user is told.
					wifiSetting.wifiInfo = wifiSetting.wifiInfo_afterSetting;
					wifiSetting.alertInfoSubmission();
					lock.lock();
					updateInfoCondition.signal();
					lock.unlock();
					wifiSetting.scanHandler = null;
					break;
				} else {
					wifiSetting.wifiInfo = (WiFiInfo) msg.obj;
					wifiSetting.updateView();
					break;
				}
			}
		}
	}

}
