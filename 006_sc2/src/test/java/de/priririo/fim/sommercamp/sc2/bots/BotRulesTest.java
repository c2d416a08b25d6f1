/*
 * Checks two AbstractBot rules without a running game: which points count as on the map, judged
 * against a playable area built from a protobuf game info, and that Unit equality and hash codes
 * depend on the unit tag alone. The bot helper supplies that game info through a dynamic proxy of
 * ObservationInterface.
 */
package de.priririo.fim.sommercamp.sc2.bots;

import SC2APIProtocol.Common;
import SC2APIProtocol.Raw;
import SC2APIProtocol.Sc2Api;
import com.github.ocraft.s2client.bot.gateway.ObservationInterface;
import com.github.ocraft.s2client.bot.gateway.UnitInPool;
import com.github.ocraft.s2client.protocol.response.ResponseGameInfo;
import com.github.ocraft.s2client.protocol.spatial.Point2d;
import com.github.ocraft.s2client.protocol.unit.Tag;
import com.google.protobuf.ByteString;
import de.priririo.fim.sommercamp.sc2.bots.util.Vec2;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.util.Optional;

import static org.junit.jupiter.api.Assertions.*;

class BotRulesTest {

    /** A bot whose game's playable area runs from (10,10) to (20,30). */
    private static AbstractBot bot() {
        // One 1 x 1 grid holding a single zero byte fills the pathing, height and placement
        // fields; only the playable area matters to the checks below.
        Common.ImageData grid = Common.ImageData.newBuilder().setBitsPerPixel(8)
                .setSize(Common.Size2DI.newBuilder().setX(1).setY(1)).setData(ByteString.copyFrom(new byte[1])).build();
        ResponseGameInfo info = ResponseGameInfo.from(Sc2Api.Response.newBuilder().setGameInfo(
                Sc2Api.ResponseGameInfo.newBuilder().setMapName("m")
                        .addPlayerInfo(Sc2Api.PlayerInfo.newBuilder().setPlayerId(1).setRaceRequested(Common.Race.Terran))
                        .setOptions(Sc2Api.InterfaceOptions.newBuilder().setRaw(true))
                        .setStartRaw(Raw.StartRaw.newBuilder().setMapSize(Common.Size2DI.newBuilder().setX(32).setY(32))
                                .setPathingGrid(grid).setTerrainHeight(grid).setPlacementGrid(grid)
                                .setPlayableArea(Common.RectangleI.newBuilder()
                                        .setP0(Common.PointI.newBuilder().setX(10).setY(10))
                                        .setP1(Common.PointI.newBuilder().setX(20).setY(30))))).build());
        AbstractBot bot = new ExampleBot();
        // Every method of the proxy returns the game info, whatever its name or arguments, so any
        // call whose return type is not compatible with it would fail.
        bot.setObservation((ObservationInterface) Proxy.newProxyInstance(BotRulesTest.class.getClassLoader(),
                new Class<?>[]{ObservationInterface.class}, (p, m, a) -> info));
        return bot;
    }

    @Test
    void pointsOnTheEdgeAreOffTheMap() {
        AbstractBot bot = bot();
        // The bounds are strict: 10.1 and 29.9 lie inside the 10..20 by 10..30 area, but x = 10
        // and y = 30 lie on the edge and count as off the map.
        assertTrue(bot.isPointOnMap(Vec2.of(10.1f, 29.9f)));
        assertFalse(bot.isPointOnMap(Vec2.of(10, 20)));
        assertFalse(bot.isPointOnMap(Vec2.of(15, 30)));
        // getPoint2d converts a point on the map and gives empty for one off it; x = 21 lies past
        // the right edge at 20.
        assertEquals(Optional.of(Point2d.of(15, 20)), bot.getPoint2d(Vec2.of(15, 20)));
        assertEquals(Optional.empty(), bot.getPoint2d(Vec2.of(21, 20)));
    }

    @Test
    void unitsAreEqualByTag() {
        // Units with tag 7 are equal even with different bots, and the hash code ignores the bot,
        // even a null one; tag 8 makes a unit unequal.
        Unit unit = new Unit(new UnitInPool(Tag.of(7L)), new ExampleBot());
        assertEquals(unit, new Unit(new UnitInPool(Tag.of(7L)), new TestBot()));
        assertEquals(unit.hashCode(), new Unit(new UnitInPool(Tag.of(7L)), null).hashCode());
        assertNotEquals(unit, new Unit(new UnitInPool(Tag.of(8L)), new ExampleBot()));
    }
}
