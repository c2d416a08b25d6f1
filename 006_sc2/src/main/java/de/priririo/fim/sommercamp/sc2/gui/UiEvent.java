/*
 * Messages a GameWindow publishes to its agent: a pause, resume or step command from the buttons,
 * or a camera move that carries the clicked minimap pixel.
 */
package de.priririo.fim.sommercamp.sc2.gui;

import com.github.ocraft.s2client.protocol.spatial.PointI;

/**
 * What a window asks of its agent.
 */
public interface UiEvent {

    enum UiEvents implements UiEvent {
        PAUSE, RESUME, STEP
    }

    class MoveCameraEvent implements UiEvent {
        private final PointI position;

        public MoveCameraEvent(PointI position) {
            this.position = position;
        }

        public PointI getPosition() {
            return position;
        }
    }
}
