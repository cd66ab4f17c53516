// Stand-in game server for trying and testing the client; not the real server.
package stub;

import client.Packet;
import client.Server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Usage: java -cp target/classes stub.GameServer [--host H] [--port P] [--local]
 * <p>
 * One thread reads each connection. Room actions are answered on that thread; once a room has
 * two players, a thread of the room runs the series and takes every other packet from a queue.
 */
public class GameServer
{
    private static final Map<Integer, Room> rooms = new LinkedHashMap<>();
    private static int nextId = 1;
    private static boolean local;

    public static void main(String[] args) throws IOException
    {
        String host = "127.0.0.1";
        int port = 7777;
        for (int i = 0; i < args.length; i++)
        {
            switch (args[i])
            {
                case "--host" -> host = args[++i];
                case "--port" -> port = Integer.parseInt(args[++i]);
                case "--local" -> local = true;
                default ->
                {
                    System.err.println("usage: stub.GameServer [--host H] [--port P] [--local]");
                    System.exit(2);
                }
            }
        }
        ServerSocket listener = new ServerSocket(port, 50, InetAddress.getByName(host));
        System.out.println("listening on " + host + ":" + port);
        while (true)
        {
            Conn c = new Conn(listener.accept());
            new Thread(c::run).start();
        }
    }

    private static void log(String dir, Conn c, int action, String data)
    {
        System.out.println(dir + " " + c.tag + " " + action + " " + data.replace("\n", "\\n"));
    }

    /** A packet (or, with action -1, a dropped connection) for the series thread. */
    private record Ev(Conn c, int action, String data)
    {
    }

    private static class Conn
    {
        final Socket socket;
        final DataInputStream in;
        final DataOutputStream out;
        final String tag;
        String account = "";
        boolean human;
        volatile Room room;

        Conn(Socket socket) throws IOException
        {
            this.socket = socket;
            in = new DataInputStream(socket.getInputStream());
            out = new DataOutputStream(socket.getOutputStream());
            tag = "[" + socket.getPort() + "]";
        }

        void send(int action, String data)
        {
            log("->", this, action, data);
            try
            {
                synchronized (out)
                {
                    Server.write(out, new Packet((short) action, data));
                }
            }
            catch (IOException e)
            {
                // The reading thread notices the drop.
            }
        }

        void run()
        {
            try
            {
                while (true)
                {
                    Packet p = Server.read(in);
                    log("<-", this, p.getAction(), p.getData());
                    switch (p.getAction())
                    {
                        case 1 -> send(1, openRoom(p.getData()));
                        case 2 -> send(2, listRooms(p.getData()));
                        case 3 ->
                        {
                            String answer = enterRoom(p.getData());
                            send(3, answer);
                            if (answer.equals("1"))
                            {
                                new Thread(room::series).start();
                            }
                        }
                        default ->
                        {
                            Room r = room;
                            if (r != null)
                            {
                                r.queue.add(new Ev(this, p.getAction(), p.getData()));
                            }
                        }
                    }
                }
            }
            catch (IOException e)
            {
                System.out.println("-- " + tag + " closed");
            }
            try
            {
                socket.close();
            }
            catch (IOException e)
            {
            }
            synchronized (rooms)
            {
                Room r = room;
                if (r != null && r.guest == null)
                {
                    rooms.remove(r.id);
                }
                else if (r != null)
                {
                    r.queue.add(new Ev(this, -1, ""));
                }
            }
        }

        String openRoom(String data)
        {
            String[] f = data.split(",", -1);
            if (room != null)
            {
                return "-1,already in a room";
            }
            if (f.length < 10 || !f[0].equals("OC"))
            {
                return "-1,not an OC room";
            }
            int[] v = new int[10];
            try
            {
                for (int i = 2; i < 10; i++)
                {
                    v[i] = Integer.parseInt(f[i]);
                }
            }
            catch (NumberFormatException e)
            {
                return "-1,bad field";
            }
            if (v[2] < 0 || v[2] > 1 || v[3] < 0 || v[3] > 2 || v[4] < 1 || v[5] < 1 || v[5] > 2
                    || v[6] < 0 || v[6] > 1 || v[7] < 1)
            {
                return "-1,bad field";
            }
            List<String> steps = new ArrayList<>();
            List<Long> stamps = new ArrayList<>();
            if (v[3] == 1)
            {
                try
                {
                    int n = Integer.parseInt(f[10]);
                    int m = Integer.parseInt(f[11 + n]);
                    if (m != n + 1 || f.length != 12 + n + m)
                    {
                        return "-1,bad custom board";
                    }
                    steps.addAll(Arrays.asList(f).subList(11, 11 + n));
                    for (int i = 0; i < m; i++)
                    {
                        stamps.add(Long.parseLong(f[12 + n + i]));
                    }
                }
                catch (RuntimeException e)
                {
                    return "-1,bad custom board";
                }
                if (!Othello.playable(steps))
                {
                    return "-1,custom steps not playable";
                }
            }
            Room r = new Room(this, String.join(",", Arrays.copyOf(f, 10)), v, steps, stamps);
            synchronized (rooms)
            {
                r.id = nextId++;
                rooms.put(r.id, r);
            }
            account = f[1];
            human = v[2] == 1;
            room = r;
            return String.valueOf(r.id);
        }

        String listRooms(String data)
        {
            String gametype = data.split(",")[0];
            List<String> lines = new ArrayList<>();
            synchronized (rooms)
            {
                for (Room r : rooms.values())
                {
                    if (r.guest == null && r.fields.startsWith(gametype + ","))
                    {
                        lines.add(r.id + "," + r.fields);
                    }
                }
            }
            return String.join("\n", lines);
        }

        String enterRoom(String data)
        {
            String[] f = data.split(",", -1);
            synchronized (rooms)
            {
                Room r;
                try
                {
                    r = rooms.get(Integer.parseInt(f[0]));
                }
                catch (NumberFormatException e)
                {
                    return "0";
                }
                if (r == null || r.guest != null || room != null || f.length < 3)
                {
                    return "0";
                }
                account = f[1];
                human = f[2].equals("1");
                r.guest = this;
                room = r;
                return "1";
            }
        }
    }

    private static class Room
    {
        int id;
        final String fields;
        final Conn owner;
        volatile Conn guest;
        final int mid;
        final int repeat;
        final int firstMove;
        final int change;
        final int timeLimit;
        final List<String> custom;
        final List<Long> customStamps;
        final BlockingQueue<Ev> queue = new LinkedBlockingQueue<>();
        final Set<Conn> gone = new HashSet<>();
        final Random random = new Random();

        /** The current game: pl[1] moves first (black), pl[2] is white. */
        final Conn[] pl = new Conn[3];
        Othello board;
        List<String> steps;
        List<Long> stamps;
        long[] clock;
        long last;
        long start;
        String result;
        int offerBy;
        int abortBy;
        List<String> restart;

        Room(Conn owner, String fields, int[] v, List<String> custom, List<Long> customStamps)
        {
            this.owner = owner;
            this.fields = fields;
            mid = v[3];
            repeat = v[4];
            firstMove = v[5];
            change = v[6];
            timeLimit = v[7];
            this.custom = custom;
            this.customStamps = customStamps;
        }

        void series()
        {
            try
            {
                int round = 1;
                List<String> from = null;
                while (round <= repeat && gone.isEmpty())
                {
                    boolean ownerFirst = (firstMove == 1) ^ (change == 1 && round % 2 == 0);
                    pl[1] = ownerFirst ? owner : guest;
                    pl[2] = ownerFirst ? guest : owner;
                    from = game(round, from);
                    round += from == null ? 1 : 0;
                }
                sendBoth(28, "");
            }
            catch (InterruptedException e)
            {
                // Not expected: nothing interrupts this thread.
            }
            synchronized (rooms)
            {
                rooms.remove(id);
                owner.room = null;
                guest.room = null;
            }
        }

        /** Plays one game; returns the steps to restart from after an undo, else null. */
        List<String> game(int round, List<String> from) throws InterruptedException
        {
            start = System.currentTimeMillis();
            List<String> init = from != null ? from : mid == 1 ? custom : mid == 2 ? opening() : List.of();
            int n = init.size();
            board = Othello.replay(init);
            steps = new ArrayList<>(init);
            stamps = new ArrayList<>();
            for (int i = 0; i <= n; i++)
            {
                boolean shift = from == null && mid == 1;
                stamps.add(shift ? customStamps.get(i) - customStamps.get(n) + start : start);
            }
            clock = new long[] {0, timeLimit * 1000L, timeLimit * 1000L};
            for (int i = 1; i <= n; i++)
            {
                clock[i % 2 == 1 ? 1 : 2] -= stamps.get(i) - stamps.get(i - 1);
            }
            StringBuilder sb = new StringBuilder().append(n);
            steps.forEach(s -> sb.append(',').append(s));
            sb.append(',').append(n + 1);
            stamps.forEach(t -> sb.append(',').append(t));
            sb.append(',').append(board.toMove);
            result = null;
            offerBy = 0;
            abortBy = 0;
            restart = null;
            sendBoth(22, sb.toString());
            if (waitAcks(22))
            {
                for (int p = 1; p <= 2; p++)
                {
                    pl[p].send(23, String.format("%s,%d,%s,%d,%d", pl[1].account, pl[1].human ? 1 : 0,
                            pl[2].account, pl[2].human ? 1 : 0, p));
                }
                last = System.currentTimeMillis();
                play();
            }
            else
            {
                result = "SocketBroken," + (gone.contains(pl[1]) ? 1 : 2);
            }
            sendBoth(26, round + "," + result);
            sendBoth(27, record());
            waitAcks(27);
            return restart;
        }

        /** The server's mid board: 2 to 6 random legal moves from the start. */
        List<String> opening()
        {
            Othello b = new Othello();
            List<String> s = new ArrayList<>();
            for (int n = 2 + random.nextInt(5); s.size() < n && b.hasMove(b.toMove); )
            {
                List<Integer> moves = b.legal(b.toMove);
                String step = Othello.name(moves.get(random.nextInt(moves.size())));
                b.play(step);
                s.add(step);
            }
            return s;
        }

        void sendBoth(int action, String data)
        {
            for (int p = 1; p <= 2; p++)
            {
                if (!gone.contains(pl[p]))
                {
                    pl[p].send(action, data);
                }
            }
        }

        /** Waits for "1" under the action from each connected player; false if one dropped. */
        boolean waitAcks(int action) throws InterruptedException
        {
            Set<Conn> waiting = new HashSet<>(Arrays.asList(pl[1], pl[2]));
            waiting.removeAll(gone);
            boolean whole = true;
            while (!waiting.isEmpty())
            {
                Ev e = queue.take();
                if (e.action() == -1)
                {
                    gone.add(e.c());
                    waiting.remove(e.c());
                    whole = false;
                }
                else if (e.action() == action && e.data().equals("1"))
                {
                    waiting.remove(e.c());
                }
            }
            return whole;
        }

        /** Handles packets until the game has a result; the clock of the side to move runs. */
        void play() throws InterruptedException
        {
            while (result == null)
            {
                int p = board.toMove;
                long left = clock[p] - (System.currentTimeMillis() - last);
                if (abortBy == 0 && left <= 0)
                {
                    result = "TimeOut," + p;
                    break;
                }
                Ev e = abortBy != 0 ? queue.take() : queue.poll(left, TimeUnit.MILLISECONDS);
                if (e == null)
                {
                    continue;
                }
                int who = e.c() == pl[1] ? 1 : 2;
                String d = e.data();
                switch (e.action())
                {
                    case -1 ->
                    {
                        gone.add(e.c());
                        result = "SocketBroken," + who;
                    }
                    case 24, 25 -> move(who, d);
                    case 29 -> result = "Resign," + who;
                    case 30 -> drawOffer(who, d);
                    case 31 ->
                    {
                        abortBy = local ? who : 0;
                        e.c().send(31, local ? "1" : "0");
                    }
                    case 32 ->
                    {
                        List<String> s = d.isEmpty() ? List.of() : Arrays.asList(d.split(",", -1));
                        boolean ok = local && abortBy == who && Othello.playable(s);
                        e.c().send(32, ok ? "1" : "0");
                        if (ok)
                        {
                            restart = s;
                            result = "Abort";
                        }
                    }
                    default ->
                    {
                        // Ignored.
                    }
                }
            }
        }

        void move(int who, String d)
        {
            long now = System.currentTimeMillis();
            String step = d.length() >= 2 ? d.substring(0, 2) : d;
            if (who != board.toMove)
            {
                illegal(who, d);
                return;
            }
            clock[who] -= now - last;
            if (clock[who] < 0)
            {
                result = "TimeOut," + who;
                return;
            }
            if (!board.play(step))
            {
                illegal(who, d);
                return;
            }
            steps.add(step);
            stamps.add(now);
            offerBy = 0;
            boolean end = board.over();
            sendBoth(24, String.format("%s,%d,%d,%d,%d,%d", step, steps.size(), board.toMove, last, now, end ? 1 : 0));
            last = now;
            if (end)
            {
                int black = board.count(1);
                int white = board.count(2);
                result = black == white ? "SameScoreDraw" : "NoMove," + (black > white ? 1 : 2);
            }
        }

        void illegal(int who, String d)
        {
            String detail = d.replaceAll("[,\\r\\n]", "");
            result = "IllegalAction," + (detail.isEmpty() ? "empty" : detail) + "," + who;
        }

        void drawOffer(int who, String d)
        {
            int other = 3 - who;
            if (d.isEmpty())
            {
                if (!local && owner.human && guest.human && offerBy == 0)
                {
                    offerBy = who;
                    pl[other].send(30, "");
                }
            }
            else if (offerBy == other && d.equals("1"))
            {
                result = "DrawOffer";
            }
            else if (offerBy == other && d.equals("0"))
            {
                offerBy = 0;
                pl[other].send(30, "0");
            }
        }

        String record()
        {
            StringBuilder sb = new StringBuilder("* ");
            sb.append(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(start)));
            sb.append(String.format("\n* Player1(%s) vs Player2(%s)\n* board 8\n* time %d", pl[1].account, pl[2].account, timeLimit));
            for (int i = 0; i < steps.size(); i++)
            {
                sb.append(i % 2 == 0 ? "\n* " : " ").append(i + 1).append(". ").append(steps.get(i));
            }
            sb.append("\n* Comment 0 0");
            for (int i = 0; i < stamps.size(); i++)
            {
                sb.append('\n').append(i).append(". ").append(stamps.get(i));
            }
            return sb.toString();
        }
    }
}
