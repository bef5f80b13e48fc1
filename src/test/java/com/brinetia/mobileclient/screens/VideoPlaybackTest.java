package com.brinetia.mobileclient.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.VideoView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class VideoPlaybackTest {

    @Test
    public void videoPlaysToItsEndAndReturnsToCaller() throws Exception {
        String path = "/sdcard/wire/intro.mp4";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(3000, 0));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPlayback.class)
                .putExtra("filename", path).putExtra("id", 7);
        VideoPlayback screen = Robolectric.buildActivity(VideoPlayback.class, intent).setup().get();
        ViewGroup content = screen.findViewById(android.R.id.content);
        VideoView view = (VideoView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        ShadowVideoView shadowView = shadowOf(view);
        assertEquals(path, shadowView.getVideoPath());

        // The player the VideoView runs: it reports preparation and completion to the view's listeners.
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(path);
        player.prepare();
        shadowView.getOnPreparedListener().onPrepared(player);
        player.setOnCompletionListener(shadowView.getOnCompletionListener());
        assertTrue(player.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));

        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(7, shadowOf(screen).getResultIntent().getIntExtra("id", 0));
        assertEquals(path, shadowOf(screen).getResultIntent().getStringExtra("filename"));
    }
}
