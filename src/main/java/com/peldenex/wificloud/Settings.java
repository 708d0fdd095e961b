/*
 * Shows a settings list whose rows depend on the card. Format and firmware rows appear only when a
 * card is connected, and the password row only when that card also supports a password. Each row's
 * label goes into settingString and its item id into settingIndex at the same position, so a tap
 * on position p is dispatched by settingIndex[p]. Switch rows save their state through WifiCloud,
 * and the password, clear-cache and download-path rows open dialogs. Two Handlers registered with
 * DXTWiFiSD.sdCard reach the screen through the static settings field: one rebuilds the rows on
 * disconnect, the other closes the new-password dialog when the card confirms a write.
 */
package com.peldenex.wificloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import com.peldenex.wifi.api.DXTWiFiSD;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class Settings extends Activity implements WiFiSDConfiguration{
	/**
	 * Set in onCreate to the newest instance. The static handler classes have no outer reference
	 * and reach the screen only through this field.
	 */
	public static Settings settings=null ;
	private static final Lock lock = new ReentrantLock();
	private Context context ;
	/**
	 * Item ids stored in settingIndex. No row uses 0, which marks the slot after the last row.
	 * SETTING_ITEM_MAX sizes the array: nine ids plus the terminating 0 fit exactly in ten slots.
	 */
	public static final int SETTING_ITEM_FORMAT 			=  1;
	public static final int SETTING_ITEM_FIRMWARE 			=  2;
	public static final int SETTING_ITEM_APP_VER 			=  3;
	public static final int SETTING_ITEM_AUTOBACKUP 		=  4;
	public static final int SETTING_ITEM_PASSWORD 			=  5;
	public static final int SETTING_ITEM_THUMBNAIL 			=  6;
	public static final int SETTING_ITEM_THUMBNAIL_CLEAR 	=  7;
	public static final int SETTING_ITEM_EMBEDDED_VIDEO_PLAYER = 8;
	public static final int SETTING_ITEM_DOWNLOAD_PATH  =  9;
	public static final int SETTING_ITEM_MAX 				= 10 ;

	private static final int SETTING_OP_MODE_CHANGE 	= 0 ;
	private static final int SETTING_WIFI_INFO 			= 1 ;
	private static final int DISPLAY_SD_INFO 			= 2 ;

    private Handler infoHandler;
    private Handler setPasswordHandler ;
    private Handler udiskEventHandler ;

    private final String TAG="shun_Settings" ;
    /**
     * Decided once in onCreate from the card state; they choose which card-only rows are built.
     */
    private boolean enablePassword=false ;
    private boolean enDisplayFormat=false ;
    private boolean enDisplayFirmwareVersion=false ;
    /**
     * The new-password dialog while it is showing. SetPasswordHandler dismisses it and clears this
     * field, and the handler does nothing while it is null.
     */
    private DialogInterface	dialogInterface ;

	/**
	 * Row labels, one per visible row, in the same order as the ids in settingIndex. Rows are
	 * refreshed by editing this list in place and then calling notifyDataSetChanged on adapter.
	 */
	private ArrayList<String> settingString=new ArrayList<String>();
	/**
	 * Maps a row position to its SETTING_ITEM_ id, with a 0 in the slot after the last row.
	 */
	private int[] settingIndex;
	private View tempView ;
    private SettingListViewAdapter adapter;

	/**
	 * Receives toggles from the switch rows and saves each new state through WifiCloud. Ids other
	 * than autobackup, thumbnail and embedded player are ignored, and each handled switch is left
	 * enabled after the write.
	 */
	private SettingListViewAdapter.SwitchCallback switchCallback = new SettingListViewAdapter.SwitchCallback()
	{


		@Override
		public void onSwitchClick(int itemId, boolean isChecked, Switch swOnOff)
		{
			if( itemId == SETTING_ITEM_AUTOBACKUP)
			{
				WifiCloud.setAutoBackupStatus(isChecked);
				swOnOff.setEnabled(true);
			} else if( itemId == SETTING_ITEM_THUMBNAIL)
			{
				WifiCloud.setEnableThumbnailCache(isChecked);
				swOnOff.setEnabled(true);

			} else if( itemId == SETTING_ITEM_EMBEDDED_VIDEO_PLAYER)
			{
				WifiCloud.setEmbeddedPlayer(isChecked);
				swOnOff.setEnabled(true);
			}

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		// Published before the handlers below are registered, so a card message finds this
		// instance in settings.
		settings=this ;
		MainMenu.runningActivity=this;
		context=this ;
		ListView lv = findViewById(R.id.setting_list);
		ProgressBar progressdialog = findViewById(R.id.progressBar1);
		TextView txtInfo = findViewById(R.id.textProgressIndicator);
		progressdialog.setVisibility(ProgressBar.GONE);
		txtInfo.setVisibility(ProgressBar.GONE);

		// The card state is read only once here. A later disconnect is handled by
		// udiskProcessDisconnect instead of by re-running this check.
		if(DXTWiFiSD.sdCard.isCardConnected()){

			enablePassword = DXTWiFiSD.sdCard.isUdiskSupportPassword();

			enDisplayFirmwareVersion = true ;
			enDisplayFormat = true ;
		} else {
			enablePassword = false ;
			enDisplayFirmwareVersion = false ;
			enDisplayFormat = false ;
		}

		// Handler() binds to the looper of the calling thread, which here is the main thread, so
		// handleMessage may touch views and the adapter.
		udiskEventHandler = new UdiskEventHandlers() ;
		DXTWiFiSD.sdCard.setUdiskEventHandlers(udiskEventHandler);

		settingIndex = new int[SETTING_ITEM_MAX];

		// Each block writes its id at i, advances i and zeroes the next slot, so a 0 always
		// follows the last row. With a card that supports a password the array ends as
		// {1,2,3,4,5,6,7,8,9,0}. Without a card it ends as {3,4,6,7,8,9,0,...}.
		int i = 0 ;

		settingIndex[i] = 0 ;
		if ( enDisplayFormat )
		{
			settingIndex[i++] = SETTING_ITEM_FORMAT ;
			settingIndex[i] = 0 ;
			settingString.add(getString(R.string.sd_info_format));
		}

		if ( enDisplayFirmwareVersion )
		{
			settingIndex[i++] = SETTING_ITEM_FIRMWARE ;
			settingIndex[i] = 0 ;
			settingString.add(getString(R.string.setting_firmware_version));
		}


		settingIndex[i++] = SETTING_ITEM_APP_VER ;
		settingIndex[i] = 0 ;
		settingString.add(getString(R.string.setting_app_version));

		settingIndex[i++] = SETTING_ITEM_AUTOBACKUP ;
		settingIndex[i] = 0 ;
		settingString.add(getString(R.string.setting_auto_backup));

		if ( enablePassword )
		{
			settingIndex[i++] = SETTING_ITEM_PASSWORD ;
			settingIndex[i] = 0 ;
			settingString.add(getString(R.string.setting_setting_password));
		}

		settingIndex[i++] = SETTING_ITEM_THUMBNAIL ;
		settingIndex[i] = 0 ;
		settingString.add(getString(R.string.setting_setting_thumbnail));

		settingIndex[i++] = SETTING_ITEM_THUMBNAIL_CLEAR ;
		settingIndex[i] = 0 ;
		settingString.add(getString(R.string.setting_setting_thumbnail_clear));

		settingIndex[i++] = SETTING_ITEM_EMBEDDED_VIDEO_PLAYER ;
		settingIndex[i] = 0 ;
		settingString.add(getString(R.string.setting_setting_embedded_video_player));

		settingIndex[i++] = SETTING_ITEM_DOWNLOAD_PATH ;
		settingIndex[i] = 0 ;
		settingString.add(getString(R.string.setting_setting_download_path));

		adapter = new SettingListViewAdapter(this, settingString, switchCallback);
		lv.setAdapter(adapter);

		lv.setTextFilterEnabled(true);

		// Only the password, clear-cache and download-path rows react to a tap. Switch rows go
		// through switchCallback, and the format, firmware and version rows do nothing here.
		lv.setOnItemClickListener( new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				Log.v(TAG , "onItemClick pos:" + position + ", parent.getCount():" + parent.getCount());
				if(settingIndex[position]==SETTING_ITEM_PASSWORD){
					// An empty card password means none is set, so the user goes straight to
					// choosing one. Otherwise the current password must first be confirmed in
					// createPasswordDialog.
					if(DXTWiFiSD.sdCard.getUdiskPassword().equalsIgnoreCase("")){
						createSetPasswordDialog();
					}else{
						createPasswordDialog();
					}
				}
				else if(settingIndex[position]==SETTING_ITEM_THUMBNAIL_CLEAR){
					createClearThumbnailCacheDialog();
				}
				else if(settingIndex[position]==SETTING_ITEM_DOWNLOAD_PATH){
					createSetDownloadPathDialog();
				}
			}
		});
		// Created here so that the first onResume finds a non-null handler and does not register a
		// second one. onPause unregisters and clears it.
		setPasswordHandler= new SetPasswordHandler() ;
    	DXTWiFiSD.sdCard.setUdiskEventHandlers(setPasswordHandler);
	}



	/**
	 * Runs on the main thread. On a disconnect message it rebuilds the rows through the instance
	 * held in settings, which drops the card-only rows.
	 */
	static class UdiskEventHandlers extends Handler {

		@Override
		public void handleMessage(Message msg) {
			// 2: card disconnected
			if (msg.what == DXTWiFiSD.UDISK_MSG_DEVICE_DISCONNECT)
				settings.udiskProcessDisconnect(true);
		}
	}

	/**
	 * Acts only while the new-password dialog is open, because dialogInterface is set in that
	 * dialog's onShow. A write-done message then closes the dialog and reports success; clearing
	 * the password with the reset button ends the same way.
	 */
	private static class SetPasswordHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			// 1: password was set on the card
			if (msg.what == DXTWiFiSD.UDISK_MSG_WRITE_PARAMETER_DONE && settings.dialogInterface != null) {
				settings.dialogInterface.dismiss();
				settings.dialogInterface = null;
                settings.showPasswordStatusDialog(true);
            }
		}
    }

	/**
	 * The buttons are created with null listeners and given View listeners in onShow. A listener
	 * attached to the button view replaces the default close, so the dialog stays open after a
	 * click. After a valid password is sent, the dialog stays up until SetPasswordHandler
	 * dismisses it on the card's write-done message.
	 */
	private void createSetPasswordDialog() {
		final View rootview = LayoutInflater.from(Settings.this).inflate(R.layout.dialog_new_password, null);
		final EditText v=rootview.findViewById(R.id.app_new_password_edit) ;
		if (v != null)
			v.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD );
		final EditText v2=rootview.findViewById(R.id.app_new_password_confirm_edit) ;
		if (v2 != null)
			v2.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD );
		AlertDialog setPasswordDialog = new AlertDialog.Builder(Settings.this)
				.setTitle(R.string.setting_password_dialog_title)
				.setView(rootview)
				.setPositiveButton(R.string.confirm,null)
				.setNegativeButton(R.string.cancel, null)
				.setNeutralButton(R.string.setting_password_dialog_reset, null)
				.create();
		setPasswordDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				// Stored so that SetPasswordHandler can close this dialog once the card confirms
				// the write.
				dialogInterface = dialog;
				AlertDialog alertDialog=(AlertDialog)dialog ;
				alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						String newPassordString=v.getText().toString() ;
						String newPassordConfirmString=v2.getText().toString() ;
						// An empty first field does nothing and leaves the dialog open. Matching
						// fields send the password to the card. A mismatch, for example 'abc'
						// against 'abd', clears both fields, puts the cursor back in the first one
						// and shows the error dialog.
						if(newPassordString.length()>0){
								if(newPassordConfirmString.equals(newPassordString)){
									DXTWiFiSD.sdCard.setPassword(newPassordString);
								}else{
									v.setText("");
									v2.setText("");
									v.requestFocus();
									showPasswordStatusDialog(false);
								}
						}
					}
				});

				Button reset=alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL) ;
				// Reset is enabled only when the card already holds a password. It writes an empty
				// password, which the row tap handler then treats as no password set.
				if(DXTWiFiSD.sdCard.getUdiskPassword().equalsIgnoreCase("")){
					reset.setEnabled(false);
				}else{
					reset.setEnabled(true);
				}
				reset.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						DXTWiFiSD.sdCard.setPassword("");
					}
				});

				alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});

			}
		});
		setPasswordDialog.show();
	}

	/**
	 * Builds the cache folder as storage root, then the localPath preference (default WSD), then
	 * cache; a root of /sdcard gives /sdcard/WSD/cache. It creates the folders when absent,
	 * deletes each entry that listFiles returns, and then redraws the rows.
	 */
	private void clearThumbnailCache(){
		//remove cache file
		String path="" ;
		// Below API 23 the root comes from the EXTERNAL_STORAGE environment variable. From API 23
		// on it comes from DXTWiFiSD.getStoragePath.
		if(Build.VERSION.SDK_INT<23)
			path=System.getenv("EXTERNAL_STORAGE");
		else
			path=DXTWiFiSD.getStoragePath(context, false);
		SharedPreferences SP=PreferenceManager.getDefaultSharedPreferences(context) ;
		String localPath=SP.getString("localPath", "WSD");
		String dirBase=path+"/"+localPath;
		File directory = new File(dirBase) ;
		if (!directory.exists()) {
			directory.mkdirs() ;
		}
		String dirCache=dirBase+"/cache" ;
		File cacheDir = new File(dirCache) ;
		if (!cacheDir.exists()) {
			cacheDir.mkdirs() ;
		}
		File[] files=cacheDir.listFiles();
		// null when cache cannot be listed (e.g. a file of that name): nothing to delete
		if(files!=null && files.length>0){
			for(File f : files){
				f.delete();
			}
		}
		{ //regenerate the items to refresh the list
			// Copies the labels out and back unchanged, so the list keeps the same rows.
			// notifyDataSetChanged then makes the list view bind every row again.
			ArrayList<String> listStringSwap = new ArrayList<>();
			listStringSwap.addAll(settingString);
			settingString.clear();
			settingString.addAll(listStringSwap);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Asks for confirmation. Only the confirm button calls clearThumbnailCache, and both buttons
	 * close the dialog.
	 */
	private void createClearThumbnailCacheDialog() {
		AlertDialog clearCacheDialog = new AlertDialog.Builder(Settings.this)
				.setTitle(R.string.setting_setting_thumbnail_clear)
				.setMessage(R.string.setting_password_dialog_cache_clear)
				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						clearThumbnailCache();
						dialog.dismiss();
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.create();

		clearCacheDialog.show();
	}


	/**
	 * Edits the download folder. The field is prefilled with the current value from WifiCloud, and
	 * its input passes through MagicTextLengthWatcher(64,false).
	 */
	private void createSetDownloadPathDialog (){
		final EditText v= new EditText(Settings.this);

		v.addTextChangedListener(new MagicTextLengthWatcher(64,false));
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		v.setLayoutParams(params);
		v.setInputType(android.text.InputType.TYPE_CLASS_TEXT);
		v.setText(WifiCloud.getDownloadPath());
		AlertDialog downloadPathDialog = new AlertDialog.Builder(Settings.this)
				.setTitle(R.string.setting_download_path_dialog_title)
				.setMessage("ex: DCIM/WSD")
				.setView(v)
				.setPositiveButton(R.string.confirm,null)
				.setNegativeButton(R.string.cancel, null)
				.create();
		downloadPathDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				AlertDialog alertDialog=(AlertDialog)dialog ;
				alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View alertDialogView) {
						// The text is saved as typed, with no check in this method, so an empty
						// field stores an empty path.
						String newPath = v.getText().toString() ;

						dialog.dismiss();

						// The new path is stored through WifiCloud and is also handed to
						// DXTWiFiSD.sdCard.updateFolder.
						WifiCloud.setDownloadPath(newPath);
						DXTWiFiSD.sdCard.updateFolder(newPath);

						//regenerate the items to refresh the list
						{
							ArrayList<String> listStringSwap = new ArrayList<>();
							listStringSwap.addAll(settingString);
							settingString.clear();
							settingString.addAll(listStringSwap);
							adapter.notifyDataSetChanged();
						}
					}
				});


				alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});

			}
		});
		downloadPathDialog.show();
	}

	/**
	 * Asks for the current card password before it may be changed. The dialog closes on confirm
	 * either way. A match opens createSetPasswordDialog, where the password can be replaced or
	 * reset; a mismatch shows the error dialog.
	 */
	private void createPasswordDialog() {
		final EditText v= new EditText(Settings.this);

		v.addTextChangedListener(new MagicTextLengthWatcher(64,false));
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		v.setLayoutParams(params);
		v.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD );
				AlertDialog setPasswordDialog = new AlertDialog.Builder(Settings.this)
				.setTitle(R.string.setting_password_dialog_title)
				.setMessage(R.string.setting_password_dialog_message)
				.setView(v)
				.setPositiveButton(R.string.confirm,null)
				.setNegativeButton(R.string.cancel, null)
				.create();
				setPasswordDialog.setOnShowListener(new DialogInterface.OnShowListener() {
					@Override
					public void onShow(DialogInterface dialog) {
						AlertDialog alertDialog=(AlertDialog)dialog ;
						alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View alertDialogView) {
								String passordString=v.getText().toString() ;
								dialog.dismiss();
								// The comparison ignores letter case, so 'Secret' matches a stored
								// 'secret'.
								if(passordString.equalsIgnoreCase(DXTWiFiSD.sdCard.getUdiskPassword())){
									createSetPasswordDialog();
								}else{
									showPasswordStatusDialog(false);
								}
							}
						});


						alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dialog.dismiss();
							}
						});

					}
				});
				setPasswordDialog.show();
	}
	/**
	 * Reports a password result: true selects the success text and false the error text. The
	 * confirm listener is empty because an AlertDialog button closes its dialog by itself.
	 */
	private void showPasswordStatusDialog(boolean success){
		String text=(success)?getString(R.string.setting_password_dialog_success):getString(R.string.setting_password_dialog_error);
		AlertDialog statusDialog = new AlertDialog.Builder(Settings.this)
				.setTitle(R.string.setting_password_dialog_title)
				.setMessage(text)
				.setPositiveButton(R.string.confirm,new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.create();
		statusDialog.show();
	}

	@Override
    protected void onResume() {
        super.onResume();

        // Records this screen in MainMenu.runningActivity again on each return to the foreground,
        // as onCreate does.
        MainMenu.runningActivity=this ;
        // onPause dropped the password handler; a resumed screen takes password results again.
        if (setPasswordHandler == null) {
            setPasswordHandler = new SetPasswordHandler();
            DXTWiFiSD.sdCard.setUdiskEventHandlers(setPasswordHandler);
        }

    }

	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    } // onConfigurationChanged(Configuration)

	@Override
	protected void onPause() {
		super.onPause();

		// Stops password results from reaching this activity while it is paused; onResume
		// registers it again.
		DXTWiFiSD.sdCard.removeUdiskEventHandlers(setPasswordHandler);
		setPasswordHandler = null ;

	}

	@Override
	protected void onDestroy() {
		// The disconnect handler registered in onCreate must not outlive this screen.
		DXTWiFiSD.sdCard.removeUdiskEventHandlers(udiskEventHandler);
		super.onDestroy();
	}

	/**
	 * Leaves the rows that need no card: app version, autobackup, thumbnail, clear cache, embedded
	 * player and download path. settingIndex becomes {3,4,6,7,8,9,0,...}, and later slots keep
	 * stale ids that no row position reaches.
	 */
	private void udiskProcessDisconnect(boolean cardPresent)
	{
		// Labels and ids are rewritten in the order onCreate adds them, so the switch and tap
		// handling keep matching rows by position.
		settingString.clear();
		settingString.add(getString(R.string.setting_app_version));
		settingIndex[0]= SETTING_ITEM_APP_VER;
		settingIndex[1]= 0;

		settingString.add(getString(R.string.setting_auto_backup));
		settingIndex[1]= SETTING_ITEM_AUTOBACKUP;
		settingIndex[2]= 0;

		settingString.add(getString(R.string.setting_setting_thumbnail));
		settingIndex[2]= SETTING_ITEM_THUMBNAIL ;
		settingIndex[3]= 0;

		settingString.add(getString(R.string.setting_setting_thumbnail_clear));
		settingIndex[3]= SETTING_ITEM_THUMBNAIL_CLEAR ;
		settingIndex[4]= 0;

		settingString.add(getString(R.string.setting_setting_embedded_video_player));
		settingIndex[4]= SETTING_ITEM_EMBEDDED_VIDEO_PLAYER ;
		settingIndex[5]= 0;

		settingString.add(getString(R.string.setting_setting_download_path));
		settingIndex[5]= SETTING_ITEM_DOWNLOAD_PATH ;
		settingIndex[6]= 0;
		// Needed because the list was changed in place; without this call the list view keeps
		// showing the old rows.
		adapter.notifyDataSetChanged();
	}

}
