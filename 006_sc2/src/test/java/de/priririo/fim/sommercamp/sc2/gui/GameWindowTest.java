/*
 * Exercises one GameWindow on a real Swing frame. A test subscriber collects what the window
 * publishes. The test feeds it chat and status events, then clicks every labelled button, clicks
 * the minimap and sends a window-closing event. It checks what the window shows, the order of the
 * published events and that onClose ran.
 */
package de.priririo.fim.sommercamp.sc2.gui;

import com.github.ocraft.s2client.protocol.spatial.PointI;
import org.junit.jupiter.api.Test;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Flow;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import static com.github.ocraft.s2client.protocol.spatial.SpatialCameraSetup.spatialSetup;
import static org.junit.jupiter.api.Assertions.*;

class GameWindowTest {

    /**
     * Lists every component below c depth first, each followed by its own descendants.
     */
    private static Stream<Component> parts(Container c) {
        return Arrays.stream(c.getComponents())
                .flatMap(p -> Stream.concat(Stream.of(p), p instanceof Container k ? parts(k) : Stream.empty()));
    }

    @Test
    void showsChatAndStatusAndPublishesButtonsClicksAndClose() throws Exception {
        // Stands for the onClose callback and opens once the window reports that it is closing.
        CountDownLatch closed = new CountDownLatch(1);
        // The minimap is 80 x 60, and its width becomes the minimap label's preferred width.
        GameWindow window = new GameWindow("Player 1",
                spatialSetup().resolution(400, 300).minimap(80, 60).build(), closed::countDown);
        BlockingQueue<UiEvent> published = new LinkedBlockingQueue<>();
        window.subscribe(new Flow.Subscriber<>() {
            public void onSubscribe(Flow.Subscription s) { s.request(Long.MAX_VALUE); }
            public void onNext(UiEvent e) { published.add(e); }
            public void onError(Throwable t) { }
            public void onComplete() { }
        });
        assertEquals("Player 1", window.getTitle());
        assertEquals(80, window.minimap.getPreferredSize().width);

        window.onNext(new AgentEvent.ChatEvent(GameWindow.StyleIDs.CHAT_DEBUG, "hello"));
        window.onNext(new AgentEvent.ChatEvent(GameWindow.StyleIDs.CHAT_ERROR, "broken"));
        window.onNext(AgentEvent.AgentEvents.GAME_READY);
        // onNext only queues updates on the Swing thread, so waiting for an empty task there makes
        // sure all three have been applied.
        SwingUtilities.invokeAndWait(() -> { });
        assertEquals("hello\nbroken\n", window.chat.getText());
        StyledDocument doc = window.chat.getStyledDocument();
        // Offset 0 lies in "hello" (debug style) and offset 7 in "broken", since "hello\n" has 6
        // characters, so the two must differ in foreground colour.
        assertNotEquals(StyleConstants.getForeground(doc.getCharacterElement(0).getAttributes()),
                StyleConstants.getForeground(doc.getCharacterElement(7).getAttributes()));
        assertEquals("Game ready", window.status.getText());

        SwingUtilities.invokeAndWait(() -> {
            parts(window.getContentPane()).forEach(c -> {
                // Only buttons with text are clicked; doClick fires their listeners synchronously
                // inside this Swing-thread task.
                if (c instanceof AbstractButton b && !b.getText().isEmpty()) b.doClick();
            });
            // A click at (12, 34) inside the minimap label with a click count of 1.
            window.minimap.dispatchEvent(new MouseEvent(window.minimap, MouseEvent.MOUSE_CLICKED,
                    0, 0, 12, 34, 1, false));
            window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING));
        });
        // The buttons are added in UiEvents order and clicked in component order, and the single
        // subscriber gets them in submission order: PAUSE, RESUME, STEP, then the camera move.
        for (UiEvent.UiEvents e : UiEvent.UiEvents.values())
            assertEquals(e, published.poll(5, TimeUnit.SECONDS));
        UiEvent move = published.poll(5, TimeUnit.SECONDS);
        assertEquals(PointI.of(12, 34), ((UiEvent.MoveCameraEvent) move).getPosition());
        assertTrue(closed.await(5, TimeUnit.SECONDS));
        // DISPOSE_ON_CLOSE disposes the frame after the closing event, so it is no longer
        // displayable.
        assertFalse(window.isDisplayable());
    }
}
