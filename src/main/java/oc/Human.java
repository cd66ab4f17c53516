/*
 * Acts as a player whose moves come from an OC_Board. The constructor starts the board and blocks
 * until the board notifies it. askMove then sends a genmove request and polls with short receive
 * timeouts, turning the text reply into a Packet. Draw offers, aborts and undos become packets
 * only in the allowed setup; otherwise the board gets a 0 result for that command. Shared
 * BooleanHolder flags let the polling loops end when another thread changes them. askMove reads
 * isFinish after a receive timeout, so setisFinish is expected to have been called first.
 */
package oc;

import client.Message;
import client.Packet;
import client.Room_SettingFile;
import client.SettingFile;
import client.Warning;

import org.apache.commons.lang3.exception.ExceptionUtils;

class Human extends SearchConnect {
    private OC_Board board;
    private String color;
    private int playerNum;
    /**
     * Combined with isLocal, this decides whether a draw offer from the board is passed on.
     */
    private boolean oppoIsHuman;
    private boolean isLocal;
    private BooleanHolder isFinish = null;
    /**
     * Wait passed to each board.recv call; keeping it short lets the polling loops recheck their
     * stop flags often.
     */
    private final int TIMEOUT = 50;
    
    Human(Room_SettingFile.BoardOpenType type, SettingFile.STARTMODE startMode, Room_SettingFile.BoardDisconnectAutoRestart restart,
          OC_Room room, OC_Game game, boolean isLocal, boolean isCLI, boolean isPlay, boolean needCloseWeb  ) throws Warning {
        board = new OC_Board(type, startMode, restart, room, game, isCLI, isPlay, needCloseWeb);
        
        board.start();
        Message.printInfo(">> Wait for Board connecting");
        
        // Blocks until the board thread calls notify on the board object; any exception from wait
        // is ignored and construction continues.
        synchronized (board) {
            try {
                board.wait();
            }
            catch (Exception w) {}
        }
        
        Message.printInfo(">> Board connected");
        this.isLocal = isLocal;
        color = "unknown";
    }
    
    @Override
    protected Packet askMove() throws Warning {
        // Repeats the genmove request whenever the reply is a refused draw offer or abort, or
        // matches none of the known words.
        while (true) {
            board.send(String.format("genmove %s", color));
            String result = "";

            // keep polling the board until it answers with a non-empty line
            do {
                try {
                    result = board.recv(TIMEOUT);
                }
                catch (Warning w) {
                    // A timeout only rechecks the shared flag and keeps polling; any other warning
                    // is logged and ends the request with null.
                    switch (w.getType()) {
                        case WEBSERVER_RECV_TIMEOUT:
                            if (isFinish.getValue())
                                return null;
                            break;
                        default:
                            Message.printError(ExceptionUtils.getStackTrace(w));
                            return null;
                    }
                }
            } while (result.equals(""));
                
            Packet p = new Packet();
            // Replies are matched by substring in this order; for "move d3" the data becomes "d3".
            if (result.contains("move")) {
                p.setAction(OC_Action.Move);
                p.setData(result.split(" ")[1]);
                return p;
            }
            else if (result.contains("resign")) {
                p.setAction(OC_Action.Resign);
                return p;
            }
            else if (result.contains("drawOffer")) {
                // Draw offers are forwarded only against a remote human; otherwise the board gets
                // "drawOffer 0" and is asked again.
                if (oppoIsHuman && !isLocal) {
                    p.setAction(OC_Action.DrawOffer);
                    return p;
                }
                else
                    sendCommandResult("drawOffer", 0);
            }
            else if (result.contains("abort")) {
                // Aborts are allowed only in local games; otherwise the board gets "abort 0".
                if (isLocal) {
                    p.setAction(OC_Action.Abort);
                    return p;
                }
                else
                    sendCommandResult("abort", 0);
            }
        }
    }

    @Override
    protected void sendMove(String data, int step_time, int total_spent_time, int time, int oppoTime, boolean isLast) throws Warning {
        // Field 0 is the move and field 2 the mover's number: for "d3,x,2" with playerNum 1, time
        // is sent, while a move by player 1 sends oppoTime.
        String split_data[] = data.split(",");
        board.sendMove(split_data[0], step_time, total_spent_time, playerNum != Integer.parseInt(split_data[2]) ? time : oppoTime);
    }

    void sendGameResult(String result) throws Warning {
        board.sendResult(result);
    }
    
    void setPlayerName(String first_move_name, String second_move_name) {
        board.sendPlayerName(first_move_name, second_move_name);
    }
    
    Packet askDrawOffer(BooleanHolder semaphore) throws Warning {
        board.send("drawOffer");
        String result = "";
        
        // Keeps polling while the semaphore stays true; a false value on timeout returns null, and
        // the reply's second word becomes the data.
        do {
            try {
                result = board.recv(TIMEOUT);
            }
            catch (Warning w) {
                switch (w.getType()) {
                    case WEBSERVER_RECV_TIMEOUT:
                        if (!semaphore.getValue())
                            return null;
                        break;
                    default:
                        Message.printError(ExceptionUtils.getStackTrace(w));
                        return null;
                }
            }
        } while (result.equals(""));
        
        return new Packet(OC_Action.DrawOffer, result.split(" ")[1]);
    }

    Packet askUndo() throws Warning {
    	Packet p = new Packet();
        // Waits without a timeout; substring(5) drops the "undo " prefix, so "undo 3 4" gives data
        // "3,4". Outside local games the board gets "undo 0" and an empty packet is returned.
        String result = board.recv();
        if (result.contains("undo")) {
            if (isLocal) {
                p.setAction(OC_Action.Undo);
                p.setData(String.join(",", result.substring(5).split(" ")));
            }
            else
                sendCommandResult("undo", 0);
        }
        return p;
    }

    Packet listenDrawOfferStep(BooleanHolder semaphore) throws Warning {
        String result = "";
        do {
            try {
                result = board.recv(TIMEOUT);
            }
            catch (Warning w) {
                switch (w.getType()) {
                    case WEBSERVER_RECV_TIMEOUT:
                        if (!semaphore.getValue())
                            return null;
                        break;
                    default:
                        Message.printError(ExceptionUtils.getStackTrace(w));
                        return null;
                }
            }
        } while (result.equals(""));

        Packet p = new Packet();
        // The action is set only for move replies, yet the second word is stored as data for any
        // reply.
        if (result.contains("move")) 
            p.setAction(OC_Action.Move);
            
        p.setData(result.split(" ")[1]);
        return p;
    }
    
    void sendCommandResult(String type, int result) throws Warning {
        // Produces lines such as "abort 0".
        board.send(String.format("%s %d", type, result));
    }

    @Override
    protected void setGameInfo(SettingFile setting, String midboard, int myTime,
                               int[] player_times, Integer[] step_time, Integer[] total_spent_time) throws Warning{
        board.sendInitBoard(midboard, step_time, total_spent_time, player_times);
    }

    @Override
    protected void gameStart(int playerNum, boolean firstMove) throws Warning{
        this.playerNum = playerNum;
    }
    
    @Override
	protected String getInteractiveLog() {
		return "";
	}

    @Override
    protected void stopSearch() {
        // Sets the inherited finish flag and shuts the board's web server.
        finish = true;
        board.stopWebServer();
    }

    void restartBoard() throws Warning {
        board.restartBoard();
    }
    
    void setColor(int color) {
        // Values other than 1, 2 and 3 leave the colour unchanged.
        switch (color) {
            case 1:
                this.color = "black";
                break;
            case 2:
                this.color = "white";
                break;
            case 3:
                this.color = "unknown";
                break;
        }
    }
    
    void setOppoisHuman(boolean isHuman) {
        oppoIsHuman = isHuman;
    }
    
    void setisFinish(BooleanHolder isFinish) {
        this.isFinish = isFinish;
    }
    
    void resetBoard(OC_Board new_board) {
        // Unlike the constructor, this neither starts the new board nor waits for it; later calls
        // simply go to it.
        this.board = new_board;
    }
}
