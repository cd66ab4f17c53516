/*
 * Runs client processes against a game server through Match and checks mid boards. A record this
 * client wrote and the server's random opening must each start a two-game series that leaves no
 * fault files. A board file that is not a record must stop the client with exit code 1 and
 * BOARD_FORMAT_ERROR.
 */
package oc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

class MidBoardTest {

	/**
	 * Passes when the client exited with 0, which finish puts on the first line, and the account's
	 * record folder holds no temp, IllegalAction or TimeOut file. The folder's Game_ info file
	 * must also hold one line per game.
	 */
	private static void assertSeriesOf(int games, Match m, String account, String output) throws Exception {
		assertTrue(output.startsWith("0\n"), output);
		Path records = m.records(account);
		List<String> files = Match.files(records);
		assertTrue(files.stream().noneMatch(f -> f.contains("temp") || f.contains("IllegalAction") || f.contains("TimeOut")), files.toString());
		Path info = records.resolve(files.stream().filter(f -> f.startsWith("Game_")).findFirst().orElseThrow());
		assertEquals(games, Files.readAllLines(info).size(), files.toString());
	}

	private static List<String> steps(String record) {
		List<String> steps = new java.util.ArrayList<>();
		// Takes the step from each move in the record's move lines. These lines start with "* "
		// and put a space before each later move, so "* 1. f5 2. d6" gives f5 and d6. Stamp lines
		// such as "0. 123" lack that prefix and the square, so they give nothing.
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?m)(?:^\\* | )\\d+\\. ([a-h][1-8]|--)").matcher(record);
		while (m.find())
			steps.add(m.group(1));
		return steps;
	}

	@Test
	void aRecordThisProgramWroteAndTheServersOpeningServeAsMidBoards() throws Exception {
		try (Match m = new Match()) {
			// Player 2 resigns at step 8, so the record holds seven steps and player 2 moves first
			// from it.
			Process open = m.client("", "-cli", "-setting", m.settings("open", "repeatTime=1").toString());
			// Both clients start at once; -play 1 joins the room the first client opens.
			Process play = m.client("", "-play", "1", "-setting", m.settings("play", "account=player2", "arg=--resign-at 8").toString());
			assertTrue(m.finish(open, 60).contains("1W / 0D / 0L"));
			m.finish(play, 60);
			// The record folder of player1, who owns the room, must hold the first game's file,
			// and that file must end with step 7 in it.
			Path record = m.records("player1").resolve("1 player1_wins Resign.txt");
			assertTrue(Files.readString(record).contains("* 7. "));

			open = m.client("", "-cli", "-setting", m.settings("custom", "account=custom1", "midBoard=CUSTOM", "boardPath=" + record).toString());
			// Waiting for each room to open before starting the next client fixes their order.
			// After the first series' room 1, the custom room gets ID 2 and the YES room gets ID
			// 3, which the -play clients below rely on.
			m.awaitOutput(open, "Room ID");
			Process openYes = m.client("", "-cli", "-setting", m.settings("yes", "account=yes1", "midBoard=YES").toString());
			m.awaitOutput(openYes, "Room ID");
			// Play mode finds room 3 behind room 2 in the list.
			Process playYes = m.client("", "-play", "3", "-setting", m.settings("yes2", "account=yes2").toString());
			m.awaitOutput(playYes, "Entered Room ID");
			play = m.client("", "-play", "2", "-setting", m.settings("custom2", "account=custom2").toString());
			// The four series are checked only after all clients have finished. Each must end with
			// exit code 0 and two games.
			assertSeriesOf(2, m, "custom1", m.finish(open, 120));
			assertSeriesOf(2, m, "custom2", m.finish(play, 120));
			assertSeriesOf(2, m, "yes1", m.finish(openYes, 120));
			assertSeriesOf(2, m, "yes2", m.finish(playYes, 120));
			Path custom = m.records("custom1");
			String game = Files.readString(custom.resolve(Match.files(custom).stream().filter(f -> f.startsWith("1 ")).findFirst().orElseThrow()));
			// The custom series' first game must open with the same seven steps as the record it
			// was given as its board.
			assertEquals(steps(Files.readString(record)), steps(game).subList(0, 7));
		}
	}

	@Test
	void aBoardFileThatIsNotARecordIsRefused() throws Exception {
		try (Match m = new Match()) {
			Path notARecord = Files.writeString(m.dir.resolve("board.txt"), "not a record\n");
			String out = m.finish(m.client("", "-cli", "-setting", m.settings("open", "midBoard=CUSTOM", "boardPath=" + notARecord).toString()), 60);
			assertTrue(out.startsWith("1\n") && out.contains("BOARD_FORMAT_ERROR"), out);
		}
	}
}
