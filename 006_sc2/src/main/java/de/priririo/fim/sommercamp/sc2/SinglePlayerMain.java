/*
 * Starts one game in which a single named bot plays against a computer opponent on a map looked up
 * by name.
 */
package de.priririo.fim.sommercamp.sc2;

import de.priririo.fim.sommercamp.sc2.util.ReflectionUtil;

import java.io.IOException;

public class SinglePlayerMain {

    public static void main(String[] args) throws IOException {
        run("Marines_2v2_d.SC2Map", "ExampleBot");
    }

    /**
     * The map and both players are set on the wrapper before runGame starts the game.
     */
    static void run(String map, String bot) throws IOException {
        WrapperController.wrapper()
                .playOnMap(ReflectionUtil.getMapFromName(map))
                .addPlayer(bot, bot)
                .addComputer()
                .runGame();
    }
}
