package oc;

import client.Message;
import client.ProgramPath;
import client.Room_SettingFile;
import client.Server;
import client.SettingFile;
import client.Warning;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JOptionPane;

/**
 * The program's start: "[-cli] [-play ROOM_ID] [-setting FILE]". The GUI by default; -cli plays in
 * the terminal; -play enters the given room in the terminal. The settings file defaults to
 * Setting/setting.properties under the program's folder.
 */
public class OC_Main {
	
	public static void main(String[] args) {
		boolean isCLI = false;
		boolean isPlay = false;
		Integer roomID = null;
		String settingPath = "Setting/setting.properties";
		for(int i = 0; i < args.length; i++) {
			if(args[i].equals("-cli")) {
				isCLI = true;
			}
			else if(args[i].equals("-play") && i + 1 < args.length) {
				isCLI = true;
				isPlay = true;
				roomID = Integer.valueOf(args[++i]);
			}
			else if(args[i].equals("-setting") && i + 1 < args.length) {
				settingPath = args[++i];
			}
			else {
				Message.printErrCLI("Usage: [-cli] [-play ROOM_ID] [-setting FILE]");
				System.exit(2);
			}
		}
		boolean finished = false;
		try {
			OC_SettingFile setting = new OC_SettingFile(ProgramPath.changePathToAbsolute(settingPath));
			Room_SettingFile roomSetting = new Room_SettingFile(setting);
			if(isPlay)
				setting.startMode = SettingFile.STARTMODE.ENTER;
			openLog(setting.account);
			Server server = new Server(setting.host, setting.port);
			OC_Room room = null;
			if(!isCLI) {
				room = new OC_Room();
				room.setVisible(true);
			}
			finished = new OC_Game(server, setting, room, roomSetting, isCLI, isPlay, roomID).run();
		}
		catch(Warning w) {
			Message.printErrCLI("#ERROR %s", w.toString());
			if(!isCLI)
				JOptionPane.showMessageDialog(null, w.getMessage(), w.getType().name(), JOptionPane.ERROR_MESSAGE);
		}
		// The GUI stays open with the finish info until its window is closed.
		if(isCLI || !finished)
			System.exit(finished ? 0 : 1);
	}
	
	/**
	 * Info lines go to Log/<account>_<date>.log under the program's folder.
	 */
	private static void openLog(String account) throws Warning {
		File dir = new File(ProgramPath.getProgramPath(), "Log");
		dir.mkdirs();
		String name = String.format("%s_%s.log", account, new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(new Date()));
		try {
			Message.infoStream = new PrintStream(new FileOutputStream(new File(dir, name)), true);
		} catch(IOException e) {
			throw new Warning(Warning.Type.WRITE_FILE_ERROR, "OPEN LOG FILE ERROR: " + name);
		}
	}
}
