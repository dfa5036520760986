package javax.microedition.enhance;

import java.io.InputStream;

/**
 * Stand-in for the J2ME converter's helper class that the game's files import (no registry serves it).
 * It opens a resource of the game's jar by its absolute path; the class passed in is not used, because
 * callers pass String.class, whose loader cannot see the game's resources.
 */
public final class MIDPHelper {

    public static InputStream getResourceAsStream(Class cls, String path) {
        return MIDPHelper.class.getResourceAsStream(path);
    }
}
