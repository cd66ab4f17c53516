/*
 * Supplies the fixed game name and version strings for this game.
 */
package oc;

public class GameInfo {

    public static String getGameName() {
        return "Othello";
    }

    public static String getGameVersion() {
        return "1.0.3";
    }
}
