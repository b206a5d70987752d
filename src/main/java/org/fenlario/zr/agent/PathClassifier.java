package org.fenlario.zr.agent;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Path classification for agent calls.
 * <ul>
 *   <li>{@code /zr...} — eligible prefix</li>
 *   <li>{@link #ASYNC_PATHS} — exact wire paths classified as the async track</li>
 *   <li>everything else — sync track</li>
 * </ul>
 */
public final class PathClassifier {

    public enum Track { SYNC, ASYNC }

    /**
     * Wire paths that belong to the async track.
     */
    public static final Set<String> ASYNC_PATHS;

    static {
        Set<String> s = new HashSet<>();
        s.add("/zrm/replication/start");
        s.add("/zrm/replication/sync");
        s.add("/zrm/replication/wait-initial");
        s.add("/zrm/recovery/prepare");
        ASYNC_PATHS = Collections.unmodifiableSet(s);
    }

    private PathClassifier() {}

    public static boolean startsWithAllowedPrefix(String path) {
        return path != null && path.startsWith(ZrAgentConstant.ALLOWED_PATH_PREFIX);
    }

    /**
     * Only an exact match in ASYNC_PATHS is ASYNC. A null path, a trailing slash or any other
     * spelling falls to SYNC. The allowed prefix is not checked here; that is
     * startsWithAllowedPrefix.
     */
    public static Track classify(String path) {
        if (path == null) {
            return Track.SYNC;
        }
        return ASYNC_PATHS.contains(path) ? Track.ASYNC : Track.SYNC;
    }
}
