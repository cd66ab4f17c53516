// Stand-in ReadFile engine for trying and testing the client; not a real engine.
package stub;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Usage: java -cp target/classes stub.ReadFileEngine [--malformed]
 * <p>
 * Replays the steps of board.txt in the working directory and writes move.txt: "0", the square
 * that flips the most discs twice, "0"; "--" twice when the side to move has no legal move. With
 * --malformed it writes a move.txt whose first line is not a number.
 */
public class ReadFileEngine
{
    public static void main(String[] args) throws IOException
    {
        Path move = Path.of("move.txt");
        if (Arrays.asList(args).contains("--malformed"))
        {
            Files.writeString(move, "malformed\n");
            return;
        }
        Matcher m = Pattern.compile("(\\d+)\\.\\s+([a-h][1-8]|--)").matcher(Files.readString(Path.of("board.txt")));
        List<String> steps = new ArrayList<>();
        while (m.find())
        {
            steps.add(m.group(2));
        }
        Othello board = Othello.replay(steps);
        if (board == null)
        {
            System.err.println("board.txt: the steps are not legal: " + steps);
            System.exit(1);
        }
        int colour = board.toMove;
        System.err.println("thinking for " + (colour == 1 ? "black" : "white") + ": " + board.legal(colour).size() + " legal moves");
        int best = board.best(colour);
        String step = best < 0 ? "--" : Othello.name(best);
        Files.writeString(move, "0\n" + step + "\n" + step + "\n0\n");
    }
}
