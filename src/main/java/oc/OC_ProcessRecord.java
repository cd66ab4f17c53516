package oc;

import client.ProcessRecord;
import client.SettingFile;
import client.Warning;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Keeps the game being played in a temp record in the series' record folder, in the record format
 * followed by the search's stamps and logs as OC_Game.writeBoard lays them out, so a game cut short
 * can still be read back as a CUSTOM mid board.
 */
class OC_ProcessRecord extends ProcessRecord {
	// Set once a series, in the first game, and kept for the later games' records.
	private static String dir = null;
	
	private final int round;
	private final SettingFile setting;
	private final String date = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
	private final ArrayList<String> steps = new ArrayList<String>();
	private final ArrayList<Long> stamps = new ArrayList<Long>();
	private String player1 = "";
	private String player2 = "";
	private int playerNum = 0;
	
	/**
	 * initialBoard is the InitialBoard packet: "n,step1..stepn,n+1,t0..tn,next".
	 */
	OC_ProcessRecord(int round, String initialBoard, SettingFile setting) {
		this.round = round;
		this.setting = setting;
		String[] temp = initialBoard.split(",");
		int step_len = Integer.parseInt(temp[0]);
		for(int i = 0; i < step_len; i++)
			steps.add(temp[1 + i]);
		int time_len = Integer.parseInt(temp[1 + step_len]);
		for(int i = 0; i < time_len; i++)
			stamps.add(Long.parseLong(temp[2 + step_len + i]));
	}
	
	void setDir(String dirName) {
		dir = dirName;
	}
	
	void setPlayerName(String first_move_name, String second_move_name) {
		player1 = first_move_name;
		player2 = second_move_name;
	}
	
	/**
	 * The player number this client plays, marked on the temp record's player line.
	 */
	void setColor(int playerNum) {
		this.playerNum = playerNum;
	}
	
	/**
	 * Moves the last stamp so far to the time the first move's clock started.
	 */
	void modifyTimeStamp(long timeStamp) {
		if(!stamps.isEmpty())
			stamps.set(stamps.size() - 1, timeStamp);
	}
	
	/**
	 * data is the Move packet "step,turn,nextPlayer,lastTimeStamp,thisTimeStamp,isLast". On the
	 * first move the last stamp so far becomes its lastTimeStamp.
	 */
	void addData(String data, boolean isFirst) {
		String[] temp = data.split(",");
		if(isFirst)
			modifyTimeStamp(Long.parseLong(temp[3]));
		steps.add(temp[0]);
		stamps.add(Long.parseLong(temp[4]));
	}
	
	void writeTempFile(String stdout_stamp, String stderr_stamp, String stdout, String stderr) throws Warning {
		if(dir == null)
			return;
		String sep = System.getProperty("line.separator");
		StringBuilder sb = new StringBuilder();
		sb.append(String.format("* %s%s", date, sep));
		sb.append(String.format("* Player1(%s) vs Player2(%s)%s%s", player1, player2, playerNum == 0 ? "" : String.format(" Me: Player%d", playerNum), sep));
		sb.append(String.format("* board 8%s", sep));
		sb.append(String.format("* time %d%s", ((OC_SettingFile)setting).timeLimit, sep));
		for(int i = 0; i < steps.size(); i += 2) {
			sb.append(String.format("* %d. %s", i + 1, steps.get(i)));
			if(i + 1 < steps.size())
				sb.append(String.format(" %d. %s", i + 2, steps.get(i + 1)));
			sb.append(sep);
		}
		sb.append(String.format("* Comment 0 0%s", sep));
		for(int i = 0; i < stamps.size(); i++)
			sb.append(String.format("%d. %d%s", i, stamps.get(i), sep));
		for(String part : new String[] {stdout_stamp, stdout, stderr_stamp, stderr, "###"})
			sb.append(part).append(sep);
		tempFilePath = String.format("%s%s%d temp.txt", dir, File.separator, round);
		try {
			Files.write(Paths.get(tempFilePath), sb.toString().getBytes());
		} catch(IOException e) {
			throw new Warning(Warning.Type.WRITE_FILE_ERROR, "WRITE TEMP RECORD ERROR: " + tempFilePath);
		}
	}
}
