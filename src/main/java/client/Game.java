package client;

import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.JOptionPane;

/**
 * A series of games in one room: the framework's side of it. It opens or enters the room, starts
 * the search and the board page, hands every packet from the server to the game module until the
 * series is finished, and closes everything on the way out.
 */
public abstract class Game {
	protected Server server;
	protected SettingFile Setting;
	protected Room room;
	protected Room_SettingFile roomSetting;
	protected BoardWebSocketServer board = null;
	protected ProcessRecord processRecord = null;
	protected boolean isCLI;
	protected boolean isPlay;
	protected Integer specific_roomID;
	protected int Rounds = 0;
	protected boolean isFinishAGame = false;
	protected boolean isFinishRounds = false;
	
	private boolean searchStarted = false;
	private long countDownEnd = 0;
	private static final int COUNTDOWN_SECONDS = 3;
	
	public Game(Server server, SettingFile setting, Room room, Room_SettingFile roomSetting, boolean isCLI, boolean isPlay, Integer specific_roomID) {
		this.server = server;
		this.Setting = setting;
		this.room = room;
		this.roomSetting = roomSetting;
		this.isCLI = isCLI;
		this.isPlay = isPlay;
		this.specific_roomID = specific_roomID;
		if(room != null)
			room.setGame(this);
	}
	
	protected abstract void analysisAction(Packet p) throws Warning;
	protected abstract void startSearch() throws Warning;
	protected abstract void startBoard(boolean isMid, boolean auto) throws Warning;
	protected abstract String genOpenRoomInfo();
	protected abstract String getInitBoard() throws Warning;
	protected abstract String getEnterRoomParameter();
	protected abstract void setEnterRoomInfo(List<String> roomInfo, boolean isTransform);
	protected abstract int getPlayerKind();
	protected abstract void closeGame();
	protected abstract void stopSearch();
	protected abstract String[] getActionName();
	protected abstract List<String> chooseRoomList(boolean isCLI, boolean isPlay, Integer specific_roomID) throws Warning;
	protected abstract Contest getContestDialog(Room room, Room_SettingFile roomSetting);
	protected abstract String getFinishInfo();
	protected abstract String getSearchInfo();
	protected abstract String getSearchInteractiveLog();
	
	/**
	 * Plays one series to its end. Returns false when a Warning stopped it or no room was opened.
	 */
	public boolean run() {
		try {
			if(!isCLI) {
				Contest contest = getContestDialog(room, roomSetting);
				contest.setVisible(true);
				if(!contest.isOK()) {
					close(null);
					return false;
				}
			}
			if(Setting.startMode == SettingFile.STARTMODE.OPEN) {
				String roomInfo = genOpenRoomInfo();
				String initBoard = getInitBoard();
				if(!initBoard.isEmpty())
					roomInfo += "," + initBoard;
				String roomID = request(new Packet(Action.OpenRoom, roomInfo)).getData();
				if(roomID.startsWith("-"))
					throw new Warning(Warning.Type.OPEN_ROOM_ERROR, "OPEN ROOM REFUSED: " + roomID);
				Message.printCLI("Room ID: %s", roomID);
			}
			else {
				List<String> roomInfo = chooseRoomList(isCLI, isPlay, specific_roomID);
				if(roomInfo == null) {
					Message.printCLI("No room entered");
					close(null);
					return false;
				}
				setEnterRoomInfo(roomInfo, true);
				String reply = request(new Packet(Action.EnterRoom, String.format("%s,%s,%d,%s", roomInfo.get(0), Setting.account, getPlayerKind(), getEnterRoomParameter()))).getData();
				if(!reply.equals("1"))
					throw new Warning(Warning.Type.ENTER_ROOM_ERROR, "ENTER ROOM REFUSED: " + roomInfo.get(0));
				Message.printCLI("Entered Room ID: %s", roomInfo.get(0));
			}
			startSearch();
			searchStarted = true;
			if(!isCLI)
				room.setSearchInfo(getSearchInfo());
			startBoard(false, false);
			while(!isFinishRounds) {
				Packet p = server.recv();
				Message.printInfo("Recv: %s %s", actionName(p.getAction()), p.getData());
				analysisAction(p);
			}
			close(null);
			Message.printCLI(getFinishInfo());
			if(!isCLI)
				room.setFinishInfo(getFinishInfo());
			return true;
		}
		catch(Warning w) {
			close(w);
			return false;
		}
	}
	
	private Packet request(Packet p) throws Warning {
		SendData(p);
		return server.recv();
	}
	
	private String actionName(short action) {
		String[] names = getActionName();
		return action >= 20 && action - 20 < names.length ? names[action - 20] : String.valueOf(action);
	}
	
	/**
	 * Several threads send at once (the packet loop, the search's and the board's listeners).
	 */
	public synchronized void SendData(Packet p) throws Warning {
		if(p == null)
			return;
		Message.printInfo("Send: %s %s", actionName(p.getAction()), p.getData());
		server.send(p);
	}
	
	/**
	 * Starts the countdown to the next game; waitTimer waits for its end.
	 */
	protected void showCountDownDialog() {
		countDownEnd = System.currentTimeMillis() + COUNTDOWN_SECONDS * 1000;
		if(!isCLI)
			room.showCountDown(COUNTDOWN_SECONDS);
	}
	
	protected void waitTimer() {
		long left = countDownEnd - System.currentTimeMillis();
		try {
			if(left > 0)
				TimeUnit.MILLISECONDS.sleep(left);
		} catch(InterruptedException e) {
		}
	}
	
	/**
	 * Reopens the board page mid-game: by hand from the room window, or automatically when the
	 * page was closed.
	 */
	public void openBoard(boolean auto) throws Warning {
		startBoard(true, auto);
	}
	
	/**
	 * Ends the connection, the search and the board. A Warning that stopped the series is shown to
	 * the user, with the search's interactive log when the search failed.
	 */
	public void close(Warning w) {
		if(w != null) {
			Message.printErrCLI("#ERROR %s", w.toString());
			if(searchStarted && w.getType().name().startsWith("SEARCH"))
				Message.printError(getSearchInteractiveLog());
			if(!isCLI)
				JOptionPane.showMessageDialog(room, w.getMessage(), w.getType().name(), JOptionPane.ERROR_MESSAGE);
		}
		closeGame();
		stopSearch();
		if(board != null)
			board.stopWebServer();
		server.close();
	}
}
