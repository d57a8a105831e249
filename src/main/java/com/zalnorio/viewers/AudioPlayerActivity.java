/*
 * Plays audio files one at a time through a single MediaPlayer. onCreate fills two parallel lists,
 * paths and titles, from the intent, wires the buttons and the player callbacks, and plays the
 * starting index. play resets the player and prepares the new source asynchronously, and the
 * prepared callback starts it. When a song ends the next one follows, stopping after the last.
 */
package com.zalnorio.viewers;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zalnorio.R;
import com.zalnorio.utils.ToastUtils;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Plays a list of songs (extras "songs", "current", "collectionName") or a remote song
 * (extra "remoteUrl"); next and previous move through the list.
 */
public class AudioPlayerActivity extends Activity {

    private final MediaPlayer player = new MediaPlayer();
    /**
     * The same index in both lists is the same song.
     */
    private ArrayList<String> paths = new ArrayList<String>();
    private ArrayList<String> titles = new ArrayList<String>();
    private int current;
    private TextView title;

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_player);
        title = (TextView) findViewById(R.id.audio_title);
        ArrayList<Song> songs = (ArrayList<Song>) getIntent().getSerializableExtra("songs");
        if (songs != null) {
            for (Song song : songs) {
                paths.add(song.getPath());
                titles.add(song.getTitle());
            }
            // Negative indexes become 0.
            current = Math.max(getIntent().getIntExtra("current", 0), 0);
            setTitle(getIntent().getStringExtra("collectionName"));
        } else {
            // A remote song makes a one-item list, so next and previous replay it.
            paths.add(getIntent().getStringExtra("remoteUrl"));
            titles.add(getIntent().getStringExtra("remoteUrl"));
        }
        findViewById(R.id.audio_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Wraps around: with 3 songs, next from index 2 gives (2 + 1) % 3 = 0.
                play((current + 1) % paths.size());
            }
        });
        findViewById(R.id.audio_previous).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Adding the size keeps the value non-negative: from index 0 of 3, (0 + 3 - 1) % 3
                // = 2.
                play((current + paths.size() - 1) % paths.size());
            }
        });
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                ToastUtils.displayShort(AudioPlayerActivity.this, R.string.audio_not_playable);
                // Returning false makes MediaPlayer also call the completion listener, which moves
                // on to the next song if there is one.
                return false;
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (current + 1 < paths.size()) {
                    play(current + 1);
                }
            }
        });
        play(current);
    }

    private void play(int index) {
        current = index;
        title.setText(titles.get(index));
        // reset returns the player to its idle state, the only state in which setDataSource may be
        // called.
        player.reset();
        try {
            player.setDataSource(paths.get(index));
            player.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            ToastUtils.displayShort(this, R.string.audio_not_playable);
        }
    }

    @Override
    protected void onDestroy() {
        // Frees the native player once the activity goes away.
        player.release();
        super.onDestroy();
    }
}
