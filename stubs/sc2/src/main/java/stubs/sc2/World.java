// Part of the stand-in for the StarCraft II game process (see the class comment below).
package stubs.sc2;

import SC2APIProtocol.Common.ImageData;
import SC2APIProtocol.Common.Point;
import SC2APIProtocol.Common.Point2D;
import SC2APIProtocol.Common.PointI;
import SC2APIProtocol.Common.Race;
import SC2APIProtocol.Common.RectangleI;
import SC2APIProtocol.Common.Size2DI;
import SC2APIProtocol.Data.AbilityData;
import SC2APIProtocol.Data.Attribute;
import SC2APIProtocol.Data.UnitTypeData;
import SC2APIProtocol.Data.Weapon;
import SC2APIProtocol.Error.ActionResult;
import SC2APIProtocol.Raw.ActionRawUnitCommand;
import SC2APIProtocol.Raw.Alliance;
import SC2APIProtocol.Raw.CloakState;
import SC2APIProtocol.Raw.DisplayType;
import SC2APIProtocol.Raw.Event;
import SC2APIProtocol.Raw.MapState;
import SC2APIProtocol.Raw.ObservationRaw;
import SC2APIProtocol.Raw.PlayerRaw;
import SC2APIProtocol.Raw.StartRaw;
import SC2APIProtocol.Raw.UnitOrder;
import SC2APIProtocol.Sc2Api.Action;
import SC2APIProtocol.Sc2Api.InterfaceOptions;
import SC2APIProtocol.Sc2Api.Observation;
import SC2APIProtocol.Sc2Api.PlayerCommon;
import SC2APIProtocol.Sc2Api.PlayerInfo;
import SC2APIProtocol.Sc2Api.PlayerInfoExtra;
import SC2APIProtocol.Sc2Api.PlayerResult;
import SC2APIProtocol.Sc2Api.PlayerSetup;
import SC2APIProtocol.Sc2Api.PlayerType;
import SC2APIProtocol.Sc2Api.Request;
import SC2APIProtocol.Sc2Api.RequestAction;
import SC2APIProtocol.Sc2Api.RequestCreateGame;
import SC2APIProtocol.Sc2Api.RequestJoinGame;
import SC2APIProtocol.Sc2Api.Response;
import SC2APIProtocol.Sc2Api.ResponseAction;
import SC2APIProtocol.Sc2Api.ResponseData;
import SC2APIProtocol.Sc2Api.ResponseGameInfo;
import SC2APIProtocol.Sc2Api.ResponseLeaveGame;
import SC2APIProtocol.Sc2Api.ResponseObservation;
import SC2APIProtocol.Sc2Api.ResponseReplayInfo;
import SC2APIProtocol.Sc2Api.ResponseSaveReplay;
import SC2APIProtocol.Sc2Api.ResponseStep;
import SC2APIProtocol.Sc2Api.Result;
import SC2APIProtocol.Sc2Api.Status;
import SC2APIProtocol.Spatial.ActionSpatial;
import com.google.protobuf.ByteString;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Stand-in for the StarCraft II game process: the small world of one game. Each player gets three
 * marines and a medic near its corner of a 32 x 32 map; each game loop the units follow their orders
 * (move, attack, heal, queued in turn), idle marines fire at enemies in range, the built-in computer
 * attacks the nearest enemy, and the game ends when one side has no units.
 * <p>
 * Replay data (save_replay), length-delimited messages: ResponseReplayInfo, ResponseGameInfo (player 1),
 * then for each game loop from 0 one ResponseObservation (raw data, no render) per player, player 1 first.
 */
class World {

    static final int SIZE = 32, MARINE = 48, MEDIC = 1731, STOP = 3665, MOVE = 16, ATTACK = 3674, HEAL = 2750, COOLDOWN = 14;
    static final float SPEED = 3.15f / 22.4f, RANGE = 5, REACH = 5.75f, DAMAGE = 6, HEAL_RANGE = 4,
            HEAL_RATE = 12.6f / 22.4f, REGEN = 0.7875f / 22.4f, SIGHT = 9, RADIUS = 0.375f;
    private static final float[][] CORNERS = {{5, 5}, {27, 27}, {27, 5}, {5, 27}};

    final String mapName, mapPath;
    final List<Player> players = new ArrayList<>();
    final List<U> units = new ArrayList<>();
    private final List<long[]> deaths = new ArrayList<>();
    private final ByteArrayOutputStream record = new ByteArrayOutputStream();
    int loop;
    boolean over;
    private boolean started;
    private long nextTag = 1L << 32;

    class Player {
        final int id;
        final PlayerSetup setup;
        boolean joined, gone;
        InterfaceOptions options = InterfaceOptions.getDefaultInstance();
        String name;
        Race race;
        int target, seen = -1;
        float camX, camY;
        Result result;

        Player(int id, PlayerSetup setup) {
            this.id = id;
            this.setup = setup;
            this.name = setup.hasPlayerName() ? setup.getPlayerName() : "Player " + id;
            this.race = setup.getRace();
            this.joined = setup.getType() != PlayerType.Participant;
        }

        boolean computer() {
            return setup.getType() == PlayerType.Computer;
        }

        boolean plays() {
            return setup.getType() != PlayerType.Observer;
        }
    }

    static class Order {
        int ability;
        long tag;
        float x, y;
    }

    class U {
        final long tag = nextTag++;
        final Player owner;
        final int type;
        float x, y, hp, hpMax, energy, cooldown, facing;
        final Deque<Order> orders = new ArrayDeque<>();

        U(Player owner, int type, float x, float y) {
            this.owner = owner;
            this.type = type;
            this.x = x;
            this.y = y;
            hp = hpMax = type == MARINE ? 45 : 60;
            energy = type == MEDIC ? 50 : 0;
        }
    }

    World(RequestCreateGame create) {
        mapPath = create.getLocalMap().getMapPath();
        String file = create.hasLocalMap() ? mapPath.substring(mapPath.lastIndexOf('/') + 1) : create.getBattlenetMapName();
        mapName = file.replace(".SC2Map", "");
        for (PlayerSetup s : create.getPlayerSetupList()) {
            Player p = new Player(players.size() + 1, s);
            players.add(p);
            if (!p.plays())
                continue;
            float[] c = CORNERS[(p.id - 1) % 4];
            float dx = c[0] < SIZE / 2f ? 1 : -1, dy = c[1] < SIZE / 2f ? 1 : -1;
            p.camX = c[0];
            p.camY = c[1];
            for (int i = 0; i < 3; i++)
                units.add(new U(p, MARINE, c[0] + dx * 1.5f * (i % 2), c[1] + dy * 1.5f * (i / 2)));
            units.add(new U(p, MEDIC, c[0] - dx, c[1] - dy));
        }
    }

    Status status() {
        return over ? Status.ended : Status.in_game;
    }

    synchronized Player join(RequestJoinGame join) throws InterruptedException {
        Player p = players.stream().filter(o -> !o.joined).findFirst().orElseThrow();
        p.joined = true;
        p.options = join.getOptions();
        p.race = join.getRace();
        if (join.hasPlayerName())
            p.name = join.getPlayerName();
        notifyAll();
        while (players.stream().anyMatch(o -> !o.joined))
            wait();
        if (!started) {
            started = true;
            record();
        }
        return p;
    }

    synchronized void leave(Player p) {
        p.gone = true;
        if (!over)
            end(List.of(p));
        notifyAll();
    }

    synchronized void answer(Player p, Request q, Response.Builder r) throws InterruptedException {
        switch (q.getRequestCase()) {
            case GAME_INFO: r.setGameInfo(gameInfo(p)); break;
            case DATA: r.setData(data()); break;
            case OBSERVATION:
                r.setObservation(observe(p, p.seen, p.options.hasRender()));
                p.seen = loop;
                break;
            case ACTION: r.setAction(act(p, q.getAction())); break;
            case STEP:
                step(p, Math.max(1, q.getStep().getCount()));
                r.setStep(ResponseStep.newBuilder().setSimulationLoop(loop));
                break;
            case LEAVE_GAME:
                leave(p);
                r.setLeaveGame(ResponseLeaveGame.getDefaultInstance());
                break;
            case SAVE_REPLAY: r.setSaveReplay(ResponseSaveReplay.newBuilder().setData(replay())); break;
            // Requests such as query or debug get only this error here, while the real game
            // answers them.
            default: r.addError("Not supported by this stand-in: " + q.getRequestCase());
        }
    }

    private void step(Player p, int count) throws InterruptedException {
        p.target = loop + count;
        while (!over && loop < p.target) {
            if (players.stream().allMatch(o -> o.gone || o.setup.getType() != PlayerType.Participant || o.target > loop)) {
                simulate();
                notifyAll();
            } else {
                wait();
            }
        }
    }

    void simulate() {
        loop++;
        for (U u : units) {
            u.cooldown = Math.max(0, u.cooldown - 1);
            if (u.type == MEDIC)
                u.energy = Math.min(200, u.energy + REGEN);
        }
        for (U u : units) {
            if (u.hp <= 0)
                continue;
            if (u.owner.computer() && u.orders.isEmpty())
                nearestEnemy(u, Float.MAX_VALUE).ifPresent(t -> u.orders.add(order(ATTACK, t.tag, 0, 0)));
            while (!u.orders.isEmpty() && done(u, u.orders.peek()))
                u.orders.poll();
            Order o = u.orders.peek();
            U t = o == null ? null : find(o.tag);
            if (o == null) {
                nearestEnemy(u, REACH).ifPresent(e -> fire(u, e));
            } else if (t == null) {
                if (moveTo(u, o.x, o.y, 0))
                    u.orders.poll();
            } else if (o.ability == HEAL) {
                if (moveTo(u, t.x, t.y, HEAL_RANGE)) {
                    float amount = Math.min(HEAL_RATE, Math.min(t.hpMax - t.hp, u.energy * 3));
                    t.hp += amount;
                    u.energy -= amount / 3;
                }
            } else if (moveTo(u, t.x, t.y, REACH)) {
                fire(u, t);
            }
        }
        units.removeIf(u -> {
            if (u.hp > 0)
                return false;
            deaths.add(new long[]{u.tag, loop});
            return true;
        });
        List<Player> lost = players.stream().filter(Player::plays)
                .filter(p -> units.stream().noneMatch(u -> u.owner == p)).collect(Collectors.toList());
        if (!lost.isEmpty())
            end(lost);
        record();
    }

    private void end(List<Player> lost) {
        over = true;
        List<Player> sides = players.stream().filter(Player::plays).collect(Collectors.toList());
        for (Player p : sides)
            p.result = !lost.contains(p) ? Result.Victory : lost.size() == sides.size() ? Result.Tie : Result.Defeat;
    }

    private boolean done(U u, Order o) {
        U t = find(o.tag);
        if (o.tag != 0 && t == null)
            return true;
        return o.ability == HEAL && (t.hp >= t.hpMax || u.energy < 1);
    }

    private java.util.Optional<U> nearestEnemy(U u, float within) {
        return units.stream().filter(e -> e.owner != u.owner && e.hp > 0 && dist(u, e.x, e.y) <= within)
                .min(Comparator.comparingDouble(e -> dist(u, e.x, e.y)));
    }

    private void fire(U u, U t) {
        u.facing = (float) Math.atan2(t.y - u.y, t.x - u.x);
        if (u.type == MARINE && u.cooldown == 0) {
            t.hp -= DAMAGE;
            u.cooldown = COOLDOWN;
        }
    }

    /** Moves u one loop's way towards (x, y) until it is within reach; true once it is. */
    private boolean moveTo(U u, float x, float y, float reach) {
        float d = dist(u, x, y);
        if (d <= reach)
            return true;
        u.facing = (float) Math.atan2(y - u.y, x - u.x);
        float s = Math.min(SPEED, d - reach) / d;
        u.x = Math.max(0, Math.min(SIZE, u.x + (x - u.x) * s));
        u.y = Math.max(0, Math.min(SIZE, u.y + (y - u.y) * s));
        return dist(u, x, y) <= reach + 1e-4f;
    }

    private static float dist(U u, float x, float y) {
        return (float) Math.hypot(x - u.x, y - u.y);
    }

    U find(long tag) {
        return units.stream().filter(u -> u.tag == tag).findFirst().orElse(null);
    }

    private static Order order(int ability, long tag, float x, float y) {
        Order o = new Order();
        o.ability = ability;
        o.tag = tag;
        o.x = x;
        o.y = y;
        return o;
    }

    private ResponseAction act(Player p, RequestAction request) {
        ResponseAction.Builder r = ResponseAction.newBuilder();
        for (Action a : request.getActionsList()) {
            if (a.getActionRaw().hasUnitCommand())
                command(p, a.getActionRaw().getUnitCommand());
            ActionSpatial s = a.hasActionRender() ? a.getActionRender() : a.getActionFeatureLayer();
            if (s.hasCameraMove()) {
                PointI c = s.getCameraMove().getCenterMinimap();
                Size2DI m = (a.hasActionRender() ? p.options.getRender() : p.options.getFeatureLayer()).getMinimapResolution();
                p.camX = (c.getX() + 0.5f) * SIZE / m.getX();
                p.camY = SIZE - (c.getY() + 0.5f) * SIZE / m.getY();
            }
            // Every action is reported as Success, even when command skipped it because the tag is
            // unknown, the unit belongs to another player, or the ability is not one of move,
            // attack, stop or heal. The real game reports a failing ActionResult for actions it
            // rejects.
            r.addResult(ActionResult.Success);
        }
        return r.build();
    }

    private void command(Player p, ActionRawUnitCommand c) {
        int ability = c.getAbilityId();
        for (long tag : c.getUnitTagsList()) {
            U u = find(tag);
            if (u == null || u.owner != p)
                continue;
            if (!c.getQueueCommand() || ability == STOP)
                u.orders.clear();
            if (ability == MOVE || ability == ATTACK || ability == HEAL && u.type == MEDIC)
                u.orders.add(order(ability, c.getTargetUnitTag(), c.getTargetWorldSpacePos().getX(),
                        c.getTargetWorldSpacePos().getY()));
        }
    }

    ResponseObservation observe(Player p, int since, boolean render) {
        Observation.Builder o = Observation.newBuilder().setGameLoop(loop);
        int army = (int) units.stream().filter(u -> u.owner == p).count();
        // Minerals, vespene and worker counts are fixed at zero, and supply cap, used and army all
        // equal this player's unit count. The real game reports the player's actual economy.
        o.setPlayerCommon(PlayerCommon.newBuilder().setPlayerId(p.id).setMinerals(0).setVespene(0).setFoodCap(army)
                .setFoodUsed(army).setFoodArmy(army).setFoodWorkers(0).setIdleWorkerCount(0).setArmyCount(army));
        // The visibility and creep grids hold one fixed value for every cell. The real game tracks
        // both per cell, and its visibility changes with fog of war.
        ObservationRaw.Builder raw = o.getRawDataBuilder()
                .setPlayer(PlayerRaw.newBuilder().setCamera(Point.newBuilder().setX(p.camX).setY(p.camY)))
                .setMapState(MapState.newBuilder().setVisibility(grid(8, 2)).setCreep(grid(1, 0)))
                .setEvent(Event.newBuilder().addAllDeadUnits(deaths.stream().filter(d -> d[1] > since)
                        .map(d -> d[0]).collect(Collectors.toList())));
        // Every unit of every player is listed as Visible, whatever its distance from the
        // observing player's units. The real game hides or snapshots enemy units outside vision.
        for (U u : units) {
            SC2APIProtocol.Raw.Unit.Builder b = raw.addUnitsBuilder().setDisplayType(DisplayType.Visible)
                    .setAlliance(u.owner == p ? Alliance.Self : Alliance.Enemy).setTag(u.tag).setUnitType(u.type)
                    .setOwner(u.owner.id).setPos(Point.newBuilder().setX(u.x).setY(u.y).setZ(10)).setFacing(u.facing)
                    .setRadius(RADIUS).setBuildProgress(1).setCloak(CloakState.NotCloaked).setHealth(u.hp)
                    .setHealthMax(u.hpMax).setEnergy(u.energy).setEnergyMax(u.type == MEDIC ? 200 : 0)
                    .setWeaponCooldown(u.cooldown);
            if (u.owner == p) {
                for (Order r : u.orders) {
                    UnitOrder.Builder ob = b.addOrdersBuilder().setAbilityId(r.ability);
                    if (r.tag != 0)
                        ob.setTargetUnitTag(r.tag);
                    else
                        ob.setTargetWorldSpacePos(Point.newBuilder().setX(r.x).setY(r.y));
                }
                if (u.orders.peek() != null && u.orders.peek().tag != 0)
                    b.setEngagedTargetTag(u.orders.peek().tag);
            }
        }
        if (render)
            o.setRenderData(Render.draw(this, p));
        ResponseObservation.Builder r = ResponseObservation.newBuilder().setObservation(o);
        if (over)
            players.stream().filter(x -> x.result != null)
                    .forEach(x -> r.addPlayerResult(PlayerResult.newBuilder().setPlayerId(x.id).setResult(x.result)));
        return r.build();
    }

    ResponseGameInfo gameInfo(Player p) {
        ResponseGameInfo.Builder g = ResponseGameInfo.newBuilder().setMapName(mapName).setLocalMapPath(mapPath)
                .setOptions(p.options);
        for (Player o : players)
            g.addPlayerInfo(info(o, o == p));
        // Pathing, placement and terrain height are constant grids that are not read from any map
        // file, just as observe gives every unit the same height of 10.
        StartRaw.Builder s = g.getStartRawBuilder().setMapSize(size(SIZE, SIZE)).setPathingGrid(grid(1, 255))
                .setTerrainHeight(grid(8, 128)).setPlacementGrid(grid(1, 255))
                .setPlayableArea(RectangleI.newBuilder().setP0(PointI.newBuilder().setX(0).setY(0))
                        .setP1(PointI.newBuilder().setX(SIZE).setY(SIZE)));
        for (Player o : players)
            if (o != p && o.plays())
                s.addStartLocations(Point2D.newBuilder().setX(CORNERS[(o.id - 1) % 4][0]).setY(CORNERS[(o.id - 1) % 4][1]));
        return g.build();
    }

    private static PlayerInfo info(Player o, boolean self) {
        PlayerInfo.Builder i = PlayerInfo.newBuilder().setPlayerId(o.id).setType(o.setup.getType())
                .setRaceRequested(o.race).setPlayerName(o.name);
        // A Random race always resolves to Terran here; the real game picks one of the races.
        if (self)
            i.setRaceActual(o.race == Race.Random ? Race.Terran : o.race);
        if (o.setup.hasDifficulty())
            i.setDifficulty(o.setup.getDifficulty());
        return i.build();
    }

    static Size2DI size(int x, int y) {
        return Size2DI.newBuilder().setX(x).setY(y).build();
    }

    private static ImageData grid(int bits, int value) {
        byte[] data = new byte[SIZE * SIZE * bits / 8];
        java.util.Arrays.fill(data, (byte) value);
        return ImageData.newBuilder().setBitsPerPixel(bits).setSize(size(SIZE, SIZE)).setData(ByteString.copyFrom(data)).build();
    }

    private static ResponseData data() {
        ResponseData.Builder d = ResponseData.newBuilder();
        d.addAbilities(ability(STOP, "Stop", AbilityData.Target.None, 0));
        d.addAbilities(ability(MOVE, "Move", AbilityData.Target.PointOrUnit, 0));
        d.addAbilities(ability(ATTACK, "Attack", AbilityData.Target.PointOrUnit, RANGE));
        d.addAbilities(ability(HEAL, "Heal", AbilityData.Target.Unit, HEAL_RANGE));
        Weapon rifle = Weapon.newBuilder().setType(Weapon.TargetType.Any).setDamage(DAMAGE).setAttacks(1)
                .setRange(RANGE).setSpeed(COOLDOWN / 22.4f).build();
        d.addUnits(unitType(MARINE, "Marine", 50).addWeapons(rifle));
        d.addUnits(unitType(MEDIC, "Medic", 100).setAbilityId(HEAL));
        return d.build();
    }

    private static AbilityData ability(int id, String name, AbilityData.Target target, float range) {
        AbilityData.Builder a = AbilityData.newBuilder().setAbilityId(id).setLinkName(name).setLinkIndex(0)
                .setButtonName(name).setFriendlyName(name).setAvailable(true).setTarget(target);
        return (range > 0 ? a.setCastRange(range) : a).build();
    }

    private static UnitTypeData.Builder unitType(int id, String name, int minerals) {
        return UnitTypeData.newBuilder().setUnitId(id).setName(name).setAvailable(true).setMineralCost(minerals)
                .setFoodRequired(1).setRace(Race.Terran).setSightRange(SIGHT).setMovementSpeed(3.15f).setArmor(0)
                .addAttributes(Attribute.Light).addAttributes(Attribute.Biological);
    }

    private void record() {
        try {
            for (Player p : players)
                observe(p, loop - 1, false).writeDelimitedTo(record);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private ByteString replay() {
        ResponseReplayInfo.Builder i = ResponseReplayInfo.newBuilder().setMapName(mapName).setLocalMapPath(mapPath)
                .setGameDurationLoops(loop).setGameDurationSeconds(loop / 22.4f).setGameVersion("4.10.0.75689")
                .setDataVersion(GameStandIn.dataVersion).setDataBuild(GameStandIn.BASE_BUILD).setBaseBuild(GameStandIn.BASE_BUILD);
        for (Player p : players) {
            // APM is always recorded as 0 here, unlike the real game's replay info.
            PlayerInfoExtra.Builder x = i.addPlayerInfoBuilder().setPlayerInfo(info(p, true)).setPlayerApm(0);
            if (p.result != null)
                x.setPlayerResult(PlayerResult.newBuilder().setPlayerId(p.id).setResult(p.result));
        }
        try (ByteString.Output out = ByteString.newOutput()) {
            i.build().writeDelimitedTo(out);
            gameInfo(players.get(0)).writeDelimitedTo(out);
            record.writeTo(out);
            return out.toByteString();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
