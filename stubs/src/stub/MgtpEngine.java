// Stand-in MGTP engine for trying and testing the client; not a real engine.
package stub;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

/**
 * Usage: java -cp target/classes stub.MgtpEngine [--resign-at N]
 * <p>
 * Reads "id command [args]" lines and answers "=id [result]" or "?id message". genmove answers
 * the legal move that flips the most discs without playing it; the client sends every step back
 * with move. With --resign-at N it answers "a0" from step N of the game on.
 */
public class MgtpEngine
{
    private static final List<String> COMMANDS = List.of("protocol_version", "name", "version",
            "known_command", "list_commands", "quit", "boardsize", "reset_board", "num_repetition",
            "num_moves_to_draw", "move", "flip", "genmove", "game_over", "ready", "time_setting",
            "time_left", "showboard");

    public static void main(String[] args) throws IOException
    {
        int resignAt = 0;
        for (int i = 0; i + 1 < args.length; i++)
        {
            if (args[i].equals("--resign-at"))
            {
                resignAt = Integer.parseInt(args[i + 1]);
            }
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        Othello board = new Othello();
        String line;
        while ((line = in.readLine()) != null)
        {
            String[] w = line.trim().split("\\s+");
            if (w.length < 2)
            {
                continue;
            }
            String id = w[0];
            String arg = w.length > 2 ? w[2] : "";
            String answer = "";
            switch (w[1])
            {
                case "protocol_version" -> answer = "1";
                case "name" -> answer = "StandInEngine";
                case "version" -> answer = "1.0";
                case "known_command" -> answer = String.valueOf(COMMANDS.contains(arg));
                case "list_commands" -> answer = String.join(" ", COMMANDS);
                case "boardsize" -> answer = "8";
                case "num_repetition", "num_moves_to_draw" -> answer = "0";
                case "game_over" -> answer = String.valueOf(board.over());
                case "reset_board" -> board = new Othello();
                case "quit", "flip", "ready", "time_setting", "time_left" ->
                {
                    // Acknowledged only.
                }
                case "move" -> answer = board.play(arg) ? "" : null;
                case "showboard" -> System.out.println(board.show());
                case "genmove" ->
                {
                    int colour = arg.equals("black") ? 1 : arg.equals("white") ? 2 : 0;
                    if (colour == 0)
                    {
                        answer = null;
                        break;
                    }
                    System.err.println("thinking for " + arg + ": " + board.legal(colour).size() + " legal moves");
                    int best = board.best(colour);
                    answer = resignAt > 0 && board.steps + 1 >= resignAt ? "a0" : best < 0 ? "--" : Othello.name(best);
                }
                default ->
                {
                    System.out.println("?" + id + " unknown command");
                    System.out.flush();
                    continue;
                }
            }
            System.out.println(answer == null ? "?" + id + " illegal argument" : answer.isEmpty() ? "=" + id : "=" + id + " " + answer);
            System.out.flush();
            if (w[1].equals("quit"))
            {
                return;
            }
        }
    }
}
