package client;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.text.DefaultCaret;

/**
 * The room window: the search's output, its errors and the interactive log, the search and finish
 * info, and a button that reopens the board page. Every setter may be called from any thread.
 */
public class Room extends JFrame {
	protected Game game;
	/** The left column's sections; a game module adds its own with addSection. */
	private final JPanel sections = new JPanel();
	private final JTextArea connectInfo = textArea();
	private final JTextArea errorInfo = textArea();
	private final JTextArea interactiveLog = textArea();
	private final JTextArea searchInfo = infoArea();
	private final JLabel finishInfo = new JLabel(" ");
	private JDialog countDown;

	public Room() {
		super("Room");
		setDefaultCloseOperation(EXIT_ON_CLOSE);
		JTabbedPane tabs = new JTabbedPane();
		tabs.addTab("Search Output", new JScrollPane(connectInfo));
		tabs.addTab("Search Error", new JScrollPane(errorInfo));
		tabs.addTab("Interactive Log", new JScrollPane(interactiveLog));
		tabs.setPreferredSize(new Dimension(520, 420));

		JButton openBoard = new JButton("Open Board");
		openBoard.addActionListener(e -> {
			if(game == null)
				return;
			new Thread(() -> {
				try {
					game.openBoard(false);
				} catch(Warning w) {
					SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(this, w.getMessage(), "Open Board", JOptionPane.WARNING_MESSAGE));
				}
			}).start();
		});
		sections.setLayout(new BoxLayout(sections, BoxLayout.Y_AXIS));
		addSection("Search", searchInfo);
		addSection("Finish", finishInfo);
		JPanel side = new JPanel(new BorderLayout());
		side.add(sections, BorderLayout.NORTH);
		side.add(openBoard, BorderLayout.SOUTH);

		JPanel content = new JPanel(new BorderLayout(6, 6));
		content.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
		content.add(side, BorderLayout.WEST);
		content.add(tabs, BorderLayout.CENTER);
		setContentPane(content);
		pack();
		setLocationRelativeTo(null);
	}

	private static JTextArea textArea() {
		JTextArea area = new JTextArea();
		area.setEditable(false);
		area.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
		((DefaultCaret)area.getCaret()).setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
		return area;
	}

	/** A read-only text area for the left column, wrapping its lines at the column's width. */
	protected static JTextArea infoArea() {
		JTextArea area = new JTextArea(0, 24);
		area.setEditable(false);
		area.setLineWrap(true);
		area.setOpaque(false);
		return area;
	}

	/** Adds a titled section to the left column, below the ones already there. */
	protected void addSection(String title, JComponent c) {
		JPanel p = new JPanel(new BorderLayout());
		p.setBorder(BorderFactory.createTitledBorder(title));
		p.add(c);
		sections.add(p);
	}

	/** Runs r on the event thread, after every update queued before it. */
	protected static void later(Runnable r) {
		SwingUtilities.invokeLater(r);
	}

	public void setGame(Game game) { this.game = game; }

	public void setConnectInfo(String line) {
		later(() -> connectInfo.append(line + "\n"));
	}

	public void setErrorInfo(String line) {
		later(() -> errorInfo.append(line + "\n"));
	}

	public void setInteractiveLog(String text) {
		later(() -> interactiveLog.append(text));
	}

	public void cleanDebugText() {
		later(() -> {
			connectInfo.setText("");
			errorInfo.setText("");
			interactiveLog.setText("");
		});
	}

	public void setSearchInfo(String info) {
		later(() -> {
			searchInfo.setText(info.strip());
			sections.revalidate();
		});
	}

	public void setFinishInfo(String info) {
		later(() -> finishInfo.setText(info));
	}

	/** Shows a small dialog that counts the seconds down to the next game and then closes. */
	public void showCountDown(int seconds) {
		later(() -> {
			if(countDown != null)
				countDown.dispose();
			if(seconds <= 0)
				return;
			JDialog d = new JDialog(this, "Next Game", false);
			JLabel label = new JLabel(text(seconds), SwingConstants.CENTER);
			label.setBorder(BorderFactory.createEmptyBorder(16, 32, 16, 32));
			d.add(label);
			d.pack();
			d.setLocationRelativeTo(this);
			int[] left = {seconds};
			Timer t = new Timer(1000, null);
			t.addActionListener(e -> {
				if(--left[0] <= 0) {
					t.stop();
					d.dispose();
				} else
					label.setText(text(left[0]));
			});
			d.addWindowListener(new java.awt.event.WindowAdapter() {
				public void windowClosed(java.awt.event.WindowEvent e) { t.stop(); }
			});
			countDown = d;
			t.start();
			d.setVisible(true);
		});
	}

	private static String text(int seconds) {
		return String.format("Next game starts in %d s", seconds);
	}
}
