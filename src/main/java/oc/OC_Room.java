/*
 * Shows two countdown clocks and a status line for an Othello game. left holds each side's
 * remaining ms at the moment the running turn began. shown subtracts the time since turnStart only
 * for the side in who, so the display counts down without writing left on each tick. The timer
 * only repaints. setWhichTurn charges the side that just moved through stopClock and then starts
 * the new side. stopTimer charges the running side and halts. Each package method applies its
 * change inside later.
 */
package oc;

import client.Room;
import client.SettingFile;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridLayout;
import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.Timer;

/**
 * The Othello room: both clocks, the side to move counting down, the error time, the series'
 * wins, draws and losses, and the room's settings. State is kept and changed on the event thread
 * only.
 */
public class OC_Room extends Room {
	private final JLabel myName = new JLabel("Me", SwingConstants.CENTER);
	private final JLabel oppoName = new JLabel("Opponent", SwingConstants.CENTER);
	private final JLabel myClock = clock();
	private final JLabel oppoClock = clock();
	private final JLabel status = new JLabel(" ", SwingConstants.CENTER);
	private final JTextArea roomInfo = infoArea();
	/**
	 * It fires every 100 ms, matching the tenths digit that format shows.
	 */
	private final Timer timer = new Timer(100, e -> showClocks());
	// Remaining ms of me [1] and the opponent [2] when the side to move started its turn.
	private final long[] left = new long[3];
	private int who;
	private long turnStart;
	private int errorTime;

	public OC_Room() {
		JPanel clocks = new JPanel(new GridLayout(2, 2, 12, 0));
		clocks.add(myName);
		clocks.add(oppoName);
		clocks.add(myClock);
		clocks.add(oppoClock);
		JPanel top = new JPanel(new BorderLayout());
		top.setBorder(BorderFactory.createEmptyBorder(0, 0, 6, 0));
		top.add(clocks, BorderLayout.CENTER);
		top.add(status, BorderLayout.SOUTH);
		getContentPane().add(top, BorderLayout.NORTH);
		addSection("Room", roomInfo);
		showStatus(0, 0, 0);
		showClocks();
		pack();
		setLocationRelativeTo(null);
	}

	private static JLabel clock() {
		JLabel l = new JLabel("00:00.0", SwingConstants.CENTER);
		l.setFont(new Font(Font.MONOSPACED, Font.BOLD, 28));
		return l;
	}

	private static String format(long ms) {
		// A side that has overrun shows 00:00.0 instead of a negative time.
		ms = Math.max(ms, 0);
		// Worked example: 125340 ms gives 125340/60000 = 2, 125340/1000%60 = 5 and 125340/100%10 =
		// 3, so "02:05.3".
		return String.format("%02d:%02d.%d", ms / 60000, ms / 1000 % 60, ms / 100 % 10);
	}

	private long shown(int side) {
		// With left[1] = 30000 and a turn begun 1200 ms ago while who == 1, side 1 shows 28800;
		// the other side shows its stored value.
		return side == who ? left[side] - (System.currentTimeMillis() - turnStart) : left[side];
	}

	private void showClocks() {
		myClock.setText(format(shown(1)));
		oppoClock.setText(format(shown(2)));
		myClock.setForeground(who == 1 ? Color.RED : Color.BLACK);
		oppoClock.setForeground(who == 2 ? Color.RED : Color.BLACK);
	}

	/** Charges the running side with the time it has used and stops its clock. */
	private void stopClock() {
		// The side is charged before who is cleared, because once who == 0 shown returns left
		// unchanged.
		if(who != 0)
			left[who] = shown(who);
		who = 0;
		timer.stop();
	}

	private void showStatus(int win, int draw, int lose) {
		status.setText(String.format("Error time: %d ms    W / D / L: %d / %d / %d", errorTime, win, draw, lose));
	}

	void setPlayerColor(int color) {
		later(() -> {
			myName.setText(color == 1 ? "Me (Black)" : "Me (White)");
			oppoName.setText(color == 1 ? "Opponent (White)" : "Opponent (Black)");
		});
	}

	void setRoomInfo(SettingFile setting, String opponentName, boolean opponentIsHuman) {
		OC_SettingFile s = (OC_SettingFile)setting;
		String text = String.join("\n",
				"Account: " + s.account,
				"Opponent: " + opponentName + (opponentIsHuman ? " (human)" : " (search)"),
				"Start mode: " + s.startMode,
				"Connect mode: " + s.connectMode,
				"Mid board: " + s.midBoard,
				"Repeat: " + s.repeatTime,
				"First move: " + s.firstMove,
				"Change first move: " + s.changeFirstMove,
				"Time limit: " + s.timeLimit + " s",
				"One-ply time: " + s.onePlyTime,
				"Ply share: " + s.plyShare);
		later(() -> {
			roomInfo.setText(text);
			oppoName.setToolTipText(opponentName);
			revalidate();
		});
	}

	void changeTitle(String title) {
		later(() -> setTitle(title));
	}

	void setGameInfo(int time, int oppoTime, int errorTime, int win, int draw, int lose) {
		later(() -> {
			// who and the timer are left as they were, so a running clock continues counting down
			// from these new values as of now.
			left[1] = time;
			left[2] = oppoTime;
			turnStart = System.currentTimeMillis();
			this.errorTime = errorTime;
			showStatus(win, draw, lose);
			showClocks();
		});
	}

	void setWhichTurn(int who) {
		later(() -> {
			// Stopping first charges the previous side up to this moment before who switches to
			// the new side.
			stopClock();
			this.who = who;
			turnStart = System.currentTimeMillis();
			timer.start();
			showClocks();
		});
	}

	void stopTimer() {
		later(() -> {
			stopClock();
			showClocks();
		});
	}

	void setGameResult(int win, int draw, int lose) {
		later(() -> showStatus(win, draw, lose));
	}
}
