/*
 * Checks name lookup in ReflectionUtil. A bot class is found by its simple name in the bots
 * package or by its full name, and an unknown name or a class that is not an AbstractBot gives
 * IllegalArgumentException. A map name with or without the .SC2Map ending gives equal LocalMap
 * values.
 */
package de.priririo.fim.sommercamp.sc2.util;

import com.github.ocraft.s2client.protocol.game.LocalMap;
import de.priririo.fim.sommercamp.sc2.bots.FleckBot;
import de.priririo.fim.sommercamp.sc2.bots.TestBot;
import org.junit.jupiter.api.Test;

import java.nio.file.Paths;

import static org.junit.jupiter.api.Assertions.*;

class ReflectionUtilTest {

    @Test
    void findsBotsBySimpleOrQualifiedName() {
        assertEquals(TestBot.class, ReflectionUtil.getBotClassByName("TestBot"));
        assertEquals(FleckBot.class, ReflectionUtil.getBotClassByName(FleckBot.class.getName()));
        assertThrows(IllegalArgumentException.class, () -> ReflectionUtil.getBotClassByName("NoSuchBot"));
        assertThrows(IllegalArgumentException.class, () -> ReflectionUtil.getBotClassByName("java.lang.String"));
    }

    @Test
    void mapNameWithOrWithoutEndingNamesOneMap() {
        LocalMap map = LocalMap.of(Paths.get("Marines_2v2_d.SC2Map"));
        assertEquals(map, ReflectionUtil.getMapFromName("Marines_2v2_d"));
        assertEquals(map, ReflectionUtil.getMapFromName("Marines_2v2_d.SC2Map"));
    }
}
