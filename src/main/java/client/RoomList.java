/*
 * Shows the rooms from GetRoomList in a read-only, single-selection table and hands the chosen row
 * back to a waiting caller. refresh fills the table model and a parallel list of the same arrays,
 * so a selected table row maps to its values. choose stores that row and closes the dialog.
 * getChooseRowInfo runs refresh and the showing on the event thread, then returns what choose
 * stored once the dialog has closed.
 */
package client;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

/**
 * The list of rooms waiting for a player. getChooseRowInfo shows it and returns the chosen row's
 * shown values, or null when cancelled.
 */
public class RoomList extends JDialog {
	private final String gametype;
	private final GetRoomList getRoomList;
	private final DefaultTableModel model;
	private final JTable table;
	/**
	 * Kept in the model's row order, so a model index picks that row's shown values.
	 */
	private final List<String[]> rows = new ArrayList<>();
	/**
	 * Null until choose succeeds; getChooseRowInfo resets it on each call.
	 */
	private List<String> chosen;

	public RoomList(Room owner, String gametype, GetRoomList getRoomList) {
		super(owner, "Room List");
		this.gametype = gametype;
		this.getRoomList = getRoomList;
		// Cells are read-only, so a double click chooses a room rather than starting an edit.
		model = new DefaultTableModel(getRoomList.getColumnNames(), 0) {
			@Override
			public boolean isCellEditable(int row, int column) { return false; }
		};
		table = new JTable(model);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.setFillsViewportHeight(true);
		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// rowAtPoint is -1 for the empty area below the rows, which fillsViewportHeight
				// makes clickable.
				if(e.getClickCount() == 2 && table.rowAtPoint(e.getPoint()) >= 0)
					choose();
			}
		});

		JButton refresh = new JButton("Refresh");
		JButton ok = new JButton("OK");
		JButton cancel = new JButton("Cancel");
		refresh.addActionListener(e -> refresh());
		ok.addActionListener(e -> choose());
		cancel.addActionListener(e -> dispose());
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(refresh);
		buttons.add(ok);
		buttons.add(cancel);
		getRootPane().setDefaultButton(ok);

		JPanel content = new JPanel(new BorderLayout());
		content.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
		content.add(new JScrollPane(table), BorderLayout.CENTER);
		content.add(buttons, BorderLayout.SOUTH);
		setContentPane(content);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setSize(640, 320);
	}

	/** Reloads the rooms from the server; a failure is shown and leaves the list empty. */
	private void refresh() {
		// Both are cleared before the request, so a failure leaves the table empty rather than
		// showing old rooms.
		rows.clear();
		model.setRowCount(0);
		try {
			List<String> list = getRoomList.get(gametype, getRoomList.getAccount());
			for(String row : list) {
				// split drops trailing empty fields, e.g. "7,a," gives two values; changeShowType
				// then turns the codes into shown text.
				String[] shown = getRoomList.changeShowType(row.split(","));
				rows.add(shown);
				model.addRow(shown);
			}
		} catch(Warning w) {
			JOptionPane.showMessageDialog(this, w.getMessage(), "Room List", JOptionPane.WARNING_MESSAGE);
		}
	}

	private void choose() {
		int i = table.getSelectedRow();
		if(i < 0) {
			JOptionPane.showMessageDialog(this, "Choose a room first.", "Room List", JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		// Arrays.asList gives a fixed-size list backed by the row's array.
		chosen = Arrays.asList(rows.get(table.convertRowIndexToModel(i)));
		dispose();
	}

	/**
	 * Shows the dialog, which must be modal, and returns the chosen row or null. From another
	 * thread the dialog is shown on the event thread while the caller waits.
	 */
	public List<String> getChooseRowInfo() {
		// Cleared so that a cancel returns null even after an earlier choice.
		chosen = null;
		Runnable show = () -> {
			refresh();
			setVisible(true);
		};
		if(SwingUtilities.isEventDispatchThread()) {
			show.run();
			return chosen;
		}
		CountDownLatch closed = new CountDownLatch(1);
		SwingUtilities.invokeLater(() -> {
			try {
				show.run();
			} finally {
				// In finally, so the waiting thread is released even when refresh or the showing
				// throws.
				closed.countDown();
			}
		});
		try {
			closed.await();
		} catch(InterruptedException e) {
			Thread.currentThread().interrupt();
			// Restores the interrupt flag and closes the dialog on the event thread before
			// returning null.
			SwingUtilities.invokeLater(this::dispose);
			return null;
		}
		return chosen;
	}
}
