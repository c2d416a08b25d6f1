// Part of the stand-in for the StarCraft II game process (see the class comment below).
package stubs.sc2;

import SC2APIProtocol.Raw.ObservationRaw;
import SC2APIProtocol.Raw.Unit;
import SC2APIProtocol.Sc2Api.LocalMap;
import SC2APIProtocol.Sc2Api.PlayerInfoExtra;
import SC2APIProtocol.Sc2Api.PlayerSetup;
import SC2APIProtocol.Sc2Api.Request;
import SC2APIProtocol.Sc2Api.RequestCreateGame;
import SC2APIProtocol.Sc2Api.RequestStartReplay;
import SC2APIProtocol.Sc2Api.Response;
import SC2APIProtocol.Sc2Api.ResponseGameInfo;
import SC2APIProtocol.Sc2Api.ResponseObservation;
import SC2APIProtocol.Sc2Api.ResponseReplayInfo;
import SC2APIProtocol.Sc2Api.ResponseStartReplay;
import SC2APIProtocol.Sc2Api.Status;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the StarCraft II game process: plays back the replays that {@link World} saves. It answers
 * replay_info from the file's head; after start_replay, each step and observation with the recorded game
 * loops of the observed player, drawn by {@link Render} if the start asked for render.
 */
final class Replay {

    private final World world;
    private final World.Player player;
    private final List<ResponseObservation> loops = new ArrayList<>();
    private int loop;

    private Replay(InputStream in, ResponseReplayInfo info, RequestStartReplay start) throws IOException {
        RequestCreateGame.Builder create = RequestCreateGame.newBuilder()
                .setLocalMap(LocalMap.newBuilder().setMapPath(info.getLocalMapPath()));
        for (PlayerInfoExtra p : info.getPlayerInfoList())
            create.addPlayerSetup(PlayerSetup.newBuilder().setType(p.getPlayerInfo().getType())
                    .setRace(p.getPlayerInfo().getRaceRequested()).setPlayerName(p.getPlayerInfo().getPlayerName()));
        world = new World(create.build());
        player = world.players.get(start.getObservedPlayerId() - 1);
        player.options = start.getOptions();
        ResponseObservation o;
        for (int i = 0; (o = ResponseObservation.parseDelimitedFrom(in)) != null; i++)
            if (i % world.players.size() == player.id - 1)
                loops.add(o);
    }

    /** Answers replay_info or start_replay; returns the replay that plays from now on. */
    static Replay start(Replay before, Request q, Response.Builder r) throws IOException {
        String path = q.hasReplayInfo() ? q.getReplayInfo().getReplayPath() : q.getStartReplay().getReplayPath();
        try (InputStream in = Files.newInputStream(Path.of(path))) {
            ResponseReplayInfo info = ResponseReplayInfo.parseDelimitedFrom(in);
            if (q.hasStartReplay()) {
                ResponseGameInfo.parseDelimitedFrom(in);
                r.getStartReplayBuilder();
                return new Replay(in, info, q.getStartReplay());
            }
            r.setReplayInfo(info);
        } catch (NoSuchFileException e) {
            if (q.hasReplayInfo())
                r.getReplayInfoBuilder().setError(ResponseReplayInfo.Error.MissingReplay).setErrorDetails(path);
            else
                r.getStartReplayBuilder().setError(ResponseStartReplay.Error.MissingReplay).setErrorDetails(path);
        }
        return before;
    }

    void answer(Request q, Response.Builder r) throws InterruptedException {
        if (q.hasStep()) {
            loop = Math.min(loops.size() - 1, loop + Math.max(1, q.getStep().getCount()));
            r.getStepBuilder().setSimulationLoop(loops.get(loop).getObservation().getGameLoop());
        } else if (q.hasObservation())
            r.setObservation(observe());
        else
            world.answer(player, q, r);
    }

    Status status() {
        return loop < loops.size() - 1 ? Status.in_replay : Status.ended;
    }

    /** The recorded loop, with the render of its units if asked for. */
    private ResponseObservation observe() {
        ResponseObservation o = loops.get(loop);
        ObservationRaw raw = o.getObservation().getRawData();
        if (!player.options.hasRender())
            return o;
        world.units.clear();
        for (Unit u : raw.getUnitsList()) {
            World.U w = world.new U(world.players.get(u.getOwner() - 1), u.getUnitType(), u.getPos().getX(), u.getPos().getY());
            w.hp = u.getHealth();
            world.units.add(w);
        }
        player.camX = raw.getPlayer().getCamera().getX();
        player.camY = raw.getPlayer().getCamera().getY();
        return o.toBuilder().setObservation(o.getObservation().toBuilder().setRenderData(Render.draw(world, player))).build();
    }
}
