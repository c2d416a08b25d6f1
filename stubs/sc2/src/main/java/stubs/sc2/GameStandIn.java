// Part of the stand-in for the StarCraft II game process (see the class comment below).
package stubs.sc2;

import SC2APIProtocol.Sc2Api.Request;
import SC2APIProtocol.Sc2Api.Response;
import SC2APIProtocol.Sc2Api.ResponseCreateGame;
import SC2APIProtocol.Sc2Api.ResponseJoinGame;
import SC2APIProtocol.Sc2Api.ResponsePing;
import SC2APIProtocol.Sc2Api.ResponseQuit;
import SC2APIProtocol.Sc2Api.Status;
import io.vertx.core.Vertx;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.http.HttpServerOptions;
import io.vertx.core.http.WebSocketFrame;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the StarCraft II game process. It answers SC2APIProtocol requests on a websocket at
 * /sc2api ({@code -listen} and {@code -port} as the game takes them, other arguments are ignored).
 * The process that gets create_game holds the {@link World}; a process that joins without one reaches
 * the creator's world through the join request's server game port and passes its requests on there.
 */
public class GameStandIn {

    static final int BASE_BUILD = 75689;
    static String dataVersion = "B89B5D6FA7CBF6452E721311BFBC6CB2";
    static World world;
    private static ServerSocket peers;

    public static void main(String[] args) {
        String listen = "127.0.0.1";
        int port = 5000;
        for (int i = 0; i + 1 < args.length; i++) {
            switch (args[i]) {
                case "-listen": listen = args[i + 1]; break;
                case "-port": port = Integer.parseInt(args[i + 1]); break;
                case "-dataVersion": dataVersion = args[i + 1]; break;
                default: break;
            }
        }
        int p = port;
        Vertx.vertx().createHttpServer(new HttpServerOptions().setMaxWebsocketFrameSize(1 << 26)).websocketHandler(ws -> {
            if (!ws.path().equals("/sc2api")) {
                ws.reject();
                return;
            }
            Conn conn = new Conn();
            ExecutorService queue = Executors.newSingleThreadExecutor();
            ws.binaryMessageHandler(b -> queue.execute(() -> {
                try {
                    Response r = conn.answer(Request.parseFrom(b.getBytes()));
                    ws.writeFrame(WebSocketFrame.binaryFrame(Buffer.buffer(r.toByteArray()), true));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }));
            ws.closeHandler(v -> queue.execute(conn::close));
        }).listen(port, listen, r -> {
            System.out.println(r.succeeded() ? "StarCraft II stand-in listening on port " + p
                    : "StarCraft II stand-in failed: " + r.cause());
            if (r.failed())
                System.exit(1);
        });
    }

    /** One client of this process: a websocket, or a player of another process reaching this world. */
    static class Conn {
        World.Player player;
        Socket link;
        Replay replay;

        Response answer(Request q) throws IOException, InterruptedException {
            if (link != null && !q.hasQuit()) {
                q.writeDelimitedTo(link.getOutputStream());
                return Response.parseDelimitedFrom(link.getInputStream());
            }
            Response.Builder r = Response.newBuilder().setId(q.getId());
            switch (q.getRequestCase()) {
                case PING:
                    r.setPing(ResponsePing.newBuilder().setGameVersion("4.10.0.75689").setDataVersion(dataVersion)
                            .setDataBuild(BASE_BUILD).setBaseBuild(BASE_BUILD));
                    break;
                case QUIT:
                    close();
                    CompletableFuture.delayedExecutor(200, TimeUnit.MILLISECONDS).execute(() -> System.exit(0));
                    return r.setQuit(ResponseQuit.getDefaultInstance()).setStatus(Status.quit).build();
                case CREATE_GAME:
                    world = new World(q.getCreateGame());
                    // Create_game always succeeds here, and the map file is never opened: its path
                    // only supplies the map name and path that are reported back. The real game
                    // loads the map and answers create_game with an error when the map cannot be
                    // found or used.
                    r.setCreateGame(ResponseCreateGame.getDefaultInstance());
                    break;
                case JOIN_GAME:
                    int gamePort = q.getJoinGame().getServerPorts().getGamePort();
                    if (world == null && gamePort > 0) {
                        link = connect(q.getJoinGame().hasHostIp() ? q.getJoinGame().getHostIp() : "127.0.0.1", gamePort);
                        return answer(q);
                    }
                    if (gamePort > 0)
                        hostPeers(gamePort);
                    player = world.join(q.getJoinGame());
                    r.setJoinGame(ResponseJoinGame.newBuilder().setPlayerId(player.id));
                    break;
                case REPLAY_INFO:
                case START_REPLAY:
                    replay = Replay.start(replay, q, r);
                    break;
                default:
                    if (replay != null)
                        replay.answer(q, r);
                    else if (player == null)
                        r.addError("not in a game");
                    else
                        world.answer(player, q, r);
            }
            return r.setStatus(replay != null ? replay.status() : player != null ? world.status() : world != null ? Status.init_game : Status.launched).build();
        }

        void close() {
            if (player != null)
                world.leave(player);
            player = null;
            try {
                if (link != null)
                    link.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static Socket connect(String host, int port) throws InterruptedException, IOException {
        for (int i = 0; ; i++) {
            try {
                Socket s = new Socket(host, port);
                s.setTcpNoDelay(true);
                return s;
            } catch (IOException e) {
                if (i == 300)
                    throw e;
                Thread.sleep(100);
            }
        }
    }

    /** Lets the players of other processes reach this world: length-delimited requests and responses. */
    private static synchronized void hostPeers(int port) throws IOException {
        if (peers != null)
            return;
        peers = new ServerSocket(port, 8, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            while (true) {
                try {
                    Socket s = peers.accept();
                    s.setTcpNoDelay(true);
                    new Thread(() -> serve(s)).start();
                } catch (IOException e) {
                    return;
                }
            }
        }).start();
    }

    private static void serve(Socket s) {
        Conn conn = new Conn();
        try (s; InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
            Request q;
            while ((q = Request.parseDelimitedFrom(in)) != null) {
                conn.answer(q).writeDelimitedTo(out);
                out.flush();
            }
        } catch (IOException | InterruptedException ignored) {
        } finally {
            conn.close();
        }
    }
}
