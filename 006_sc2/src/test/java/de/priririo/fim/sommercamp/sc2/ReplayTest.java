/*
 * Records a short game of TestBot against the computer into a temporary replay file, then plays
 * that file back through WrapperController and inspects the replay window. A second test expects a
 * missing replay file to end in an exception. After each test all frames are disposed, and all
 * child processes are stopped and awaited.
 */
package de.priririo.fim.sommercamp.sc2;

import de.priririo.fim.sommercamp.sc2.util.ReflectionUtil;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.Predicate;

import static org.junit.jupiter.api.Assertions.*;

/** Plays back on the game stand-in of stubs/sc2 a replay that a game saved there. */
class ReplayTest {

    /**
     * True if this component or any of its descendants is a JLabel that passes the test; the
     * search goes depth first and stops at the first match.
     */
    private static boolean anyLabel(Component c, Predicate<JLabel> test) {
        return c instanceof JLabel l && test.test(l)
                || c instanceof Container k && Arrays.stream(k.getComponents()).anyMatch(x -> anyLabel(x, test));
    }

    /** Frees the windows and the game ports a run left. */
    @AfterEach
    void endGames() {
        Arrays.stream(Frame.getFrames()).forEach(Frame::dispose);
        // peek destroys each process while toList collects the stream, and only afterwards is each
        // exit joined, so every process is asked to stop before any join blocks.
        ProcessHandle.current().descendants().peek(ProcessHandle::destroy).toList().forEach(p -> p.onExit().join());
    }

    @Test
    void savedGamePlaysBackToItsEndInItsWindow(@TempDir Path dir) throws Exception {
        Path replay = dir.resolve("game.SC2Replay");
        assertTimeoutPreemptively(Duration.ofMinutes(3), () -> {
            WrapperController.wrapper().playOnMap(ReflectionUtil.getMapFromName("Marines_2v2_d")).addPlayer("Test", "TestBot")
                    .addComputer().setFramerate(1000).noGui().saveReplay(replay).runGame();
            // Waits for every game process of the recording run to exit before playback starts.
            ProcessHandle.current().descendants().forEach(p -> p.onExit().join());
            // This run has no noGui, so playback opens a window titled with the replay file's
            // name, which the checks below look for.
            WrapperController.wrapper().setFramerate(1000).runReplay(replay);
        });
        // Runs an empty task on the Swing thread and waits for it, so updates queued there earlier
        // are applied before the labels are read.
        SwingUtilities.invokeAndWait(() -> { });
        Frame window = Arrays.stream(Frame.getFrames()).filter(f -> f.getTitle().equals("game.SC2Replay")).findFirst().orElseThrow();
        // The window must have shown at least one rendered image and reached the Game finished
        // status.
        assertTrue(anyLabel(window, l -> l.getIcon() != null));
        assertTrue(anyLabel(window, l -> "Game finished".equals(l.getText())));
    }

    @Test
    void missingReplayEndsWithAnError(@TempDir Path dir) {
        // runReplay must throw within a minute. A timeout raises AssertionFailedError, which is an
        // Error and not an Exception, so assertThrows reports a hang as a failure.
        assertThrows(Exception.class, () -> assertTimeoutPreemptively(Duration.ofMinutes(1),
                () -> WrapperController.wrapper().noGui().runReplay(dir.resolve("missing.SC2Replay"))));
    }
}
