/*
 * Runs one client's side of a two-player board game series. analysisAction takes each packet from
 * the server, keeps the move history and both clocks, forwards them to the move source in connect
 * and to an optional display board, and answers with moves or acknowledgements. startSearch
 * chooses the move source from the connect mode, and startBoard opens the display board or reopens
 * it partway through a game. Move requests run on new threads so the packet handler can return;
 * steps, step_time, total_spent_time and TakeTime are shared with those threads and with
 * startBoard, and are guarded by lock. Results are counted per series, and writeBoard stores each
 * game plus a running Game_xWyDzL.info summary under a Board folder.
 */
package oc;

import client.BoardWebSocketServer;
import client.Contest;
import client.Game;
import client.GetRoomList;
import client.Message;
import client.Packet;
import client.ProgramPath;
import client.Room;
import client.RoomList;
import client.Room_SettingFile;
import client.Server;
import client.SettingFile;
import client.Warning;

import oc.OC_SettingFile.CHANGEFIRSTMOVE;
import oc.OC_SettingFile.CONNECTMODE;
import oc.OC_SettingFile.FIRSTMOVE;
import oc.OC_SettingFile.MIDBOARD;

import java.awt.Dialog;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

public class OC_Game extends Game {
	
	/**
	 * Move source created by startSearch; the packet branches send game info, moves and results
	 * through it and read its stamps and logs for the records.
	 */
	private SearchConnect connect = null;
	/**
	 * Move number from the last Move or Open packet; it indexes step_time and total_spent_time and
	 * decides when the colour is fixed.
	 */
	private int Turn;
	/**
	 * Remaining milliseconds after the initial history, player 1 at index 0 and player 2 at index
	 * 1, computed in the InitialBoard branch.
	 */
	private int[] TakeTime = new int[2];
	/**
	 * Stays -1 until a GameStart packet arrives; startBoard checks for -1 before it sends player
	 * names.
	 */
	private int PlayerNum = -1;
	private String opponentName;
	private boolean opponentisHuman;
	/**
	 * Own and opponent remaining milliseconds, seeded from TakeTime at GameStart and reduced by
	 * each move's elapsed time.
	 */
	private int Time, OppoTime;
	/**
	 * Milliseconds the last askMove took locally, used to compute the errorTime shown in the room.
	 */
	private long searchTime = 0;
	
	/**
	 * Win, Draw and Lose count the current series and are reset at GameFinish.
	 */
	private int Win = 0;
	private int Draw = 0;
	private int Lose = 0;
	/**
	 * Counts consecutive aborted games, since any other result sets it back to 0; writeBoard puts
	 * it in the record file name.
	 */
	private int Abort = 0;
	/**
	 * Win, draw and lose counts saved at GameFinish just before the reset, so getFinishInfo can
	 * still report them.
	 */
	private int[] LastResult;
	
	/**
	 * Set once per series by the first GameStart and cleared at GameFinish.
	 */
	private String BoardRecordDirName = null;
	/**
	 * GameResult holds the result text built in the GameResult branch and is written later by
	 * GetBoardEndingRecord; InitialBoard holds the raw history packet.
	 */
	private String GameResult, InitialBoard;
	/**
	 * True from InitialBoard until the first move packet after a mid board has been recorded.
	 */
	private boolean MidBoardFirstStep = false;
	/**
	 * Set by every game result, so the next InitialBoard clears debug text, restarts the board and
	 * reopens the search.
	 */
	private boolean needToCleanDebugInfo = false;
	
	private Thread DOReadStepThread;
	/**
	 * Shared flags passed to the draw-offer listener threads; clearing a flag makes a late answer
	 * from that thread get dropped instead of sent.
	 */
	private BooleanHolder DOReadStepRunning = new BooleanHolder();
	private Thread DOReadResponseThread;
	private BooleanHolder DOReadResponseRunning = new BooleanHolder();
	
	/**
	 * Last move request, kept so startBoard can run it again after it reopens a board for a human
	 * player.
	 */
	private Runnable AskMoveRunnable;
	/**
	 * Stdout and stderr stamps read at GameResult, before the search is stopped, and written by
	 * GetBoardEndingRecord.
	 */
	private String stdout_stamp = null;
	private String stderr_stamp = null;
	
	/**
	 * One entry per turn, initial history included: the move text, its elapsed milliseconds and
	 * the mover's total time spent.
	 */
	private ArrayList<String> steps;
	private ArrayList<Integer> step_time;
	private ArrayList<Integer> total_spent_time;
	private String Search_Name = "";
	private String Search_Version = "";
	/**
	 * Guards the step lists and clock array, which the packet thread, the move threads and
	 * startBoard all touch.
	 */
	private Lock lock = new ReentrantLock();
	
	/**
	 * Converts the setting's time limit from seconds to the millisecond values the timestamps use.
	 */
	private static final long SECTOMILLISEC = 1000;
	
	/**
	 * Hands every argument to Game; connect stays null until startSearch assigns it.
	 */
	public OC_Game(Server server,OC_SettingFile setting, OC_Room room, Room_SettingFile roomSetting, boolean isCLI, boolean isPlay, Integer specific_roomID) {
		super(server,setting,room,roomSetting,isCLI,isPlay,specific_roomID);
	}

	@Override
	protected void analysisAction(Packet p) throws Warning {
		// Packet data is comma separated, and each action below reads its own field layout.
		String[] temp = p.getData().split(",");
		
		// Any incoming packet clears the draw-offer response flag, so an answer the human gives
		// after this point is not sent.
		DOReadResponseRunning.setFalse();
		
		switch(p.getAction()) {
		case OC_Action.InitialBoard:
			// The data is: step count, the steps, timestamp count, the timestamps, for example
			// "2,a,b,3,1000,4000,6000".
			InitialBoard = p.getData();
			// Only after a previous game has ended: the old debug text and board are cleared, and
			// a non-human move source is reopened because GameResult stopped it.
			if(needToCleanDebugInfo) {
				if(!isCLI){
					room.cleanDebugText();
				}
				if(((OC_SettingFile)Setting).connectMode == CONNECTMODE.HUMAN)
					((Human)connect).restartBoard();
				else if( board != null )
					((OC_Board)board).restartBoard();
				if(!(connect instanceof Human))
					startSearch();
			}
			// Rounds holds the last finished round, so Rounds+1 is the game about to start.
			processRecord = new OC_ProcessRecord(Rounds+1, InitialBoard, Setting);

			MidBoardFirstStep = ((OC_SettingFile)Setting).midBoard == MIDBOARD.YES;
			
			// Fresh lists replace the previous game's, under the lock because startBoard and the
			// move threads read them.
			lock.lock();
			steps = new ArrayList<String>();
			step_time = new ArrayList<Integer>();
			total_spent_time = new ArrayList<Integer>();
			lock.unlock();
			
			TakeTime = new int[2];
			// The history is parsed for both players, whatever the previous game's player number.
				lock.lock();
				// Example with a 60 second limit and "2,a,b,3,1000,4000,6000": init_step_len is 2,
				// init_time_len is temp[3]=3 and pre_time is 1000; i=1 charges 3000 ms to player 1
				// (57000 left), and i=2 charges 2000 ms to player 2 (58000 left).
				int init_step_len = Integer.parseInt(temp[0]);
				for(int i = 0; i < init_step_len; i++){
					steps.add(temp[1+i]);
				}
				int init_time_len = Integer.parseInt(temp[0 + init_step_len + 1]);
				// Both clocks start at the full limit before the history is subtracted.
				TakeTime[0] = (int)(((OC_SettingFile)Setting).timeLimit*SECTOMILLISEC);
				TakeTime[1] = (int)(((OC_SettingFile)Setting).timeLimit*SECTOMILLISEC);
				
				
				long pre_time = Long.parseLong(temp[2 + init_step_len]);

				// Starts at 1 because the first timestamp only marks the start; (i-1)%2 alternates
				// the charge between players, starting with player 1.
				for(int i = 1; i < init_time_len; i++){
					long now_time = Long.parseLong(temp[2 + init_step_len + i]);
					TakeTime[(i-1)%2] -= (int)(now_time - pre_time);
					step_time.add((int)(now_time - pre_time));
					total_spent_time.add((int)(((OC_SettingFile)Setting).timeLimit*SECTOMILLISEC) - TakeTime[(i-1)%2]);
					pre_time = now_time;
				}
				
				lock.unlock();
				
			if( board != null ) {
				lock.lock();
				((OC_Board)board).sendInitBoard(p.getData(), step_time.toArray(new Integer[0]), total_spent_time.toArray(new Integer[0]), TakeTime);
				lock.unlock();
			}
			
			// Acknowledges the initial board so the server can go on.
			SendData(new Packet(OC_Action.InitialBoard, "1"));
			break;
		case OC_Action.GameStart:
			this.isFinishAGame = false;
			// temp[0] and temp[1] are player 1's name and human flag, temp[2] and temp[3] player
			// 2's, and temp[4] this client's player number.
			PlayerNum = Integer.parseInt(temp[4]);
			opponentName = PlayerNum == 1 ? temp[2] : temp[0];
			opponentisHuman = PlayerNum == 1 ? temp[3].equals("1") : temp[1].equals("1");
			if(((OC_SettingFile)Setting).connectMode != CONNECTMODE.HUMAN){
				if( board != null ) {
					((OC_Board)board).sendPlayerName(temp[0], temp[2]); 
				}
				
			}
			if(connect instanceof Human){
				((Human)connect).setOppoisHuman(opponentisHuman);
				((Human)connect).setisFinish(new BooleanHolder(false));
				((Human)connect).setPlayerName(temp[0], temp[2]);
			}
			if(connect instanceof ReadFile)
				((ReadFile)connect).setPlayerName(temp[0], temp[2]);
			lock.lock();
			// The move source gets this player's remaining time, TakeTime[0] for player 1 and
			// TakeTime[1] for player 2, together with the full clock and step history.
			connect.setGameInfo(Setting, InitialBoard, (PlayerNum == 1) ? TakeTime[0] : TakeTime[1],TakeTime,step_time.toArray(new Integer[0]),total_spent_time.toArray(new Integer[0]));
			lock.unlock();
			// One record directory serves a whole series of rounds. GameFinish clears the name so the
			// next series gets a new one.
			if(BoardRecordDirName == null ) {
				// The directory is <program>/Board/<game
				// name>/<account>_vs_<opponent>_<timestamp>; parent folders are created first, one
				// level at a time.
				DateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
				Date date = new Date();
				File directory_board = new File(String.format("%s%sBoard", ProgramPath.getProgramPath(),File.separator));
				if(!directory_board.exists())
					directory_board.mkdir();
				File directory_oc   = new File(String.format("%s%s%s",directory_board.getAbsolutePath(),File.separator, GameInfo.getGameName()));
				if(!directory_oc.exists())
					directory_oc.mkdir();
				String recordDirName = String.format("%s%sBoard%s%s%s%s_vs_%s_%s", ProgramPath.getProgramPath(), File.separator, File.separator, GameInfo.getGameName(), File.separator, Setting.account, opponentName, dateFormat.format(date));
				File BoardRecordDir = new File(recordDirName);
				// The account and opponent name are part of the path, so a name that resolves
				// outside the game's folder, for example through ".." segments, stops the game
				// with a Warning.
				if(!isWithin(directory_oc, BoardRecordDir)) {
					Message.printError("#BoardDirName:%s", recordDirName);
					throw new Warning(Warning.Type.BOARD_FORMAT_ERROR, "BOARD RECORD DIRECTORY OUTSIDE BOARD FOLDER");
				}
				BoardRecordDirName = recordDirName;
				if(!BoardRecordDir.exists())
					BoardRecordDir.mkdir();
				((OC_ProcessRecord)processRecord).setDir(BoardRecordDirName);
			}
			((OC_ProcessRecord)processRecord).setPlayerName(temp[0],temp[2]);
			((OC_ProcessRecord)processRecord).writeTempFile(connect.getStdoutStamps(), connect.getStderrStamps(), connect.getConnectInfo(),connect.getErrorInfo());
			
			// Player 1 plays black (1) and player 2 white (2), so a player who moves first after a
			// mid board already asks with its own colour.
			int initial_board_color = PlayerNum;
			Message.printInfo("PlayerNum: %d",PlayerNum);
			Message.printInfo("initial_board_color: %d",initial_board_color);
			// Player 1's room colour is set here; for player 2 it is set only when the first new
			// move arrives.
			if(PlayerNum!=2 && !isCLI) {
				((OC_Room)room).setPlayerColor(initial_board_color);
			}
			
			// ReadFile is not coloured here; it receives the player number in the Move branch.
			if(connect instanceof Ponder)
				((Ponder)connect).setColor(initial_board_color);
			else if(connect instanceof MGTP)
				((MGTP)connect).setColor(initial_board_color);
			else if(connect instanceof Human)
				((Human)connect).setColor(initial_board_color);
			
			// On the first game of a mid-board series in OPEN start mode the firstMove setting is
			// rewritten from the player number, for example player 2 gets FIRSTMOVE.NO.
			if(((OC_SettingFile)Setting).midBoard == MIDBOARD.YES 
					&& (Rounds + 1) == 1 
					&& Setting.startMode == SettingFile.STARTMODE.OPEN){
				if(PlayerNum == 1){
					((OC_SettingFile)Setting).firstMove = FIRSTMOVE.YES;
				}
				else{
					((OC_SettingFile)Setting).firstMove = FIRSTMOVE.NO;
				}
			}
			if(!isCLI) {
				((OC_Room)room).setRoomInfo(Setting, opponentName, opponentisHuman);
				if(((OC_SettingFile)Setting).connectMode == CONNECTMODE.HUMAN){
		        	((OC_Room)room).changeTitle("Human");
		        }else{
			        ((OC_Room)room).changeTitle(((OC_SettingFile)Setting).searchPath);
		        }
			}
			
			// Player 1 owns TakeTime[0] and player 2 owns TakeTime[1]; Time and OppoTime are
			// swapped views of the same array.
			if(PlayerNum == 1){
				Time = TakeTime[0];
				OppoTime = TakeTime[1];
			}
			else{
				Time = TakeTime[1];
				OppoTime = TakeTime[0];
			}
			
			if(!isCLI)
				((OC_Room)room).setGameInfo(Time, OppoTime, 0, Win, Draw, Lose);
			// Player 1 moves when the history has an even number of steps and player 2 when it is
			// odd, for example 3 initial steps with PlayerNum 2 gives true.
			final boolean first_move = (PlayerNum == 1 && steps.size()%2 == 0) || (PlayerNum == 2 && steps.size()%2 == 1);
			connect.gameStart(PlayerNum,first_move);
			if(first_move){
				Message.printInfo("Waiting for Player %d",PlayerNum);
				// The clock starts before the thread does, so searchTime includes thread startup
				// as well as the search.
				final long startSearchTime = System.currentTimeMillis();
				// askMove blocks until a move is ready, so it runs on its own thread and the
				// handler goes back to reading packets.
				AskMoveRunnable = new Runnable(){
					public void run(){
						try {
							final Packet temp = connect.askMove();
							searchTime = System.currentTimeMillis() - startSearchTime;
							
							SendData(temp);
							if(connect instanceof Human){
								// DrawOffer is a draw offer from the human. A listener waits for
								// the next step meanwhile and sends it only while its flag is
								// still set.
								if(temp != null && temp.getAction() == OC_Action.DrawOffer){
									DOReadStepRunning.setTrue();
									DOReadStepThread = new Thread(new Runnable(){
										public void run(){
											try{
												Packet p = ((Human)connect).listenDrawOfferStep(DOReadStepRunning);
												if(p!=null&&DOReadStepRunning.getValue())
													SendData(p);
											}catch(Warning e){
												Message.printError(ExceptionUtils.getStackTrace(e));
											}
										}
									});
									DOReadStepThread.start();
								}
							}
						}
						catch(Warning w) {
							Message.printError(w.toString());
						}
						
					}
				};
				
				new Thread(AskMoveRunnable).start();
			}
			break;
		case OC_Action.Move:
		case OC_Action.Open:
			// temp[0] is the move, temp[1] the turn, temp[2] the next player, temp[3] and temp[4]
			// the previous and current timestamps, and temp[5] is 1 on the last move.
			Turn = Integer.parseInt(temp[1]);
			int nextPlayer = Integer.parseInt(temp[2]);
			long lastTimeStamp = Long.parseLong(temp[3]);
			long thisTimeStamp = Long.parseLong(temp[4]);
			final boolean isLast = Integer.parseInt(temp[5]) == 1;
			
			lock.lock();
			steps.add(temp[0]);
			// Elapsed time is the difference of the two server timestamps, for example 13500 -
			// 10000 = 3500 ms.
			step_time.add((int)(thisTimeStamp-lastTimeStamp));
			
			// If the next player is someone else, this client just moved, so its own clock is
			// charged and the room shows the opponent's turn unless the game is over.
			if(nextPlayer != PlayerNum){
				Time -= (thisTimeStamp-lastTimeStamp);
				if( !isLast && !isCLI )
					((OC_Room)room).setWhichTurn(2);
				total_spent_time.add((int)(((OC_SettingFile)Setting).timeLimit*SECTOMILLISEC) - Time);
				// Half the gap between server time and local search time, for example 3500 ms
				// elapsed with a 3100 ms search gives 200.
				int errorTime = (int)(thisTimeStamp-lastTimeStamp - searchTime) / 2;
				if(!isCLI)
					((OC_Room)room).setGameInfo(Time, OppoTime, errorTime, Win, Draw, Lose);
			}
			else{
				// The opponent moved, so only the opponent's clock is charged and the room shows
				// this player's turn.
				OppoTime -= (thisTimeStamp-lastTimeStamp);
				
				total_spent_time.add((int)(((OC_SettingFile)Setting).timeLimit*SECTOMILLISEC) - OppoTime);
				if(!isLast && !isCLI)
					((OC_Room)room).setWhichTurn(1);
			}
			lock.unlock();
			
			// The colour is fixed on the first move after the initial steps (turn counts them):
			// player 1 gets colour 1 and player 2 gets colour 2. ReadFile receives the player
			// number itself.
			if(Turn == Integer.parseInt(InitialBoard.split(",")[0]) + 1){
				// On the first move after the initial history, the room, the move source and the
				// record get their fixed colour.
				if(!isCLI)
					((OC_Room)room).setPlayerColor((PlayerNum == 1)? 1 : 2);
				if(connect instanceof ReadFile)
					((ReadFile)connect).setColor(PlayerNum);
				else if(connect instanceof MGTP)
					((MGTP)connect).setColor((PlayerNum == 1)? 1 : 2);
				else if(connect instanceof Human)
					((Human)connect).setColor((PlayerNum == 1)? 1 : 2);
				((OC_ProcessRecord)processRecord).setColor(PlayerNum);
			}
			
			// step_time holds one entry per turn including the history, so Turn-1 is the entry
			// just added; for example 2 initial steps and Turn 3 read index 2.
			if(board != null){
				lock.lock();
				((OC_Board)board).sendMove(temp[0]
						,step_time.get(Turn-1)
						,total_spent_time.get(Turn-1)
						,(nextPlayer != PlayerNum)? Time : OppoTime);
				lock.unlock();
			}
			
			// The first move after a mid board gets its timestamp adjusted and is flagged like a
			// first move. The flag is cleared after addData so this happens once.
			if(MidBoardFirstStep) {
				((OC_ProcessRecord)processRecord).modifyTimeStamp(lastTimeStamp);
			}
			((OC_ProcessRecord)processRecord).addData(p.getData(), Turn == 1 || MidBoardFirstStep);
			((OC_ProcessRecord)processRecord).writeTempFile(connect.getStdoutStamps(), connect.getStderrStamps(), connect.getConnectInfo(),connect.getErrorInfo());

			// Cleared after addData so only one move is treated as the first move after a mid
			// board.
			MidBoardFirstStep = false;
			
			Message.printInfo("My: %d Oppo: %d\n",Time, OppoTime);
			lock.lock();
			// The move source gets the raw packet data, the step's times, both clocks and the
			// last-move flag, under the lock because it reads the lists.
			connect.sendMove(p.getData()
					,step_time.get(Turn-1)
					,total_spent_time.get(Turn-1)
					, Time, OppoTime
					, isLast);
			lock.unlock();
			
			// "--" is a pass; the handler sleeps 3 seconds before going on, so no other packet is
			// handled during that time.
			if(temp[0].equals("--")){
				try {
					TimeUnit.SECONDS.sleep(3);
					Message.printInfo("PASS Wait 3 sceconds\n");
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			// A new move is asked for only when this player moves next and the game is not over.
			if(nextPlayer == PlayerNum && !isLast){
				Message.printInfo("Waiting for Player %d",PlayerNum);
				final long startSearchTime = System.currentTimeMillis();
				AskMoveRunnable = new Runnable(){
					public void run(){
						try {
							final Packet temp = connect.askMove();
							searchTime = System.currentTimeMillis() - startSearchTime;
							
							SendData(temp);
							if(connect instanceof Human){
								if(temp != null && temp.getAction() == OC_Action.DrawOffer){
									DOReadStepRunning.setTrue();
									DOReadStepThread = new Thread(new Runnable(){
										public void run(){
											try{
												Packet p = ((Human)connect).listenDrawOfferStep(DOReadStepRunning);
												if(p!=null&&DOReadStepRunning.getValue()) {
													SendData(p);
												}
											}catch(Warning e){
												Message.printError(ExceptionUtils.getStackTrace(e));
											}
										}
									});
									DOReadStepThread.start();
								}
							}
						}
						catch(Warning w) {
							Message.printError(w.toString());
						}
					}
				};
				new Thread(AskMoveRunnable).start();
			}
			break;
		case OC_Action.GameResult:
			// Marks that the next InitialBoard must clear the board and reopen the search.
			needToCleanDebugInfo = true;
			if(!isCLI)
				((OC_Room)room).stopTimer();
			Message.printInfo("Close Search.exe");
			isFinishAGame = true;
			// Stamps are read before the search is stopped so that GetBoardEndingRecord can still write them.
			stdout_stamp = connect.getStdoutStamps();
			stderr_stamp = connect.getStderrStamps();
			// A search program is stopped after each game; a human connection instead clears both
			// draw-offer flags and is marked finished.
			if(!(connect instanceof Human))
			{
				connect.stopSearch();
				System.gc();
			}else{
				DOReadStepRunning.setFalse();
				DOReadResponseRunning.setFalse();
				((Human)connect).setisFinish(new BooleanHolder(true));
			}
			// temp[0] is the round count, temp[1] the reason, and temp[2] the player number the
			// reason refers to.
			Rounds = Integer.parseInt(temp[0]);
			switch(temp[1]){
			case "SameScoreDraw":
				GameResult = String.format("%s %s", "Draw", temp[1]);
				Draw++;
				break;
			case "DrawOffer":
				GameResult = String.format("%s %s", "Draw", temp[1]);
				Draw++;
				break;
			// For NoMove temp[2] is the winner, for example temp[2] equal to PlayerNum names this
			// account and counts a win.
			case "NoMove":
				GameResult = String.format("%s_wins %s", Integer.parseInt(temp[2]) == PlayerNum ? Setting.account: opponentName , temp[1]);
				if(Integer.parseInt(temp[2]) == PlayerNum){
					Win++;
				}
				else{
					Lose++;
				}
				break;
			// For these reasons temp[2] is the player who lost, for example PlayerNum 1 with
			// Resign and temp[2]=1 gives "<opponent>_wins Resign" and Lose++.
			case "Resign":
			case "SocketBroken":
			case "TimeOut":
				GameResult = String.format("%s_wins %s"
						,Integer.parseInt(temp[2]) == PlayerNum ? opponentName : Setting.account
						,temp[1]);
				if(Integer.parseInt(temp[2]) == PlayerNum){
					Lose++;
				}
				else{
					Win++;
				}
				break;
			case "Abort" : 
				GameResult = String.format("%s %s", "Abort", temp[1]);
				Abort++;
				break;
			// For IllegalAction temp[2] is a detail shown in brackets and temp[3] is the losing
			// player.
			case "IllegalAction" :
				GameResult = String.format("%s_wins %s(%s)"
						,Integer.parseInt(temp[3]) == PlayerNum ? opponentName : Setting.account
						,temp[1]
						,temp[2]);
				if(Integer.parseInt(temp[3]) == PlayerNum){
					Lose++;
				}
				else{
					Win++;
				}
				break;
			}
			
			// Only an abort leaves the counter standing, so Abort counts aborts in a row and
			// writeBoard can tell them apart by name.
			if(!temp[1].equals("Abort"))
				Abort = 0;
			if(!isCLI)
				((OC_Room)room).setGameResult(Win, Draw, Lose);
			// Human mode reports the result through the human connection; otherwise it goes to the
			// display board when one is open.
			if(((OC_SettingFile)Setting).connectMode == CONNECTMODE.HUMAN){
				((Human)connect).sendGameResult(GameResult);
			}
			else {
				if( board != null )
					((OC_Board)board).sendResult(GameResult);
			}
			break;
		case OC_Action.GetBoardEndingRecord:
			showCountDownDialog();
			// Writes GameResult and the stamps saved in the GameResult branch with the ending
			// record from this packet.
			writeBoard(GameResult,p.getData(),stdout_stamp,stderr_stamp,connect.getConnectInfo(),connect.getErrorInfo());
			// The temp record is deleted only when the ending record had data, matching the case
			// where writeBoard wrote a file.
			if(p.getData().length() > 0) {
				processRecord.deleteTempFile();
			}
			
			waitTimer();
			Message.printInfo("Restart Game");
			// Acknowledges the ending record so the next game can begin.
			SendData(new Packet(OC_Action.GetBoardEndingRecord, "1"));
			
			break;
		case OC_Action.GameFinish:
			// A finished series clears the directory name, so the next series writes into a new
			// folder.
			isFinishRounds = true;
			BoardRecordDirName = null;
			// The counts are saved before the reset so getFinishInfo can still show them.
			LastResult = new int[]{Win,Draw,Lose};
			Win = 0;
			Draw = 0;
			Lose = 0;
			Abort = 0;
			Rounds = 0;
			// With cleanLastDebug YES the board is cleared now and needToCleanDebugInfo goes back
			// to false, so the next InitialBoard skips its own clearing and search restart.
			if(  roomSetting.cleanLastDebug == Room_SettingFile.CleanLastDebug.YES ){
				needToCleanDebugInfo = false;
				if(!isCLI){
					room.cleanDebugText();
				}
				if(((OC_SettingFile)Setting).connectMode == CONNECTMODE.HUMAN)
					((Human)connect).restartBoard();
				else if( board != null )
					((OC_Board)board).restartBoard();
			}
			break;
			
		// Used only for a human player: empty data is an offer from the opponent and "0" is the
		// refusal of this player's own offer.
		case OC_Action.DrawOffer:
			if(connect instanceof Human){
				if(p.getData().equals("")){
					// The human's answer is waited for on a thread, and is sent only if no other
					// packet has cleared the flag first.
					DOReadResponseRunning.setTrue();
					DOReadResponseThread = new Thread(new Runnable(){
						public void run(){
							try{
								Packet p = ((Human)connect).askDrawOffer(DOReadResponseRunning);
								if(p!=null && DOReadResponseRunning.getValue())
								{
									SendData(p);
								}
							}catch(Warning e){
								Message.printError(ExceptionUtils.getStackTrace(e));
							}
						}
					});
					DOReadResponseThread.start();
				}
				else if(p.getData().equals("0")){
					// On refusal the listener for the offer's step is stopped, the refusal is
					// reported and a new move is asked for on a fresh thread.
					if(DOReadStepThread!=null && DOReadStepThread.isAlive()) {
						DOReadStepThread.interrupt();
						DOReadStepRunning.setFalse();
					}
					((Human)connect).sendCommandResult("drawOffer",0);
					
					AskMoveRunnable = new Runnable(){
						public void run(){
							try {
								final Packet temp = connect.askMove();
								
								SendData(temp);
								if(connect instanceof Human){
									if(temp != null && temp.getAction() == OC_Action.DrawOffer){
										DOReadStepRunning.setTrue();
										DOReadStepThread = new Thread(new Runnable(){
											public void run(){
												try{
													Packet p = ((Human)connect).listenDrawOfferStep(DOReadStepRunning);
													if(p!=null&&DOReadStepRunning.getValue()) {
														SendData(p);
													}
												}catch(Warning e){
													Message.printError(ExceptionUtils.getStackTrace(e));
												}
											}
										});
										DOReadStepThread.start();
									}
								}
								
							}

							catch(Warning w) {
								Message.printError(w.toString());
							}
						}
					};
					
					new Thread(AskMoveRunnable).start();
				}
			}
			break;
		case OC_Action.Abort:
			if(connect instanceof Human){
				// Data is the result code reported back to the human page; 1 also stops the room
				// timer.
				int result = Integer.parseInt(p.getData());
				if(result==1) {
					if(!isCLI)
						((OC_Room)room).stopTimer();
				}
				((Human)connect).sendCommandResult("abort",result);
				SendData(((Human)connect).askUndo());
			}
			break;
		case OC_Action.Undo:
			if(connect instanceof Human){
				// The result is reported, and on 0 the human is asked again and the answer sent.
				int result = Integer.parseInt(p.getData());
				((Human)connect).sendCommandResult("undo",result);
				if(result == 0)
				{
					SendData(((Human)connect).askUndo());
				}
			}
			break;
		// An action this class does not handle is logged, not thrown.
		default:
			Message.printError("#ERROR: ANALYSIS ACTION");
			Message.printError("#%s",p);
		}
	}

	protected void startSearch() throws Warning {
		// Resolves searchPath to an absolute path and opens the connection that matches
		// connectMode; MGTP also supplies the name and version shown by getSearchInfo.
		Message.printInfo(">> start calling Search EXE");
		String AI_Path = ProgramPath.changePathToAbsolute(Setting.searchPath);
		Message.printInfo(">> Search EXE Path: %s", AI_Path);
		Message.printCLI("Path: %s", AI_Path);
		switch(((OC_SettingFile)Setting).connectMode) {
		case READFILE:
			connect = new ReadFile(AI_Path, Setting.arg, (OC_Room)room);
			break;
		case PONDER:
			connect = new Ponder(AI_Path, Setting.arg, (OC_Room)room);
			break;
		case MGTP:
			connect = new MGTP(AI_Path, Setting.arg, (OC_Room)room);
			Search_Name = ((MGTP)connect).getSearchName();
			Search_Version = ((MGTP)connect).getSearchVersion();
			break;
		case HUMAN:
			// A human connection gets the room's board settings and this game, since it drives its
			// own board page.
			connect = new Human(roomSetting.boardOpenType, Setting.startMode, roomSetting.boardDisconnectAutoRestart,(OC_Room)room, this, ((OC_SettingFile)Setting).localServer, isCLI, isPlay
					,roomSetting.finishGameCloseHTML == Room_SettingFile.FinishGameCloseHTML.YES);
			break;
		}
		Message.printInfo(">> finish opening Search EXE");
	}
	
	protected void startBoard(boolean isMid, boolean auto) throws Warning{
		// isMid false is the initial open; isMid true reopens the board during a game and only
		// happens outside CLI mode.
		OC_SettingFile s = (OC_SettingFile)Setting;
		if(!isMid) {
			// No display board is opened when the setting closes it or in human mode, where the
			// human connection owns the page.
			if( roomSetting.boardOpenType == Room_SettingFile.BoardOpenType.CLOSE ||
					s.connectMode == CONNECTMODE.HUMAN ) {
				board = null;
			}
			else {
				board = new OC_Board(roomSetting.boardOpenType, Setting.startMode, roomSetting.boardDisconnectAutoRestart, (OC_Room)room, this, isCLI, isPlay
						,roomSetting.finishGameCloseHTML == Room_SettingFile.FinishGameCloseHTML.YES);
				board.start_and_wait_Connect();
			}
			
		}
		else if(isMid && !isCLI) {
			if(board!= null) board.stopWebServer();
			Room_SettingFile.BoardOpenType type;
			// An automatic reopen keeps the configured board type; any other reopen uses a
			// browser.
			if(auto)  type = roomSetting.boardOpenType;
			else      type = Room_SettingFile.BoardOpenType.BROWSER;
			BoardWebSocketServer board_tmp = new OC_Board(type, Setting.startMode,
					roomSetting.boardDisconnectAutoRestart,(OC_Room)room, this, isCLI, isPlay
					,roomSetting.finishGameCloseHTML == Room_SettingFile.FinishGameCloseHTML.YES);
			board_tmp.start_and_wait_Connect();
			if(isMid){
				// The new board replays the history, player names and any result under the lock,
				// so no move packet changes the lists meanwhile.
				lock.lock();
				if(steps != null  && step_time != null  &&  total_spent_time != null ) {
					((OC_Board)board_tmp).sendInitBoard(steps.toArray(new String[0]), step_time.toArray(new Integer[0]), total_spent_time.toArray(new Integer[0]), TakeTime);
				}
				if(PlayerNum != -1){
					if(PlayerNum == 1){
						((OC_Board)board_tmp).sendPlayerName(Setting.account, opponentName);
					}
					else{
						((OC_Board)board_tmp).sendPlayerName(opponentName, Setting.account);
					}
				}
				if(isFinishAGame) {
					((OC_Board)board_tmp).sendResult(GameResult);
				}
				// In human mode the new page is handed to the human connection and board stays
				// null.
				if(((OC_SettingFile)Setting).connectMode != CONNECTMODE.HUMAN){
					board = board_tmp;
				}
				else {
					board = null;
					((Human)connect).resetBoard((OC_Board)board_tmp);
				}
				// Restarts the pending move request for a human whose turn it is, for example
				// after turn 3 with PlayerNum 2 the sum 5 is odd.
				if( !isFinishAGame && ((OC_SettingFile)Setting).connectMode == CONNECTMODE.HUMAN && (Turn + PlayerNum) % 2 == 1) {
					new Thread(AskMoveRunnable).start();
				}
				lock.unlock();
			}
				
		}
	}
	
	protected String genOpenRoomInfo() {
		// Ten comma fields; midBoard is coded NO 0, CUSTOM 1, YES 2, firstMove YES 1 else 2, and
		// changeFirstMove YES 1 else 0, the same codes setEnterRoomInfo reads back.
		String roomParam = String.format("%s,%s,%d,%d,%d,%d,%d,%d,%d,%d",
				Setting.gametype,
				Setting.account,
				((OC_SettingFile)Setting).connectMode == CONNECTMODE.HUMAN ? 1 : 0, //kind
				((OC_SettingFile)Setting).midBoard == MIDBOARD.NO? 0 : ((OC_SettingFile)Setting).midBoard == MIDBOARD.CUSTOM ? 1 : 2,//has mid-board?
				Setting.repeatTime,
				((OC_SettingFile)Setting).firstMove == FIRSTMOVE.YES? 1 : 2,
				((OC_SettingFile)Setting).changeFirstMove == CHANGEFIRSTMOVE.YES? 1 : 0,//change First Move
				((OC_SettingFile)Setting).timeLimit,//Time Limit
				((OC_SettingFile)Setting).onePlyTime,
				((OC_SettingFile)Setting).plyShare
				);
		return roomParam;
	}
	
	private void writeBoard(String whatHappen,String board,String stdout_stamp,String stderr_stamp,String stdout,String stderr) throws Warning{
		// An empty board writes nothing. GetBoardEndingRecord also keeps the temp file in that case.
		if(board.length() <= 0) return ;
        // Newlines become the platform separator so the splits below work on the board lines.
        board = board.replace("\n", System.getProperty("line.separator"));
        
		//將資料寫進去資料夾
		String AllRecord="";
		try {
			
	        // The record is the board, stdout stamps, stdout, stderr stamps and stderr, each
	        // followed by a line break and ended by "###".
	        AllRecord+=board;
			AllRecord+=System.getProperty("line.separator");
			AllRecord+=stdout_stamp;
			AllRecord+=System.getProperty("line.separator");
			AllRecord+=stdout;
			AllRecord+=System.getProperty("line.separator");
            AllRecord+= stderr_stamp;
            AllRecord+=System.getProperty("line.separator");
            AllRecord+=stderr;
            AllRecord+=System.getProperty("line.separator");
            AllRecord+="###";
            AllRecord+=System.getProperty("line.separator");
			
			String boardFilePath=null;
			String info=null;
			
			// With aborts in a row the name gets a suffix, for example round 3 after 2 aborts
			// gives "3_2 <result>.txt" and otherwise "3 <result>.txt".
			if(Abort > 0) {
				boardFilePath = String.format("%s%s%d_%d %s.txt",
						BoardRecordDirName, File.separator, Rounds, Abort, whatHappen);
				// The summary line holds the round, the board's second line and then its first
				// line, each without its first two characters, with the result between.
				info = String.format("%d_%d %s %s %s%s",
						Rounds, Abort,
						board.split(System.getProperty("line.separator"))[1].substring(2),
						whatHappen,
						board.split(System.getProperty("line.separator"))[0].substring(2),
						System.getProperty("line.separator"));
			}
			else {
				boardFilePath = String.format("%s%s%d %s.txt",
						BoardRecordDirName, File.separator, Rounds, whatHappen);
				info = String.format("%d %s %s %s%s",
						Rounds,
						board.split(System.getProperty("line.separator"))[1].substring(2),
						whatHappen,
						board.split(System.getProperty("line.separator"))[0].substring(2),
						System.getProperty("line.separator"));
			}
			Message.printInfo("BoardFilePath: %s",boardFilePath);
			Message.printInfo("info: %s",info);
			// The result text is part of the file name, so a path that resolves outside the record
			// folder raises IOException, which becomes a Warning below.
			if(!isWithin(new File(BoardRecordDirName), new File(boardFilePath))) {
				throw new IOException("BOARD FILE PATH OUTSIDE RECORD DIRECTORY: " + boardFilePath);
			}
			Files.write(Paths.get(boardFilePath), AllRecord.getBytes(),StandardOpenOption.CREATE);
			
			//紀錄在資料夾內的勝局檔
			File dir = new File(BoardRecordDirName);
			// The first file named Game...info gets the line appended and is renamed to the
			// current tally, for example Game_2W1D0L.info; if none exists one is created.
			String[] dir_children = dir.list();
			boolean isFound = false;
			if(dir_children != null) {
				for (int i=0; i<dir_children.length; i++) {
					if(dir_children[i].startsWith("Game") && dir_children[i].endsWith(".info") ) {
						isFound = true;
						File gameInfoFile = new File(String.format("%s%s%s",BoardRecordDirName,File.separator,dir_children[i]));
						Files.write(gameInfoFile.toPath(), info.getBytes(),StandardOpenOption.APPEND);
						Files.move(gameInfoFile.toPath(), new File(String.format("%s%sGame_%dW%dD%dL.info",BoardRecordDirName,File.separator,Win,Draw,Lose)).toPath());
						Message.printInfo("GameInfoFile: %s",gameInfoFile.getAbsolutePath());
						Message.printInfo("New_GameInfoFile: %s",new File(String.format("%s%sGame_%dW%dD%dL.info",BoardRecordDirName,File.separator,Win,Draw,Lose)).toPath().toString());
						break;
					}
				}
				if(!isFound) {
					Files.write(Paths.get(String.format("%s%sGame_%dW%dD%dL.info",BoardRecordDirName,File.separator,Win,Draw,Lose)), info.getBytes(),StandardOpenOption.CREATE);
				}
		
			}
		} catch (IOException e) {
			Message.printError("#ERROR: RECORD GAME BOARD RESULT");
			Message.printError("#BoardDirName:%s",BoardRecordDirName);
			Message.printError("#Board:%s",AllRecord);
			Message.printError(ExceptionUtils.getStackTrace(e));
			// Any IOException, including the path check, is logged with the record and raised as a
			// Warning.
			throw new Warning(Warning.Type.BOARD_FORMAT_ERROR, "RECORD GAME BOARD RESULT ERROR");
		}
       
	}
	
	private static boolean isWithin(File base, File target) {
		try {
			// Canonical paths resolve ".." and links before comparing, and Path.startsWith
			// compares whole name elements, so "/a/bc" is not within "/a/b"; if a path cannot be
			// resolved the answer is false.
			return target.getCanonicalFile().toPath().startsWith(base.getCanonicalFile().toPath());
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Builds the initial board in the same comma form InitialBoard parses, without the trailing comma.
	 * MIDBOARD.NO gives "0,0".
	 */
	protected String getInitBoard() throws Warning {
		StringBuilder board = new StringBuilder();
		if(((OC_SettingFile)Setting).midBoard == MIDBOARD.NO){
			board.append(0); //step length
			board.append(',');
			board.append(0); //time length
			board.append(',');
		}
		else if(((OC_SettingFile)Setting).midBoard == MIDBOARD.CUSTOM){
			// The file is read up to a line beginning with "* ", three more lines are skipped, and
			// then move lines are read; any read past the end throws and is raised as a Warning.
			String board_path = ((OC_SettingFile)Setting).boardPath;
			try(BufferedReader BR = new BufferedReader(new FileReader(Paths.get(board_path).toFile()))){
				String[] remain;
				
				while(!(BR.readLine().startsWith("* "))); // game info
				// skip the three lines after the game info
				BR.readLine();
				BR.readLine();
				BR.readLine();
				ArrayList<String> steps = new ArrayList<String>();


				while(true){
					// A line with leading whitespace splits into an empty first element, so
					// remain[1] is the first visible word, such as "12.".
					remain = BR.readLine().split("\\s+");
					if(remain[1].matches("\\d+\\.")) {
						// From each numbered move line the third and later words are kept as
						// steps, except the fourth.
						for(int i=2;i<remain.length;i++)
							if(i!=3)
								steps.add(remain[i]);
					}else{
						break;
					}
				}

				// The line that ended the moves must have "Comment" as its second word.
				String keyword = remain[1];
				if(keyword.equals("Comment")){
					// do nothing
				}else if(keyword.equals("Comment")){
					throw new Exception("THIS GAME HAD BEEN FINISHED");
				}else{
					throw new Exception("FORMAT ERROR" + remain[1]);
				}

				board.append(steps.size());
				board.append(',');
				for(String step : steps){
					board.append(step);
					board.append(',');
				}

				//Reading Time String
				ArrayList<Long> times = new ArrayList<Long>();
				while(true) {
					// Time lines split on single spaces: the first word is the number such as "1."
					// and the second is the timestamp.
					remain = BR.readLine().split(" ");
					if(remain[0].matches("\\d+\\.")) {
						times.add(Long.parseLong(remain[1]));
					}else{
						break;
					}
				}
				Message.printInfo("Time size: %d, step size: %d\n",times.size(), steps.size());
				// There is one starting timestamp plus one per move, so InitialBoard can turn
				// consecutive differences into step times.
				if(times.size() != steps.size()+1){
					throw new Exception("NUMBER OF STEPS AND TIMES ARE ILLEGAL");
				}

				// For steps a, b and times 1000, 4000 and 6000 the result is
				// "2,a,b,3,1000,4000,6000".
				board.append(times.size());
				board.append(',');

				for(Long time:times){
					board.append(time);
					board.append(',');
				}


			}catch(Exception e){
				Message.printError(ExceptionUtils.getStackTrace(e));
				Message.printError(e.getMessage());
				Message.printError("#CUSTOM BOARD PATH: %s",((OC_SettingFile)Setting).boardPath);
				throw new Warning(Warning.Type.BOARD_FORMAT_ERROR,e.getMessage());
			}
		}
		else if(((OC_SettingFile)Setting).midBoard == MIDBOARD.YES){
			// MIDBOARD.YES returns an empty string instead of a history.
			return "" ;
		}
		// Every field was followed by a comma, so the last character is dropped.
		return board.substring(0, board.length() - 1);
	}
	
	protected String getEnterRoomParameter(){
		// No extra room parameters are needed to enter a room.
		return "";
	}
	
	protected void setEnterRoomInfo(List<String> roomInfo,boolean isTransform){
		// When isTransform is true, indexes 4, 6 and 7 hold enum names, and valueOf throws on an
		// unknown name; otherwise they hold the numeric codes of genOpenRoomInfo, and an unknown
		// code leaves the setting unchanged.
		if(isTransform){
			((OC_SettingFile)Setting).midBoard = MIDBOARD.valueOf(roomInfo.get(4));
		}else{
			switch(Integer.parseInt(roomInfo.get(4))){
			case 0:
				((OC_SettingFile)Setting).midBoard = MIDBOARD.NO;
				break;
			case 1:
				((OC_SettingFile)Setting).midBoard = MIDBOARD.CUSTOM;
				break;
			case 2:
				((OC_SettingFile)Setting).midBoard = MIDBOARD.YES;
				break;
			}
		}
		// Indexes 5 and 8 to 10 are always parsed as integers, so a non-numeric value throws
		// NumberFormatException.
		Setting.repeatTime = Integer.parseInt(roomInfo.get(5));
		    
		if(isTransform){
			((OC_SettingFile)Setting).firstMove  = FIRSTMOVE.valueOf(roomInfo.get(6));
		}else{
			switch(Integer.parseInt(roomInfo.get(6))){
			case 1:
				((OC_SettingFile)Setting).firstMove = FIRSTMOVE.YES;
				break;
			case 2:
				((OC_SettingFile)Setting).firstMove = FIRSTMOVE.NO;
				break;
			}
		}
		if(isTransform){
			((OC_SettingFile)Setting).changeFirstMove  = CHANGEFIRSTMOVE.valueOf(roomInfo.get(7));
		}else{
			switch(Integer.parseInt(roomInfo.get(7))){
			case 0:
				((OC_SettingFile)Setting).changeFirstMove = CHANGEFIRSTMOVE.NO;
				break;
			case 1:
				((OC_SettingFile)Setting).changeFirstMove = CHANGEFIRSTMOVE.YES;
				break;
			}
		}
		    
		((OC_SettingFile)Setting).timeLimit = Integer.parseInt(roomInfo.get(8));
		((OC_SettingFile)Setting).onePlyTime = Integer.parseInt(roomInfo.get(9));
		((OC_SettingFile)Setting).plyShare = Integer.parseInt(roomInfo.get(10));
	}
	
	protected int getPlayerKind(){
		// 1 marks a human player and 0 a program, the same kind code genOpenRoomInfo sends.
		return ((OC_SettingFile)Setting).connectMode == CONNECTMODE.HUMAN ? 1: 0;
	}

	@Override
	protected void closeGame() {
		// Clearing both flags makes any waiting draw-offer thread drop its result instead of
		// sending it.
		DOReadStepRunning.setFalse();
		DOReadResponseRunning.setFalse();
		if(!isCLI) {
			((OC_Room)room).stopTimer();
		}
	}

	@Override
	protected void stopSearch() {
		// connect is null until startSearch has run.
		if(connect != null)
			connect.stopSearch();
	}

	@Override
	protected String[] getActionName() {
		return OC_Action.OC_ActionName;
	}
	
	@Override
	protected List<String> chooseRoomList(boolean isCLI, boolean isPlay, Integer specific_roomID) throws Warning {
		List<String> roomInfo = null;
		//Open choose room
		if(!this.isCLI){
			RoomList roomlist = new RoomList(
					room,
					Setting.gametype,
					new OC_GetRoomList(server, Setting.account));
			roomlist.setLocationRelativeTo(room.getState()==1 ? null : room);
	        roomlist.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
	        
	        roomInfo = roomlist.getChooseRowInfo();
	        return roomInfo;
		}else if(!this.isPlay){
			Scanner scanner = new Scanner( System.in );
			try{
				GetRoomList getRoomList = new OC_GetRoomList(server, Setting.account);
				ArrayList<String> list;
				do{
					list = getRoomList.get(Setting.gametype,Setting.account);
					// The server is polled every 2.5 seconds until at least one room is listed.
					if(list == null || list.size() <= 0){
						Message.printCLI("No available Room. Retry...");
						try { TimeUnit.MILLISECONDS.sleep(2500); }
						catch(InterruptedException e){}
					}
				}while(list == null || list.size() <= 0);
				ArrayList<String> edit_list = new ArrayList<>();
				for(int i = 0 ; i < list.size() ; i++) {
					String[] data = list.get(i).split(",");
					data = getRoomList.changeShowType(data);
					edit_list.add(String.join(",",data));
				}
				
				String[] column_names = getRoomList.getColumnNames();
				int[] max_length = new int[column_names.length];
				for(int i=0;i<column_names.length;i++) {
					int max = column_names[i].length();
					for(int j=0;j<edit_list.size();j++)
						max = Math.max(edit_list.get(j).split(",")[i].length(),  max);
					// Each column is as wide as its longest cell or header plus 2, for example
					// header "Name" and a longest value of 6 characters give 8.
					max_length[i] = max + 2;
				}
				
				Message.printCLI("");
				Message.printxCLI("| Index |");
				for(int i=0;i<column_names.length;i++) {
					Message.printxCLI(StringUtils.center(column_names[i], max_length[i]));
					Message.printxCLI("|");
				}
				
				Message.printCLI("");
				for(int i=0;i<edit_list.size();i++) {
					// Width 7 matches " Index " in the header.
					Message.printxCLI("|%s|",StringUtils.center(String.valueOf(i+1), 7));
					for(int j=0;j<column_names.length;j++) {
						Message.printxCLI(StringUtils.center(edit_list.get(i).split(",")[j],max_length[j]));
						Message.printxCLI("|");
					}
					
					Message.printCLI("");
				}
				
				Message.printCLI("");
				
				int index;
				while(true){
					try{
						Message.printxCLI("Room Index (%d - %d): ",1,edit_list.size());
						String input = scanner.nextLine();
						index = Integer.parseInt(input);
						// Non-numbers and numbers outside 1 to the room count just ask again.
						if(index <= edit_list.size() && index >= 1){
							break;
						}
					}catch(NumberFormatException e){
						
					}
				} 
				// Closing the Scanner also closes System.in.
				scanner.close();
				return Arrays.asList(edit_list.get(index-1).split(","));
			}catch(Warning w){
				Message.printCLI(w.getMessage());
				scanner.close();
				throw w;
			}
		}else{
			GetRoomList getRoomList = new OC_GetRoomList(server, Setting.account);
			ArrayList<String> list;
			do{
				// Play mode polls every second until rooms are listed and then looks only for the
				// given id.
				list = getRoomList.get(Setting.gametype,Setting.account);
				if(list == null || list.size() <= 0){
					try { TimeUnit.MILLISECONDS.sleep(1000); }
					catch(InterruptedException e){}
				}
			}while(list == null || list.size() <= 0);
			for(int i=0 ; i<list.size() ; i++){
				String[] data = list.get(i).split(",");
				if(data[0].equals(String.valueOf(specific_roomID))){
					data = getRoomList.changeShowType(data);
					return Arrays.asList(data);
				}
			}
			// No listed room has the given id.
			close(null);
		}
		// Null is returned when play mode found no room with the id, after close(null).
		return null;
	}

	@Override
	protected Contest getContestDialog(Room room, Room_SettingFile roomSetting) {
		return new OC_Contest(((OC_SettingFile)Setting), room, roomSetting);
	}
	
	@Override
	protected String getFinishInfo() {
		// Before any finished series there is no saved result, so zeros are shown.
		if(LastResult != null) 
			return String.format("%dW / %dD / %dL", LastResult[0],LastResult[1],LastResult[2]);
		else 
			return "0W / 0D / 0L";
	}
	
	@Override
	protected String getSearchInfo() {
		OC_SettingFile tmp_s = (OC_SettingFile)Setting;
		StringBuilder sb = new StringBuilder();
		// Name and version stay empty unless the move source is MGTP, and the path is blank in
		// human mode.
		sb.append(String.format("Mode: %s%n",tmp_s.connectMode.toString()));
		sb.append(String.format("Path: %s%n",tmp_s.connectMode == CONNECTMODE.HUMAN ? "" : tmp_s.searchPath));
		sb.append(String.format("Name: %s%n",Search_Name));
		sb.append(String.format("Version: %s%n",Search_Version));
		return sb.toString();
	}

	@Override
	protected String getSearchInteractiveLog() {
		// Reads connect directly, so it requires startSearch to have run.
		return connect.getInteractiveLog();
	}
}
