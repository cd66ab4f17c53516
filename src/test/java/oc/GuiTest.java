/*
 * Drives the GUI path the way OC_Main does, building OC_Room and OC_Game directly. A helper thread
 * clicks OK or Cancel in the settings dialog when it appears, and a second client process joins
 * with -play. The first test gathers every label and text component after the series and checks
 * their text. It also checks that a cancelled dialog makes run return false and adds no logged
 * room line. The second test plays as a person through the board page, closes the first page on
 * its first genmove, and checks the reopened page. user.dir and System.out are restored in finally
 * blocks.
 */
package oc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.Test;

import client.Room_SettingFile;
import client.Server;

/**
 * The GUI start as OC_Main joins it, with a person's clicks on the settings dialog.
 */
class GuiTest {

	/**
	 * Walks the component tree depth-first and collects the text of each label and text component
	 * in tree order.
	 */
	private static void texts(Component c, List<String> into) {
		if (c instanceof JLabel)
			into.add(((JLabel) c).getText());
		if (c instanceof JTextComponent)
			into.add(((JTextComponent) c).getText());
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents())
				texts(child, into);
	}

	private static AbstractButton button(Component c, String text) {
		if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText()))
			return (AbstractButton) c;
		// Returns the first button with this text found depth-first, or null when none matches.
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents())
				if (button(child, text) != null)
					return button(child, text);
		return null;
	}

	/**
	 * Clicks the button of the settings dialog once it shows.
	 */
	private static void clickWhenShown(String text) {
		new Thread(() -> {
			// Polls up to 200 times at 100 ms, about 20 s. If no showing dialog has the button by
			// then, the thread ends without clicking.
			for (int i = 0; i < 200; i++) {
				for (Window w : Window.getWindows())
					if (w instanceof JDialog && w.isShowing() && button(w, text) != null) {
						// The click is posted to the event thread because this polling thread is
						// not it.
						SwingUtilities.invokeLater(() -> button(w, text).doClick());
						return;
					}
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					return;
				}
			}
		}).start();
	}

	@Test
	void aGuiClientPlaysASeriesAndCancelOpensNoRoom() throws Exception {
		String home = System.getProperty("user.dir");
		try (Match m = new Match()) {
			System.setProperty("user.dir", m.dir.toString());
			OC_SettingFile setting = new OC_SettingFile(m.settings("gui").toString());
			OC_Room room = new OC_Room();
			room.setVisible(true);
			clickWhenShown("OK");
			Process play = m.client("", "-play", "1", "-setting", m.settings("play", "account=player2").toString());
			assertTrue(new OC_Game(new Server("127.0.0.1", m.port), setting, room, new Room_SettingFile(setting), false, false, null).run());
			m.finish(play, 60);
			// The room applies its updates through later, so the test waits briefly before reading
			// the labels.
			Thread.sleep(500);
			List<String> shown = new ArrayList<>();
			texts(room, shown);
			String all = String.join("\n", shown);
			// The regexes require digits in the W / D / L tally and a clock text shaped like
			// 00:12.3.
			assertTrue(all.contains("Name: StandInEngine") && all.contains("Opponent: player2 (search)") && all.matches("(?s).*\\dW / \\dD / \\dL.*")
					&& all.contains("genmove") && all.matches("(?s).*\\d\\d:\\d\\d\\.\\d.*"), all);
			room.dispose();

			clickWhenShown("Cancel");
			assertFalse(new OC_Game(new Server("127.0.0.1", m.port), setting, new OC_Room(), new Room_SettingFile(setting), false, false, null).run());
			// Splitting by the pattern yields one more piece than there are matches, so this
			// counts the logged lines and expects only the first run's.
			assertEquals(1, Files.readString(m.dir.resolve("server.log")).split("<- \\S+ 1 OC,").length - 1);
		}
		finally {
			System.setProperty("user.dir", home);
		}
	}

	@Test
	void aBoardPageClosedOnThePersonsTurnReopensAndAsksForTheMove() throws Exception {
		String home = System.getProperty("user.dir");
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		try (Match m = new Match()) {
			System.setProperty("user.dir", m.dir.toString());
			// Output is captured because HumanTest.Page.port finds each board page's port in the
			// printed "Board page:" lines.
			System.setOut(new PrintStream(printed, true));
			OC_SettingFile setting = new OC_SettingFile(m.settings("human", "connectMode=HUMAN", "midBoard=YES", "repeatTime=1", "timeLimit=20").toString());
			OC_Room room = new OC_Room();
			room.setVisible(true);
			clickWhenShown("OK");
			FutureTask<Boolean> series = new FutureTask<>(() -> new OC_Game(new Server("127.0.0.1", m.port), setting, room, new Room_SettingFile(setting), false, false, null).run());
			new Thread(series).start();
			Process play = m.client("", "-play", "1", "-setting", m.settings("play", "account=player2").toString());
			// The person's first genmove comes after the server's opening steps.
			new HumanTest.Page(HumanTest.Page.port(printed::toString, 1), "close");
			// The second printed address belongs to the page opened again after the first was
			// closed.
			HumanTest.Page reopened = new HumanTest.Page(HumanTest.Page.port(printed::toString, 2));
			assertTrue(series.get(90, TimeUnit.SECONDS));
			m.finish(play, 60);
			room.dispose();
			assertTrue(reopened.seen.stream().anyMatch(s -> s.startsWith("genmove")), reopened.seen.toString());
			// Closing the page on the person's turn must not lose the game on time.
			assertTrue(Match.files(m.records("player1")).stream().noneMatch(f -> f.contains("TimeOut")));
		}
		finally {
			System.setOut(stdout);
			System.setProperty("user.dir", home);
		}
	}
}
