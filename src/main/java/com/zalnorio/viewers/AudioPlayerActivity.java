package com.zalnorio.viewers;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zalnorio.R;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Plays a list of songs (extras "songs", "current", "collectionName") or a remote song
 * (extra "remoteUrl"); next and previous move through the list.
 */
public class AudioPlayerActivity extends Activity {

    private final MediaPlayer player = new MediaPlayer();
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
            current = Math.max(getIntent().getIntExtra("current", 0), 0);
            setTitle(getIntent().getStringExtra("collectionName"));
        } else {
            paths.add(getIntent().getStringExtra("remoteUrl"));
            titles.add(getIntent().getStringExtra("remoteUrl"));
        }
        findViewById(R.id.audio_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                play((current + 1) % paths.size());
            }
        });
        findViewById(R.id.audio_previous).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                play((current + paths.size() - 1) % paths.size());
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
        player.reset();
        try {
            player.setDataSource(paths.get(index));
            player.prepare();
            player.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        player.release();
        super.onDestroy();
    }
}
