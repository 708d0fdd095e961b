/*
 * Builds every Settings row from its text alone: getView turns the text into an id with itemIdOf,
 * then decides which of the switch and value views stays visible and fills it from WifiCloud,
 * DXTWiFiSD.sdCard or AboutDialog. A switch change goes to the SwitchCallback given to the
 * constructor, together with that row's id.
 */
package com.peldenex.wificloud;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.peldenex.wifi.api.DXTWiFiSD;

import java.util.ArrayList;

/**
 * The rows of Settings. Settings keeps its row-to-id table to itself, so each row finds its
 * Settings.SETTING_ITEM_* id by its text; that id is what SwitchCallback receives as itemId. Switch
 * rows show a Switch, value rows the value beside the title.
 */
public class SettingListViewAdapter extends ArrayAdapter<String> {

	public interface SwitchCallback {
		void onSwitchClick(int itemId, boolean isChecked, Switch sw);
	}

	private final Context context;
	private final SwitchCallback switchCallback;

	public SettingListViewAdapter(Context context, ArrayList<String> rows, SwitchCallback switchCallback) {
		super(context, R.layout.setting_list_item, rows);
		this.context = context;
		this.switchCallback = switchCallback;
	}

	/**
	 * The SETTING_ITEM_* id of a row text; 0 for none.
	 */
	private int itemIdOf(String row) {
		// ids and texts are parallel arrays: ids[i] belongs to the string of texts[i], so a new
		// row must be added to both at the same index.
		int[] ids = { Settings.SETTING_ITEM_FORMAT, Settings.SETTING_ITEM_FIRMWARE,
				Settings.SETTING_ITEM_APP_VER, Settings.SETTING_ITEM_AUTOBACKUP,
				Settings.SETTING_ITEM_PASSWORD, Settings.SETTING_ITEM_THUMBNAIL,
				Settings.SETTING_ITEM_THUMBNAIL_CLEAR, Settings.SETTING_ITEM_EMBEDDED_VIDEO_PLAYER,
				Settings.SETTING_ITEM_DOWNLOAD_PATH };
		int[] texts = { R.string.sd_info_format, R.string.setting_firmware_version,
				R.string.setting_app_version, R.string.setting_auto_backup,
				R.string.setting_setting_password, R.string.setting_setting_thumbnail,
				R.string.setting_setting_thumbnail_clear, R.string.setting_setting_embedded_video_player,
				R.string.setting_setting_download_path };
		// The strings are read from resources again on every call, so each getView costs up to
		// nine getString lookups.
		for (int i = 0; i < ids.length; i++) {
			if (context.getString(texts[i]).equals(row))
				return ids[i];
		}
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is never reused, so every row starts from the layout's defaults and keeps no
		// switch state or listener from a row drawn before it.
		View rowView = LayoutInflater.from(context).inflate(R.layout.setting_list_item, parent, false);
		String row = getItem(position);
		final int itemId = itemIdOf(row);
		((TextView) rowView.findViewById(R.id.setting_title)).setText(row);
		TextView value = (TextView) rowView.findViewById(R.id.setting_value);
		final Switch sw = (Switch) rowView.findViewById(R.id.setting_switch);

		// Only the three switch rows keep the Switch visible; every other id hides it, and the
		// visibility check below depends on that.
		switch (itemId) {
		case Settings.SETTING_ITEM_AUTOBACKUP:
			sw.setChecked(WifiCloud.getAutoBackupStatus());
			break;
		case Settings.SETTING_ITEM_THUMBNAIL:
			sw.setChecked(WifiCloud.getEnableThumbnailCache());
			break;
		case Settings.SETTING_ITEM_EMBEDDED_VIDEO_PLAYER:
			sw.setChecked(WifiCloud.getEmbeddedPlayer());
			break;
		default:
			sw.setVisibility(View.GONE);
			break;
		}
		if (sw.getVisibility() == View.VISIBLE) {
			// Listened to only after the stored state is shown, so showing it reports nothing.
			sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// itemId and sw are final so this listener can capture them; each row reports
					// its own id and its own Switch.
					switchCallback.onSwitchClick(itemId, isChecked, sw);
				}
			});
		}

		// A row whose id is none of these four hides the value view, so rows such as password or
		// thumbnail clear show their title only.
		switch (itemId) {
		case Settings.SETTING_ITEM_FORMAT:
			value.setText(DXTWiFiSD.sdCard.getFatType());
			break;
		case Settings.SETTING_ITEM_FIRMWARE:
			value.setText(DXTWiFiSD.sdCard.getFirmwareVersion());
			break;
		case Settings.SETTING_ITEM_APP_VER:
			value.setText(AboutDialog.getVersion(context));
			break;
		case Settings.SETTING_ITEM_DOWNLOAD_PATH:
			value.setText(WifiCloud.getDownloadPath());
			break;
		default:
			value.setVisibility(View.GONE);
			break;
		}
		return rowView;
	}
}
