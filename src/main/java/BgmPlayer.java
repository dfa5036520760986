/*
 * Plays looping MIDI background music through one shared static Player. play stores the requested
 * track and then either stops the music (playState 0), builds and starts a player when none
 * exists, or only refreshes the volume of the one already running. playState is both the on/off
 * switch and the volume step: the level is playState times 12. stop releases the player and nulls
 * it, so the next play builds a new one.
 */
import java.io.InputStream;

import javax.microedition.enhance.MIDPHelper;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class BgmPlayer {
   /**
    * Stored even while music is off, so a later play(trackId) can bring back the same tune.
    */
   public static byte trackId = 1;
   /**
    * Zero silences music; any other value scales the volume, e.g. 3 gives level 36.
    */
   public static byte playState = 0;
   private static Player player = null;

   /**
    * A device without VolumeControl, or one that throws, keeps its default level because the
    * exception is swallowed.
    */
   private static void setVolume(int level) {
      try {
         if(player != null) {
            VolumeControl control = (VolumeControl)player.getControl("VolumeControl");
            if(control != null) {
               control.setLevel(level);
               control.setMute(false);
            }
         }
      } catch (Exception e) {
         ;
      }

   }

   public static void pause() {
      if(playState != 0) {
         stop();
      }

   }

   public static void play(byte track) {
      trackId = track;
      if(playState == 0) {
         stop();
      } else if(player == null) {
         try {
            // Track 3, for example, gives the resource path "/u/3m.mid".
            String path = "/u/" + trackId + "m.mid";
            InputStream stream = MIDPHelper.getResourceAsStream(path.getClass(), path);
            player = Manager.createPlayer(stream, "audio/midi");
            player.realize();
            player.prefetch();
            setVolume(playState * 12);
            // A loop count of -1 repeats the track until the player is stopped.
            player.setLoopCount(-1);
            player.start();
            stream.close();
         } catch (Exception e) {
            // Any failure tears down the partly built player, so the next play starts again from
            // nothing.
            stop();
         }
      } else {
         setVolume(playState * 12);
      }

   }

   private static void stop() {
      if(player != null) {
         try {
            // Muting first keeps stop and close from being heard while the track is playing.
            if(player.getState() == Player.STARTED) {
               setVolume(0);
            }

            player.stop();
            player.close();
            player = null;
         } catch (Exception e) {
            ;
         }

      }
   }
}
