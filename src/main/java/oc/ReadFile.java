/*
 * Runs an external search executable once per turn as a child process and exchanges game state
 * with it through two text files in that executable's directory. setGameInfo writes board.txt with
 * a header and the moves and times so far, and sendMove stores each new move and rewrites the
 * whole file. askMove launches the program, captures its stdout and stderr on two threads into the
 * inherited buffers, waits for it to exit and parses move.txt into a Packet. Before turns the line
 * counts of both buffers are stored as stamps under the inherited write locks, and askMove,
 * sendMove and setGameInfo call stopSearch before throwing any Warning.
 */
package oc;

import client.Message;
import client.Packet;
import client.SettingFile;
import client.Warning;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Paths;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.exception.ExceptionUtils;

class ReadFile extends SearchConnect {
	private String filePath;
	private String arg;
	private static final String moveFileName = "move.txt";
	private static final String boardFileName = "board.txt";

	private String boardPath;
	private String movePath;

	/**
	 * Player names go into the header built by setGameInfo, so setPlayerName has to run before it.
	 */
	private String PlayerName = "";
	private String OppoPlayerName = "";
	/**
	 * Null until setGameInfo builds it; sendMove writes it at the top of board.txt on every call
	 * and setColor edits it, so both depend on setGameInfo having run.
	 */
	private String fileHeader = null;

	/**
	 * Moves and their times accumulated over the game: setGameInfo seeds them from the mid-game
	 * board, sendMove appends one entry to each per call, and nothing clears them. They exist only
	 * when the constructor found the executable.
	 */
	private ArrayList<String> moves;
	private ArrayList<Long> times;

	private BufferedWriter BW;
	private BufferedReader BR;
	
	private BufferedReader stdoutIS;
	private BufferedReader stderrIS;
	private Thread readStdout = null;
	private Thread readStderr = null;

	/**
	 * Compared in sendMove with the player derived from each move to decide whether to record
	 * stamps.
	 */
	private int playerNum;

	private OC_Room room = null;

	Process search;

	/**
	 * Fails with SEARCH_NO_FOUND if the executable path does not exist, and with
	 * SEARCH_CONNECT_ERROR if its canonical parent cannot be resolved; otherwise both files
	 * resolve next to the executable, e.g. dir/engine uses dir/board.txt and dir/move.txt.
	 */
	ReadFile(String filePath, String arg, OC_Room r) throws Warning {
		super();
		this.filePath = filePath;
		this.arg = arg;
		this.room = r;
		File f = new File(filePath);
		if (f.exists()) {
			Message.printInfo(filePath);
			String fileDir = "";
			try {
				fileDir = f.getCanonicalFile().getParentFile().getCanonicalPath();
			}catch(IOException e) {
				Message.printError("ERROR: START SEARCH IN MGTP");
				Message.printError("FilePath: %s\n", filePath);
				Message.printError(ExceptionUtils.getStackTrace(e));
				throw new Warning(Warning.Type.SEARCH_CONNECT_ERROR, 
						String.format("CONNECT TO SEARCH ERROR%s>>%s", System.getProperty("line.separator"), filePath));
			}
			boardPath = String.format("%s%c%s", fileDir, File.separatorChar, boardFileName);
			movePath = String.format("%s%c%s", fileDir, File.separatorChar, moveFileName);
			moves = new ArrayList<String>();
			times = new ArrayList<Long>();
		} else {
			Message.printError("ERROR: SEARCH NO FOUND ERROR");
			Message.printError("FILEPATH: %s\n", filePath);
			throw new Warning(Warning.Type.SEARCH_NO_FOUND, 
					String.format("SEARCH NO FOUND ERROR%s>>%s"
							, System.getProperty("line.separator"), filePath));
		}
	}

	@Override
	protected Packet askMove() throws Warning {
		// Records how many stdout and stderr lines exist when this turn starts, under both write
		// locks, so the stamp readers never see a half-updated list.
		stdout_lock.writeLock().lock();
		stderr_lock.writeLock().lock();
		// String.split drops trailing empty strings but returns one element for an empty string,
		// so output "a\nb\n" counts as 2 and no output yet counts as 1.
		stdout_stamp.add(getConnectInfo().split("\r\n|\r|\n").length);
		stderr_stamp.add(getErrorInfo().split("\r\n|\r|\n").length);
		stdout_lock.writeLock().unlock();
		stderr_lock.writeLock().unlock();
		try {
			File move = new File(movePath);
			// Removing the previous turn's move.txt means a run that writes no move file ends in
			// FileNotFoundException and SEARCH_NO_RESPONSE rather than replaying an old move.
			if (move.exists())
				move.delete();

			List<String>commands = new ArrayList<String>();
			commands.add(filePath);
			// An empty or spaces-only arg adds nothing; otherwise runs of spaces collapse, so "
			// -d  3 " becomes the two arguments -d and 3. Only spaces count as separators.
			if(!arg.matches(" *")) {
				String arg_modify = arg.trim().replaceAll(" +", " ");
				commands.addAll(Arrays.asList(arg_modify.split(" ")));
			}
			ProcessBuilder p = new ProcessBuilder(commands);
			// The process runs in the executable's own directory, which is where board.txt and
			// move.txt live.
			p.directory(Paths.get(filePath).toFile().getAbsoluteFile().getParentFile());
			Message.printInfo(">> Call Command: %s", String.join(" ", p.command()));
			search = p.start();
			// Both reader threads lock this ReadFile while forwarding and appending a line, so
			// stdout and stderr lines reach the room or console and the buffers one at a time;
			// each sleeps its configured delay after a line, which is zero unless a subclass
			// changes it.
			readStdout = new Thread(()->{
				stdoutIS = new BufferedReader(new InputStreamReader(search.getInputStream()));
				String temp = null;

				try {
					while((temp=stdoutIS.readLine())!=null) {
						synchronized (this) {
							if (room != null)
								room.setConnectInfo(temp);
							else
								Message.printCLI(temp);
							connect_Info.append(String.format("%s%s", temp, System.lineSeparator()));
						}
						try {
							Thread.sleep(STDOUT_READ_DELAY);
						} catch (InterruptedException e) {
							Message.printError(ExceptionUtils.getStackTrace(e));
						}
					}
					Message.printInfo("Close Search STDOUT Stream");

					return;
				} catch (IOException e) {
					Message.printError("#ERROR READFILE READ STDIN STREAM");
					Message.printError(ExceptionUtils.getStackTrace(e));
				}
			});
			readStdout.start();
			readStderr = new Thread(()->{
				stderrIS = new BufferedReader(new InputStreamReader(search.getErrorStream()));
				String temp = null;

				try {
					while((temp = stderrIS.readLine())!=null) {
						synchronized (this) {
							if (room != null)
								room.setErrorInfo(temp);
							else
								Message.printErrCLI(temp);
							error_Info.append(String.format("%s%s", temp, System.lineSeparator()));
						}
						try {
							Thread.sleep(STDERR_READ_DELAY);
						}catch(InterruptedException e) {
							Message.printError(ExceptionUtils.getStackTrace(e));
						}
					}
					Message.printInfo("Close Search STDERR Stream");

					return;
				} catch (IOException e) {
					Message.printError("#ERROR READFILE READ ERROR STREAM");
					Message.printError(ExceptionUtils.getStackTrace(e));
				}
			});
			readStderr.start();

			// Blocks until the search exits; move.txt is read only after that.
			search.waitFor();
			// Once the process has exited, each reader ends its loop at the end of its stream;
			// waiting for them keeps the output the process wrote last.
			if(readStdout != null && readStdout.isAlive()) {
				readStdout.join();
			}
			if(readStderr != null && readStderr.isAlive()) {
				readStderr.join();
			}

		} catch (IOException e) {
			Message.printError("ERROR: CALL SEARCH EXE");
			Message.printError("FILEPATH: %s\n", filePath);
			Message.printError(ExceptionUtils.getStackTrace(e));
			stopSearch();
			throw new Warning(Warning.Type.SEARCH_NO_FOUND, 
					String.format("SEARCH NO FOUND ERROR%s>>%s"
							, System.getProperty("line.separator"), filePath));
		} catch (InterruptedException e) {
			Message.printError("ERROR: WAIT FOR SEARCH ERROR");
			Message.printError("FILEPATH: %s\n", filePath);
			Message.printError(ExceptionUtils.getStackTrace(e));
			stopSearch();
			throw new Warning(Warning.Type.SEARCH_CONNECT_ERROR, "WAITFOR SEARCH ERROR");
		}

		try {
			// The file holds four lines: an integer action, a from square, a to square and a
			// fourth line that is read and ignored. An empty file makes parseInt receive null,
			// which lands in the NumberFormatException branch.
			BR = new BufferedReader(new FileReader(movePath));
			Packet p = new Packet();
			int action = Integer.parseInt(BR.readLine());
			String from = BR.readLine();
			String to = BR.readLine();
			BR.readLine();
			// Action 1 maps to Open and action 0 maps to Move, both carrying "from-to". Action 2 is
			// accepted only with a0/a0 and maps to Resign with no data.
			if (action == 1 ) {
				p.setAction(OC_Action.Open);
				p.setData(String.format("%s-%s", from, to));
			} else if (action == 0){
				p.setAction(OC_Action.Move);
				p.setData(String.format("%s-%s", from, to));
			} else if (action == 2 && from.equals("a0") && to.equals("a0")) {
				p.setAction(OC_Action.Resign);
			} else {
				Message.printError("ERROR: RECV FORMAT ERROR");
				Message.printError("MOVEFILENAME: %s\n", movePath);
				// stopSearch also closes BR, which this branch leaves open.
				stopSearch();
				throw new Warning(Warning.Type.SEARCH_FORMAT_ERROR, 
						String.format("RECV FORMAT ERROR%s>>%s"
								, System.getProperty("line.separator"), movePath));
			}
			BR.close();
			return p;

		} catch (FileNotFoundException e) {
			Message.printError("ERROR: MOVE FILE TXT NOT FOUND");
			Message.printError("MOVEFILENAME: %s\n", movePath);
			Message.printError(ExceptionUtils.getStackTrace(e));
			stopSearch();
			throw new Warning(Warning.Type.SEARCH_NO_RESPONSE, 
					String.format("MOVE FILE NOT FOUND%s>>%s"
							, System.getProperty("line.separator"), movePath));
		} catch (NumberFormatException e) {
			Message.printError("ERROR: TXT FORMAT ERROR");
			Message.printError("FILEPATH: %s\n", filePath);
			Message.printError(ExceptionUtils.getStackTrace(e));
			stopSearch();
			throw new Warning(Warning.Type.SEARCH_FORMAT_ERROR, "MOVE FILE TXT FORMAT ERROR");
		} catch (IOException e) {
			Message.printError("ERROR: READLINE IN MOVE FILE TXT");
			Message.printError("FILEPATH: %s\n", filePath);
			Message.printError(ExceptionUtils.getStackTrace(e));
			stopSearch();
			throw new Warning(Warning.Type.READ_FILE_ERROR, "READ MOVE FILE TXT ERROR");
		}
	}

	@Override
	protected void sendMove(String data, int step_time, int total_spent_time, int time, int oppoTime, boolean isLast) 
			throws Warning {
		// Comma-separated fields; only indices 0, 2 and 4 are read, so data needs at least five
		// fields.
		String[] move = data.split(",");
		int player;
		// Field 2 is the next player: a value of 1 there means player 2 moved. Any other value
		// means player 1.
		player = (Integer.parseInt(move[2]) == 1)? 2:1;
		// Stamps are taken only when the derived player equals playerNum, so the other player's
		// moves add none.
		if (player == playerNum) {
			stdout_lock.writeLock().lock();
			stderr_lock.writeLock().lock();
			stdout_stamp.add(getConnectInfo().split("\r\n|\r|\n").length);
			stderr_stamp.add(getErrorInfo().split("\r\n|\r|\n").length);
			stdout_lock.writeLock().unlock();
			stderr_lock.writeLock().unlock();
		}
		// Field 0 is the move and field 4 its timestamp, the stored time. Both lists only grow
		// across calls.
		moves.add(move[0]);
		times.add(Long.parseLong(move[4]));

		try{ 
			// board.txt is rewritten from scratch on each call: the header, then moves two per
			// line as "* 1. m1 2. m2", then "* Comment 0 0", then one "i. time" line per stored
			// time counting from 0. With two moves and times 900 and 850 the tail is "* Comment 0
			// 0", "0. 900", "1. 850".
			BW = new BufferedWriter(new FileWriter(boardPath));
			BW.write(fileHeader);
			for(int i=0; i<moves.size(); ++i) {
				if (i%2 == 0) {
					BW.write(String.format("* %d. ", i+1));
					BW.write(moves.get(i));
				}
				else {
					BW.write(String.format(" %d. ", i+1));
					BW.write(moves.get(i));
					BW.write(System.getProperty("line.separator"));
				}
			}
			BW.write("* Comment 0 0");
			BW.write(System.getProperty("line.separator"));
			for(int i=0; i<times.size(); ++i) {
				BW.write(String.format("%d. %d", i, times.get(i)));
				BW.write(System.getProperty("line.separator"));
			}
			BW.close();

		} catch (IOException e) {
			Message.printError("ERROR: WRITE NEW MOVE BOARD TXT");
			Message.printError("BOARDFILENAME: %s\n", boardPath);
			Message.printError(ExceptionUtils.getStackTrace(e));
			stopSearch();
			throw new Warning(Warning.Type.WRITE_FILE_ERROR, 
					String.format("WRITE BOARD TXT ERROR%s>>%s"
							, System.getProperty("line.separator"), boardPath));
		}
	}

	@Override
	protected void setGameInfo(SettingFile setting, String midboard, int myTime, int[] player_times, Integer[] step_time
			, Integer[] total_spent_time) throws Warning{
		// midboard is comma-separated: a move count n, n moves, a time count k, then k times. For
		// "2,a2-a3,b7-b6,2,900,850", n=2 takes temp[1] and temp[2], the time count is temp[3]=2,
		// and the times are temp[4] and temp[5].
		String[] temp = midboard.split(",");
		Date now = new Date();
		// K gives the hour 0 to 11 and m the unpadded minute, and the am/pm symbols are
		// lowercased, so 15:05 prints as 3:5pm followed by month, day and year.
		SimpleDateFormat format = new SimpleDateFormat("K:ma MMM d, y", Locale.ENGLISH);
		DateFormatSymbols symbols = new DateFormatSymbols(Locale.ENGLISH);
		symbols.setAmPmStrings(new String[]{"am", "pm"});
		format.setDateFormatSymbols(symbols);

		try {
			StringBuilder sb = new StringBuilder();
			BW = new BufferedWriter(new FileWriter(boardPath));
			sb.append(String.format("* %s", format.format(now)));
			sb.append(System.getProperty("line.separator"));
			sb.append(String.format("* Player1(%s) vs Player2(%s)", PlayerName, OppoPlayerName));
			sb.append(System.getProperty("line.separator"));
			sb.append("* board 8");
			sb.append(System.getProperty("line.separator"));
			// Integer division by 1000, so a myTime of 900500 gives 900.
			sb.append(String.format("* time %d", myTime / 1000));
			sb.append(System.getProperty("line.separator"));
			sb.append(String.format("* first 1%s", System.getProperty("line.separator")));
			// The header is captured before any move is appended, so sendMove can write it ahead
			// of the moves it keeps separately.
			fileHeader = sb.toString();

			int step_num = Integer.parseInt(temp[0]);
			for(int i=0; i<step_num; ++i) {
				if (i%2 == 0){
					sb.append(String.format("* %d. ", i+1));
					sb.append(temp[1 + i]);
				} else {
					sb.append(String.format(" %d. ", i+1));
					sb.append(temp[1 + i]);
					sb.append(System.getProperty("line.separator"));
				}
				// Each move in this initial write is followed by a space, and the "* Comment 0 0"
				// line is added only when there is at least one move.
				sb.append(" ");
				// This seeds the lists that sendMove extends; a second call would append the same
				// moves and times again.
				moves.add(temp[1 + i]);
			}
			if(step_num>0) {
				sb.append("* Comment 0 0");
				sb.append(System.getProperty("line.separator"));
			}
			int time_num = Integer.parseInt(temp[0 + step_num + 1]);
			for(int i=0; i<time_num; ++i) {
				sb.append(String.format("%d. ", i));
				sb.append(temp[1 + step_num + 1 + i]);
				sb.append(System.getProperty("line.separator"));
				times.add(Long.parseLong(temp[1 + step_num + 1 + i]));
			}

			BW.write(sb.toString());
			BW.close();

		} catch (IOException e) {
			Message.printError("ERROR: SET INITIAL BOARD");
			Message.printError("BOARDNAME: %s\n", boardPath);
			Message.printError(ExceptionUtils.getStackTrace(e));
			stopSearch();
			throw new Warning(Warning.Type.WRITE_FILE_ERROR,
					String.format("WRITE BOARD TXT ERROR%s>>%s"
							, System.getProperty("line.separator"), boardPath));
		}
	}

	@Override
	protected void gameStart(int playerNum, boolean firstMove) throws Warning {
		this.playerNum = playerNum;
		// When we do not move first a stamp pair is recorded here; otherwise the first pair comes
		// from the start of askMove.
		if (!firstMove) {
			stdout_lock.writeLock().lock();
			stderr_lock.writeLock().lock();
			stdout_stamp.add(getConnectInfo().split("\r\n|\r|\n").length);
			stderr_stamp.add(getErrorInfo().split("\r\n|\r|\n").length);
			stdout_lock.writeLock().unlock();
			stderr_lock.writeLock().unlock();
		}
	}

	@Override
	protected void stopSearch() {
		// Sets the inherited finish flag, then kills the process and waits for it to end.
		finish = true;
		if(search != null && search.isAlive()) {
			try {
				search.destroyForcibly().waitFor();
			} catch (InterruptedException e) {
			}
		}
		if (BW != null) {
			try {
				BW.close();
			} catch (IOException e) {
				Message.printError(ExceptionUtils.getStackTrace(e));
			}
		}
		if (BR != null) {
			try {
				BR.close();
			} catch (IOException e1) {
				Message.printError(ExceptionUtils.getStackTrace(e1));
			}
		}
		// Interrupting alone does not stop a reader, because its loop catches the
		// InterruptedException from the sleep and keeps reading; closing its reader makes readLine
		// fail or end, which ends the thread.
		if(readStdout != null && readStdout.isAlive()) {
			readStdout.interrupt();
			try {
				stdoutIS.close();
			} catch (IOException e) {
				Message.printError(ExceptionUtils.getStackTrace(e));
			}
		}
		if(readStderr != null && readStderr.isAlive()) {
			readStderr.interrupt();
			try {
				stderrIS.close();
			} catch (IOException e) {
				Message.printError(ExceptionUtils.getStackTrace(e));
			}
		}
	}

	void setPlayerName(String player, String oppoPlayer) {
		PlayerName = player;
		OppoPlayerName = oppoPlayer;
	}

	void setColor(int color) {
		// Replaces the single character six positions after the last "first", the digit in "*
		// first 1", so color 2 gives "* first 2". Only the header written by later sendMove calls
		// changes; the board.txt already written by setGameInfo keeps 1.
		int index = fileHeader.lastIndexOf("first");
		fileHeader = fileHeader.substring(0, index+6) + Integer.toString(color)
				+  fileHeader.substring(index+7, fileHeader.length());
	}

	@Override
	protected String getInteractiveLog() {
		return "";
	}
}
