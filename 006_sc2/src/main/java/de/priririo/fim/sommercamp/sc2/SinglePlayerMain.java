package de.priririo.fim.sommercamp.sc2;

import com.github.ocraft.s2client.api.S2Client;
import com.github.ocraft.s2client.api.controller.S2Controller;
import com.github.ocraft.s2client.api.rx.Responses;
import com.github.ocraft.s2client.protocol.game.ComputerPlayerSetup;
import com.github.ocraft.s2client.protocol.game.Difficulty;
import com.github.ocraft.s2client.protocol.game.PlayerSetup;
import com.github.ocraft.s2client.protocol.game.Race;
import com.github.ocraft.s2client.protocol.request.RequestCreateGame;
import com.github.ocraft.s2client.protocol.response.ResponseType;

public class SinglePlayerMain {

    public static void main(String[] args) {
        run("Marines_2v2_d.SC2Map", "ExampleBot");
    }

    /**
     * Plays one bot on a single local game against a very easy Terran computer.
     */
    static void run(String map, String bot) {

        S2Controller game = S2Controller.starcraft2Game().launch();
        S2Client client = S2Client.starcraft2Client().connectTo(game).traced(true).start();

        BaseBot player = ReflectionUtil.getBotByName(bot, client);

        // The second slot is the computer, so only one participant slot is set up here.
        client.request(RequestCreateGame.createGame()
                .onLocalMap(ReflectionUtil.getMapFromName(map))
                .withPlayerSetup(
                        PlayerSetup.participant(),
                        ComputerPlayerSetup.computer(Race.TERRAN, Difficulty.VERY_EASY)
                )
        );

        // The bot handles responses until LEAVE_GAME arrives, and await blocks until the client
        // finishes.
        client.responseStream().takeWhile(Responses.isNot(ResponseType.LEAVE_GAME)).subscribe(player::handle);
        client.await();
    }
}
