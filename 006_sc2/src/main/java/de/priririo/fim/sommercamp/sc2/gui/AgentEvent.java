/*
 * Messages an agent sends to its GameWindow: the two lifecycle signals, a rendered frame or a
 * styled chat line. GameWindow.show tells them apart by type.
 */
package de.priririo.fim.sommercamp.sc2.gui;

import com.github.ocraft.s2client.protocol.observation.spatial.ObservationRender;

/**
 * What an agent tells its window.
 */
public interface AgentEvent {

    enum AgentEvents implements AgentEvent {
        GAME_READY, GAME_FINISHED
    }

    record ObservationRenderEvent(ObservationRender render) implements AgentEvent {
    }

    record ChatEvent(GameWindow.StyleIDs type, String message) implements AgentEvent {
    }
}
