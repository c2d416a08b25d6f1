/*
 * Builds a Swing frame sized from the camera setup's map and minimap and links it to an agent in
 * both directions. As a Flow subscriber it takes AgentEvents and passes each to the Swing event
 * thread, where show swaps the map images, appends a chat line or sets the status label. As a Flow
 * publisher it turns button presses and minimap clicks into UiEvents through one
 * SubmissionPublisher, which only reaches objects that called subscribe. The onClose callback runs
 * when the user closes the frame, before DISPOSE_ON_CLOSE disposes it.
 */
package de.priririo.fim.sommercamp.sc2.gui;

import com.github.ocraft.s2client.protocol.spatial.PointI;
import com.github.ocraft.s2client.protocol.spatial.SpatialCameraSetup;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.StyleConstants;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.concurrent.Flow;
import java.util.concurrent.SubmissionPublisher;

/**
 * One player's window: the rendered map and minimap, the chat, the game's state and buttons to
 * pause, resume and step the bot. A click on the minimap moves the camera there.
 */
public class GameWindow extends JFrame implements Flow.Subscriber<AgentEvent>, Flow.Publisher<UiEvent> {

    /**
     * Names of the two chat styles; each constant's name() is both the key the style is registered
     * under on the chat pane and the key show looks it up by.
     */
    public enum StyleIDs {
        CHAT_DEBUG, CHAT_ERROR
    }

    /**
     * Hands UiEvents to every subscriber asynchronously, on the publisher's executor rather than
     * on the Swing thread.
     */
    private final SubmissionPublisher<UiEvent> uiPublisher = new SubmissionPublisher<>();
    /**
     * These fields are package-private, and GameWindowTest reads them directly.
     */
    final JLabel map = new JLabel();
    final JLabel minimap = new JLabel();
    final JLabel status = new JLabel("Waiting for the game");
    final JTextPane chat = new JTextPane();

    public GameWindow(String playerName, SpatialCameraSetup setup, Runnable onClose) {
        super(playerName);
        map.setPreferredSize(new Dimension(setup.getMap().getX(), setup.getMap().getY()));
        minimap.setPreferredSize(new Dimension(setup.getMinimap().getX(), setup.getMinimap().getY()));
        // Left and top alignment keep the icon at the label's top-left corner, so a click's label
        // coordinates match the image's pixel coordinates even when the label is larger than its
        // icon.
        minimap.setHorizontalAlignment(SwingConstants.LEFT);
        minimap.setVerticalAlignment(SwingConstants.TOP);
        minimap.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Publishes the clicked pixel unchanged, relative to the minimap label's top-left
                // corner.
                uiPublisher.submit(new UiEvent.MoveCameraEvent(PointI.of(e.getX(), e.getY())));
            }
        });
        chat.setEditable(false);
        // The CHAT_DEBUG style has no attributes of its own, so debug lines keep the pane's
        // default look; the CHAT_ERROR style is red.
        chat.addStyle(StyleIDs.CHAT_DEBUG.name(), null);
        StyleConstants.setForeground(chat.addStyle(StyleIDs.CHAT_ERROR.name(), null), Color.RED);
        JScrollPane chatPane = new JScrollPane(chat);
        chatPane.setPreferredSize(new Dimension(300, 100));

        JPanel side = new JPanel(new BorderLayout());
        side.add(minimap, BorderLayout.NORTH);
        side.add(chatPane);
        JPanel controls = new JPanel();
        // Adds one button for each UiEvents constant, labelled with the name capitalized (STEP
        // becomes Step); pressing it publishes that constant.
        for (UiEvent.UiEvents event : UiEvent.UiEvents.values()) {
            JButton button = new JButton(event.name().charAt(0) + event.name().substring(1).toLowerCase());
            button.addActionListener(a -> uiPublisher.submit(event));
            controls.add(button);
        }
        controls.add(status);
        add(map);
        add(side, BorderLayout.EAST);
        add(controls, BorderLayout.SOUTH);

        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                onClose.run();
            }
        });
        pack();
        setVisible(true);
    }

    @Override
    public void subscribe(Flow.Subscriber<? super UiEvent> subscriber) {
        uiPublisher.subscribe(subscriber);
    }

    @Override
    public void onSubscribe(Flow.Subscription subscription) {
        // Requests without limit, so the agent's publisher never holds events back for lack of
        // demand.
        subscription.request(Long.MAX_VALUE);
    }

    @Override
    public void onNext(AgentEvent event) {
        // This runs on the publisher's thread, but Swing components may only be changed on the
        // event thread, so the update is queued there and keeps its order of arrival.
        SwingUtilities.invokeLater(() -> show(event));
    }

    private void show(AgentEvent event) {
        if (event instanceof AgentEvent.ObservationRenderEvent render) {
            map.setIcon(new ImageIcon(render.render().getMap().getImage()));
            minimap.setIcon(new ImageIcon(render.render().getMinimap().getImage()));
        } else if (event instanceof AgentEvent.ChatEvent line) {
            try {
                // Inserting at an offset equal to the document length always appends, so
                // BadLocationException is not expected here and is rethrown unchecked.
                chat.getDocument().insertString(chat.getDocument().getLength(), line.message() + "\n",
                        chat.getStyle(line.type().name()));
            } catch (BadLocationException e) {
                throw new IllegalStateException(e);
            }
        } else {
            // Any event that is neither a render nor a chat line counts as a lifecycle signal:
            // GAME_READY shows Game ready, and every other such event shows Game finished.
            status.setText(event == AgentEvent.AgentEvents.GAME_READY ? "Game ready" : "Game finished");
        }
    }

    @Override
    public void onError(Throwable throwable) {
        // An error from the agent's publisher becomes a red chat line and does not close the
        // window. It goes through onNext, so it is also queued on the event thread.
        onNext(new AgentEvent.ChatEvent(StyleIDs.CHAT_ERROR, throwable.toString()));
    }

    @Override
    public void onComplete() {
    }
}
