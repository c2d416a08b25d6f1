/*
 * Sets up and runs a StarCraft II game or replay through the ocraft S2Coordinator, and paces its
 * update loop to a target frame rate. A fluent Builder collects the map, players, camera setup,
 * frame rate, replay paths and connection data. build() hands these to a controller whose
 * constructor loads config.properties from the classpath. startGame() either attaches to a running
 * process or launches one, adds rendering unless headless, and can wire GameWindows to the agents
 * or to a replay observer. It then steps the coordinator until the game ends or a window close
 * stops it through a shared local handle.
 */
package de.priririo.fim.sommercamp.sc2;

import com.github.ocraft.s2client.bot.GivenReplayObserver;
import com.github.ocraft.s2client.bot.S2Coordinator;
import com.github.ocraft.s2client.bot.setting.PlayerSettings;
import com.github.ocraft.s2client.bot.syntax.SettingsSyntax;
import com.github.ocraft.s2client.bot.syntax.StartGameSyntax;
import com.github.ocraft.s2client.protocol.game.Difficulty;
import com.github.ocraft.s2client.protocol.game.LocalMap;
import com.github.ocraft.s2client.protocol.game.Race;
import com.github.ocraft.s2client.protocol.spatial.SpatialCameraSetup;

import de.priririo.fim.sommercamp.sc2.bots.S2AgentImpl;
import de.priririo.fim.sommercamp.sc2.gui.AgentEvent;
import de.priririo.fim.sommercamp.sc2.gui.GameWindow;
import de.priririo.fim.sommercamp.sc2.util.ReflectionUtil;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import static com.github.ocraft.s2client.bot.S2Coordinator.setup;
import static com.github.ocraft.s2client.protocol.spatial.SpatialCameraSetup.spatialSetup;

public class WrapperController {

    /**
     * Default frames per second for the Builder, which gives the run loop a budget of 1000 / 20 =
     * 50 ms per frame.
     */
    static final int FRAME_RATE = 20;
    private final LocalMap map;
    private final List<PlayerSettings> players;
    private final SpatialCameraSetup spatialCameraSetup;
    /**
     * Target updates per second; the loop divides 1000 by it in integer math, so 30 gives 33 ms
     * per frame.
     */
    private final int fps;
    /**
     * A replay is written here only after a run that no window close stopped; null skips saving.
     */
    private final Path saveReplay;
    /**
     * When non-null, the run watches this replay instead of starting a game on the map.
     */
    private final Path replayFile;
    private final String serverAddress;
    private final int serverPort;

    /**
     * Filled once in the constructor and read for the port start and, off Windows, for the process
     * and renderer paths.
     */
    private Properties properties = new Properties();

    public WrapperController(LocalMap map, List<PlayerSettings> players, SpatialCameraSetup spatialCameraSetup, int fps,
                             Path saveReplay, Path replayFile, String serverAddress, int serverPort) {
        this.map = map;
        this.players = players;
        this.spatialCameraSetup = spatialCameraSetup;
        this.fps = fps;
        this.saveReplay = saveReplay;
        this.replayFile = replayFile;
        this.serverAddress = serverAddress;
        this.serverPort = serverPort;
        try {
            // requireNonNull turns a missing resource into a NullPointerException, which the
            // IOException handler does not catch; a read error is only printed and leaves the
            // properties empty.
            BufferedInputStream stream =
                    new BufferedInputStream(Objects.requireNonNull(getClass().getClassLoader().getResourceAsStream("config.properties")));
            properties.load(stream);
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Entry point of the fluent setup; chain the options and end with runGame() or runReplay().
     */
    public static Builder wrapper() {
        return new Builder();
    }


    /**
     * Defaults are GUI on, not headless, launch rather than attach, an 800×600 render with a
     * 160×120 minimap, and FRAME_RATE.
     */
    public static class Builder {
        private boolean headless = false;
        private boolean attach = false;
        private String serverAddress;
        private int serverPort;

        private LocalMap map;
        private List<PlayerSettings> bots = new ArrayList<>();

        private SpatialCameraSetup spatialCameraSetup =
                spatialSetup().resolution(800, 600).minimap(160, 120).build();

        private int fps = FRAME_RATE;
        private Path saveReplay = null;
        private Path replayFile = null;
        private boolean gui = true;

        private Builder() {

        }

        /**
         * `noGUI` must be active to run a game headless
         */
        public Builder noGui() {
            gui = false;
            return this;
        }

        /**
         * `noGUI` must be active to run a game headless
         */
        public Builder runHeadless(boolean headless) {
            // Headless swaps in a tiny 800×2 render with a 1×1 minimap; a later setGameWindowSize
            // call replaces it again, so call order matters.
            this.headless = headless;
            if (headless)
                spatialCameraSetup =
                        spatialSetup().resolution(800, 2).minimap(1, 1).build();

            return this;
        }

        /**
         * use this to attach like the wrapper is used
         */
        public Builder attachToRunning(boolean attach) {
            // When true, startGame connects to serverAddress and serverPort instead of launching a
            // process, and reads only the port start from the properties.
            this.attach = attach;
            return this;
        }

        /**
         * Only use this when connection to an already running starcraft process
         */
        public Builder atAddress(String serverAddress) {
            this.serverAddress = serverAddress;
            return this;
        }

        /**
         * Only use this when connection to an already running starcraft process
         */
        public Builder onPort(int serverPort) {
            this.serverPort = serverPort;
            return this;
        }

        /**
         * Use this to configure the map for the game.
         */
        public Builder playOnMap(LocalMap map) {
            this.map = map;
            return this;
        }

        /**
         * Add a player
         *
         * @param name      The Player name
         * @param className The complete classpath ( qualified class name ) to the player
         */
        public Builder addPlayer(String name, String className) {
            // Every participant plays Terran; the class name is passed on to a new S2AgentImpl
            // that acts as the library agent.
            bots.add(S2Coordinator.createParticipant(Race.TERRAN, new S2AgentImpl(className), name));
            return this;
        }

        /**
         * add an ingame ai
         */
        public Builder addComputer() {
            // Computer opponents are always Terran at very easy difficulty.
            bots.add(S2Coordinator.createComputer(Race.TERRAN, Difficulty.VERY_EASY));
            return this;
        }

        /**
         * Set the size of the Render window
         */
        public Builder setGameWindowSize(int x, int y) {
            // The minimap is a fifth of each side in integer division: 1024×768 gives a 204×153
            // minimap.
            spatialCameraSetup = spatialSetup().resolution(x, y).minimap(x / 5, y / 5).build();
            return this;
        }

        /**
         * set the framerate
         */
        public Builder setFramerate(int fps) {
            // Must be positive, because the run loop computes 1000 / fps and zero would throw
            // ArithmeticException there.
            this.fps = fps;
            return this;
        }

        public Builder saveReplay(Path saveReplay) {
            this.saveReplay = saveReplay;
            return this;
        }

        /**
         * With a replay set, startGame registers an observer instead of the participants and does
         * not start a game on the map.
         */
        public void runReplay(Path replayFile) throws IOException {
            this.replayFile = replayFile;
            runGame();
        }

        public void runGame() throws IOException {
            // Each call builds a fresh controller from the current fields, so options set after
            // this call have no effect on that run.
            build().startGame(gui, headless, attach);
        }

        private WrapperController build() {
            return new WrapperController(map, bots, spatialCameraSetup, fps, saveReplay, replayFile, serverAddress, serverPort);
        }
    }

    private void startGame(boolean gui, boolean headless, boolean attach) throws IOException {
        // Not realtime and step size 1: each update() advances a single game loop, and only
        // ensureFps paces the run.
        SettingsSyntax gameSettings = setup().setRealtime(false).setStepSize(1).setTraced(true);

        // Both branches set the port start from the properties; only the launch branch also
        // configures process paths off Windows.
        if (attach) {
            configureAttachStarcraft(gameSettings);
        } else {
            configureLaunchStarcraft(gameSettings);
        }

        // Render and feature layers share one camera setup; headless leaves both off.
        if (!headless) {
            gameSettings.setRender(spatialCameraSetup).setFeatureLayers(spatialCameraSetup);
        }

        // Mutable holder, so that the onClose lambda, which may capture only effectively final
        // variables, can see the coordinator assigned later and can flag the stop.
        class GameHandle {
            S2Coordinator game = null;
            boolean stopped = false;
        }

        final GameHandle ref = new GameHandle();
        // Invoked by a GameWindow close. Before the coordinator exists it does nothing; after that
        // it quits the game and sets stopped, which ends the loop and skips replay saving and the
        // final quit.
        Runnable onClose = () -> {
            if (ref.game != null) {
                ref.stopped = true;
                ref.game.quit();
            }
        };
        if (gui) {
            // Only S2AgentImpl participants get a window, one per player name; computer players
            // are skipped by the instanceof test.
            players.stream().filter(ps -> ps.getAgent() instanceof S2AgentImpl).forEach(
                    agent -> ((S2AgentImpl) agent.getAgent()).attachToWindow(new GameWindow(agent.getPlayerName(),
                            spatialCameraSetup, onClose)));
        }

        StartGameSyntax start;
        if (replayFile != null) {
            // A replay is watched by one observer; with the GUI its start, render and end go to a
            // window named after the file.
            Consumer<AgentEvent> show = gui
                    ? new GameWindow(replayFile.getFileName().toString(), spatialCameraSetup, onClose)::onNext
                    : event -> { };
            start = gameSettings.setReplayPath(replayFile).addReplayObserver(new GivenReplayObserver() {
                @Override
                public void onStep() {
                    // A render event is forwarded only when the raw observation holds a render
                    // image.
                    observation().getRawObservation().getRender()
                            .ifPresent(render -> show.accept(new AgentEvent.ObservationRenderEvent(render)));
                }

                @Override
                public void onGameStart() {
                    show.accept(AgentEvent.AgentEvents.GAME_READY);
                }

                @Override
                public void onGameEnd() {
                    show.accept(AgentEvent.AgentEvents.GAME_FINISHED);
                }
            });
        } else {
            // Without a replay, all collected players join in the order they were added, bots and
            // computers alike.
            start = gameSettings.setParticipants(players.toArray(new PlayerSettings[0]));
        }

        if (attach) {
            ref.game = start.connect(serverAddress, serverPort);
        } else {
            ref.game = start.launchStarcraft();
        }

        // A replay starts through the replay path set on the settings, so the map is loaded only
        // for a game.
        if (replayFile == null) {
            ref.game.startGame(map);
        }

        long lastFrame = System.currentTimeMillis();
        // The loop ends when update() returns false or a window close sets stopped; each pass
        // sleeps so that frames start at least 1000 / fps ms apart.
        while (!ref.stopped && ref.game.update()) {
            lastFrame = ensureFps(lastFrame, 1000 / fps);
        }

        // The replay is saved through the control interface of the first player that has an agent.
        if (saveReplay != null && !ref.stopped) {
            players.stream().map(PlayerSettings::getAgent).filter(Objects::nonNull).findFirst().get().control()
                    .saveReplay(saveReplay);
        }
        // After a window close, onClose has already quit, so the quit here runs only when the game
        // ended by itself.
        if (!ref.stopped) {
            ref.game.quit();
        }
    }

    private void configureAttachStarcraft(SettingsSyntax gameSettings) {
        // parseInt throws NumberFormatException if the port property is missing or not a number.
        gameSettings.setPortStart(Integer.parseInt(properties.getProperty("port")));
    }

    private void configureLaunchStarcraft(SettingsSyntax gameSettings) {
        gameSettings.setPortStart(Integer.parseInt(properties.getProperty("port")));

        // On Windows nothing more is set; elsewhere the process path, data version and a GL
        // library path come from the properties.
        if (!ReflectionUtil.runningOnWindows()) {
            gameSettings =
                    gameSettings.setProcessPath(Paths.get(properties.getProperty("sc2_path")))
                            .setNeedsSupportDir(false)
                            .setDataVersion(properties.getProperty("data_version"));
            // use_egl defaults to false, so egl_path is read only when use_egl is true, and
            // mesa_path otherwise.
            if (Boolean.parseBoolean(properties.getProperty("use_egl", "false")))
                gameSettings.setEglPath(Paths.get(properties.getProperty("egl_path")));
            else
                gameSettings.setOsMesaPath(Paths.get(properties.getProperty("mesa_path")));

        }
    }

    /**
     * Sleeps for whatever part of frameDelta has not yet passed since lastFrame and returns the time
     * after the wait, where the next frame starts. An interrupt ends the wait early without rethrowing.
     */
    private long ensureFps(long lastFrame, long frameDelta) {
        long currentTime = System.currentTimeMillis();

        long delta = currentTime - lastFrame;
        // Example: with frameDelta 50 and 20 ms already passed, it sleeps 30 ms; a frame that took
        // more than 50 ms returns at once.
        if (delta < frameDelta) {
            try {
                TimeUnit.MILLISECONDS.sleep(frameDelta - delta);
            } catch (InterruptedException e) {
                // ignore
            }
        }

        // Returning the current time rather than lastFrame + frameDelta means the next frame does
        // not make up for an overlong one.
        return System.currentTimeMillis();
    }

}
