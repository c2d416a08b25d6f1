/*
 * Connects the game client's agent callbacks to a user bot, which is created by reflection from a
 * class name, and to a game window. Each step hands the bot the current observation and actions.
 * Game ready, game finished, rendered frames and step errors go out as AgentEvents through a
 * SubmissionPublisher. The window's UiEvents come back in: pause, resume and single step drive a
 * wait/notify gate around the bot's step, and camera moves are stored and applied on the next
 * step. gamePaused and cameraTarget are shared with the window's callbacks and guarded by this
 * object's monitor.
 */
package de.priririo.fim.sommercamp.sc2.bots;

import com.github.ocraft.s2client.bot.S2Agent;
import com.github.ocraft.s2client.protocol.observation.Result;
import com.github.ocraft.s2client.protocol.spatial.PointI;

import de.priririo.fim.sommercamp.sc2.gui.AgentEvent;
import de.priririo.fim.sommercamp.sc2.gui.GameWindow;
import de.priririo.fim.sommercamp.sc2.gui.UiEvent;
import de.priririo.fim.sommercamp.sc2.util.ReflectionUtil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Objects;
import java.util.concurrent.Flow;
import java.util.concurrent.SubmissionPublisher;

public class S2AgentImpl extends S2Agent implements Flow.Publisher<AgentEvent>, Flow.Subscriber<UiEvent> {
    static long FRAME_RATE = 20;
    private boolean init = false;
    private final Class<? extends AbstractBot> botClass;
    private AbstractBot bot;
    private boolean gamePaused;
    private PointI cameraTarget;
    private final SubmissionPublisher<AgentEvent> eventPublisherDelegate;

    public S2AgentImpl(String bot) {
        this.botClass = ReflectionUtil.getBotClassByName(bot);
        this.eventPublisherDelegate = new SubmissionPublisher<>();
    }

    @Override
    public void onGameFullStart() {
        sendAgentEvent(AgentEvent.AgentEvents.GAME_READY);
    }

    @Override
    public void onGameStart() {
        // Each game start makes a new bot instance and clears any pause left from an earlier game
        // before the bot's startup code runs.
        this.bot = ReflectionUtil.instantiate(botClass);
        this.bot.setAgent(this);
        gamePaused = false;
        this.bot.onStartup();
    }

    @Override
    public void onGameEnd() {
        // A lambda cannot assign a local variable, so the result is kept in a field of an
        // anonymous object.
        final var ref = new Object() {
            Result result;
        };
        observation().getResults().stream().filter(p -> p.getPlayerId() == bot.getPlayerId()).findFirst().ifPresent(p -> ref.result = p.getResult());
        // If the results hold no entry for the bot's player id, result stays null and the bot is
        // told it lost.
        this.bot.onGameEnd(ref.result == Result.VICTORY);
        sendAgentEvent(AgentEvent.AgentEvents.GAME_FINISHED);
    }

    @Override
    public void onStep() {
        if (bot == null) {
            this.bot = ReflectionUtil.instantiate(botClass);
        }
        observation().getRawObservation().getRender().ifPresent(render -> {
            sendAgentEvent(new AgentEvent.ObservationRenderEvent(render));
        });

        // A requested camera move is sent once and then cleared, so each MoveCameraEvent moves the
        // camera at most once. The lock keeps a move that the window sends meanwhile.
        synchronized (this) {
            if (cameraTarget != null) {
                actionsFeatureLayer().cameraMove(cameraTarget);
                cameraTarget = null;
            }
        }

        this.bot.setObservation(observation());
        this.bot.setActions(actions());
        try {
            // The stack trace is shown in the window as an error chat message, and the exception
            // is then rethrown so the failure still reaches the caller.
            callOnStep();
        } catch (Exception e) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);

            sendChatEvent(sw.toString(), GameWindow.StyleIDs.CHAT_ERROR);
            throw e;
        }
    }

    /**
     * Synchronized because wait needs the monitor. While paused, the step blocks until the window
     * sends RESUME or STEP. STEP leaves gamePaused set, so exactly one bot step runs before the
     * next step blocks again. An interrupt ends the wait and the step runs.
     */
    private synchronized void callOnStep() {
        if (gamePaused) {
            try {
                this.wait();
            } catch (InterruptedException e) {
            }
        }

        this.bot.onStep();

    }

    private void sendAgentEvent(AgentEvent event) {
        // If a subscriber's buffer is full, the event is dropped. The subscriber gets onError, and
        // returning false means the offer is not retried.
        eventPublisherDelegate.offer(event, (s, e) -> {
            s.onError(new RuntimeException("Too slow!"));
            return false;
        });
    }

    void sendChatEvent(String message, GameWindow.StyleIDs type) {
        this.sendAgentEvent(new AgentEvent.ChatEvent(type, message));
    }

    public void attachToWindow(GameWindow window) {
        Objects.requireNonNull(window);

        // Wiring goes both ways: the window receives agent events and the agent receives the
        // window's UI events.
        this.subscribe(window);
        window.subscribe(this);
    }

    @Override
    public void subscribe(Flow.Subscriber<? super AgentEvent> subscriber) {
        eventPublisherDelegate.subscribe(subscriber);
    }

    @Override
    public void onSubscribe(Flow.Subscription subscription) {
        // Demand is unbounded, so the window can send events without waiting for further requests.
        subscription.request(Long.MAX_VALUE);
    }

    @Override
    public void onNext(UiEvent event) {
        synchronized (this) {
            if (event instanceof UiEvent.UiEvents) {
                switch ((UiEvent.UiEvents) event) {
                case PAUSE:
                    gamePaused = true;
                    break;
                case RESUME:
                    gamePaused = false;
                    // Wakes a step blocked in callOnStep.
                    this.notifyAll();
                    break;
                case STEP:
                    this.notifyAll();
                    break;
                default:
                    break;
                }
            } else if (event instanceof UiEvent.MoveCameraEvent) {
                // Only the latest target is kept. Several moves that arrive between two steps
                // collapse into one.
                cameraTarget = ((UiEvent.MoveCameraEvent) event).getPosition();
            }
        }
    }

    @Override
    public void onError(Throwable throwable) {

    }

    @Override
    public void onComplete() {

    }
}
