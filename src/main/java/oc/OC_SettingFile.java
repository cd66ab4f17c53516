/*
 * Adds the Othello keys to the client settings. They are read after super(path) has loaded the
 * file and the base keys, and written in store after super.store, so save writes both sets. Every
 * key is required: a missing one, or a malformed number or enum name, throws SETTING_FILE_ERROR.
 */
package oc;

import client.SettingFile;
import client.Warning;

/**
 * The Othello settings beside the client's: how the search is connected and the room's rules.
 */
public class OC_SettingFile extends SettingFile {
	public enum CONNECTMODE { MGTP, PONDER, READFILE, HUMAN }
	/**
	 * Order matters: OC_GetRoomList turns the numeric code into a value by its position here, so 0
	 * is NO, 1 is CUSTOM and 2 is YES.
	 */
	public enum MIDBOARD { NO, CUSTOM, YES }
	public enum FIRSTMOVE { YES, NO }
	public enum CHANGEFIRSTMOVE { YES, NO }

	public CONNECTMODE connectMode;
	public MIDBOARD midBoard;
	public String boardPath;
	public FIRSTMOVE firstMove;
	public CHANGEFIRSTMOVE changeFirstMove;
	public int timeLimit;
	public int onePlyTime;
	public int plyShare;
	public boolean localServer;

	public OC_SettingFile(String path) throws Warning {
		super(path);
		connectMode = get(CONNECTMODE.class, "connectMode");
		midBoard = get(MIDBOARD.class, "midBoard");
		boardPath = get("boardPath");
		firstMove = get(FIRSTMOVE.class, "firstMove");
		changeFirstMove = get(CHANGEFIRSTMOVE.class, "changeFirstMove");
		timeLimit = getInt("timeLimit");
		onePlyTime = getInt("onePlyTime");
		plyShare = getInt("plyShare");
		// parseBoolean is true only for "true" in any case; other text, such as "yes", reads as
		// false with no Warning.
		localServer = Boolean.parseBoolean(get("localServer"));
	}

	@Override
	protected void store() {
		super.store();
		properties.setProperty("connectMode", connectMode.name());
		properties.setProperty("midBoard", midBoard.name());
		properties.setProperty("boardPath", boardPath);
		properties.setProperty("firstMove", firstMove.name());
		properties.setProperty("changeFirstMove", changeFirstMove.name());
		properties.setProperty("timeLimit", String.valueOf(timeLimit));
		properties.setProperty("onePlyTime", String.valueOf(onePlyTime));
		properties.setProperty("plyShare", String.valueOf(plyShare));
		properties.setProperty("localServer", String.valueOf(localServer));
	}
}
