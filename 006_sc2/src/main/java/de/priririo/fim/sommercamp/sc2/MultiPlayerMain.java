package de.priririo.fim.sommercamp.sc2;

import com.github.ocraft.s2client.api.S2Client;
import com.github.ocraft.s2client.api.controller.S2Controller;
import com.github.ocraft.s2client.api.rx.Responses;
import com.github.ocraft.s2client.protocol.game.InterfaceOptions;
import com.github.ocraft.s2client.protocol.game.MultiplayerOptions;
import com.github.ocraft.s2client.protocol.game.PlayerSetup;
import com.github.ocraft.s2client.protocol.game.Race;
import com.github.ocraft.s2client.protocol.request.RequestCreateGame;
import com.github.ocraft.s2client.protocol.request.RequestJoinGame;
import com.github.ocraft.s2client.protocol.response.ResponseType;

import java.util.Arrays;
import java.util.List;

public class MultiPlayerMain {

    public static void main(String[] args) {
        run("Marines_2v2_d", Arrays.asList("FleckBot", "FleckBot"));
    }

    /**
     * Starts two local game instances with one client each. Only the first two names in bot are
     * used, so it must hold at least two.
     */
    static void run(String map, List<String> bot) {
        S2Controller game01 = S2Controller.starcraft2Game().launch();
        S2Client client01 = S2Client.starcraft2Client()
                .connectTo(game01)
                .traced(true)
                .start();
        S2Controller game02 = S2Controller.starcraft2Game().launch();
        S2Client client02 = S2Client.starcraft2Client()
                .connectTo(game02)
                .traced(true)
                .start();

        // Only the first client creates the game, with two participant slots that the two join
        // requests below fill.
        client01.request(RequestCreateGame.createGame()
                .onLocalMap(ReflectionUtil.getMapFromName(map))
                .withPlayerSetup(
                        PlayerSetup.participant(),
                        PlayerSetup.participant())
        );

        List<BaseBot> players = ReflectionUtil.getMultipleBots(Arrays.asList(bot.get(0), bot.get(1)), Arrays.asList(client01, client02));

        MultiplayerOptions multiplayerOptions;
        // This is read after both games are launched, and the same options object goes to both
        // joins so that they agree on ports.
        multiplayerOptions = MultiplayerOptions.multiplayerSetupFor(S2Controller.lastPort(), 2);

        client01.request(RequestJoinGame.joinGame()
                .as(Race.TERRAN)
                .use(InterfaceOptions.interfaces().raw())
                .with(multiplayerOptions));
        client02.request(RequestJoinGame.joinGame()
                .as(Race.TERRAN)
                .use(InterfaceOptions.interfaces().raw())
                .with(multiplayerOptions));

        // Each bot handles only its own client's responses, until QUIT_GAME arrives.
        client01.responseStream()
                .takeWhile(Responses.isNot(ResponseType.QUIT_GAME))
                .subscribe(players.get(0)::handle);
        client02.responseStream()
                .takeWhile(Responses.isNot(ResponseType.QUIT_GAME))
                .subscribe(players.get(1)::handle);


        // Blocks until both clients finish.
        client01.await();
        client02.await();
    }
}
