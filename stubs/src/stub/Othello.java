// Stand-in Othello rules for the stand-in game server and engines; not the real server's code.
package stub;

import java.util.ArrayList;
import java.util.List;

/**
 * An 8x8 board. Squares are named a1..h8 (column, row); black (1) moves first, white is 2. Every
 * step is a square or "--", a pass, which is legal only for a side with no legal move.
 */
public class Othello
{
    private final int[] cell = new int[64];
    /** The colour to move: 1 black, 2 white. */
    int toMove = 1;
    /** Steps played so far, passes included. */
    int steps = 0;

    public Othello()
    {
        cell[index("d4")] = 2;
        cell[index("e5")] = 2;
        cell[index("d5")] = 1;
        cell[index("e4")] = 1;
    }

    /** The index of a square name, or -1. */
    static int index(String s)
    {
        if (s == null || s.length() != 2)
        {
            return -1;
        }
        int c = s.charAt(0) - 'a';
        int r = s.charAt(1) - '1';
        return c >= 0 && c < 8 && r >= 0 && r < 8 ? r * 8 + c : -1;
    }

    public static String name(int i)
    {
        return "" + (char) ('a' + i % 8) + (char) ('1' + i / 8);
    }

    /** The number of discs that colour would flip on square i; with apply it also plays there. */
    private int flip(int colour, int i, boolean apply)
    {
        if (cell[i] != 0)
        {
            return 0;
        }
        int total = 0;
        for (int dr = -1; dr <= 1; dr++)
        {
            for (int dc = -1; dc <= 1; dc++)
            {
                int r = i / 8 + dr;
                int c = i % 8 + dc;
                int n = 0;
                while (r >= 0 && r < 8 && c >= 0 && c < 8 && cell[r * 8 + c] == 3 - colour)
                {
                    r += dr;
                    c += dc;
                    n++;
                }
                if (n > 0 && r >= 0 && r < 8 && c >= 0 && c < 8 && cell[r * 8 + c] == colour)
                {
                    total += n;
                    for (int k = 1; apply && k <= n; k++)
                    {
                        cell[i + k * (dr * 8 + dc)] = colour;
                    }
                }
            }
        }
        if (apply && total > 0)
        {
            cell[i] = colour;
        }
        return total;
    }

    List<Integer> legal(int colour)
    {
        List<Integer> moves = new ArrayList<>();
        for (int i = 0; i < 64; i++)
        {
            if (flip(colour, i, false) > 0)
            {
                moves.add(i);
            }
        }
        return moves;
    }

    boolean hasMove(int colour)
    {
        return !legal(colour).isEmpty();
    }

    /** Neither side can move (a full board included). */
    boolean over()
    {
        return !hasMove(1) && !hasMove(2);
    }

    int count(int colour)
    {
        int n = 0;
        for (int v : cell)
        {
            n += v == colour ? 1 : 0;
        }
        return n;
    }

    /** The legal square that flips the most discs for colour (the first such), or -1. */
    public int best(int colour)
    {
        int best = -1;
        int most = 0;
        for (int i = 0; i < 64; i++)
        {
            int n = flip(colour, i, false);
            if (n > most)
            {
                most = n;
                best = i;
            }
        }
        return best;
    }

    /** Plays a step for the side to move; false (and nothing changes) when it is not legal. */
    public boolean play(String step)
    {
        if ("--".equals(step))
        {
            if (hasMove(toMove))
            {
                return false;
            }
        }
        else
        {
            int i = index(step);
            if (i < 0 || flip(toMove, i, true) == 0)
            {
                return false;
            }
        }
        toMove = 3 - toMove;
        steps++;
        return true;
    }

    /** The board after the steps from the start position, or null when one is not legal. */
    static Othello replay(List<String> steps)
    {
        Othello b = new Othello();
        for (String s : steps)
        {
            if (!b.play(s))
            {
                return null;
            }
        }
        return b;
    }

    /** The steps are legal from the start and leave a game that is not over. */
    static boolean playable(List<String> steps)
    {
        Othello b = replay(steps);
        return b != null && !b.over();
    }

    /** Rows 8 down to 1; X black, O white. */
    String show()
    {
        StringBuilder sb = new StringBuilder("  a b c d e f g h");
        for (int r = 7; r >= 0; r--)
        {
            sb.append('\n').append(r + 1);
            for (int c = 0; c < 8; c++)
            {
                sb.append(' ').append(".XO".charAt(cell[r * 8 + c]));
            }
        }
        return sb.toString();
    }
}
