package client;

/**
 * The room's settings: how the board page opens and closes, and whether the debug text is cleared
 * at the end of a series. They are kept in the same file as the client's settings.
 */
public class Room_SettingFile {
	public enum BoardOpenType { CLOSE, BROWSER }
	public enum BoardDisconnectAutoRestart { YES, NO }
	public enum FinishGameCloseHTML { YES, NO }
	public enum CleanLastDebug { YES, NO }

	public BoardOpenType boardOpenType;
	public BoardDisconnectAutoRestart boardDisconnectAutoRestart;
	public FinishGameCloseHTML finishGameCloseHTML;
	public CleanLastDebug cleanLastDebug;

	private final SettingFile file;

	public Room_SettingFile(SettingFile file) throws Warning {
		this.file = file;
		boardOpenType = file.get(BoardOpenType.class, "boardOpenType");
		boardDisconnectAutoRestart = file.get(BoardDisconnectAutoRestart.class, "boardDisconnectAutoRestart");
		finishGameCloseHTML = file.get(FinishGameCloseHTML.class, "finishGameCloseHTML");
		cleanLastDebug = file.get(CleanLastDebug.class, "cleanLastDebug");
	}

	public void save() throws Warning {
		file.properties.setProperty("boardOpenType", boardOpenType.name());
		file.properties.setProperty("boardDisconnectAutoRestart", boardDisconnectAutoRestart.name());
		file.properties.setProperty("finishGameCloseHTML", finishGameCloseHTML.name());
		file.properties.setProperty("cleanLastDebug", cleanLastDebug.name());
		file.save();
	}
}
