/*
 * Sends this game's state to a web board served by the base class as text messages: the initial
 * position with per-move times, player names, single moves, reset and result. It serves open.html
 * in OPEN start mode and enter.html otherwise. When auto-restart is enabled, it reopens the board
 * through the game after an unexpected close.
 */
package oc;

import client.BoardWebSocketServer;
import client.Message;
import client.ProgramPath;
import client.Room_SettingFile;
import client.SettingFile;
import client.Warning;

import java.io.File;

class OC_Board extends BoardWebSocketServer
{
    private SettingFile.STARTMODE startMode;
    private Room_SettingFile.BoardDisconnectAutoRestart restart;
    private OC_Room room;
    private OC_Game game;
    
    OC_Board(Room_SettingFile.BoardOpenType type, SettingFile.STARTMODE startMode, Room_SettingFile.BoardDisconnectAutoRestart restart, OC_Room room, OC_Game game, boolean isCLI, boolean isPlay, boolean needCloseWeb) throws Warning
    {
        super(type, startMode, room, game, "OC", isCLI, isPlay, needCloseWeb);
        this.startMode = startMode;
        this.restart = restart;
        this.room = room;
        this.game = game;
    }
    
    /**
     * Reads data in the midboard layout: n, n moves, a timestamp count k, k timestamps, then one
     * trailing field at index 2+n+k. For example, "2,a1,b2,3,1000,4000,9000,X" is sent as
     * "2,a1,s0,t0,b2,s1,t1,times0,times1,X", where the s and t values come from step_time and
     * total_spent_time, which need at least n entries.
     */
    void sendInitBoard(String data, Integer step_time[], Integer total_spent_time[], int times[]) throws Warning
    {

        String temp[] = data.split(",");
        
        StringBuilder sb = new StringBuilder();
        
        int step_num = Integer.parseInt(temp[0]);
        int time_num = Integer.parseInt(temp[1 + step_num]);
        
        sb.append(step_num);
        
        for (int i = 0; i < step_num; ++i)
        {
            sb.append(',');
            sb.append(temp[1 + i]);
            sb.append(',');
            sb.append(step_time[i]);
            sb.append(',');
            sb.append(total_spent_time[i]);
        }
        
        sb.append(',');
        sb.append(times[0]);
        sb.append(',');
        sb.append(times[1]);
        sb.append(',');
        sb.append(temp[2 + step_num + time_num]);
        
        this.send(sb.toString());
    }
    
    /**
     * Same message as above, but the step count comes from the array length and no trailing field
     * is appended.
     */
    void sendInitBoard(String steps[], Integer step_time[], Integer total_spent_time[], int times[]) throws Warning
    {
        StringBuilder sb = new StringBuilder();
        
        int step_num = steps.length;
        
        sb.append(step_num);
        
        for (int i = 0; i < step_num; ++i)
        {
            sb.append(',');
            sb.append(steps[i]);
            sb.append(',');
            sb.append(step_time[i]);
            sb.append(',');
            sb.append(total_spent_time[i]);
        }
        
        sb.append(',');
        sb.append(times[0]);
        sb.append(',');
        sb.append(times[1]);
        
        this.send(sb.toString());
    }
    
    void sendPlayerName(String first_move_name, String second_move_name)
    {
        this.send(String.format("players %s %s", first_move_name, second_move_name));
    }
    
    /**
     * Sent as "move <step> <step_time> <total_spent_time> <time>", space-separated.
     */
    void sendMove(String step, int step_time, int total_spent_time, int time) throws Warning
    {
        StringBuilder sb = new StringBuilder();
        sb.append("move ");
        sb.append(step);
        sb.append(' ');
        sb.append(step_time);
        sb.append(' ');
        sb.append(total_spent_time);
        sb.append(' ');
        sb.append(time);
        this.send(sb.toString());
    }
    
    void restartBoard() throws Warning
    {
        this.send("reset_board");
    }
    
    void sendResult(String result) throws Warning
    {
        this.send(String.format("result %s", result));
    }
    
    @Override
    protected String getHtmlFileName()
    {
        if (startMode == SettingFile.STARTMODE.OPEN)
        {
            // Resolves to <program path>/WebServer/<game name>/open.html, using the platform
            // separator.
            return String.format("%s%sWebServer%s%s%sopen.html", ProgramPath.getProgramPath(), File.separator, File.separator, GameInfo.getGameName(), File.separator);
        }
        else
        {
            return String.format("%s%sWebServer%s%s%senter.html", ProgramPath.getProgramPath(), File.separator, File.separator, GameInfo.getGameName(), File.separator);
        }
    }
    
    @Override
    protected void boardCloseErrorListener()
    {
        // Only runs when auto-restart is YES. A failed reopen is logged to Message.errorStream and
        // not rethrown.
        if (this.restart == Room_SettingFile.BoardDisconnectAutoRestart.YES)
        {
            try
            {
                game.openBoard(true);
            }
            catch (Warning e)
            {
                Message.printError("Auto Restart ERROR");
                e.printStackTrace(Message.errorStream);
            }
        }
    }
}
