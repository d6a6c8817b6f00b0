/*
 * Plays looping MIDI background music through one lazily created shared instance that holds at
 * most one Player. playTrack closes any earlier player, then builds, realizes, prefetches and
 * starts a new one from a bundled resource. stopMusic only stops the player, while closePlayer
 * stops and releases it. The enabled flag is set by playTrack and cleared by stopMusic, and
 * setEnabled switches between the two.
 */
package GarraRia;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 *  MIDI音乐播放器
 */
public class MusicPlayer {
  private static MusicPlayer instance = null;
  private long startTime = 0L;
  private boolean enabled = false;
  private int currentTrack = 0;
  public Player player = null;

  public static final int TRACK_MAIN = 0;
  public static final int TRACK_ALT = 1;
  public static final int TRACK_SPECIAL = 10;

  private MusicPlayer() {}

  /**
   * Stops before closing and swallows errors, so the field is cleared only when both calls
   * succeed.
   */
  public synchronized void closePlayer() {
    try {
      if (player != null) {
        player.stop();
        player.close();
        player = null;
      }
    }
    catch (Exception e) {}
  }

  public static MusicPlayer getInstance() {
    if (instance == null) {
      instance = new MusicPlayer();
    }
    return instance;
  }

  public boolean isEnabled() {
    return this.enabled;
  }

  /**
   * True only while a player exists and is in the STARTED state; a stopped but unclosed player
   * reports false.
   */
  public boolean isPlaying() {
    if (player != null && this.player.getState() ==
        Player.STARTED) {
      return true;
    }
    return false;
  }

  /**
   * Only TRACK_MAIN passes the first check; any other index returns at once and leaves the current
   * player and the enabled flag as they are.
   */
  public synchronized void playTrack(int trackIndex) {
    try {
      if (trackIndex != MusicPlayer.TRACK_MAIN) {
        return;
      }
      this.enabled = true;
      InputStream musicStream = null;
      if (player != null) {
        this.player.close();
      }
      this.currentTrack = trackIndex;

      if (this.enabled && trackIndex == TRACK_MAIN) {
        musicStream = getClass().
            getResourceAsStream("/res/bg.mid");
      }
      else if (this.enabled && trackIndex == TRACK_ALT) {
        musicStream = getClass().
            getResourceAsStream("/res/bg2.mid");
      }
      else { //默认播放背景音乐
        musicStream = getClass().
            getResourceAsStream("/res/bg.mid");
      }
      player = Manager.createPlayer(musicStream, "audio/midi");
      player.realize();
      player.prefetch();
      // The resource is looped 999 times, after realize and prefetch have run in that order.
      player.setLoopCount(999);
      player.start();
    }
    catch (Exception e) {}
  }

  /**
   * Turning music back on replays currentTrack, which playTrack only ever records as TRACK_MAIN.
   */
  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
    if (enabled) {
      playTrack(this.currentTrack);
    }
    else {
      stopMusic();
    }
  }

  /**
   * The player stays open, so closePlayer is still needed to release it.
   */
  public synchronized void stopMusic() {
    try {
      this.enabled = false;
      if (player != null) {
        player.stop();
      }
    }
    catch (MediaException e) {}
  }
}
