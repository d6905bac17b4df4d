/*
 * A text button that toggles playback of one audio path. All buttons share one static AudioPlayer
 * and one static record of the button that is playing. Tapping a button stops the current one,
 * takes over the player and switches its own label. Playback ending or a second tap clears the
 * record.
 */
package com.avoscloud.leanchatlib.view;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.ixroria.R;
import com.ixroria.audio.AudioPlayer;

/**
 * Plays the audio file at its path when tapped, and stops it on a second tap. One player is
 * shared, so starting one button stops the one playing before.
 */
public class PlayButton extends TextView implements View.OnClickListener {

  private static AudioPlayer sPlayer;
  /**
   * The only button whose label shows stop; null when nothing is playing.
   */
  private static PlayButton sPlayingButton;

  private String mPath;

  public PlayButton(Context context) {
    this(context, null);
  }

  public PlayButton(Context context, AttributeSet attrs) {
    super(context, attrs);
    setOnClickListener(this);
    showPlaying(false);
  }

  public void setPath(String path) {
    mPath = path;
    // When a recycled row is given a new path, it keeps its stop label only if it is the playing
    // button.
    showPlaying(sPlayingButton == this);
  }

  public boolean isPlaying() {
    return sPlayingButton == this;
  }

  private void showPlaying(boolean playing) {
    setSelected(playing);
    setText(playing ? R.string.chat_audio_stop : R.string.chat_audio_play);
  }

  @Override
  public void onClick(View v) {
    if (isPlaying()) {
      stop();
      return;
    }
    if (mPath == null) {
      return;
    }
    if (sPlayingButton != null) {
      sPlayingButton.stop();
    }
    if (sPlayer == null) {
      sPlayer = new AudioPlayer();
    }
    sPlayingButton = this;
    showPlaying(true);
    // The listener is set again on every start, so completion resets this button rather than the
    // one that played before.
    sPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
      @Override
      public void onCompletion(MediaPlayer mp) {
        stop();
      }
    });
    sPlayer.setAudioSource(mPath);
    sPlayer.start();
  }

  private void stop() {
    if (sPlayingButton == this) {
      sPlayer.stopPlayback();
      sPlayingButton = null;
    }
    showPlaying(false);
  }
}
