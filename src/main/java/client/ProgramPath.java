package client;

import java.io.File;

/**
 * The program's folder: the one it is started from. Settings, records and the board page are
 * found under it.
 */
public class ProgramPath
{
    public static String getProgramPath()
    {
        return new File(System.getProperty("user.dir")).getAbsolutePath();
    }

    /**
     * A relative path is taken from the program's folder; an absolute one is kept.
     */
    public static String changePathToAbsolute(String path)
    {
        File file = new File(path);
        return file.isAbsolute() ? path : new File(getProgramPath(), path).getAbsolutePath();
    }
}
