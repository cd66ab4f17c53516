/*
 * Adds the Othello rows to the settings dialog, each control preloaded from an OC_SettingFile
 * field. writeFields copies the edited values back into those same fields. The board-file text
 * field and the second component of its row are enabled only while the mid-board combo shows
 * CUSTOM. The listener re-checks this on every selection.
 */
package oc;

import client.Contest;
import client.Room;
import client.Room_SettingFile;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JSpinner;
import javax.swing.JTextField;

/**
 * The settings dialog with the Othello rows: how the search is connected and the room's rules.
 */
public class OC_Contest extends Contest {
	private final OC_SettingFile s;
	private final JComboBox<OC_SettingFile.CONNECTMODE> connectMode;
	private final JComboBox<OC_SettingFile.MIDBOARD> midBoard;
	private final JTextField boardPath;
	private final JComboBox<OC_SettingFile.FIRSTMOVE> firstMove;
	private final JComboBox<OC_SettingFile.CHANGEFIRSTMOVE> changeFirstMove;
	private final JSpinner timeLimit;
	private final JSpinner onePlyTime;
	private final JSpinner plyShare;
	private final JCheckBox localServer;

	OC_Contest(OC_SettingFile setting, Room room, Room_SettingFile roomSetting) {
		super(setting, room, roomSetting);
		s = setting;
		addRow("Connect mode", connectMode = combo(s.connectMode));
		addRow("Mid board", midBoard = combo(s.midBoard));
		JComponent boardFile = fileField(boardPath = new JTextField(s.boardPath, 24));
		addRow("Board file", boardFile);
		addRow("First move", firstMove = combo(s.firstMove));
		addRow("Change first move", changeFirstMove = combo(s.changeFirstMove));
		addRow("Time limit (s)", timeLimit = spinner(s.timeLimit, 1));
		addRow("One-ply time", onePlyTime = spinner(s.onePlyTime, 0));
		addRow("Ply share", plyShare = spinner(s.plyShare, 0));
		addRow("Local server", localServer = new JCheckBox("", s.localServer));
		// The board file is read only for a custom mid board.
		Runnable custom = () -> {
			boolean on = value(midBoard) == OC_SettingFile.MIDBOARD.CUSTOM;
			boardPath.setEnabled(on);
			// Component 1 of the wrapper that fileField returns is switched together with the text
			// field, so the whole row follows the mid-board choice.
			boardFile.getComponent(1).setEnabled(on);
		};
		midBoard.addActionListener(e -> custom.run());
		// Running it once here makes the row match the loaded midBoard before any selection event
		// fires.
		custom.run();
	}

	@Override
	protected void writeFields() {
		s.connectMode = value(connectMode);
		s.midBoard = value(midBoard);
		// Trimmed so that spaces typed around a path are not saved into boardPath.
		s.boardPath = boardPath.getText().trim();
		s.firstMove = value(firstMove);
		s.changeFirstMove = value(changeFirstMove);
		s.timeLimit = value(timeLimit);
		s.onePlyTime = value(onePlyTime);
		s.plyShare = value(plyShare);
		s.localServer = localServer.isSelected();
	}
}
