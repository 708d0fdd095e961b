package com.peldenex.wificloud;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.peldenex.wificloud.utlis.MediaUtils;

/**
 * The embedded player: plays the "url" extra, the local media server's stream of the card file.
 * The ijkplayer library is not served here, so android.widget.VideoView (MediaPlayer) plays it.
 */
public class IjkPlayerActivity extends Activity {
	private VideoView videoView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ijk_player);
		videoView = (VideoView) findViewById(R.id.video_view);
		videoView.setMediaController(new MediaController(this));
		videoView.setVideoURI(Uri.parse(getIntent().getStringExtra("url")));
		MediaUtils.muteAudioFocus(this, true);
		videoView.start();
	}

	@Override
	protected void onDestroy() {
		videoView.stopPlayback();
		MediaUtils.muteAudioFocus(this, false);
		super.onDestroy();
	}
}
