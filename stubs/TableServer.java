// Stand-in for the game server, not the real one: it seats up to four clients, deals, judges and
// ends games as ../shared/protocol.md describes, and works out every answer from the cards it dealt
// and the messages it got. It prints one line for each message it receives (<-) and sends (->).
// Start: java stubs/TableServer.java [port] [players]   (defaults 9000 and 2)

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TableServer {
    static final int SEATS = 4, ANTE = 4, OPENING_BET = 2, MAX_DELAY = 30, MAX_LUN = 5;
    static final int START_COINS = 200, PAUSE_MS = 5000;

    static class Seat {
        String id;
        Socket socket;
        DataOutputStream out;
        int coins, used, ming, status; // status as the table keeps it: 0 empty, 1 in play, 2 to act, 3 out
        boolean inGame;
        int[] cards = new int[3];
    }

    final int players;
    final Seat[] seats = new Seat[SEATS];
    boolean running;
    long startAt = -1;
    long turnStart;
    int dealer = -1, turn, currentBet, currentLun, pot;

    TableServer(int players) {
        this.players = players;
        for (int k = 0; k < SEATS; k++) seats[k] = new Seat();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9000;
        TableServer server = new TableServer(args.length > 1 ? Integer.parseInt(args[1]) : 2);
        ServerSocket listener = new ServerSocket(port);
        System.out.println("table server on port " + port + " for " + server.players + " players");
        Thread clock = new Thread(() -> {
            while (true) {
                server.tick();
                try { Thread.sleep(200); } catch (InterruptedException e) { return; }
            }
        });
        clock.setDaemon(true);
        clock.start();
        while (true) {
            Socket socket = listener.accept();
            new Thread(() -> server.serve(socket)).start();
        }
    }

    void serve(Socket socket) {
        int seat = -1;
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            while (true) {
                String text = in.readUTF();
                synchronized (this) {
                    System.out.println("<- seat " + seat + " " + text);
                    String[] parts = text.split("&");
                    Map<String, String> msg = new HashMap<>();
                    for (int i = 1; i < parts.length; i++) {
                        int eq = parts[i].indexOf('=');
                        msg.put(parts[i].substring(0, eq), parts[i].substring(eq + 1));
                    }
                    if (parts[0].equals("25") && seat == -1) {
                        seat = join(msg.get("id"), socket, out);
                        if (seat == -1) {
                            System.out.println("refused: no free seat");
                            socket.close();
                            return;
                        }
                    } else if (parts[0].equals("601") && seat != -1 && seats[seat].socket == socket) {
                        act(seat, Integer.parseInt(msg.get("t")), msg);
                    }
                }
            }
        } catch (IOException e) {
            synchronized (this) {
                if (seat != -1 && seats[seat].socket == socket) leave(seat);
            }
        }
    }

    int join(String id, Socket socket, DataOutputStream out) {
        int seat = -1;
        for (int k = 0; k < SEATS && seat == -1; k++) if (id.equals(seats[k].id)) seat = k;
        boolean back = seat != -1;
        for (int k = 0; k < SEATS && seat == -1; k++) {
            if (seats[k].id == null) {
                seat = k;
                seats[k].id = id;
                seats[k].coins = START_COINS;
                seats[k].inGame = false;
                seats[k].status = 0;
            }
        }
        if (seat == -1) return -1;
        try { if (seats[seat].socket != null) seats[seat].socket.close(); } catch (IOException e) { }
        seats[seat].socket = socket;
        seats[seat].out = out;
        sendSeats();
        if (back && running && seats[seat].inGame) sendResume(seat);
        scheduleStart();
        return seat;
    }

    void leave(int k) {
        System.out.println("seat " + k + " closed");
        seats[k].socket = null;
        seats[k].out = null;
        if (running && seats[k].inGame) return; // kept for the resume until the game ends
        seats[k].id = null;
        sendSeats();
    }

    synchronized void tick() {
        long now = System.currentTimeMillis();
        if (!running && startAt >= 0 && now >= startAt) {
            startAt = -1;
            startGame();
        }
        if (running && seats[turn].out == null && now - turnStart >= MAX_DELAY * 1000L) {
            int k = turn;
            boolean last = isLastActor(k);
            seats[k].status = 3;
            seats[k].inGame = false;
            seats[k].id = null;
            finishAction(k, 5, 0, "", last);
            sendSeats();
        }
    }

    void scheduleStart() {
        if (!running && startAt < 0 && seated() >= players) startAt = System.currentTimeMillis() + PAUSE_MS;
    }

    int seated() {
        int n = 0;
        for (Seat s : seats) if (s.id != null) n++;
        return n;
    }

    void startGame() {
        if (seated() < players) return;
        do dealer = (dealer + 1) % SEATS; while (seats[dealer].id == null);
        List<Integer> deck = new ArrayList<>();
        for (int c = 1; c <= 52; c++) deck.add(c);
        Collections.shuffle(deck);
        pot = 0;
        currentBet = OPENING_BET;
        currentLun = 0;
        for (int k = 0; k < SEATS; k++) {
            Seat s = seats[k];
            s.inGame = s.id != null;
            s.status = s.inGame ? 1 : 0;
            s.ming = 0;
            if (!s.inGame) continue;
            for (int c = 0; c < 3; c++) s.cards[c] = deck.remove(0);
            send(k, "600&myTurn=" + k + "&ZhuangJia_Idx=" + dealer + "&ChuPaiMaxDelay=" + MAX_DELAY
                    + "&MaxLun=" + MAX_LUN + "&myCoin=" + s.coins);
            s.coins -= ANTE;
            s.used = ANTE;
            pot += ANTE;
        }
        running = true;
        turn = dealer;
        seats[turn].status = 2;
        turnStart = System.currentTimeMillis();
    }

    // The costs are the table's own: a call costs the stake looked and half of it blind, a raise of
    // v costs v and sets the stake to v looked or 2v blind, and a compare costs twice the call.
    void act(int k, int t, Map<String, String> msg) {
        Seat s = seats[k];
        if (!running || k != turn) return;
        if (t == 2) {
            s.ming = 1;
            for (int j = 0; j < SEATS; j++) {
                if (seats[j].inGame) send(j, "601&idx=" + k + "&t=2&v=0&isStageEnd=0" + (j == k ? "&PaiList=" + cards(k, true) : ""));
            }
            return;
        }
        boolean last = isLastActor(k);
        int v = 0;
        String extra = "";
        if (t == 0) {
            pay(s, s.ming == 1 ? currentBet : currentBet / 2);
        } else if (t == 1) {
            v = Integer.parseInt(msg.get("v"));
            pay(s, v);
            currentBet = s.ming == 1 ? v : v * 2;
        } else if (t == 3) {
            int to = Integer.parseInt(msg.get("to"));
            pay(s, s.ming == 1 ? currentBet * 2 : currentBet);
            // In a compare of equal hands the challenger loses.
            int win = score(s.cards) > score(seats[to].cards) ? k : to;
            seats[win == k ? to : k].status = 3;
            extra = "&Win=" + win + "&from=" + k + "&to=" + to;
        } else if (t == 4) {
            s.status = 3;
        } else {
            return;
        }
        finishAction(k, t, v, extra, last);
    }

    void pay(Seat s, int amount) {
        s.coins -= amount;
        s.used += amount;
        pot += amount;
    }

    void finishAction(int k, int t, int v, String extra, boolean last) {
        if (last) currentLun++;
        if (seats[k].status == 2) seats[k].status = 1;
        int live = 0, winner = -1;
        for (int j = 0; j < SEATS; j++) {
            if (live(j)) {
                live++;
                winner = j;
            }
        }
        String text = "601&idx=" + k + "&t=" + t + "&v=" + v;
        if (live > 1 && currentLun < MAX_LUN) {
            turn = nextActivePlayer(k);
            seats[turn].status = 2;
            turnStart = System.currentTimeMillis();
            for (int j = 0; j < SEATS; j++) if (seats[j].inGame) send(j, text + "&isStageEnd=0" + extra);
            return;
        }
        if (live > 1) {
            // showdown of the seats still in play
            for (int j = 0; j < SEATS; j++) {
                if (live(j) && score(seats[j].cards) > score(seats[winner].cards)) winner = j;
            }
        }
        running = false;
        seats[winner].coins += pot;
        StringBuilder all = new StringBuilder();
        for (int j = 0; j < SEATS; j++) all.append(j == 0 ? "" : ";").append(cards(j, seats[j].inGame));
        for (int j = 0; j < SEATS; j++) {
            if (seats[j].inGame) {
                send(j, text + "&isStageEnd=1" + extra + "&PaiList=" + all + "&gameWin=" + winner + "&myCoin=" + seats[j].coins);
            }
        }
        boolean freed = false;
        for (int j = 0; j < SEATS; j++) {
            if (seats[j].id != null && seats[j].out == null) {
                seats[j].id = null;
                freed = true;
            }
        }
        if (freed) sendSeats();
        scheduleStart();
    }

    // In play or to act; k may run past the last seat.
    boolean live(int k) {
        int status = seats[k % SEATS].status;
        return status == 1 || status == 2;
    }

    // The first seat after seat in play or to act, or seat itself when no other is left.
    int nextActivePlayer(int seat) {
        for (int k = seat + 1; k % SEATS != seat; k++) {
            if (live(k)) return k % SEATS;
        }
        return seat;
    }

    // True when the dealer comes before any live seat after seat: this action closes a betting round.
    boolean isLastActor(int seat) {
        for (int k = seat + 1; k % SEATS != seat; k++) {
            if (k % SEATS == dealer) return true;
            if (live(k)) return false;
        }
        return false;
    }

    // Three of a kind, straight flush, flush, straight, pair, high card; then the higher cards, ace
    // high, with A-2-3 the lowest straight.
    static int score(int[] cards) {
        int[] r = new int[3];
        for (int c = 0; c < 3; c++) r[c] = (cards[c] - 1) % 13;
        java.util.Arrays.sort(r);
        int hi = r[2], mid = r[1], lo = r[0];
        boolean flush = (cards[0] - 1) / 13 == (cards[1] - 1) / 13 && (cards[1] - 1) / 13 == (cards[2] - 1) / 13;
        boolean straight = (hi - mid == 1 && mid - lo == 1) || (hi == 12 && mid == 1 && lo == 0);
        int top = hi == 12 && mid == 1 ? 1 : hi;
        if (hi == lo) return 5 * 2197 + hi * 169;
        if (straight) return (flush ? 4 : 2) * 2197 + top * 169;
        if (flush) return 3 * 2197 + hi * 169 + mid * 13 + lo;
        if (hi == mid) return 2197 + hi * 169 + lo * 13;
        if (mid == lo) return 2197 + mid * 169 + hi * 13;
        return hi * 169 + mid * 13 + lo;
    }

    String cards(int k, boolean shown) {
        Seat s = seats[k];
        return shown ? s.cards[0] + ";" + s.cards[1] + ";" + s.cards[2] : "0;0;0";
    }

    void sendSeats() {
        StringBuilder seating = new StringBuilder();
        for (int k = 0; k < SEATS; k++) {
            boolean taken = seats[k].id != null;
            seating.append("&id").append(k).append('=').append(taken ? seats[k].id : "-2");
            seating.append("&name").append(k).append('=').append(taken ? "玩家" + (k + 1) : "");
            seating.append("&avatar").append(k).append('=').append(taken ? k : -1);
        }
        for (int k = 0; k < SEATS; k++) if (seats[k].id != null) send(k, "24&myTurn=" + k + seating);
    }

    void sendResume(int k) {
        Seat s = seats[k];
        StringBuilder text = new StringBuilder("25&myTurn=" + k + "&ZhuangJia_Idx=" + dealer
                + "&CurClientState=" + (s.status == 3 ? 105 : 101) + "&CurwhosTurn=" + turn
                + "&ChuPaiMaxDelay=" + MAX_DELAY
                + "&CurwhosTurnUseTime=" + Math.min(MAX_DELAY, (System.currentTimeMillis() - turnStart) / 1000)
                + "&MaxLun=" + MAX_LUN + "&CurrentLun=" + currentLun + "&myCoin=" + s.coins + "&allCoin=" + pot
                + "&myUseCoin=" + s.used + "&currCoin=" + currentBet);
        for (int j = 0; j < SEATS; j++) text.append("&isMing").append(j).append('=').append(seats[j].ming);
        for (int j = 0; j < SEATS; j++) text.append("&Status").append(j).append('=').append(seats[j].status);
        text.append("&PaiList=");
        for (int j = 0; j < SEATS; j++) text.append(j == 0 ? "" : ";").append(cards(j, j == k && s.ming == 1));
        send(k, text.toString());
    }

    void send(int k, String text) {
        if (seats[k].out == null) return;
        System.out.println("-> seat " + k + " " + text);
        try {
            seats[k].out.writeUTF(text);
            seats[k].out.flush();
        } catch (IOException e) {
            System.out.println("seat " + k + " write failed: " + e.getMessage());
        }
    }
}
