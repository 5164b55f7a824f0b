package gameserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN for a game's server (the NEON, SEATTLE and BERLIN games are apps outside this
 * project). It plays the game's side of the controller protocol over loopback, so the app can find
 * it, connect and play: one-line JSON messages with "cmd" and one of "int", "msg" or "json".
 * It announces itself over UDP from its game port to the app's port 1777, answers identify and
 * ping, and serves one player over TCP on the same port. The game's own events are typed on
 * standard input, one word each: over, pause, resume, health N, score N, collision, reject,
 * disconnect, close.
 * <p>
 * Run: java stubs/gameserver/GameServer.java [NEON|SEATTLE|BERLIN] [app address, default 127.0.0.1]
 */
public class GameServer {
    // ControlHandler.Command, PlayerState and GameState codes
    static final int GAME_PING = 1, GAME_IDENTIFY = 2, GAME_INFO = 3, GAME_STATE = 4, PLAYER_STATE = 5,
            PLAYER_INFO = 8, COLLISION = 9, PLAYER_COLOR = 12, PLAYER_HEALTH = 13, GAME_PING_REPLY = 28,
            PLAYER_DISCONNECT = 29, GAME_START = 30, GAME_RESTART = 31, CLOSE_TCP = 32;
    static final int DISCONNECTED = 1, READY = 2, PLAYING = 3, GAMEOVER = 4, REJECTED = 5, PAUSED = 6;
    static final int REQUEST = 2;
    static final int CLIENT_PORT = 1777;
    private static final Pattern FIELD = Pattern.compile("\"(cmd|int)\":(-?\\d+)");

    /** Every line the app sent, in order of arrival. */
    public final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    private final String type;
    private final int port;
    private final int appType;
    private final InetAddress client;
    private final DatagramSocket udp;
    private final ServerSocket tcp;
    private volatile boolean running = true;
    private volatile OutputStream player = null;
    private int score = 0, color = 1;

    public GameServer(String type, String clientAddress) throws IOException {
        this.type = type;
        port = type.equals("SEATTLE") ? 1667 : type.equals("BERLIN") ? 1701 : 1666;
        appType = type.equals("SEATTLE") ? 3 : type.equals("BERLIN") ? 4 : 2;
        client = InetAddress.getByName(clientAddress);
        udp = new DatagramSocket(null);
        udp.setReuseAddress(true);
        udp.setSoTimeout(200);
        udp.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        tcp = new ServerSocket();
        tcp.setReuseAddress(true);
        tcp.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
    }

    public static void main(String[] args) throws IOException {
        GameServer server = new GameServer(args.length > 0 ? args[0] : "NEON", args.length > 1 ? args[1] : "127.0.0.1");
        server.start();
        System.out.println(server.type + " stand-in on port " + server.port + "; events: over, pause, resume, health N, score N, collision, reject, disconnect, close");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            server.event(line.trim());
        }
        server.close();
    }

    public void start() {
        new Thread(this::udpLoop, "GameServer UDP").start();
        new Thread(this::tcpLoop, "GameServer TCP").start();
    }

    public void close() {
        running = false;
        udp.close();
        try {
            tcp.close();
            if (player != null) player.close();
        } catch (IOException ignored) {
        }
    }

    /** A game event, as typed on standard input. */
    public void event(String line) {
        String[] word = line.split("\\s+");
        String arg = word.length > 1 ? word[1] : "0";
        switch (word[0]) {
            case "over": send(PLAYER_STATE, GAMEOVER); break;
            case "pause": send(PLAYER_STATE, PAUSED); break;
            case "resume": send(PLAYER_STATE, PLAYING); break;
            case "health": send(PLAYER_HEALTH, "\"" + arg + "\""); break;
            case "score": score = Integer.parseInt(arg); sendPlayerInfo(); break;
            case "collision": send(COLLISION, 0); break;
            case "reject": send(PLAYER_STATE, REJECTED); break;
            case "disconnect": send(PLAYER_STATE, DISCONNECTED); break;
            case "close": send(CLOSE_TCP, 0); player = null; break; // UDP from now on
            default: System.out.println("unknown event: " + line);
        }
    }

    private void udpLoop() {
        byte[] buffer = new byte[256];
        long nextAnnounce = 0;
        while (running) {
            try {
                if (System.currentTimeMillis() >= nextAnnounce) {
                    udpSend(message(GAME_IDENTIFY, appType));
                    udpSend(message(GAME_PING, 0));
                    nextAnnounce = System.currentTimeMillis() + 2000;
                }
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                udp.receive(packet);
                for (String line : new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8).split("\n")) {
                    handle(line, false);
                }
            } catch (SocketTimeoutException ignored) {
            } catch (IOException e) {
                if (running) System.out.println("UDP error " + e.getMessage());
            }
        }
    }

    private void tcpLoop() {
        while (running) {
            try (Socket socket = tcp.accept()) {
                System.out.println("app connected from " + socket.getRemoteSocketAddress());
                player = socket.getOutputStream();
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                for (String line; (line = in.readLine()) != null; ) {
                    handle(line, true);
                }
            } catch (IOException e) {
                if (running) System.out.println("TCP " + e.getMessage());
            }
            player = null;
        }
    }

    private void handle(String line, boolean overTcp) {
        if (line.isEmpty()) return;
        System.out.println((overTcp ? "TCP < " : "UDP < ") + line);
        received.add(line);
        Matcher m = FIELD.matcher(line);
        int cmd = -1, value = 0;
        while (m.find()) {
            if (m.group(1).equals("cmd")) cmd = Integer.parseInt(m.group(2));
            if (m.group(1).equals("int")) value = Integer.parseInt(m.group(2));
        }
        switch (cmd) {
            case GAME_PING: send(GAME_PING_REPLY, 0); break;
            case GAME_IDENTIFY:
                send(message(GAME_INFO, "json", String.format("{\"id\":\"stub-%d\",\"model\":\"GameServer\",\"name\":\"%s stand-in\",\"app\":%d}", port, type, appType)));
                break;
            case GAME_STATE:
                if (value == REQUEST) ready();
                break;
            case PLAYER_COLOR: color = color % 7 + 1; sendPlayerInfo(); break;
            case GAME_START: send(PLAYER_STATE, PLAYING); break;
            case GAME_RESTART: ready(); break;
            case PLAYER_DISCONNECT: send(PLAYER_STATE, DISCONNECTED); break;
            default: break;
        }
    }

    private void ready() {
        send(PLAYER_STATE, READY);
        sendPlayerInfo();
        send(PLAYER_HEALTH, "\"100\"");
    }

    private void sendPlayerInfo() {
        send(message(PLAYER_INFO, "json", String.format("{\"score\":%d,\"no\":1,\"color\":%d,\"lives\":3,\"wobbly\":0,\"size\":1.5}", score, color)));
    }

    private void send(int cmd, int value) {
        send(message(cmd, value));
    }

    private void send(int cmd, String msg) {
        send(message(cmd, "msg", msg));
    }

    private static String message(int cmd, int value) {
        return message(cmd, "int", String.valueOf(value));
    }

    private static String message(int cmd, String key, String value) {
        return String.format("{\"cmd\":%d,\"%s\":%s}", cmd, key, value);
    }

    /** To the connected player over TCP, else over UDP to the app's port. */
    private synchronized void send(String line) {
        OutputStream out = player;
        try {
            if (out != null) {
                out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            } else {
                udpSend(line);
            }
        } catch (IOException e) {
            System.out.println("send error " + e.getMessage());
        }
    }

    private void udpSend(String line) throws IOException {
        byte[] data = (line + "\n").getBytes(StandardCharsets.UTF_8);
        udp.send(new DatagramPacket(data, data.length, client, CLIENT_PORT));
    }
}
