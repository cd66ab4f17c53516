package client;

import java.io.PrintStream;

/**
 * Where the client's text goes. Info lines go to infoStream (the start points it at a log file),
 * errors to errorStream, and the CLI calls to the terminal. A call with no arguments prints its
 * text as it is, so a '%' in engine output or a stack trace is safe.
 */
public class Message
{
    public static PrintStream infoStream = System.out;
    public static PrintStream errorStream = System.err;

    private static String format(String format, Object... args)
    {
        return args.length == 0 ? format : String.format(format, args);
    }

    public static void printInfo(String format, Object... args)
    {
        infoStream.println(format(format, args));
    }

    public static void printError(String format, Object... args)
    {
        errorStream.println(format(format, args));
    }

    public static void printCLI(String format, Object... args)
    {
        System.out.println(format(format, args));
    }

    /**
     * Like printCLI, with no newline.
     */
    public static void printxCLI(String format, Object... args)
    {
        System.out.print(format(format, args));
        System.out.flush();
    }

    public static void printErrCLI(String format, Object... args)
    {
        System.err.println(format(format, args));
    }
}
