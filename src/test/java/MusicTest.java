/*
 * Checks that a new game leaves BgmPlayer's player started on the level's track, read by
 * reflection through Emulator.get. It then replays the same track with playState 0 and expects the
 * player to be gone.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.media.Player;

import org.junit.Test;

/** Job 15: the splash answer starts the music, a level plays its own track. */
public class MusicTest {

    private static Player player() {
        return (Player) Emulator.get(BgmPlayer.class, "player");
    }

    @Test
    public void tracksFollowTheAnswerAndTheLevel() {
        Emulator.newGame();
        assertEquals("the level's music type", GameDataLoader.mapType, BgmPlayer.trackId);
        assertEquals(Player.STARTED, player().getState());
        BgmPlayer.playState = 0;
        BgmPlayer.play(BgmPlayer.trackId);
        assertNull("volume 0 stops the music", player());
    }
}
