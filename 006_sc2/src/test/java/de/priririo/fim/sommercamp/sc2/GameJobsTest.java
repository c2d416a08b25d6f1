/*
 * Runs whole games through SinglePlayerMain, MultiPlayerMain and the WrapperController builder,
 * each under a three-minute preemptive timeout. The checks then look from outside at the text of
 * every open window, the game processes this JVM started, the step timestamps and a saved replay
 * file. The helpers build a one-bot-versus-computer game on Marines_2v2_d at framerate 1000 with
 * no GUI, poll a condition for about ten seconds, and flatten a window's labels and text panes
 * into one string. After each test every frame is disposed and every descendant process is ended
 * and awaited.
 */
package de.priririo.fim.sommercamp.sc2;

import SC2APIProtocol.Sc2Api.ResponseReplayInfo;
import SC2APIProtocol.Sc2Api.Result;
import de.priririo.fim.sommercamp.sc2.bots.TestBot;
import de.priririo.fim.sommercamp.sc2.util.ReflectionUtil;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

import javax.swing.JLabel;
import javax.swing.text.JTextComponent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.InputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

/** Plays each kind of game on the game stand-in that config.properties names. */
class GameJobsTest {

    /**
     * assertTimeoutPreemptively runs the game on another thread and abandons it after three
     * minutes, so a hung game fails the test instead of blocking the whole run.
     */
    private static void play(Executable run) {
        assertTimeoutPreemptively(Duration.ofMinutes(3), run);
    }

    private static WrapperController.Builder game(String bot) {
        return WrapperController.wrapper().playOnMap(ReflectionUtil.getMapFromName("Marines_2v2_d")).addPlayer(bot, bot)
                .addComputer().setFramerate(1000).noGui();
    }

    /**
     * Checks the condition up to 100 times with 100 ms sleeps in between, about ten seconds, and
     * returns its final value, so a condition that turns true after the last sleep still counts.
     */
    private static boolean within10s(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
            Thread.sleep(100);
        return condition.getAsBoolean();
    }

    private static List<String> windows() {
        // Only displayable frames count: disposed windows from earlier games stay in
        // Frame.getFrames() but are left out.
        return Arrays.stream(Frame.getFrames()).filter(Frame::isDisplayable).map(GameJobsTest::text).toList();
    }

    /**
     * Collects a component tree's text depth first: each JLabel's text followed by a newline, each
     * text component's text, and then the same for every child of a container.
     */
    private static String text(Component c) {
        return (c instanceof JLabel l ? l.getText() + "\n" : c instanceof JTextComponent t ? t.getText() : "")
                + (c instanceof Container k ? Arrays.stream(k.getComponents()).map(GameJobsTest::text).collect(Collectors.joining()) : "");
    }

    /** TestBot noting when each of its steps runs. */
    public static class TimedBot extends TestBot {
        /**
         * The list is static because the game creates its own TimedBot from the class name, so the
         * test can only reach the timestamps through the class.
         */
        static final List<Long> steps = new ArrayList<>();

        @Override
        protected void onStep() {
            // The timestamp is taken before the bot's own step work, so the gaps measure the time
            // from one step start to the next.
            steps.add(System.nanoTime());
            super.onStep();
        }
    }

    /** Closes the windows and ends the games a run left, freeing their ports. */
    @AfterEach
    void closeWindowsAndGames() throws Exception {
        Arrays.stream(Frame.getFrames()).forEach(Frame::dispose);
        for (ProcessHandle game : ProcessHandle.current().descendants().toList()) {
            game.destroy();
            // Waits up to ten seconds for each process to exit; get throws TimeoutException if a
            // process is still running, which fails the cleanup.
            game.onExit().get(10, TimeUnit.SECONDS);
        }
    }

    @Test
    void singlePlayerPlaysToItsEnd() throws Exception {
        play(() -> SinglePlayerMain.run("Marines_2v2_d.SC2Map", "ExampleBot"));
        // The single-player window is the first displayable frame, and its status label must have
        // reached Game finished.
        assertTrue(within10s(() -> windows().get(0).contains("Game finished")));
    }

    @Test
    void twoFleckBotsPlayOneGameToItsEnd() throws Exception {
        play(() -> MultiPlayerMain.run("Marines_2v2_d", List.of("FleckBot", "FleckBot")));
        // Waits until both windows show a result line, then requires both to have gone from
        // Starting up to Game finished and exactly one of them to report a win.
        assertTrue(within10s(() -> windows().stream().filter(t -> t.contains("Won?: ")).count() == 2));
        assertTrue(windows().stream().allMatch(t -> t.contains("Game finished") && t.contains("Starting up")));
        assertEquals(1, windows().stream().filter(t -> t.contains("Won?: true")).count());
        String chats = String.join("", windows());
        // Joins the text of both windows, so both FleckBot chat messages must appear, whichever
        // window wrote each one.
        assertTrue(chats.contains("Oh, we lost a unit!") && chats.contains("Yes, on less!"));
    }

    @Test
    void headlessGameEndsAndQuitsTheGame() throws Exception {
        play(() -> game("TestBot").runHeadless(true).runGame());
        // After a headless game returns, every game process this JVM started must exit on its own
        // within about ten seconds.
        assertTrue(within10s(() -> ProcessHandle.current().descendants().noneMatch(ProcessHandle::isAlive)));
    }

    @Test
    void stepsKeepToTheFrameRate() throws Exception {
        play(() -> game(TimedBot.class.getName()).setFramerate(25).runHeadless(true).runGame());
        List<Long> steps = TimedBot.steps;
        // More than 100 steps are required. With n steps, the n - 1 gaps must average over 36 ms;
        // for 101 steps the span must exceed 100 x 36,000,000 ns, which is 3.6 s.
        assertTrue(steps.size() > 100);
        // 40 ms a step, less a tenth for the clock.
        assertTrue(steps.get(steps.size() - 1) - steps.get(0) > (steps.size() - 1) * 36_000_000L);
    }

    @Test
    void attachedGameSavesItsReplay(@TempDir Path dir) throws Exception {
        Properties config = new Properties();
        config.load(getClass().getResourceAsStream("/config.properties"));
        // Uses a port 100 above the one config.properties names; for example, 5000 gives 5100.
        int port = Integer.parseInt(config.getProperty("port")) + 100;
        // Starts a game listening on loopback at that port. The test does not wait on the process,
        // only on the port below.
        new ProcessBuilder(config.getProperty("sc2_path"), "-listen", "127.0.0.1", "-port", "" + port).start();
        // A successful TCP connect means the game is listening; each failed attempt returns false
        // and is tried again.
        assertTrue(within10s(() -> {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return true;
            } catch (java.io.IOException e) {
                return false;
            }
        }));
        Path replay = dir.resolve("game.SC2Replay");
        // attachToRunning makes the wrapper use the game started above instead of launching one,
        // and the replay is written into JUnit's temporary directory.
        play(() -> game("SebiBot").attachToRunning(true).atAddress("127.0.0.1").onPort(port).saveReplay(replay).runGame());
        try (InputStream in = Files.newInputStream(replay)) {
            // Expects the file to begin with one length-delimited ResponseReplayInfo message.
            ResponseReplayInfo info = ResponseReplayInfo.parseDelimitedFrom(in);
            assertEquals("Marines_2v2_d", info.getMapName());
            // The results are sorted in enum order, Victory before Defeat, so the check holds
            // whichever player won and demands exactly one of each.
            assertEquals(List.of(Result.Victory, Result.Defeat),
                    info.getPlayerInfoList().stream().map(p -> p.getPlayerResult().getResult()).sorted().toList());
        }
    }
}
