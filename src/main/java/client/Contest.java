/*
 * Builds a modal settings dialog whose rows show the current values of a SettingFile and a
 * Room_SettingFile. addRow lays rows out in call order, so rows a subclass adds in its constructor
 * follow the base ones. Only OK copies the widgets back, calls writeFields, then saves
 * roomSetting. isOK is true only when that save succeeded; Cancel or closing the window changes
 * neither setting.
 */
package client;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.ParseException;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

/**
 * The settings dialog shown (modal) before a series. A game module adds its own rows with addRow
 * and writes them back in writeFields, which OK calls before saving.
 */
public class Contest extends JDialog {
	protected final SettingFile setting;
	protected final Room_SettingFile roomSetting;
	private final JPanel rows = new JPanel(new GridBagLayout());
	/**
	 * Index of the next grid row; addRow increments it.
	 */
	private int rowCount;
	/**
	 * Set only after OK has written the fields and the save succeeded.
	 */
	private boolean ok;

	private final JTextField account;
	private final JComboBox<SettingFile.STARTMODE> startMode;
	private final JTextField searchPath;
	private final JTextField arg;
	private final JSpinner repeat;
	private final JComboBox<Room_SettingFile.BoardOpenType> boardOpenType;
	private final JComboBox<Room_SettingFile.BoardDisconnectAutoRestart> autoRestart;
	private final JComboBox<Room_SettingFile.FinishGameCloseHTML> closePage;
	private final JComboBox<Room_SettingFile.CleanLastDebug> cleanLastDebug;

	public Contest(SettingFile setting, Room room, Room_SettingFile roomSetting) {
		// Modal, so setVisible(true) blocks the caller until ok or Cancel disposes the dialog.
		super(room, "Contest Settings", true);
		this.setting = setting;
		this.roomSetting = roomSetting;
		addRow("Account", account = new JTextField(setting.account, 24));
		addRow("Start mode", startMode = combo(setting.startMode));
		addRow("Search path", fileField(searchPath = new JTextField(setting.searchPath, 24)));
		addRow("Arguments", arg = new JTextField(setting.arg, 24));
		// Minimum 1: a stored repeat of 0 or less is shown as 1, and saved as 1 on OK.
		addRow("Repeat", repeat = spinner(setting.repeatTime, 1));
		addRow("Board open type", boardOpenType = combo(roomSetting.boardOpenType));
		addRow("Board auto restart", autoRestart = combo(roomSetting.boardDisconnectAutoRestart));
		addRow("Close page at the end", closePage = combo(roomSetting.finishGameCloseHTML));
		addRow("Clean last debug", cleanLastDebug = combo(roomSetting.cleanLastDebug));

		JButton okButton = new JButton("OK");
		JButton cancel = new JButton("Cancel");
		okButton.addActionListener(e -> ok());
		cancel.addActionListener(e -> dispose());
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(okButton);
		buttons.add(cancel);
		// Pressing Enter in any field acts as OK.
		getRootPane().setDefaultButton(okButton);

		JPanel content = new JPanel(new BorderLayout());
		content.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		content.add(rows, BorderLayout.CENTER);
		content.add(buttons, BorderLayout.SOUTH);
		setContentPane(content);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
	}

	/** Adds a labelled row below the ones already there. */
	protected void addRow(String label, JComponent c) {
		GridBagConstraints g = new GridBagConstraints();
		// The label goes in the first column and the component in the second. With weightx 1 and
		// horizontal fill, components take the dialog's extra width.
		g.gridy = rowCount++;
		g.insets = new Insets(2, 2, 2, 6);
		g.anchor = GridBagConstraints.WEST;
		rows.add(new JLabel(label), g);
		g.gridx = 1;
		g.weightx = 1;
		g.fill = GridBagConstraints.HORIZONTAL;
		rows.add(c, g);
	}

	/** Writes a subclass's own fields back into the settings; OK calls it before saving. */
	protected void writeFields() {}

	protected static <E extends Enum<E>> JComboBox<E> combo(E value) {
		// getDeclaringClass gives the enum type even for a constant with its own body; all
		// constants are offered in declaration order.
		JComboBox<E> c = new JComboBox<>(value.getDeclaringClass().getEnumConstants());
		c.setSelectedItem(value);
		return c;
	}

	protected static <E> E value(JComboBox<E> c) {
		// Typed access to the selection, with no cast of getSelectedItem.
		return c.getItemAt(c.getSelectedIndex());
	}

	protected static JSpinner spinner(int value, int min) {
		// The value is raised to min when below it, because the model rejects an initial value
		// outside its range.
		return new JSpinner(new SpinnerNumberModel(Math.max(value, min), min, Integer.MAX_VALUE, 1));
	}

	/** The spinner's value, taking a number still being typed into account. */
	protected static int value(JSpinner s) {
		try {
			// Commits text typed but not yet confirmed, e.g. 5 typed without Enter is read as 5.
			s.commitEdit();
		} catch(ParseException e) {
			// The text is not a number: the last valid value stays.
		}
		return (Integer)s.getValue();
	}

	/** The field with a Browse button that fills it with a chosen file's path. */
	protected JComponent fileField(JTextField field) {
		JButton browse = new JButton("Browse");
		browse.addActionListener(e -> {
			// Opens at the field's path, resolved against the program folder when relative; the
			// field changes only when a file is approved.
			JFileChooser chooser = new JFileChooser(ProgramPath.changePathToAbsolute(field.getText().trim()));
			if(chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
				field.setText(chooser.getSelectedFile().getPath());
		});
		JPanel p = new JPanel(new BorderLayout(4, 0));
		p.add(field, BorderLayout.CENTER);
		p.add(browse, BorderLayout.EAST);
		return p;
	}

	private void ok() {
		setting.account = account.getText().trim();
		setting.startMode = value(startMode);
		setting.searchPath = searchPath.getText().trim();
		setting.arg = arg.getText().trim();
		setting.repeatTime = value(repeat);
		roomSetting.boardOpenType = value(boardOpenType);
		roomSetting.boardDisconnectAutoRestart = value(autoRestart);
		roomSetting.finishGameCloseHTML = value(closePage);
		roomSetting.cleanLastDebug = value(cleanLastDebug);
		// Runs after the base fields, so whatever a subclass writes into roomSetting is saved
		// along with them.
		writeFields();
		try {
			// Only roomSetting is saved here. On failure the dialog stays open and ok stays false,
			// though the in-memory settings already hold the new values.
			roomSetting.save();
		} catch(Warning w) {
			JOptionPane.showMessageDialog(this, w.getMessage(), getTitle(), JOptionPane.WARNING_MESSAGE);
			return;
		}
		ok = true;
		dispose();
	}

	/** Packs the dialog and centres it on its owner the first time it is shown. */
	@Override
	public void setVisible(boolean b) {
		// Not displayable before the first showing and again after dispose, so each new showing
		// packs to the current rows and is centred.
		if(b && !isDisplayable()) {
			pack();
			setLocationRelativeTo(getOwner());
		}
		super.setVisible(b);
	}

	public boolean isOK() { return ok; }
}
