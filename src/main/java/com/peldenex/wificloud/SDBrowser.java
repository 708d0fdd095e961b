/*
 * Browses a Wi-Fi SD card's folder tree as an activity, listing entries under All, Photo, Music
 * and Video tabs, and in upload mode lets the user pick a target folder, create folders and start
 * an upload. updateFileList sorts the static current directory into per-category lists; updateView
 * copies the chosen page's list into currentEntries, which backs the list adapter. Card events
 * reach static Handler classes registered with DXTWiFiSD.sdCard, and these handlers call back into
 * the live screen through workingActivity. Music plays in-app through MediaPlayer from a loopback
 * URL, with the tab buttons reused as transport controls; images open in PhotoViewer, videos
 * stream or download, and other files are cached locally before opening. Every exit path clears
 * the static navigation state and unregisters the handlers.
 */
package com.peldenex.wificloud;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.peldenex.wifi.api.DXTWiFiSD;
import com.peldenex.wifi.api.DXTdebug;
import com.peldenex.wifi.api.ReadRAW;
import com.quavania.android.aws.webserver.ProgressiveStreamHandler;

import de.zalteno.fs.FsDirectory;
import de.zalteno.fs.FsDirectoryEntry;
import de.zalteno.fs.FsFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class SDBrowser extends Activity implements View.OnClickListener,
		WiFiSDConfiguration {
	private final static String TAG = "shun_SDBrowser";
	
	/**
	 * Request code matched in onActivityResult; a result carrying "all_path" file paths starts an
	 * upload into the current directory.
	 */
	private static final int IMAGE_PICKER_SELECT = 200;
	/**
	 * Number of visible folders in the current directory, counted by updateFileList; each category
	 * list starts with exactly this many folder entries.
	 */
	private static int FolderCount;
	public static final int PAGE_ALL = 0;
	public static final int PAGE_PHOTO = 1;
	public static final int PAGE_MUSIC = 2;
	public static final int PAGE_VIDEO = 3;
	public static final int PAGE_MISC = 4;
	
	public static final int FOLDER_CREATE_SAME_NAME = 0;
	public static final int FOLDER_CREATE_START = 1;
	public static final int FOLDER_CREATE_END = 2;
	
	/**
	 * Static handlers and FolderCreateHandler reach the current screen through this field, so it
	 * is reassigned in every onCreate.
	 */
	public static SDBrowser workingActivity;

	/**
	 * Guards fileCreated and isWritten; addFileResult and writeFileDataDone set the value and
	 * signal addFileCondition while holding it, so a thread woken from that condition sees the new
	 * value.
	 */
	private final Lock lock = new ReentrantLock();
	private final Condition addFileCondition = lock.newCondition();
	private FileListViewAdapter adapter;
	/**
	 * Selected tab; static, so it survives into the next instance unless an exit path resets it to
	 * PAGE_ALL. It also selects which list a clicked position indexes.
	 */
	private static int page = PAGE_ALL;
	/**
	 * Position of the photo shown in PhotoViewer, counted in photoEntries, which starts with the
	 * folders; changePhotoHandler steps it by one.
	 */
	private static int photoIndex = 0;
	private static MenuItem menuItem;

	private AlertDialog addDialog;
	/**
	 * isMusicPlaying stays true while playback is only paused, which is what lets the call-state
	 * listener resume after a call and keeps the tab buttons in transport mode.
	 */
	private boolean isWritten, isMusicPlaying;
	private boolean isUploadMode = false;
	/**
	 * True while Downloader or Deleter runs on top; DirectoryHandler ignores DIRECTORY_MSG_READY
	 * then, and onResume clears it.
	 */
	private static boolean isNext = false;
	/**
	 * Set while PhotoViewer loads a photo so that prev/next requests are dropped; PhotoViewer's
	 * message 3 clears it.
	 */
	static boolean isChangePhoto = false;
	private static boolean isDeleter = false;
	/**
	 * Marks a misc file download in progress, so the next FILE_MSG_LOADING_COMPLETE reopens
	 * fileCreated from its fresh local copy.
	 */
	private static boolean isOpenMiscFile = false;
	/**
	 * Local file paths handed in through the "filePath" extra in upload mode and passed to
	 * UploadingDialog by copyFile.
	 */
	private String[] files = null;
	/**
	 * Category lists rebuilt by updateFileList; allEntries holds every visible entry and each file
	 * also goes into exactly one of the other four.
	 */
	private static List<FsDirectoryEntry> allEntries = new ArrayList<FsDirectoryEntry>();
	private static List<FsDirectoryEntry> photoEntries = new ArrayList<FsDirectoryEntry>();
	private static List<FsDirectoryEntry> musicEntries = new ArrayList<FsDirectoryEntry>();
	private static List<FsDirectoryEntry> videoEntries = new ArrayList<FsDirectoryEntry>();
	private static List<FsDirectoryEntry> miscEntries = new ArrayList<FsDirectoryEntry>();
	/**
	 * The list the adapter displays; it is cleared and refilled from one category list, so a
	 * clicked position indexes that list too.
	 */
	public static List<FsDirectoryEntry> currentEntries = new ArrayList<FsDirectoryEntry>();
	/**
	 * Folder entry most recently requested with getDirectory; DIRECTORY_MSG_READY only descends
	 * when the returned entry has the same name, and it is nulled wherever a repeat request must
	 * be allowed again.
	 */
	private static FsDirectoryEntry directoryEntry;
	/**
	 * Directory being listed; null before the card reports its root and after any exit path.
	 * updateFileList and updateView require it non-null.
	 */
	private static FsDirectory directory;
	/**
	 * Parallel stacks of parent directories and folder names: entering a folder pushes one of each
	 * and Back pops one of each. pathStack also builds the title, e.g. ["DCIM","100"] gives
	 * "caption /DCIM /100".
	 */
	private static Stack<FsDirectory> directoryStack = new Stack<FsDirectory>();
	private static Stack<String> pathStack = new Stack<String>();

	private Handler folderCreateHandler = null;
	/**
	 * When a file scan delivers a listing for a directory other than the one shown, it is kept in
	 * newFileDirectory and this flag is set; navigation and tab switches swap it in once
	 * compareDirectory matches it to the shown directory.
	 */
	private boolean chkNewFileFolder = false;
	private FsDirectory newFileDirectory;
	/**
	 * Position of the current track in allEntries, or in musicEntries on the Music page;
	 * changeMusic steps it.
	 */
	protected int musicIndex;
	private MediaPlayer myMediaPlayer;
	/**
	 * Background of button_all before prepareMusic paints the buttons white; stopMusic puts it
	 * back on all four.
	 */
	private Drawable Default_Background;
	/**
	 * Entry the misc file download targets, and the entry reported by
	 * DIRECTORY_MSG_ADDFILE_RESULT.
	 */
	private FsDirectoryEntry fileCreated;
	private boolean folderCreating = false;
	/**
	 * Static so the static handler classes and PhotoViewer can be given the current instances;
	 * onCreate recreates them each time.
	 */
	private static Handler directoryHandler, mediaHandler, changePhotoHandler;
	private Handler udiskEventHandler;
	private PhoneStateListener PhoneListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_browse);
		
		// Must be set before any handler is registered, since the static handler classes
		// dereference workingActivity.
		workingActivity = this;
		MainMenu.runningActivity = SDBrowser.this;

		// Upload mode turns the first two tab buttons into "new folder" and "upload" and hides the
		// other two.
		isUploadMode = getIntent().getBooleanExtra("upload", false);

		if (isUploadMode)
		{
			files = getIntent().getStringArrayExtra("filePath");
			DXTdebug.debugUdisk(TAG, "files.length"+files.length);
			for(int i=0;i<files.length;i++)
			    DXTdebug.debugUdisk(TAG, "files["+i+"]:"+files[i]);
		}

		ImageButton buttonAll = (ImageButton) findViewById(R.id.button_all);
		ImageButton buttonPhoto = (ImageButton) findViewById(R.id.button_photo);
		ImageButton buttonMusic = (ImageButton) findViewById(R.id.button_music);
		ImageButton buttonVideo = (ImageButton) findViewById(R.id.button_video);

		if (!isUploadMode) {
			buttonAll.setImageResource(R.drawable.browse_unread1);
			buttonAll.setOnClickListener(this);
			Default_Background = buttonAll.getBackground();
			buttonPhoto.setImageResource(R.drawable.browse_photo2);
			buttonPhoto.setOnClickListener(this);
			buttonMusic.setOnClickListener(this);
			buttonVideo.setOnClickListener(this);
		} else {
			buttonAll.setOnClickListener(this);
			buttonAll.setImageResource(R.drawable.ic_create_new_folder_white_24dp);
			buttonPhoto.setOnClickListener(this);
			buttonPhoto.setImageResource(R.drawable.ic_file_upload_white_24dp);
			buttonMusic.setVisibility(View.GONE);
			buttonVideo.setVisibility(View.GONE);
			// Upload mode always lists every entry, so a Photo page left over in the static field
			// is reset.
			page = PAGE_ALL;
		}
		udiskEventHandler = new UdiskEventHandlers();
		// Disconnect and SD removal events end this screen through udiskProcessDisconnect.
		DXTWiFiSD.sdCard.setUdiskEventHandlers(udiskEventHandler);
		isOpenMiscFile = false; 

		DXTdebug.debug_trace("running...");

		// If the card already has its root, it is listed now; otherwise DIRECTORY_MSG_ROOT_READY
		// does it later through the same rootDirectoryReady.
		if (DXTWiFiSD.sdCard.getRootDirectoryReady() == true) {
			DXTdebug.debug_trace("getRootDirectory");
			FsDirectory rootDir = DXTWiFiSD.sdCard.getRootDirectory();
			if (rootDir != null) {
				rootDirectoryReady(rootDir);
				DXTdebug.debug_trace("rootDirectoryReady exit");
			}
		}

		// Upload mode has no player; file taps there are limited to folders, so no music path
		// reaches the null player.
		if (!isUploadMode) {
			myMediaPlayer = new MediaPlayer();
		}

		ListView listview = (ListView) findViewById(R.id.fileListView);

		adapter = new FileListViewAdapter(this, currentEntries, 0);
		listview.setAdapter(adapter);

		// The same page check picks the source list as updateView did, so pos indexes the list
		// that is on screen. On every page a folder tap only asks the card for its listing; the
		// descent happens when DirectoryHandler receives DIRECTORY_MSG_READY.
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				FsDirectoryEntry curEntry;
				if (page == PAGE_ALL) {
					curEntry = allEntries.get(pos);
					if (curEntry.isDirectory()) {
						DXTdebug.debug_brian("isDirectory");
						try {
							// A second tap on the folder already requested does not send another
							// request.
							if (directoryEntry != curEntry) {
								directoryEntry = curEntry;
								DXTWiFiSD.sdCard.getDirectory(curEntry);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else if (curEntry.isFile() && !isUploadMode) {
						DXTdebug.debug_brian("isFile");
						// Uses getFileType's codes; the image branch is built the same way as the
						// Photo page branch below.
						switch (getFileType(curEntry.getName())) {
						case 1: // image
							Intent intent = new Intent();
							intent.putExtra("type", 0);
							intent.putExtra("filename", curEntry.getName());
							PhotoViewer.processingFile = curEntry;
							PhotoViewer.changePhotoHandler = changePhotoHandler;
							// Position taken from photoEntries, not from this All list, so
							// PhotoViewer's prev/next steps through photos and folders only.
							photoIndex = photoEntries.indexOf(curEntry);
							isChangePhoto = false;
							try {
								// The viewer gets the index of the file just appended to
								// DXTWiFiSD.images, i.e. size minus one.
								DXTWiFiSD.images.add(curEntry.getFile());
								DXTdebug.debug_trace("=2=");
								intent.putExtra("index", DXTWiFiSD.images.size() - 1);
							} catch (IOException e) {
								e.printStackTrace();
							}
							intent.setClass(SDBrowser.this, PhotoViewer.class);
							SDBrowser.this.startActivity(intent);
							break;
						case 2: // music
							// Cancels file loading on the card before the stream source is
							// switched to this entry and its events to mediaHandler.
							DXTWiFiSD.sdCard.cancelFileLoading(null);
							musicIndex = pos;
							ProgressiveStreamHandler.processingFile = curEntry;
							ProgressiveStreamHandler.processingHandler = mediaHandler;
							prepareMusic(curEntry.getName());
							break;
						case 3: // video
							// On the All page a video tap does nothing while music is playing.
							if (isMusicPlaying)
								break;
							// The streaming check answers asynchronously with
							// FILE_MSG_VIDEO_STREAMING_CAPABILITY, which MediaEventHandler turns
							// into playVideo or prepareVideoFileForPlay.
							if (DXTWiFiSD
									.isSupportedStreamingVideo(curEntry
											.getName()))
								DXTWiFiSD.sdCard.checkVideoStreamability(curEntry);
							else
								prepareVideoFileForPlay(curEntry);
							break;
						case 4: // misc
							if (DXTWiFiSD.isSupportedMiscType(curEntry.getName())) {
								// fileCreated must hold the entry before openMiscFile, because the
								// download-complete message reopens whatever fileCreated holds.
								workingActivity.fileCreated = curEntry;
								openMiscFile(curEntry);
							}
							break;
						default:
							break;
						}
					}
				} else if (page == PAGE_PHOTO) {
					curEntry = photoEntries.get(pos);
					DXTdebug.debug_GetDir("=1= entry:" + curEntry);
					if (curEntry.isDirectory()) {
						try {
							if (directoryEntry != curEntry) {
								directoryEntry = curEntry;
								DXTWiFiSD.sdCard.getDirectory(curEntry);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else if (curEntry.isFile()) {
						Intent intent = new Intent();
						intent.putExtra("type", 0);
						intent.putExtra("filename", curEntry.getName());
						PhotoViewer.processingFile = curEntry;
						PhotoViewer.changePhotoHandler = changePhotoHandler;
						photoIndex = pos;
						isChangePhoto = false;
						try {
							DXTWiFiSD.images.add(curEntry.getFile());
							DXTdebug.debug_trace("=2=");
							intent.putExtra("index", DXTWiFiSD.images.size() - 1);
						} catch (IOException e) {
							e.printStackTrace();
						}
						intent.setClass(SDBrowser.this, PhotoViewer.class);
						SDBrowser.this.startActivity(intent);
					}
				} else if (page == PAGE_VIDEO) {
					curEntry = videoEntries.get(pos);
					if (curEntry.isDirectory()) {
						try {
							if (directoryEntry != curEntry) {
								directoryEntry = curEntry;
								DXTWiFiSD.sdCard.getDirectory(curEntry);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else if (curEntry.isFile()) {
						if (DXTWiFiSD.isSupportedStreamingVideo(curEntry.getName()))
							DXTWiFiSD.sdCard.checkVideoStreamability(curEntry);
						else
							prepareVideoFileForPlay(curEntry);
					}
				} else if (page == PAGE_MUSIC) {
					curEntry = musicEntries.get(pos);
					// musicIndex is set before the folder check, so on this page it counts in
					// musicEntries, which changeMusic uses when page is PAGE_MUSIC.
					musicIndex = pos;
					if (curEntry.isDirectory()) {
						try {
							if (directoryEntry != curEntry) {
								directoryEntry = curEntry;
								DXTWiFiSD.sdCard.getDirectory(curEntry);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else if (curEntry.isFile()) {
						DXTWiFiSD.sdCard.cancelFileLoading(null);
						ProgressiveStreamHandler.processingFile = curEntry;
						ProgressiveStreamHandler.processingHandler = mediaHandler;
						prepareMusic(curEntry.getName());
					}
				} else if (page == PAGE_MISC) {
					curEntry = miscEntries.get(pos);
					if (curEntry.isDirectory()) {
						try {
							if (directoryEntry != curEntry) {
								directoryEntry = curEntry;
								DXTWiFiSD.sdCard.getDirectory(curEntry);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else if (curEntry.isFile()) {
						if (DXTWiFiSD.isSupportedMiscType(curEntry.getName())) {
							workingActivity.fileCreated = curEntry;
							openMiscFile(curEntry);
						}
					}
				}
			}
		});
		// Pauses the player when a call rings or is answered and resumes it when the call ends,
		// updating the play/pause icon on button_music; resuming depends only on isMusicPlaying.
		PhoneListener = new PhoneStateListener() {
			@Override
			public void onCallStateChanged(int state, String incomingNumber) {
				switch (state) {
				case TelephonyManager.CALL_STATE_OFFHOOK: // talking
					if (myMediaPlayer != null && myMediaPlayer.isPlaying()) {
						myMediaPlayer.pause();
						ImageButton buttonMusic = (ImageButton) findViewById(R.id.button_music);
						buttonMusic.setImageResource(R.drawable.media_play);
					}
					break;
				case TelephonyManager.CALL_STATE_IDLE: // call end
					if (isMusicPlaying) {
						myMediaPlayer.start();
						ImageButton buttonMusic = (ImageButton) findViewById(R.id.button_music);
						buttonMusic.setImageResource(R.drawable.media_pause);
					}
					break;
				case TelephonyManager.CALL_STATE_RINGING: // ringing
					if (myMediaPlayer != null && myMediaPlayer.isPlaying()) {
						myMediaPlayer.pause();
						ImageButton buttonMusic = (ImageButton) findViewById(R.id.button_music);
						buttonMusic.setImageResource(R.drawable.media_play);
					}
					break;
				default:
					break;
				}
				super.onCallStateChanged(state, incomingNumber);
			}
		};
		TelephonyManager mTM = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		mTM.listen(PhoneListener, PhoneStateListener.LISTEN_CALL_STATE);
		// A directory left in the static field by an earlier instance is shown at once, so the
		// loading indicators are hidden.
		if (directory != null) {
			updateView();

			ProgressBar progressBar = (ProgressBar) SDBrowser.this.findViewById(R.id.progressBar1);
			progressBar.setVisibility(View.INVISIBLE);
			TextView textview = (TextView) SDBrowser.this.findViewById(R.id.textProgressIndicator);
			textview.setVisibility(View.INVISIBLE);
		}
		// Handlers are registered last; DXTWiFiSD.sdCard delivers directory events to
		// directoryHandler and file events to mediaHandler.
		directoryHandler = new DirectoryHandler();
		DXTWiFiSD.sdCard.addDirectoryHandler(directoryHandler);
		mediaHandler = new MediaEventHandler();
		DXTWiFiSD.sdCard.addFileHandler(mediaHandler);
		changePhotoHandler = new changePhotoHandler();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MainMenu.runningActivity = SDBrowser.this;
		isNext = false;
		isDeleter = false;
		// Before the card reports its root there is nothing to list; DirectoryHandler message 2
		// shows it.
		if (directory != null) {
			updateFileList();
			updateView();
		}
	}

	@Override
	protected void onDestroy() {
		// The listener registered in onCreate would otherwise outlive this screen.
		((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(PhoneListener, PhoneStateListener.LISTEN_NONE);
		super.onDestroy();
	}

	/**
	 * Turns the four tab buttons into previous, pause, next and stop, with white backgrounds;
	 * onClick routes them that way while isMusicPlaying is true. When a track is already playing,
	 * the title is first reset so playMusic does not append a second file name.
	 */
	protected void prepareMusic(String name) {
		DXTdebug.debugUdisk(TAG, "prepare music");
		ImageButton buttonAll = (ImageButton) findViewById(R.id.button_all);
		buttonAll.setImageResource(R.drawable.media_last);
		buttonAll.setBackgroundColor(Color.WHITE);
		ImageButton buttonPhoto = (ImageButton) findViewById(R.id.button_photo);
		buttonPhoto.setImageResource(R.drawable.media_pause);
		buttonPhoto.setBackgroundColor(Color.WHITE);
		ImageButton buttonMusic = (ImageButton) findViewById(R.id.button_music);
		buttonMusic.setImageResource(R.drawable.media_next);
		buttonMusic.setBackgroundColor(Color.WHITE);
		ImageButton buttonVideo = (ImageButton) findViewById(R.id.button_video);
		buttonVideo.setImageResource(R.drawable.media_stop);
		buttonVideo.setBackgroundColor(Color.WHITE);
		if (isMusicPlaying == true)
			restoreTitle();

		// At the end of a track, playback moves to the next position; changeMusic stops playback
		// past the end of the list.
		myMediaPlayer
				.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					public void onCompletion(MediaPlayer mp) {
						changeMusic(musicIndex + 1);
					}
				});
		isMusicPlaying = true;
		playMusic(name);
	}

	// 1 = image, 2 = music, 3 = video, 4 = misc
	public static int getFileType(String name) {
		int fileType = 4;

		if (DXTWiFiSD.isSupportedImageType(name))
			fileType = 1;
		else if (DXTWiFiSD.isSupportedMusicType(name))
			fileType = 2;
		else if (DXTWiFiSD.isSupportedVideoType(name))
			fileType = 3;
		return fileType;
	}

	/**
	 * Highlights the track in the adapter, then resets the player and plays from the loopback HTTP
	 * address built from the entry name, with spaces replaced by '0'. prepare() blocks until the
	 * source is ready.
	 */
	private void playMusic(String name) {
		DXTdebug.debugUdisk(TAG, "play music");
		ImageButton buttonPhoto = (ImageButton) findViewById(R.id.button_photo);
		buttonPhoto.setImageResource(R.drawable.media_pause);
		adapter.startPlayMusic(isMusicPlaying, false, musicIndex, 0);
		adapter.notifyDataSetChanged();

		myMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		String title;
		try {
			myMediaPlayer.reset();
			String urllocal = name.replace(" ", "0");
			myMediaPlayer.setDataSource("http://127.0.0.1:8080/" + urllocal);
			myMediaPlayer.prepare();
			myMediaPlayer.start();
			// Appends "/name" to the title; restoreTitle must run before the next track, as
			// changeMusic does.
			title = workingActivity.getTitle().toString();
			title = title + "/" + name;
			workingActivity.setTitle(title);
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(workingActivity, "not support",
					Toast.LENGTH_SHORT).show();
			// A track that fails to load is skipped forward, so a run of unplayable files advances
			// until one plays or the list ends.
			changeMusic(musicIndex + 1);
		}
	}

	/**
	 * Rebuilds the folder title and always tags it with the music label, whatever the current
	 * page.
	 */
	private void restoreTitle() {
		String title;
		title = getString(R.string.browse_caption);
		if (directory != null) {
			if (pathStack.size() == 0)
				title = title + " /";
			else
				for (String s : pathStack)
					title = title + " /" + s;
		}
		title = title + " [" + getString(R.string.browse_music) + "]";
		workingActivity.setTitle(title);
	}

	/**
	 * Moves playback to index; prev and next pass musicIndex minus or plus one. A negative index
	 * or a folder at the target is ignored, and running past the end stops playback.
	 */
	private void changeMusic(int index) {
		FsDirectoryEntry curEntry;
		if (index < 0)
			return;
		if (page != PAGE_MUSIC) {
			if (index >= allEntries.size()) {
				stopMusic();
				return;
			}
			curEntry = allEntries.get(index);
			if (curEntry.isDirectory())
				return;
			// step in the same direction until a music file is found
			int k = (index - musicIndex);
			while (!DXTWiFiSD.isSupportedMusicType(curEntry.getName())) {
				index += k;
				if (index >= allEntries.size() || index < 0) {
					stopMusic();
					return;
				}
				curEntry = allEntries.get(index);
				if (curEntry.isDirectory())
					return;
			}
		} else {
			if (index >= musicEntries.size()) {
				stopMusic();
				return;
			}
			curEntry = musicEntries.get(index);
			if (curEntry.isDirectory())
				return;
		}
		// Only after a playable entry is found does the index change and the stream source switch
		// to it.
		musicIndex = index;
		restoreTitle();
		DXTWiFiSD.sdCard.cancelFileLoading(null);
		ProgressiveStreamHandler.processingFile = curEntry;
		playMusic(curEntry.getName());
	}

	/**
	 * Stops the player and restores the tab icons and backgrounds; when the Music page is selected
	 * its tab shows as selected, otherwise the All tab does.
	 */
	@SuppressLint("NewApi")
	private void stopMusic() {
		myMediaPlayer.stop();
		isMusicPlaying = false;
		restoreTitle();
		adapter.startPlayMusic(isMusicPlaying, false, musicIndex, 0);

		int[] id = { R.id.button_all, R.id.button_photo, R.id.button_music,
				R.id.button_video };
		int[] on = { R.drawable.browse_unread2, R.drawable.browse_photo2,
				R.drawable.browse_music1, R.drawable.browse_video2, };
		int[] off = { R.drawable.browse_unread1, R.drawable.browse_photo2,
				R.drawable.browse_music2, R.drawable.browse_video2, };
		for (int i = 0; i < 4; i++) {
			ImageButton button = (ImageButton) findViewById(id[i]);
			if (page == PAGE_MUSIC)
				button.setImageResource(on[i]);
			else
				button.setImageResource(off[i]);
			// Default_Background was saved in onCreate before prepareMusic painted the buttons
			// white.
			button.setBackground(Default_Background);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (isUploadMode)
			getMenuInflater().inflate(R.menu.browse_upload, menu);
		else
			getMenuInflater().inflate(R.menu.browse, menu);
		// menuItem is kept only for the browse menu; the upload menu is inflated otherwise.
		if (!isUploadMode)
			menuItem = menu.findItem(R.id.action_menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_about:
			AboutDialog helpDialog = new AboutDialog(SDBrowser.this);
			helpDialog.show();
			return true;
		// Leaves the browser: stops and releases the player, clears static navigation state and
		// unregisters all three handlers, so the next instance starts from the root.
		case R.id.action_menu:
			if (isMusicPlaying)
				stopMusic();
			if (myMediaPlayer != null)
				myMediaPlayer.release();
			pathStack.clear();
			directoryStack.clear();
			directoryEntry = null;
			directory = null;
			DXTWiFiSD.sdCard.removeFileHandler(mediaHandler);
			DXTWiFiSD.sdCard.removeDirectoryHandler(directoryHandler);
			DXTWiFiSD.sdCard.removeUdiskEventHandlers(udiskEventHandler);
			finish();
			return true;
		// Leaves upload mode, resets the page and also dismisses the LocalStorageBrowser screen
		// that opened this one.
		case R.id.action_return:
			pathStack.clear();
			directoryStack.clear();
			directoryEntry = null;
			directory = null;
			DXTWiFiSD.sdCard.removeFileHandler(mediaHandler);
			DXTWiFiSD.sdCard.removeDirectoryHandler(directoryHandler);
			DXTWiFiSD.sdCard.removeUdiskEventHandlers(udiskEventHandler);
			directoryHandler = null;
			page = PAGE_ALL;
			LocalStorageBrowser.workingActivity.dismissMe();
			finish();
			return true;
		case R.id.action_select: {
			// Every category list starts with FolderCount folders, so a list no longer than that
			// has no files to select. Example: 3 folders, Photo page without photos gives size 3,
			// nothing to open.
			if (currentEntries.size() <= FolderCount)
				return true;

			// isNext suppresses folder navigation while Downloader is open; nulling directoryEntry
			// lets the same folder be requested again later.
			directoryEntry = null;
			isNext = true;
			Intent intent = new Intent();
			intent.putExtra("page", page);
			intent.setClass(SDBrowser.this, Downloader.class);
			startActivity(intent);
			return true;
		}
		case R.id.action_delete:
            DXTdebug.debugUdisk(TAG, "currentEntries.size():"+currentEntries.size());

            if (currentEntries.size() == 0)
			return true;
			isNext = true;
			// Deleter gets only the innermost folder name, or "/" at the root.
			String strPath = "/";
			if (pathStack.size() > 0)
				strPath = pathStack.lastElement();
			Intent intent_D = new Intent();
			intent_D.putExtra("page", page);
			intent_D.putExtra("path", strPath);
			intent_D.setClass(SDBrowser.this, Deleter.class);
			startActivity(intent_D);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Runs on a background thread and reports to FolderCreateHandler, created here lazily on the
	 * calling UI thread so its messages are handled there. An existing name gives
	 * FOLDER_CREATE_SAME_NAME and the dialog stays open; otherwise START dismisses the dialog and
	 * shows the spinner, and END refreshes the list.
	 */
	private void createFolder(final String folderName,
			final DialogInterface dialog) {
		folderCreating = true;
		if (folderCreateHandler == null)
			folderCreateHandler = new FolderCreateHandler();

		Thread t = new Thread() {
			public void run() {
				try {
					if (directory.getEntry(folderName) == null) {
						Message msg = folderCreateHandler.obtainMessage(
								FOLDER_CREATE_START, dialog);
						folderCreateHandler.sendMessage(msg);
						// The new folder is added inside a writeDataStart/writeDataStop pair; a
						// refused start returns without adding anything.
						if (!DXTWiFiSD.sdCard.writeDataStart()) {
							DXTdebug.debug_write("KTC: writeTest,calling DXTWiFiSD.sdCard.writeDataStart() return false");
							return;
						}
						FsDirectoryEntry e = DXTWiFiSD.sdCard.addDirectory(
								directory, folderName);
						// The new folder's directory gets its name as its path.
						if (e != null)
							e.getDirectory().setPath(folderName);
						DXTWiFiSD.sdCard.writeDataStop();
						Message msg2 = folderCreateHandler.obtainMessage(
								FOLDER_CREATE_END, dialog);
						folderCreateHandler.sendMessage(msg2);
					} else {
						Message msg = folderCreateHandler.obtainMessage(
								FOLDER_CREATE_SAME_NAME, dialog);
						folderCreateHandler.sendMessage(msg);
					}
				} catch (IOException e) {
					e.printStackTrace();
					// A name the file system refuses (e.g. empty) ends the write session and the spinner.
					DXTWiFiSD.sdCard.writeDataStop();
					folderCreateHandler.sendMessage(folderCreateHandler.obtainMessage(FOLDER_CREATE_END, dialog));
				}
			}
		};
		t.start();
	}

	/**
	 * Builds the name dialog with null button listeners and attaches the real ones in onShow; the
	 * positive button then stops closing the dialog by itself, so a rejected name leaves it open
	 * for another try.
	 */
	private void createFolderDialog() {
		final EditText editText = new EditText(this);
		editText.addTextChangedListener(new MagicTextLengthWatcher(128, true));
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle(R.string.browse_upload_dialog_title)
				.setMessage(R.string.browse_upload_dialog_message)
				.setView(editText).setIcon(R.drawable.ic_create_new_folder_black_24dp)
				.setPositiveButton(R.string.confirm, null)
				.setNegativeButton(R.string.cancel, null);
		AlertDialog addFolder = builder.create();
		editText.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		addFolder.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(final DialogInterface dialog) {
				AlertDialog dialog2 = (AlertDialog) dialog;
				dialog2.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								String folderName = editText.getText().toString();
								createFolder(folderName, dialog);
							}
						});
				dialog2.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								dialog.dismiss();
							}
						});
			}
		});

		// button_all was disabled when the dialog opened; any way the dialog closes enables it
		// again.
		addFolder.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				ImageView buttonAll = (ImageView) findViewById(R.id.button_all);
				buttonAll.setEnabled(true);
			}

		});

		addFolder.show();
	}

	/**
	 * Starts uploading the files from the "filePath" extra into the directory currently shown.
	 */
	private void copyFile() {
		UploadingDialog uploadDialog = new UploadingDialog(workingActivity, files, directory, false, null);
		uploadDialog.show();
	}

	@Override
    public void onClick(View v) {
		// In upload mode only the first two buttons have roles: index 0 opens the new folder
		// dialog, index 1 starts the upload.
		if (isUploadMode) {
			int[] id = { R.id.button_all, R.id.button_photo };
			for (int i = 0; i < 2; i++) {
				ImageButton button = (ImageButton) findViewById(id[i]);
				if (v == button) {
					switch (i) {
					case 0:
						v.setEnabled(false);
						createFolderDialog();
						break;
					case 1:
						copyFile();
						break;
					default:
						break;
					}
				}
			}
		} else {
			int[] id = { R.id.button_all, R.id.button_photo, R.id.button_music,
					R.id.button_video };
			// While music is active the buttons act as previous, play/pause, next and stop,
			// matching the icons prepareMusic set.
			if (isMusicPlaying) {
				for (int i = 0; i < 4; i++) {
					ImageButton button = (ImageButton) findViewById(id[i]);
					if (v == button) {
						switch (i) {
						case 0:
							changeMusic(musicIndex - 1);
							break;
						case 1:
							if (myMediaPlayer.isPlaying() == false) {
								DXTdebug.debug_brian("play");
								button.setImageResource(R.drawable.media_pause);
								myMediaPlayer.start();
							} else if (myMediaPlayer.isPlaying() == true) {
								DXTdebug.debug_brian("pause");
								button.setImageResource(R.drawable.media_play);
								myMediaPlayer.pause();
							}
							break;
						case 2:
							DXTdebug.debug_brian("next");
							changeMusic(musicIndex + 1);
							break;
						case 3:
							stopMusic();
							break;
						default:
							break;
						}
					}
				}
			} else {
				// Tab switching: the pressed button gets its selected icon, the others their plain
				// icon, and currentEntries is refilled from the matching category list.
				int[] on = { R.drawable.browse_unread1,
						R.drawable.browse_photo1, R.drawable.browse_music1,
						R.drawable.browse_video1, R.drawable.browse_unread1, };
				int[] off = { R.drawable.browse_unread2,
						R.drawable.browse_photo2, R.drawable.browse_music2,
						R.drawable.browse_video2, R.drawable.browse_unread2, };
				for (int i = 0; i < 4; i++) {
					ImageButton button = (ImageButton) findViewById(id[i]);
					if (button == v)
						button.setImageResource(on[i]);
					else
						button.setImageResource(off[i]);
				}
				currentEntries.clear();

				String title;
				title = getString(R.string.browse_caption);

				if (directory != null) {
					// A newer scan held back for a different directory is applied here if it
					// matches the directory now shown, and the lists are rebuilt before
					// currentEntries is refilled.
					if (chkNewFileFolder) {
						if (DXTWiFiSD.sdCard.compareDirectory(newFileDirectory,
								directory)) {
							directory = newFileDirectory;
							chkNewFileFolder = false;
							updateFileList();
						}
					}

					if (pathStack.size() == 0)
						title = title + " /";
					else
						for (String s : pathStack)
							title = title + " /" + s;
				}
				switch (v.getId()) {
				case R.id.button_all:
					currentEntries.addAll(allEntries);
					page = PAGE_ALL;
					break;
				case R.id.button_photo:
					currentEntries.addAll(photoEntries);
					title = title + " [" + getString(R.string.browse_photo)
							+ "]";
					page = PAGE_PHOTO;
					break;
				case R.id.button_music:
					currentEntries.addAll(musicEntries);
					title = title + " [" + getString(R.string.browse_music)
							+ "]";
					page = PAGE_MUSIC;
					int size = currentEntries.size();

					break;
				case R.id.button_video:
					currentEntries.addAll(videoEntries);
					title = title + " [" + getString(R.string.browse_video)
							+ "]";
					page = PAGE_VIDEO;
					int size2 = currentEntries.size();

					break;
				default:
					break;
				}
				setTitle(title);
				ListView listview = (ListView) findViewById(R.id.fileListView);
				FileListViewAdapter adapter = (FileListViewAdapter) listview.getAdapter();
				adapter.updatePage(page);
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Looks up an entry named with today's date as yyyy-MM-dd on the root and discards the result,
	 * then lists the root. java.sql.Date's (year, month, day) constructor counts years from 1900
	 * and months from 0, the same base as Calendar.MONTH, hence y - 1900.
	 */
	void rootDirectoryReady(FsDirectory rootDir) {
		Calendar c = Calendar.getInstance();
		int y = c.get(Calendar.YEAR);
		int m = c.get(Calendar.MONTH);
		int d = c.get(Calendar.DATE);
		Date date = new Date(y - 1900, m, d);
		try {
			rootDir.getEntry(DateFormat.format("yyyy-MM-dd", date).toString());
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		setupFirstPageToDCIM();
	}

	/**
	 * Makes the card's root the shown directory, hides the loading indicators and rebuilds the
	 * lists; callers then run updateView.
	 */
	void setupFirstPageToDCIM() {
		FsDirectory rootDir = DXTWiFiSD.sdCard.getRootDirectory();

		if (rootDir != null) {
			directory = rootDir;
		}

		if (directory != null) {
			ProgressBar progressBar = (ProgressBar) SDBrowser.this.findViewById(R.id.progressBar1);
			progressBar.setVisibility(View.INVISIBLE);
			TextView textview = (TextView) SDBrowser.this.findViewById(R.id.textProgressIndicator);
			textview.setVisibility(View.INVISIBLE);
			updateFileList();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back at the root leaves the screen with the same teardown as the menu action; below the
		// root it pops one level of both stacks.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (directoryStack.isEmpty()) {
				if (isMusicPlaying)
					stopMusic();
				if (myMediaPlayer != null)
					myMediaPlayer.release();
				pathStack.clear();
				directoryStack.clear();
				directoryEntry = null;
				directory = null;
				DXTWiFiSD.sdCard.removeFileHandler(mediaHandler);
				DXTWiFiSD.sdCard.removeDirectoryHandler(directoryHandler);
				DXTWiFiSD.sdCard.removeUdiskEventHandlers(udiskEventHandler);
				directoryHandler = null;
				page = PAGE_ALL;
				if (isUploadMode)
					LocalStorageBrowser.workingActivity.dismissMe();
				finish();
			} else {
				if (isMusicPlaying)
					stopMusic();
				directory = directoryStack.pop();
				// A pending newer scan replaces the popped directory when they match.
				if (chkNewFileFolder) {
					if (DXTWiFiSD.sdCard.compareDirectory(newFileDirectory,directory)) {
						directory = newFileDirectory;
						chkNewFileFolder = false;
					}
				}
				// Nulled so the folder just left can be entered again with one tap.
				directoryEntry = null;
				pathStack.pop();
				updateFileList();
				updateView();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Two passes over the directory put all visible folders first in every list, then each file
	 * into allEntries and its one category list. Hidden entries and names starting with "." are
	 * skipped in both passes.
	 */
	private static void updateFileList() {
		DXTdebug.debug_trace("KTC: updateFileList");
		allEntries.clear();
		photoEntries.clear();
		musicEntries.clear();
		videoEntries.clear();
		miscEntries.clear();

		FolderCount = 0;
		DXTdebug.debugUdisk(TAG, "directory:"+directory);
		for (FsDirectoryEntry curEntry : directory) {
			if ((curEntry.isDirectory()) && (!curEntry.isHidden())) {
				String name = curEntry.getName();

				DXTdebug.debug_trace("===0===  " + name);
				if (!name.startsWith(".")) {
					allEntries.add(curEntry);
					photoEntries.add(curEntry);
					musicEntries.add(curEntry);
					videoEntries.add(curEntry);
					miscEntries.add(curEntry);
					FolderCount++;
				}
			}
		}

		// Files use the same type precedence as getFileType.
		for (FsDirectoryEntry curEntry : directory) {
			if ((curEntry.isFile()) && (!curEntry.isHidden())) {
				DXTdebug.debug_trace("===1===  " + curEntry.getName());
				if (curEntry.getName().startsWith("."))
					continue;
				if (DXTWiFiSD.isSupportedImageType(curEntry.getName())) {
				    photoEntries.add((curEntry));
				}
				else if (DXTWiFiSD.isSupportedMusicType(curEntry.getName()))
					musicEntries.add((curEntry));
				else if (DXTWiFiSD.isSupportedVideoType(curEntry.getName()))
					videoEntries.add(curEntry);
				else
					miscEntries.add((curEntry));

				allEntries.add(curEntry);
			}		
		}
	}

	/**
	 * True when dir has no files and every folder in it has a name starting with "."; the first
	 * file or other folder returns false.
	 */
	private boolean isEmpty(FsDirectory dir) {
		for (FsDirectoryEntry entry : dir) {
			if (entry.isDirectory()) {
				if (!entry.getName().startsWith("."))
					return false;
			} else
				return false;
		}
		return true;
	}

	/**
	 * Rebuilds the title from pathStack plus the page label and refills currentEntries from the
	 * page's list; directory must be non-null. The empty marker and toast test the raw directory,
	 * so a folder with only hidden entries is not reported empty.
	 */
	private void updateView() {
		DXTdebug.debug_trace("KTC: updateView");
		String title = getString(R.string.browse_caption);

		if (directory != null) {
			if (pathStack.size() == 0)
				title = title + " /";
			else
				for (String s : pathStack)
					title = title + " /" + s;
		}
		DXTdebug.debug_trace("strTitle:" + title);

		currentEntries.clear();
		if (page == PAGE_ALL) {
			currentEntries.addAll(allEntries);
		} else if (page == PAGE_PHOTO) {
			currentEntries.addAll(photoEntries);
			title = title + " [" + getString(R.string.browse_photo) + "]";
		} else if (page == PAGE_MUSIC) {
			currentEntries.addAll(musicEntries);
			title = title + " [" + getString(R.string.browse_music) + "]";
		} else if (page == PAGE_VIDEO) {
			currentEntries.addAll(videoEntries);
			title = title + " [" + getString(R.string.browse_video) + "]";
		} else if (page == PAGE_MISC) {
			currentEntries.addAll(miscEntries);
			title = title + " [" + getString(R.string.browse_misc) + "]";
		}

		if (!directory.iterator().hasNext()) {
			title = title + " [" + getString(R.string.browse_empty) + "]";
			Toast.makeText(SDBrowser.this,
					getString(R.string.empty_folder), Toast.LENGTH_LONG).show();
		}
		setTitle(title);
		ListView listview = (ListView) findViewById(R.id.fileListView);
		FileListViewAdapter adapter = (FileListViewAdapter) listview.getAdapter();
		adapter.updatePage(page);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Hands the track to an external audio app through a VIEW intent on the loopback URL, after
	 * cancelling card loading and pointing the stream handler at this entry.
	 */
	void playMusic(FsDirectoryEntry curEntry) {
		DXTWiFiSD.sdCard.cancelFileLoading(null);

		String name = curEntry.getName();

		ProgressiveStreamHandler.processingFile = curEntry;
		ProgressiveStreamHandler.processingHandler = mediaHandler;
		String url = "http://127.0.0.1:8080/" + name.replace(" ", "0");
		Intent intent = new Intent("android.intent.action.VIEW");
		DXTdebug.debugUdisk(TAG, "uri:" + Uri.parse(url));
		intent.setDataAndType(Uri.parse(url), "audio/*");
		DXTdebug.debugUdisk(TAG, "play video start!!  " + url);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		startActivity(intent);
	}

	/**
	 * Plays a streamable video from the loopback URL, in IjkPlayerActivity when
	 * WifiCloud.getEmbeddedPlayer() is true, otherwise through a VIEW intent for any video app.
	 */
	void playVideo(FsDirectoryEntry curEntry) {
		DXTWiFiSD.sdCard.cancelFileLoading(null);

		String name = curEntry.getName();

		ProgressiveStreamHandler.processingFile = curEntry;
		ProgressiveStreamHandler.processingHandler = mediaHandler;
		String url = "http://127.0.0.1:8080/" + name.replace(" ", "0");
		if (WifiCloud.getEmbeddedPlayer()) {
			Intent intent = new Intent();
			intent.putExtra("url", url);
			intent.setClass(SDBrowser.this, IjkPlayerActivity.class);
			startActivity(intent);
			return;
		} else {
			Intent intent = new Intent("android.intent.action.VIEW");
			Uri uri = Uri.parse(url);
			intent.setDataAndType(Uri.parse(url), "video/*");
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			startActivity(intent);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		DXTdebug.debug_trace("KTC: onActivityResult:requestCode=" + requestCode
				+ ",resultCode=" + resultCode);
		if (requestCode == IMAGE_PICKER_SELECT && resultCode == RESULT_OK) {
			String[] path = data.getStringArrayExtra("all_path");
			UploadingDialog uploadDialog = new UploadingDialog(this, path, directory, false, null);
			uploadDialog.show();
		}

		if(requestCode==599)
		{
			DXTdebug.debugUdisk("", "resultCode = "+ resultCode+", data:"+data);
		}
	}

	/**
	 * Opens a non-media file through a local copy under external storage plus the "localPath"
	 * setting (default "WSD"). A copy at least as long as the card file is opened at once; a
	 * shorter one is deleted and downloaded again on a background thread, and the loading-complete
	 * message calls this method again.
	 */
	private void openMiscFile(FsDirectoryEntry entry) {
		String miscFileDirName = null;
		Intent intent;
		long length = 0L;
		final FsDirectoryEntry f = entry;
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(this);
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
			String path = System.getenv("EXTERNAL_STORAGE");
			miscFileDirName = path + "/" + settings.
					getString("localPath", "WSD");
		} else {
			String path = DXTWiFiSD.getStoragePath(this, false);
			miscFileDirName = path + "/" + settings.
					getString("localPath", "WSD");
		}

		final String tmpFile = miscFileDirName + "/" + f.getName();
		try {
			// If the length cannot be read it stays 0, so any existing copy passes the length
			// check below.
			length = f.getFile().getLength();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		File file = new File(tmpFile);
		if (file.exists()) {
			DXTdebug.debugUdisk(TAG, "file exist!!, open file!!");

			// Example: card file 1200 bytes, cached copy 1000 bytes: the copy is deleted and
			// downloaded again; at 1200 or more it is opened.
			if (file.length() >= length) {
				DXTdebug.debugUdisk(TAG, "same file length");
				intent = new Intent("android.intent.action.VIEW");
				String type = getMIMEType(file);
				DXTdebug.debugUdisk(TAG, "file type :" + type);
				DXTdebug.debug_brian("file type " + type);
				intent.setDataAndType(getFileUri(file), type);
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					// Shown when no installed app handles the file's type.
					Toast.makeText(workingActivity, "\u5699\u78c5\u5699\u8e1d\u856d\u5699\u8e1d\u856d\u5699\u8e1d\u856dAPP\u5699\u7ba0\u5699\u7621\u5699\u7f77\u5699\u8ab2\u4f57\u856d\u5699\u8915\u6bb7\u856d",
							Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					DXTdebug.debugUdisk(TAG, "exception :" + e);
				}
				return;
		    } else {
				DXTdebug.debug_brian("file.delete()" + file);
				DXTdebug.debug_brian("file.length()" + file.length());
				DXTdebug.debug_brian("entry.getFile().getLength()"+ length);
				DXTdebug.debugUdisk(TAG, "file exist!!, but different length");
				file.delete();
			}
		}

		// Set before the thread starts so the completion message, which MediaEventHandler handles,
		// reopens the file.
		isOpenMiscFile = true;
		Thread t = new Thread() {
			public void run() {
				try {
					DXTdebug.debugUdisk(TAG, "download misc file!!");
					File file = new File(tmpFile);
					FileOutputStream out = new FileOutputStream(file);
					try {
						// The stream is closed in finally even when the copy throws.
						DXTWiFiSD.sdCard.writeFileTo(out, f, 0L, f.getFile().getLength());
					} finally {
						out.close();
					}

				} catch (Exception e1) {
					e1.printStackTrace();
					// Nothing opens; a later completion message must not open this file.
					isOpenMiscFile = false;
				}
			}
		};
		t.start();
	}
	private Uri getFileUri(File data) {
		Uri fileUri;
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N) {
			fileUri = Uri.fromFile(data);
		} else
			fileUri = FileProvider.getUriForFile(SDBrowser.this, "com.peldenex.wificloud.fileprovider", data);
		return fileUri;
	}

	public static String getMIMEType(File f) {
		String end;
		String fName = f.getName();
		int i = fName.lastIndexOf(".");

		if (i < 0)
			return "*/*";

		end = fName.substring(i, fName.length()).toLowerCase();

		if (end == "")
			return "*/*";

		HashMap<String, String> mapText = new HashMap<String, String>() {
			{
				put(".doc", "application/msword");
				put(".dot", "application/msword");
				put(".docx", "application/"
						+ "vnd.openxmlformats-officedocument.wordprocessingml.document");
				put(".pdf", "application/pdf");
				put(".ppt", "application/vnd.ms-powerpoint");
				put(".pptx", "application/"
						+ "vnd.openxmlformats-officedocument.presentationml.presentation");
				put(".txt", "text/plain");
				put(".xls", "application/vnd.ms-excel");
				put(".xlsx", "application/"
						+ "vnd.openxmlformats-officedocument.spreadsheetml.sheet");
				put("", "");
			}
		};
		return mapText.get(end);
	}

	/**
	 * Plays a local copy only when f is the same object VideoPlayer last processed and the copy's
	 * length equals the card file's exactly; a copy of any other length is deleted. In every other
	 * case the user is asked to download.
	 */
	private void prepareVideoFileForPlay(FsDirectoryEntry f) {
		Intent intent;
		boolean playFlag = false;
		if (f == VideoPlayer.processingFile) {
			SharedPreferences settings = PreferenceManager
					.getDefaultSharedPreferences(this);
			String SAVE_PATH = settings.getString("localPath",
					"WSD");
			// This path is built from Environment.getExternalStorageDirectory(), not from the
			// storage path openMiscFile uses.
			String localDir = Environment.getExternalStorageDirectory()
					.toString() + "/" + SAVE_PATH;
			final String tmpFile = localDir + "/" + f.getName();

			try {
				File file = new File(tmpFile);
				if (file.exists()) {
					if (file.length() == f.getFile().getLength()) {
						intent = new Intent("android.intent.action.VIEW");
						intent.setDataAndType(getFileUri(file), "video/*");
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						startActivityForResult(intent, 0);
						playFlag = true;
					} else
						file.delete();
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}

			if (playFlag == false) {
				promptDownload(f);
			}
		} else {
			promptDownload(f);
		}
	}

	/**
	 * Accepting opens VideoPlayer for this file and stores it as VideoPlayer.processingFile, which
	 * lets a later prepareVideoFileForPlay on the same entry find the downloaded copy.
	 */
	private void promptDownload(final FsDirectoryEntry f) {
		String strPlay = getString(R.string.prompt_download);
		AlertDialog.Builder builder = new AlertDialog.Builder(SDBrowser.this)
				.setTitle(R.string.video_play)
				.setMessage(strPlay)
				.setPositiveButton(R.string.download,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								Intent intent = new Intent();
								intent.putExtra("type", VideoPlayer.TYPE_SD_BROWSE);
								intent.putExtra("filename", f.getName());
								VideoPlayer.processingFile = f;
								intent.setClass(SDBrowser.this,
										VideoPlayer.class);
								startActivity(intent);
							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								return;
							}
						});
		AlertDialog ad = builder.create();
		ad.show();
	}

	/**
	 * Stores the added entry under the lock, wakes one waiter on addFileCondition and then
	 * refreshes the view on the calling thread.
	 */
	private void addFileResult(FsDirectoryEntry fsDirectoryEntryCreated) {
		DXTdebug.debug_trace("KTC: addFileResult, fileCreated="
				+ fsDirectoryEntryCreated);
		lock.lock();
		fileCreated = fsDirectoryEntryCreated;
		addFileCondition.signal();
		lock.unlock();
		updateView();
	}

	/**
	 * Records the write as done under the lock and wakes one waiter on addFileCondition.
	 */
	private void writeFileDataDone(FsFile fsFileWritten) {
		DXTdebug.debug_trace("KTC: writeFileDataDone");
		lock.lock();
		isWritten = true;
		addFileCondition.signal();
		lock.unlock();
	}

	/**
	 * Asks the card for the new file after FILE_MSG_DATA_UPDATED; the answer comes back as
	 * FILE_MSG_FILE_SCAN.
	 */
	private void showNewDatain() {
		DXTdebug.debug_newdataIn("Running");
		DXTWiFiSD.sdCard.getNewFile();
	}

	/**
	 * isChangePhoto blocks further changes while a photo loads, until PhotoViewer sends message 3;
	 * a folder loads nothing. Indexes outside photoEntries are ignored.
	 */
	private static void changePhoto(int index) {
		if (index < 0)
			return;
		if (index >= photoEntries.size())
			return;
		if (isChangePhoto)
			return;
		FsDirectoryEntry f = photoEntries.get(index);
		if (f.isDirectory())
			;
		else if (f.isFile()) {
			isChangePhoto = true;
			photoIndex = index;
			PhotoViewer.processingFile = f;
			try {
				DXTWiFiSD.images.add(f.getFile());
			} catch (IOException e) {
				e.printStackTrace();
			}
			PhotoViewer.ChangePhoto(f.getName());
		}
	}
	/**
	 * Receives PhotoViewer's requests: 1 shows the previous entry of photoEntries, 2 the next, and
	 * 3 reports that the photo finished loading.
	 */
	static class changePhotoHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				changePhoto(photoIndex - 1);
				break;
			case 2:
				changePhoto(photoIndex + 1);
				break;
			case 3:
				isChangePhoto = false;
				break;
			}
		}
	}
	/**
	 * Same teardown as the return action, including resetting the page and dismissing
	 * LocalStorageBrowser.
	 */
	public void uploadComplete()
	{
		pathStack.clear();
		directoryStack.clear();
		directoryEntry = null;
		directory = null;
		DXTWiFiSD.sdCard.removeFileHandler(mediaHandler);
		DXTWiFiSD.sdCard.removeDirectoryHandler(directoryHandler);
		DXTWiFiSD.sdCard.removeUdiskEventHandlers(udiskEventHandler);
		directoryHandler = null;
		page = PAGE_ALL;
		LocalStorageBrowser.workingActivity.dismissMe();
		finish();
	}
	/**
	 * Runs on the thread that created it in createFolder and reports folder creation to the screen
	 * held in workingActivity.
	 */
	public static class FolderCreateHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case FOLDER_CREATE_SAME_NAME:
				String important = workingActivity.getResources().getString(
						R.string.browse_upload_dialog_same_folder_name);
				Toast.makeText(workingActivity, important,
						Toast.LENGTH_LONG).show();
				DialogInterface dialog = (DialogInterface) msg.obj;
				break;
			case FOLDER_CREATE_START:
				DialogInterface dialog1 = (DialogInterface) msg.obj;
				dialog1.dismiss();
				ProgressBar pb_start = (ProgressBar)workingActivity.findViewById(R.id.progressBar1); 
				pb_start.setVisibility(View.VISIBLE);
				break;
			// Rebuilds the lists from the shown directory, hides the spinner and enables the new
			// folder button again.
			case FOLDER_CREATE_END:
				updateFileList();
				workingActivity.updateView();
				ProgressBar pb_end = (ProgressBar)workingActivity.findViewById(R.id.progressBar1); 
				pb_end.setVisibility(View.INVISIBLE);
				ImageView buttonAll = (ImageView) workingActivity.findViewById(R.id.button_all);
				buttonAll.setEnabled(true);
				break;
			}
		}
	}

	/**
	 * For receiving disconnection broadcast of UDisk.
	 */
	static class UdiskEventHandlers extends Handler
	{
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DXTWiFiSD.UDISK_MSG_DEVICE_DISCONNECT:
			case DXTWiFiSD.UDISK_MSG_SD_REMOVE:
				workingActivity.udiskProcessDisconnect();
				break;
			}
		}
		
	}
	/**
	 * Same teardown as leaving from the menu, and in upload mode it also dismisses
	 * LocalStorageBrowser.
	 */
	private void udiskProcessDisconnect() {
		if (isMusicPlaying)
			stopMusic();
		if (myMediaPlayer != null)
			myMediaPlayer.release();
		pathStack.clear();
		directoryStack.clear();
		directoryEntry = null;
		directory = null;
		DXTWiFiSD.sdCard.removeFileHandler(mediaHandler);
		DXTWiFiSD.sdCard.removeDirectoryHandler(directoryHandler);
		DXTWiFiSD.sdCard.removeUdiskEventHandlers(udiskEventHandler);

		if (isUploadMode)
			LocalStorageBrowser.workingActivity.dismissMe();
		finish();
	}

    /**
     * Handles file events from the card: loading end or error sets
     * ProgressiveStreamHandler.complete, the streaming check picks the video path, and data
     * updates lead to a rescan whose result refreshes the list.
     */
    static class MediaEventHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case DXTWiFiSD.FILE_MSG_LOADING_COMPLETE:
                ProgressiveStreamHandler.complete = true;
                
                // Reopens the misc file only when openMiscFile started this download; the flag is
                // cleared first, so a second completion message does nothing.
                if (isOpenMiscFile)
                {
                	isOpenMiscFile = false;
                	DXTdebug.debugUdisk(TAG, "loading complete call open miscFile!!");
                	workingActivity.openMiscFile(workingActivity.fileCreated);
                }
                break;
            case DXTWiFiSD.FILE_MSG_LOADING_ERROR:
                DXTdebug.debug_trace("KTC: error,code=" + msg.arg1);
                ProgressiveStreamHandler.complete = true;
                break;
            case DXTWiFiSD.FILE_MSG_VIDEO_STREAMING_CAPABILITY:
                // arg1 is 1 when the card reports the video as streamable; obj is the entry sent
                // to checkVideoStreamability.
                boolean streaming = msg.arg1 == 1;

                if (streaming)
                	workingActivity.playVideo((FsDirectoryEntry) msg.obj);
                else
                	workingActivity.prepareVideoFileForPlay((FsDirectoryEntry) msg.obj);
                break;
            case DXTWiFiSD.FILE_MSG_DATA_UPDATED:
                DXTdebug.debug_newdataIn("FILE_MSG_DATA_UPDATED");
                workingActivity.showNewDatain();
                break;
            case DXTWiFiSD.FILE_MSG_FILE_SCAN:
                FsDirectory dir = (FsDirectory) msg.obj;
                DXTdebug.debug_newdataIn("dir : " + dir);
                DXTdebug.debug_newdataIn("directory : " + directory);
                // A scan for the shown directory is applied at once; one for another directory is
                // held in newFileDirectory until navigation or a tab switch reaches it.
                if (dir != null) {
                    if (DXTWiFiSD.sdCard.compareDirectory(dir, directory)) {
                        DXTdebug.debug_newdataIn("Update Now");
                        directory = dir;
                        workingActivity.chkNewFileFolder = false;
                        updateFileList();
                        workingActivity.updateView();
                    } else {
                        DXTdebug.debug_newdataIn("Update Later");
                        workingActivity.newFileDirectory = dir;
                        workingActivity.chkNewFileFolder = true;
                    }
                }
                break;
            default:
                break;
            }
        }   
    }
	
	/**
	 * Handles directory events from the card: root ready, folder listing ready, thumbnails, write
	 * and add results, and folder or upload changes, most of which rebuild the lists and refresh
	 * the view.
	 */
	static class DirectoryHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DXTWiFiSD.DIRECTORY_MSG_ROOT_READY:
				DXTdebug.debug_GetDir("DIRECTORY_MSG_ROOT_READY");
				FsDirectory rootDir = (FsDirectory) msg.obj;
				workingActivity.rootDirectoryReady(rootDir);
				workingActivity.updateView();
				break;
			case DXTWiFiSD.DIRECTORY_MSG_READY:
				// Folder listings are ignored while Downloader or Deleter is open; a listing is
				// applied only if its name matches the folder last requested, so stale replies do
				// not move the view.
				if (!isNext)
					try {
						FsDirectoryEntry msgFile = (FsDirectoryEntry) msg.obj;
						DXTdebug.debug_GetDir("msgFile:" + msgFile.getName() + ", directoryEntry :" + directoryEntry.getName());
						DXTdebug.debug_GetDir("msgFile.isDirectory:" + msgFile.isDirectory() + ", directoryEntry :" + directoryEntry);
						if (msgFile.isDirectory() && directoryEntry != null && directoryEntry.getName().equals(msgFile.getName())) {
							// The current directory and folder name are pushed before descending,
							// so Back can pop both.
							directoryStack.push(directory);
							pathStack.push(directoryEntry.getName());
							directory = msgFile.getDirectory();
							if (workingActivity.chkNewFileFolder) {
								if (DXTWiFiSD.sdCard.compareDirectory(
										workingActivity.newFileDirectory,
										directory)) {
									directory = workingActivity.newFileDirectory;
									workingActivity.chkNewFileFolder = false;
								}
							}
							updateFileList();
							workingActivity.updateView();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				break;
			case DXTWiFiSD.DIRECTORY_MSG_THUMBNAIL:
				// obj is a map holding the entry under "file" and the bitmap under "image".
				FsDirectoryEntry f = (FsDirectoryEntry) ((HashMap<String, Object>) msg.obj).get("file");
				Bitmap image =(Bitmap) ((HashMap<String, Object>) msg.obj).get("image");
				
				ListView lstView = (ListView) workingActivity.findViewById(R.id.fileListView);
				// Rows are tagged with their entry, so only a row currently on screen is updated;
				// RAW files always get the fixed RAW icon.
				ImageView v = (ImageView) lstView.findViewWithTag(f);
				if (v != null) {
					if (ReadRAW.isSupportedRAWType(f.getName()))
						v.setImageResource(R.drawable.browse_btn_raw);
					else if (image != null) {
						// The full bitmap is cached in the adapter and a copy scaled to the
						// thumb_width and thumb_height resources is shown; a missing image gets
						// the default icon.
						workingActivity.adapter.putBitmap(f, image);
						v.setImageBitmap(Bitmap.createScaledBitmap(image,
								workingActivity.getResources().getInteger(R.integer.thumb_width), 
								workingActivity.getResources().getInteger(R.integer.thumb_height), false));
					} else
						v.setImageResource(R.drawable.browse_btn4);
				}
				break;
			case DXTWiFiSD.DIRECTORY_MSG_WRITE_FILE_DONE:
				workingActivity.writeFileDataDone((FsFile) msg.obj);
				break;
			case DXTWiFiSD.DIRECTORY_MSG_ADDFILE_RESULT:
				workingActivity.addFileResult((FsDirectoryEntry) msg.obj);
				break;
			case DXTWiFiSD.DIRECTORY_MSG_DIRECTORY_ADDED:
				updateFileList();
				workingActivity.updateView();
				// addDialog, if one is open, is dismissed once the new folder has been listed.
				if (workingActivity.addDialog != null) {
					workingActivity.addDialog.dismiss();
					workingActivity.addDialog = null;
				}
				break;
			case DXTWiFiSD.DIRECTORY_MSG_FILE_UPLOADED:
				// In upload mode the list is not rebuilt after an upload.
				if (!workingActivity.isUploadMode) {
					updateFileList();
					workingActivity.updateView();
				}
				break;
			}
		}
	}
}
