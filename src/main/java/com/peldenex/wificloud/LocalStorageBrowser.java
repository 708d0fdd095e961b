package com.peldenex.wificloud;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Browses the phone's storage with a checkbox on every row. Upload hands the checked files and
 * folders to SDBrowser in upload mode, where the user picks the folder on the card; SDBrowser
 * calls dismissMe when that session ends.
 */
public class LocalStorageBrowser extends Activity implements View.OnClickListener {
	/**
	 * Set in onCreate. The static fileCntHandler and SDBrowser reach the activity through it.
	 */
	public static LocalStorageBrowser workingActivity;
	private File root, folder;
	private List<File> fileList = new ArrayList<File>();
	private LocalFileListViewAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_local_storage_browser);
		workingActivity = this;
		findViewById(R.id.local_select_all).setOnClickListener(this);
		findViewById(R.id.local_upload).setOnClickListener(this);
		((ListView) findViewById(R.id.local_file_list)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (fileList.get(position).isDirectory())
					showFolder(fileList.get(position));
			}
		});
		root = Environment.getExternalStorageDirectory();
		showFolder(root);
	}

	/**
	 * Lists a folder, folders first, each group by name; hidden entries are left out. A new
	 * adapter starts with nothing checked.
	 */
	private void showFolder(File dir) {
		folder = dir;
		setTitle(dir.getAbsolutePath());
		File[] files = dir.listFiles();
		fileList = new ArrayList<File>();
		if (files != null) {
			for (File f : files) {
				if (!f.isHidden())
					fileList.add(f);
			}
		}
		Collections.sort(fileList, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				if (a.isDirectory() != b.isDirectory())
					return a.isDirectory() ? -1 : 1;
				return a.getName().compareToIgnoreCase(b.getName());
			}
		});
		adapter = new LocalFileListViewAdapter(this, fileList, true, false, 0, false);
		adapter.updatedLength(fileList.size());
		((ListView) findViewById(R.id.local_file_list)).setAdapter(adapter);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.local_select_all) {
			adapter.checkAll();
			adapter.notifyDataSetChanged();
		} else if (v.getId() == R.id.local_upload) {
			ArrayList<String> paths = new ArrayList<String>();
			for (int i = 0; i < fileList.size(); i++) {
				if (adapter.checked[i])
					paths.add(fileList.get(i).getAbsolutePath());
			}
			if (paths.isEmpty())
				return;
			Intent intent = new Intent(this, SDBrowser.class);
			intent.putExtra("upload", true);
			intent.putExtra("filePath", paths.toArray(new String[paths.size()]));
			startActivity(intent);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back climbs to the parent folder until the storage root, then leaves.
		if (keyCode == KeyEvent.KEYCODE_BACK && !folder.equals(root)) {
			showFolder(folder.getParentFile());
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void dismissMe() {
		finish();
	}

	/**
	 * what 0: arg1 files and arg2 folders are checked.
	 */
	public static class fileCntHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				((TextView) workingActivity.findViewById(R.id.local_select_count)).setText(
						workingActivity.getString(R.string.local_selected, msg.arg1, msg.arg2));
				((Button) workingActivity.findViewById(R.id.local_upload)).setEnabled(msg.arg1 + msg.arg2 > 0);
			}
		}
	}
}
