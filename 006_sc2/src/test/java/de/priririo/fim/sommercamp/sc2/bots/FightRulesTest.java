/*
 * Drives a bot's onStep on a fixed scene and records every order it issues as text such as "1
 * ATTACK #3" or "1 MOVE 8.5,23.5 queued". The play helper builds four units from protobuf text, a
 * game info whose 32 x 32 playable area starts at origin, and type data for the marine and medic.
 * It then gives the bot proxies of ObservationInterface and ActionInterface: the first answers by
 * method name from this state, and the second appends each call to commands. origin must be set
 * before play, while loop may change between steps.
 */
package de.priririo.fim.sommercamp.sc2.bots;

import SC2APIProtocol.Data;
import SC2APIProtocol.Raw;
import SC2APIProtocol.Sc2Api;
import com.github.ocraft.s2client.bot.gateway.ActionInterface;
import com.github.ocraft.s2client.bot.gateway.ObservationInterface;
import com.github.ocraft.s2client.bot.gateway.UnitInPool;
import com.github.ocraft.s2client.protocol.data.UnitTypeData;
import com.github.ocraft.s2client.protocol.data.Units;
import com.github.ocraft.s2client.protocol.response.ResponseGameInfo;
import com.github.ocraft.s2client.protocol.spatial.Point2d;
import com.github.ocraft.s2client.protocol.unit.Tag;
import com.google.protobuf.Message;
import com.google.protobuf.TextFormat;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import static org.junit.jupiter.api.Assertions.*;

/** Whom the bots attack, where FleckBot falls back and patrols, on a 32 x 32 playable area. */
class FightRulesTest {

    private final List<String> commands = new ArrayList<>();
    /**
     * The value getGameLoop returns, read on every call, so setting it between steps moves the
     * bot's game clock.
     */
    private long loop;
    /** Where the playable area begins on both axes. */
    private int origin;

    private List<UnitInPool> units;

    /**
     * TextFormat.merge fills the builder from protobuf text format; returning the builder lets
     * callers chain build().
     */
    private static <B extends Message.Builder> B parse(String text, B builder) throws TextFormat.ParseException {
        TextFormat.merge(text, builder);
        return builder;
    }

    /**
     * Appends a visible display type and health values to the given fields, builds a library Unit
     * from them and stores it in a UnitInPool through update.
     */
    private static UnitInPool unit(String fields) throws TextFormat.ParseException {
        var unit = com.github.ocraft.s2client.protocol.unit.Unit.from(
                parse(fields + " display_type: Visible health: 45 health_max: 45", Raw.Unit.newBuilder()).build());
        return new UnitInPool(unit.getTag()).update(unit, 0, true);
    }

    private <T extends AbstractBot> T play(T bot) throws TextFormat.ParseException {
        // Own marine 1 cooling down and medic 2 in the lower left; enemy marines 3 (weak) and 4.
        units = List.of(unit("tag: 1 unit_type: 48 alliance: Self pos {x: 10 y: 10} weapon_cooldown: 5"),
                unit("tag: 2 unit_type: 1731 alliance: Self pos {x: 9 y: 9}"),
                unit("tag: 3 unit_type: 48 alliance: Enemy pos {x: 13 y: 14} health: 10"),
                unit("tag: 4 unit_type: 48 alliance: Enemy pos {x: 30 y: 30}"));
        // The same 1 x 1 grid of one zero byte serves for pathing, height and placement; the Java
        // escape \\0 gives the text-format escape \0.
        String grid = "{bits_per_pixel: 8 size {x: 1 y: 1} data: '\\0'}";
        // The map is 64 x 64, but the playable area runs from origin to origin + 32 on both axes,
        // for example 5..37 when origin is 5.
        ResponseGameInfo info = ResponseGameInfo.from(Sc2Api.Response.newBuilder().setGameInfo(parse(
                "map_name: 'm' player_info {player_id: 1 race_requested: Terran} options {raw: true} start_raw {map_size"
                        + " {x: 64 y: 64} pathing_grid " + grid + " terrain_height " + grid + " placement_grid " + grid
                        + " playable_area {p0 {x: " + origin + " y: " + origin + "} p1 {x: " + (origin + 32) + " y: "
                        + (origin + 32) + "}}}", Sc2Api.ResponseGameInfo.newBuilder())).build());
        // Type data is keyed by the library's Units constants: the marine has a range-5 weapon
        // dealing 6 damage, and the medic has no weapon.
        Map<Object, UnitTypeData> types = Map.of(Units.TERRAN_MARINE, UnitTypeData.from(parse("unit_id: 48 name: 'Marine'"
                        + " sight_range: 9 weapons {type: Any damage: 6 attacks: 1 range: 5 speed: 0.6}", Data.UnitTypeData.newBuilder()).build()),
                Units.TERRAN_MEDIC, UnitTypeData.from(parse("unit_id: 1731 name: 'Medic' sight_range: 9",
                        Data.UnitTypeData.newBuilder()).build()));
        // Answers by method name. getUnits with no arguments gives every unit, with an alliance
        // gives that alliance's units, and with a predicate as second argument also filters by it;
        // any other method returns null.
        bot.setObservation((ObservationInterface) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ObservationInterface.class}, (p, m, a) -> switch (m.getName()) {
                    case "getGameInfo" -> info;
                    case "getGameLoop" -> loop;
                    case "getUnitTypeData" -> types;
                    case "getUnits" -> units.stream().filter(u -> a == null || u.unit().getAlliance() == a[0]
                            && (a.length == 1 || ((Predicate<UnitInPool>) a[1]).test(u))).toList();
                    default -> null;
                }));
        bot.setActions((ActionInterface) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ActionInterface.class}, (p, m, a) -> {
                    // The target is the third argument: a point is printed with one decimal per
                    // axis, a unit as # and its tag, and anything else as empty, which leaves "1
                    // STOP " with a trailing space.
                    Object target = a[2] instanceof Point2d t ? String.format("%.1f,%.1f", t.getX(), t.getY())
                            : a[2] instanceof com.github.ocraft.s2client.protocol.unit.Unit t ? "#" + t.getTag().getValue() : "";
                    // A last argument of Boolean.TRUE marks the order as queued; returning the
                    // proxy itself lets action calls be chained.
                    commands.add(((Tag) a[0]).getValue() + " " + a[1] + " " + target + (a[a.length - 1] == Boolean.TRUE ? " queued" : ""));
                    return p;
                }));
        bot.setAgent(new S2AgentImpl("ExampleBot"));
        return bot;
    }

    @Test
    void randomBotsAttackTheWeakestEnemy() throws Exception {
        // Both TestBot and SebiBot must give exactly one attack order: marine 1 on the weak enemy
        // 3, not on the distant 4.
        for (AbstractBot bot : List.of(play(new TestBot()), play(new SebiBot()))) {
            commands.clear();
            bot.onStep();
            assertEquals(List.of("1 ATTACK #3"), commands.stream().filter(c -> c.contains("ATTACK")).toList());
        }
    }

    /**
     * Reports no units lost, so these steps run without any handling of dead units.
     */
    private FleckBot fleckBot() throws TextFormat.ParseException {
        return play(new FleckBot() {
            @Override
            protected List<Unit> getDiedInLastStep() {
                return List.of();
            }
        });
    }

    @Test
    void fleckBotFallsBackFromTheWeakestWhileCoolingDownAndPatrolsTheCorners() throws Exception {
        FleckBot bot = fleckBot();
        bot.onStep();
        // At loop 0, marine 1 first gets a queued patrol move, then a stop and a move to 6.4,5.2.
        // That point lies 6 from (10,10), straight away from enemy 3 at (13,14): (10,10) - (13,14)
        // = (-3,-4) has length 5, and 6 x (-0.6,-0.8) = (-3.6,-4.8). The medic gets the same
        // patrol point.
        assertEquals(List.of("1 MOVE 8.5,23.5 queued", "1 STOP ", "1 MOVE 6.4,5.2", "2 MOVE 8.5,23.5 queued"), commands);
        commands.clear();
        loop = 1;
        bot.onStep();
        // At loop 1, marine 1 is stopped, moved to enemy 3's position 13.0,14.0 and ordered to
        // attack 3, while the medic's patrol point changes to the corner 23.5,23.5.
        assertEquals(List.of("1 STOP ", "1 MOVE 13.0,14.0", "1 ATTACK #3", "2 MOVE 23.5,23.5 queued"), commands);
    }

    @Test
    void fleckBotTakesUpUnitsSeenLaterAndPatrolsInsideAnOffsetArea() throws Exception {
        origin = 5;
        FleckBot bot = fleckBot();
        loop = 5;
        bot.onStep();
        // With origin 5 the patrol point is 13.5,28.5, which is 8.5,23.5 shifted by 5 on each
        // axis. The fall-back point 6.4,5.2 stays the same because it depends only on unit
        // positions.
        assertEquals(List.of("1 MOVE 13.5,28.5 queued", "1 STOP ", "1 MOVE 6.4,5.2", "2 MOVE 13.5,28.5 queued"), commands);
    }
}
