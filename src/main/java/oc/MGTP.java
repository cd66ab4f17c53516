/*
 * Starts an external search program as a child process and talks to it with a numbered line
 * protocol over its standard input and output. Each request is written as "<id> <command> [args]",
 * where id is the ordinal of the matching Command constant. send writes a line and clears the
 * reply slot; recv then blocks until the stdout reader thread fills that slot with a line that
 * starts with "=" (success) or "?" (failure) and carries the same id. Two reader threads, started
 * by the constructor, pass every stdout and stderr line to the room or the console and to the
 * inherited info buffers. The game callbacks run between construction and stopSearch, which sends
 * quit, kills a process that is still running and closes both readers.
 */
package oc;

import client.Message;
import client.Packet;
import client.SettingFile;
import client.Warning;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * Each instance owns one child process and its two reader threads for as long as the process
 * lives.
 */
class MGTP extends SearchConnect
{    
    private Process search;
    /**
     * Path of the executable. Its parent folder becomes the process working directory, and the
     * path also appears in error messages.
     */
    private String filePath;
    
    /**
     * Each constant's ordinal is the id sent with, and expected back for, that command, so
     * reordering or inserting constants changes every id on the wire. For example, move is 10,
     * genmove is 12 and time_left is 16, so a genmove request goes out as "12 genmove black".
     */
    private enum Command
    {
        /*
        version_independent_commands
         */
        protocol_version, name, version, known_command, list_commands, quit, boardsize, reset_board,
        num_repetition, num_moves_to_draw, move, flip, genmove, game_over, 
        /*
        oc_specific_commands
         */
        ready, time_setting, time_left, showboard,
    }
    
    
    /**
     * Besides reading stdout, this thread object is the monitor that guards reply, replyResult and
     * isAlive between the reader and recv.
     */
    private Thread readStdout = null;
    private Thread readStderr = null;
    
    private BufferedReader stdoutIS;
    private BufferedReader stderrIS;
    /**
     * Every line sent, plus every accepted reply prefixed with ">>", in order. getInteractiveLog
     * returns it.
     */
    private StringBuilder commandLogSB;
    
    /**
     * Stays "none" until setColor maps 1, 2 or 3 to a name. It is sent with genmove and with this
     * side's own time_left.
     */
    private String color;
    
    /**
     * Single reply slot. The stdout thread fills it, send clears it, and recv waits for it under
     * the readStdout monitor.
     */
    private String reply = "";
    /**
     * True for a "=" reply and false for a "?" reply. recv throws when it is false.
     */
    private boolean replyResult;
    /**
     * Cleared by the stdout thread when the process exits or its output ends, so a waiting recv
     * wakes up and throws instead of blocking forever.
     */
    private boolean isAlive = true;
    /**
     * Set by gameStart and compared in sendMove with the player number derived from each move.
     */
    private int playerNum;
    
    /**
     * When null, stdout, stderr and the exchange log go to the console through Message instead of
     * the room.
     */
    private OC_Room room;
    
    MGTP(String filePath, String arg, OC_Room room) throws Warning
    {
        this.filePath = filePath;
        color = "none";
        commandLogSB = new StringBuilder();
        this.room = room;
        try
        {
            List<String> commands = new ArrayList<>();
            commands.add(this.filePath);
            // An argument string made only of spaces adds nothing. Otherwise it is trimmed and
            // runs of spaces are collapsed before splitting, so " -t  5 " becomes the two
            // arguments "-t" and "5".
            if (!arg.matches(" *"))
            {
                String arg_modify = arg.trim().replaceAll(" +", " ");
                commands.addAll(Arrays.asList(arg_modify.split(" ")));
            }
            ProcessBuilder p = new ProcessBuilder(commands);
            // Runs the program from the folder that holds the executable, resolved to an absolute
            // path, so relative paths it opens resolve beside it.
            p.directory(Paths.get(filePath).toFile().getAbsoluteFile().getParentFile());
            Message.printInfo(">> Call Command: %s", String.join(" ", p.command()));
            this.search = p.start();
        }
        catch (IOException e)
        {
            Message.printError("ERROR: START SEARCH IN DCTP");
            Message.printError("FilePath: %s\n", this.filePath);
            Message.printError(ExceptionUtils.getStackTrace(e));
            // start threw, so search and both threads are still null here; stopSearch's null
            // checks then leave it setting only finish.
            this.stopSearch();
            throw new Warning(Warning.Type.SEARCH_CONNECT_ERROR, String.format("CONNECT TO SEARCH ERROR%s>>%s", System.getProperty("line.separator"), filePath));
        }
        
        this.readStdout = new Thread(() ->
        {
            this.stdoutIS = new BufferedReader(new InputStreamReader(this.search.getInputStream()));
            String temp = null;

            try
            {
                while (!this.finish && this.search.isAlive())
                {
                    // Polls ready() instead of blocking in readLine, so the loop can notice finish
                    // or process exit while no output is pending.
                    while (!this.finish && !this.stdoutIS.ready())
                    {
                        if (this.search.isAlive())
                        {
                            if (STDOUT_READ_DELAY != 0)
                            {
                                try
                                {
                                    Thread.sleep(STDOUT_READ_DELAY);
                                }
                                catch (InterruptedException e1)
                                {
                                    Message.printError(ExceptionUtils.getStackTrace(e1));
                                }
                            }
                            else
                            {
                                STDOUT_READ_DELAY = STDOUT_READ_DELAY_INC;
                            }
                        }
                        else
                        {
                            // The process ended with nothing left to read, so the reader marks it
                            // dead and wakes any recv that is waiting.
                            synchronized (this.readStdout)
                            {
                                this.isAlive = false;
                                this.readStdout.notify();
                            }
                            break;
                        }
                    }

                    // Leaves the outer loop when the inner one stopped because of process exit or
                    // finish rather than pending output.
                    if (this.isAlive == false || this.finish)
                    {
                        break;
                    }
                    temp = this.stdoutIS.readLine();

                    // End of stream
                    if (temp == null || this.finish)
                    {
                        break;
                    }
                    STDOUT_READ_DELAY = 0;
                    // The stderr thread also appends under this object's monitor, so room updates
                    // and buffer appends from the two streams do not interleave.
                    synchronized (this)
                    {
                        // The id must follow the marker directly. "=12 c3" stores reply "12 c3",
                        // but "= 12 c3" passes here with an empty first token and is then rejected
                        // by recv's id check.
                        if (temp.startsWith("=") && temp.substring(1).split(" ")[0].matches("^[0-9]*$"))
                        {
                            synchronized (this.readStdout)
                            {
                                this.reply = temp.substring(1);
                                this.replyResult = true;
                                this.readStdout.notify();
                            }
                        }
                        else if (temp.startsWith("?") && temp.substring(1).split(" ")[0].matches("^[0-9]*$"))
                        {
                            synchronized (this.readStdout)
                            {
                                this.reply = temp.substring(1);
                                this.replyResult = false;
                                this.readStdout.notify();
                            }
                        }
                        // Every stdout line, reply or not, is forwarded and appended to
                        // connect_Info.
                        if (room != null)
                        {
                            room.setConnectInfo(temp);
                        }
                        else
                        {
                            Message.printCLI(temp);
                        }
                        this.connect_Info.append(String.format("%s%s", temp, System.lineSeparator()));
                    }
                }
                // Also reached at end of stream or on finish, so recv never waits on a reader that
                // has stopped.
                synchronized (this.readStdout)
                {
                    this.isAlive = false;
                    this.readStdout.notify();
                }

                Message.printInfo("Close Search STDOUT Stream");
            }
            catch (IOException e1)
            {
                Message.printError("#ERROR DCTP READ STDIN STREAM");
                Message.printError(ExceptionUtils.getStackTrace(e1));
            }
        });
        this.readStdout.start();

        // Uses a blocking readLine, so it ends at end of stream, or on the first line read after
        // finish is set. It sleeps STDERR_READ_DELAY after each line when that is nonzero.
        this.readStderr = new Thread(() ->
        {
            this.stderrIS = new BufferedReader(new InputStreamReader(this.search.getErrorStream()));
            String temp = null;
            try
            {
                while (!this.finish && (temp = this.stderrIS.readLine()) != null)
                {
                    synchronized (this)
                    {
                        if (room != null)
                        {
                            room.setErrorInfo(temp);
                        }
                        else
                        {
                            Message.printErrCLI(temp);
                        }
                        this.error_Info.append(String.format("%s%s", temp, System.lineSeparator()));
                    }

                    if (STDERR_READ_DELAY != 0)
                    {
                        try
                        {
                            Thread.sleep(STDERR_READ_DELAY);
                        }
                        catch (InterruptedException e1)
                        {
                            Message.printError(ExceptionUtils.getStackTrace(e1));
                        }
                    }
                }
                Message.printInfo("Close Search STDERR Stream");
            }
            catch (IOException e1)
            {
                Message.printError("#ERROR DCTP READ ERROR STREAM");
                Message.printError(ExceptionUtils.getStackTrace(e1));
            }
        });
        this.readStderr.start();
    }

    @Override
    protected Packet askMove() throws Warning
    {
        // Records the current stdout and stderr line counts in their stamp lists, holding both
        // write locks, before this move's exchange starts.
        stdout_lock.writeLock().lock();
        stderr_lock.writeLock().lock();
        stdout_stamp.add(getConnectInfo().split("\r\n|\r|\n").length);
        stderr_stamp.add(getErrorInfo().split("\r\n|\r|\n").length);
        stdout_lock.writeLock().unlock();
        stderr_lock.writeLock().unlock();

        Packet p = new Packet();
        // The reply must be exactly two tokens. For example, "12 c3" becomes a Move packet with
        // data "c3", and "12 a0" becomes Resign. Any other token count throws SEARCH_FORMAT_ERROR.
        this.send(String.format("%d %s %s", Command.genmove.ordinal(), Command.genmove.name(), this.color));
        String result = recv(Command.genmove.ordinal());
        String result_array[] = result.split(" ");
        
        if (result_array.length == 2)
        {
            // "a0" is the move string the search uses to resign.
            if (result_array[1].equals("a0"))
            {
                p.setAction(OC_Action.Resign);
            }
            else
            {
                p.setAction(OC_Action.Move);
                p.setData(result_array[1]);
            }
        }
        else
        {
            throw new Warning(Warning.Type.SEARCH_FORMAT_ERROR, String.format("THE LENGTH OF RECV DATA IS ILLEGAL%n%s", result));
        }

        return p;
    }
    
    @Override
    protected void sendMove(String data, int step_time, int total_spent_time, int time, int oppoTime, boolean isLast) throws Warning
    {
        // data is comma-separated: field 0 holds the move, field 1 a step index whose parity picks
        // the opponent's color, and field 2 a player number that is flipped (1 becomes 2, anything
        // else becomes 1).
        String data_array[] = data.split(",");
        int player = Integer.parseInt(data_array[2]) == 1 ? 2 : 1;//玩家是相对于开发者程序的
        // When the move belongs to this side's number, the output line counts are stamped, as
        // askMove does, before the exchange.
        if (player == this.playerNum)
        {
            stdout_lock.writeLock().lock();
            stderr_lock.writeLock().lock();
            stdout_stamp.add(getConnectInfo().split("\r\n|\r|\n").length);
            stderr_stamp.add(getErrorInfo().split("\r\n|\r|\n").length);
            stdout_lock.writeLock().unlock();
            stderr_lock.writeLock().unlock();
        }
        // Only the first two characters of the move field are sent, so "b2" goes out as "10 move
        // b2".
        this.send(String.format("%d %s %c%c", Command.move.ordinal(), Command.move.name(), data_array[0].charAt(0), data_array[0].charAt(1)));
        this.recv(Command.move.ordinal());
        if (player == this.playerNum)
        {
            // Own move: reports this side's time under its own color. Opponent's move: an even
            // step index reports white and an odd one black. For example, "b2,3,1" with playerNum
            // 1 sends "16 time_left black <oppoTime>".
            this.send(String.format("%d %s %s %d", Command.time_left.ordinal(), Command.time_left.name(), this.color, time));
        }
        else
        {
            this.send(String.format("%d %s %s %d", Command.time_left.ordinal(), Command.time_left.name(), (Integer.parseInt(data_array[1]) % 2) == 0 ? "white" : "black", oppoTime));
        }
        this.recv(Command.time_left.ordinal());
    }
    
    @Override
    protected void setGameInfo(SettingFile setting, String midboard, int myTime, int player_times[], Integer step_time[], Integer total_spent_time[]) throws Warning
    {
        // Order matters: reset_board, then time_setting in milliseconds (timeLimit 30 becomes
        // 30000), then ready, then the replayed moves. Each step waits for its reply before the
        // next is sent.
        this.send(String.format("%d %s", Command.reset_board.ordinal(), Command.reset_board.name()));
        this.recv(Command.reset_board.ordinal());
        
        this.send(String.format("%d %s %d", Command.time_setting.ordinal(), Command.time_setting.name(), (((OC_SettingFile) setting).timeLimit * 1000)));
        this.recv(Command.time_setting.ordinal());
        
        this.send(String.format("%d %s", Command.ready.ordinal(), Command.ready.name()));
        this.recv(Command.ready.ordinal());
        //set board
        String temp[] = midboard.split(",");
        int stepNum = Integer.parseInt(temp[0]);
        int record_color = 1;
        int white_time = ((OC_SettingFile) setting).timeLimit * 1000;
        int black_time = ((OC_SettingFile) setting).timeLimit * 1000;
        for (int i = 0; i < stepNum; ++i)
        {
            this.send(String.format("%d %s %c%c", Command.move.ordinal(), Command.move.name(), temp[1 + i].charAt(0), temp[1 + i].charAt(1)));
            this.recv(Command.move.ordinal());
            //set time;
            if (record_color == 1)
            {
                black_time -= (int) (Long.parseLong(temp[1 + (stepNum + 1) + (i + 1)]) - Long.parseLong(temp[1 + (stepNum + 1) + i]));
                this.send(String.format("%d %s black %d", Command.time_left.ordinal(), Command.time_left.name(), black_time));
                this.recv(Command.time_left.ordinal());
                record_color = 2;
            }
            else if (record_color == 2)
            {
                white_time -= (int) (Long.parseLong(temp[1 + (stepNum + 1) + (i + 1)]) - Long.parseLong(temp[1 + (stepNum + 1) + i]));
                this.send(String.format("%d %s white %d", Command.time_left.ordinal(), Command.time_left.name(), white_time));
                this.recv(Command.time_left.ordinal());
                record_color = 1;
            }
        }
    }
    
    @Override
    protected void gameStart(int playerNum, boolean firstMove) throws Warning
    {
        this.playerNum = playerNum;
        // When this side does not move first, its first exchange is the opponent's move, so the
        // stamps are recorded here; otherwise askMove records them.
        if (!firstMove)
        {
            stdout_lock.writeLock().lock();
            stderr_lock.writeLock().lock();
            stdout_stamp.add(getConnectInfo().split("\r\n|\r|\n").length);
            stderr_stamp.add(getErrorInfo().split("\r\n|\r|\n").length);
            stdout_lock.writeLock().unlock();
            stderr_lock.writeLock().unlock();
        }
    }
    
    @Override
    protected void stopSearch()
    {
        // Set first so both reader loops stop at their next check.
        this.finish = true;

        if (this.search != null && this.search.isAlive())
        {
            try
            {
                // A failing quit is ignored; the forced kill below still runs if the process stays
                // alive.
                this.send(String.format("%d %s", Command.quit.ordinal(), Command.quit.name()));
            }
            catch (Warning w)
            {
            }
        }

        if (this.search != null && this.search.isAlive())
        {
            try
            {
                // Kills the process and waits for it to exit; an interrupt during the wait is
                // ignored.
                this.search.destroyForcibly().waitFor();
            }
            catch (InterruptedException ex)
            {
            }
        }

        if (this.readStdout != null && this.readStdout.isAlive())
        {
            // The interrupt cuts short a poll sleep, and closing the reader ends its stream.
            this.readStdout.interrupt();
            try
            {
                this.stdoutIS.close();
            }
            catch (IOException e)
            {
                Message.printError(ExceptionUtils.getStackTrace(e));
            }
        }

        if (this.readStderr != null && this.readStderr.isAlive())
        {
            this.readStderr.interrupt();
            try
            {
                this.stderrIS.close();
            }
            catch (IOException e)
            {
                Message.printError(ExceptionUtils.getStackTrace(e));
            }
        }
    }
    
    private void send(String data) throws Warning
    {
        Message.printInfo("MGTP Send: %s", data);
        this.commandLogSB.append(String.format("%s%n", data));
        if (room != null)
        {
            room.setConnectInfo(String.format("[Client Send: %s]", data));
            room.setInteractiveLog(String.format("%s%n", data));
        }
        else
        {
            Message.printCLI(String.format("[Client Send: %s]", data));
        }
        // Cleared before writing, so the wait loop in recv sees only the answer to this request
        // and not the previous one.
        this.reply = "";
        try
        {
            // A new writer wraps the process stdin on every call and is flushed at once. The line
            // ends with the platform separator.
            BufferedWriter BW = new BufferedWriter(new OutputStreamWriter(this.search.getOutputStream()));
            BW.write(data);
            BW.write(System.getProperty("line.separator"));
            BW.flush();
        }
        catch (IOException e)
        {
            Message.printError("#ERROR STDOUT SEND DATA TO SEARCH");
            Message.printError("FilePath: %s\n", this.filePath);
            Message.printError(ExceptionUtils.getStackTrace(e));
            this.stopSearch();

            throw new Warning(Warning.Type.SEARCH_SEND_ERROR, "STDOUT SEND DATA TO SEARCH ERROR");
        }
    }
    
    private String recv(int ID) throws Warning
    {
        try
        {
            // The loop re-checks after each wake-up and ends when a reply is present or the reader
            // has marked the process dead.
            synchronized (this.readStdout)
            {
                while (this.reply.length() <= 0 && this.isAlive)
                {
                    this.readStdout.wait();
                }
            }
        }
        catch (InterruptedException e)
        {
            Message.printError("#ERROR STDIN RECV DATA FROM SEARCH");
            Message.printError("FilePath: %s\n", this.filePath);
            Message.printError(ExceptionUtils.getStackTrace(e));
            this.stopSearch();

            throw new Warning(Warning.Type.SEARCH_RECV_ERROR, "STDIN RECV DATA FROM SEARCH ERROR");
        }
        Message.printInfo("MGTP Recv: %s", this.reply);
        this.commandLogSB.append(String.format(">>%s%n", this.reply));
        if (room != null)
        {
            room.setConnectInfo(String.format("[Client Recv: %s]", this.reply));
            room.setInteractiveLog(String.format(">>%s%n", this.reply));
        }
        else
        {
            Message.printCLI(String.format("[Client Recv: %s]", this.reply));
        }
        // Checks run in this order: a dead process gives SEARCH_NO_RESPONSE, a missing or
        // different id gives SEARCH_FORMAT_ERROR, and a "?" reply gives SEARCH_RECV_ERROR. Each
        // check stops the search first. For example, while expecting 10, "?10 illegal" fails the
        // last check and "12 c3" fails the id check.
        if (this.isAlive == false)
        {
            Message.printError("#ERROR SEARCH CLOSE");
            Message.printError("FilePath: %s\n", this.filePath);
            this.stopSearch();

            throw new Warning(Warning.Type.SEARCH_NO_RESPONSE, "SEARCH CLOSE ERROR");
        }

        if (!this.reply.split(" ")[0].matches("[0-9]+") || Integer.parseInt(this.reply.split(" ")[0]) != ID)
        {
            Message.printError("#ERROR RECV ACTION ID NOT EQUAL");
            Message.printError("RECV: %s\n", this.reply);
            this.stopSearch();

            throw new Warning(Warning.Type.SEARCH_FORMAT_ERROR, String.format("RECV ACTION ID NOT EQUAL%s>>%s", System.getProperty("line.separator"), this.reply));
        }
        if (this.replyResult == false)
        {
            Message.printError("#ERROR RECV ERROR MESSAGE");
            Message.printError("RECV: %s\n", this.reply);
            this.stopSearch();

            throw new Warning(Warning.Type.SEARCH_RECV_ERROR, String.format("RECV ERROR MESSAGE%s>>%s", System.getProperty("line.separator"), this.reply));
        }

        return this.reply;
    }
    
    /**
     * Values other than 1, 2 or 3 leave the previous color unchanged.
     */
    void setColor(int color)
    {
        if (color == 1)
        {
            this.color = "black";
        }
        else if (color == 2)
        {
            this.color = "white";
        }
        else if (color == 3)
        {
            this.color = "unknown";
        }
    }
    
    String getSearchName() throws Warning
    {
        this.send(String.format("%d %s", Command.name.ordinal(), Command.name.name()));
        // Returns only the token after the id, so the reply "1 Engine" yields "Engine", and a name
        // containing spaces is cut at its first word.
        return this.recv(Command.name.ordinal()).split(" ")[1];
    }
    
    String getSearchVersion() throws Warning
    {
        this.send(String.format("%d %s", Command.version.ordinal(), Command.version.name()));
        return this.recv(Command.version.ordinal()).split(" ")[1];
    }

    @Override
    protected String getInteractiveLog()
    {
        return this.commandLogSB.toString();
    }
}
