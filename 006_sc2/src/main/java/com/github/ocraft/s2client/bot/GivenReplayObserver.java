package com.github.ocraft.s2client.bot;

import com.github.ocraft.s2client.protocol.game.ReplayInfo;

/**
 * A replay observer that plays the replay it is given, however short: {@link S2ReplayObserver} skips
 * replays under 30 seconds, and only a class of this package can override that check.
 */
public class GivenReplayObserver extends S2ReplayObserver {

    @Override
    boolean ignoreReplay(ReplayInfo replayInfo, int playerId) {
        return false;
    }
}
