package de.priririo.fim.sommercamp.sc2;

import de.priririo.fim.sommercamp.sc2.util.ReflectionUtil;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class MultiPlayerMain {

    public static void main(String[] args) throws IOException {
        run("Marines_2v2_d", Arrays.asList("FleckBot", "FleckBot"));
    }

    /**
     * Plays two bots against each other, one game instance each. Only the first two names in bot
     * are used, so it must hold at least two.
     */
    static void run(String map, List<String> bot) throws IOException {
        WrapperController.wrapper()
                .playOnMap(ReflectionUtil.getMapFromName(map))
                .addPlayer(bot.get(0), bot.get(0))
                .addPlayer(bot.get(1), bot.get(1))
                .runGame();
    }
}
