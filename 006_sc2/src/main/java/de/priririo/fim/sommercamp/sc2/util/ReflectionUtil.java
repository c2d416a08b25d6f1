package de.priririo.fim.sommercamp.sc2.util;

import com.github.ocraft.s2client.protocol.game.LocalMap;

import de.priririo.fim.sommercamp.sc2.bots.AbstractBot;

import java.nio.file.Paths;

public class ReflectionUtil {

    /**
     * Takes a qualified class name, or the simple name of a bot in the bots package.
     */
    public static Class<? extends AbstractBot> getBotClassByName(String name) {
        String qualified = name.contains(".") ? name : AbstractBot.class.getPackageName() + "." + name;
        try {
            return Class.forName(qualified).asSubclass(AbstractBot.class);
        } catch (ClassNotFoundException | ClassCastException e) {
            throw new IllegalArgumentException("No bot named " + name, e);
        }
    }

    public static <T> T instantiate(Class<T> type) {
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + type.getName(), e);
        }
    }

    public static boolean runningOnWindows() {
        return System.getProperty("os.name").startsWith("Windows");
    }

    /**
     * The map file of that name, with or without its .SC2Map ending, in the game's maps folder.
     */
    public static LocalMap getMapFromName(String name) {
        return LocalMap.of(Paths.get(name.endsWith(".SC2Map") ? name : name + ".SC2Map"));
    }
}
