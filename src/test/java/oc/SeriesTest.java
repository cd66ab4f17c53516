/*
 * End-to-end series tests that start a game server and client processes through Match and let them
 * play. Afterwards they read the clients' output and the record folders under Board/Othello. They
 * check that the W/D/L tallies of the two sides mirror each other, that the record and info files
 * are right, and that stderr stamps stay within the stderr lines they count. They also check the
 * number of move.txt handles open at once in READFILE mode, and how engine faults and a dropped
 * connection end a game.
 */
package oc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class SeriesTest {
	private static final Pattern RESULT = Pattern.compile("(\\d+)W / (\\d+)D / (\\d+)L");

	/**
	 * Takes the first W / D / L tally in the output and fails if there is none; "1W / 0D / 1L"
	 * gives {1, 0, 1}.
	 */
	private static int[] result(String output) {
		Matcher m = RESULT.matcher(output);
		assertTrue(m.find(), output);
		return new int[] {Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3))};
	}

	/**
	 * In each game file of the series, the stderr stamps count lines of the stderr that follows
	 * them.
	 */
	private static void assertStderrStampsCountStderr(Path records) throws Exception {
		for (String game : Match.files(records)) {
			if (!game.endsWith(".txt"))
				continue;
			List<String> lines = Files.readAllLines(records.resolve(game));
			// The stamp line is the last line before the first "###" that reads "#", a space,
			// numbers each followed by a space, then "#", for example "# 2 0 #". The nonempty
			// lines between it and "###" are the stderr it stamps.
			int stamps = lines.indexOf("###");
			while (!lines.get(--stamps).matches("# (\\d+ )*#"))
				;
			long stderr = lines.subList(stamps + 1, lines.indexOf("###")).stream().filter(l -> !l.isEmpty()).count();
			// Each stamp may be at most the number of those lines, or 1 when there are none. So "#
			// 3 #" over two stderr lines fails.
			for (String stamp : lines.get(stamps).replace("#", " ").trim().split(" "))
				assertTrue(Integer.parseInt(stamp) <= Math.max(1, stderr), game + ": " + lines.get(stamps));
		}
	}

	@Test
	void terminalClientsPlayASeriesAndKeepItsRecords() throws Exception {
		try (Match m = new Match()) {
			Process open = m.client("", "-cli", "-setting", m.settings("open").toString());
			// The input first gives index 7, which lies outside the one listed room, and then 1.
			Process enter = m.client("7\n1\n", "-cli", "-setting", m.settings("enter", "account=player2", "startMode=ENTER").toString());
			String opened = m.finish(open, 120);
			String entered = m.finish(enter, 120);
			assertTrue(opened.startsWith("0\n") && opened.contains("Room ID: 1"), opened);
			assertTrue(entered.startsWith("0\n"), entered);
			// A wrong index is asked again.
			assertEquals(3, entered.split("Room Index \\(1 - 1\\)").length, entered);
			int[] mine = result(opened);
			int[] theirs = result(entered);
			// A series of two games must have been played.
			assertEquals(2, mine[0] + mine[1] + mine[2]);
			// One side's wins are the other's losses, so the entering client's tally must equal
			// the owner's in reverse order.
			assertEquals(List.of(mine[0], mine[1], mine[2]), List.of(theirs[2], theirs[1], theirs[0]));

			Path records = m.records("player1");
			List<String> files = Match.files(records);
			// The info file's name carries the owner's tally, for example Game_1W0D1L.info for one
			// win and one loss.
			String info = String.format("Game_%dW%dD%dL.info", mine[0], mine[1], mine[2]);
			assertTrue(files.contains(info), files.toString());
			assertEquals(2, Files.readAllLines(records.resolve(info)).size());
			// Game files are named from their game number, so both "1 " and "2 " must be present.
			assertTrue(files.stream().anyMatch(f -> f.startsWith("1 ")) && files.stream().anyMatch(f -> f.startsWith("2 ")), files.toString());
			assertTrue(files.stream().noneMatch(f -> f.contains("temp")), files.toString());
			assertStderrStampsCountStderr(records);
		}
	}

	@Test
	void ponderOwnerAndReadFileInPlayModePlayAGame() throws Exception {
		try (Match m = new Match()) {
			// The engine's output goes on after its move is written, up to its exit.
			Path engine = Files.writeString(m.dir.resolve("readfile-engine"), "#!/bin/sh\n\"" + Match.REPO.resolve("stubs/engines/readfile-engine") + "\" \"$@\"\nseq 1 3000\n");
			engine.toFile().setExecutable(true);
			Process open = m.client("", "-cli", "-setting", m.settings("open", "connectMode=PONDER", "repeatTime=1").toString());
			Process play = m.client("", "-play", "1", "-setting", m.settings("play", "account=player2", "connectMode=READFILE",
					"searchPath=" + engine).toString());
			long movesHeld = 0;
			// While the READFILE client runs, samples its open file handles every 100 ms through
			// Linux /proc and keeps the most links to move.txt seen at one time. A failed listing
			// or link read is skipped; it can happen when the process ends between the steps.
			while (play.isAlive()) {
				try (Stream<Path> fds = Files.list(Path.of("/proc/" + play.pid() + "/fd"))) {
					movesHeld = Math.max(movesHeld, fds.filter(fd -> {
						try {
							return Files.readSymbolicLink(fd).toString().contains("move.txt");
						} catch (IOException e) {
							return false;
						}
					}).count());
				} catch (IOException | UncheckedIOException e) {
				}
				Thread.sleep(100);
			}
			// More than one open move.txt at any sample fails.
			assertTrue(movesHeld <= 1, movesHeld + " open move.txt");
			String opened = m.finish(open, 120);
			String played = m.finish(play, 120);
			assertTrue(opened.startsWith("0\n"), opened);
			assertTrue(played.startsWith("0\n") && played.contains("Entered Room ID: 1"), played);
			int[] mine = result(opened);
			// The tallies must mirror each other, as in the terminal series.
			assertEquals(List.of(mine[0], mine[1], mine[2]), List.of(result(played)[2], result(played)[1], result(played)[0]));
			// A game the server did not end by a fault.
			assertTrue(Match.files(m.records("player1")).stream().anyMatch(f -> f.contains("NoMove") || f.contains("SameScoreDraw")));
			Path records = m.records("player2");
			assertStderrStampsCountStderr(records);
			List<String> game = Files.readAllLines(records.resolve(Match.files(records).stream().filter(f -> f.startsWith("1 ")).findFirst().orElseThrow()));
			// Each engine run prints 1 to 3000 after its move. Equal counts of "1" and "3000"
			// lines in player2's first game file mean that, for each run whose first line reached
			// the record, its last line reached it too.
			assertEquals(Collections.frequency(game, "1"), Collections.frequency(game, "3000"));
			// board.txt holds the game's stamps as the record does.
			assertEquals(game.stream().filter(l -> l.matches("\\d+\\. \\d+")).toList(),
					Files.readAllLines(m.dir.resolve("board.txt")).stream().filter(l -> l.matches("\\d+\\. \\d+")).toList());
		}
	}

	@Test
	void searchFaultsAreShown() throws Exception {
		try (Match m = new Match()) {
			// An engine path that does not exist must stop the client with exit code 1 and
			// SEARCH_NO_FOUND.
			String missing = m.finish(m.client("", "-cli", "-setting", m.settings("missing", "connectMode=READFILE",
					"searchPath=" + m.dir.resolve("no-engine")).toString()), 60);
			assertTrue(missing.startsWith("1\n") && missing.contains("SEARCH_NO_FOUND"), missing);

			// With --malformed the engine's reply cannot be read as a move. The owner's client
			// must therefore show SEARCH_FORMAT_ERROR and lose its only game.
			Process open = m.client("", "-cli", "-setting", m.settings("open", "connectMode=READFILE", "arg=--malformed", "repeatTime=1", "timeLimit=2",
					"searchPath=" + Match.REPO.resolve("stubs/engines/readfile-engine")).toString());
			Process play = m.client("", "-play", "2", "-setting", m.settings("play", "account=player2").toString());
			String opened = m.finish(open, 60);
			m.finish(play, 60);
			assertTrue(opened.contains("SEARCH_FORMAT_ERROR") && opened.contains("0W / 0D / 1L"), opened);

			// An MGTP engine whose move reply carries no id.
			Path noId = Files.writeString(m.dir.resolve("no-id-engine"), "#!/bin/sh\nwhile read id command rest; do\n"
					+ "case $command in genmove) echo '= c4';; name|version) echo \"=$id x\";; *) echo \"=$id\";; esac\ndone\n");
			noId.toFile().setExecutable(true);
			open = m.client("", "-cli", "-setting", m.settings("noId", "searchPath=" + noId, "repeatTime=1", "timeLimit=2").toString());
			play = m.client("", "-play", "3", "-setting", m.settings("play3", "account=player2").toString());
			opened = m.finish(open, 60);
			m.finish(play, 60);
			// The reply without an id must count as a format fault and lose the game, just as the
			// malformed reply did.
			assertTrue(opened.contains("SEARCH_FORMAT_ERROR") && opened.contains("0W / 0D / 1L"), opened);
		}
	}

	@Test
	void aDroppedConnectionEndsTheGameAsSocketBroken() throws Exception {
		try (Match m = new Match()) {
			// The guest's engine only sleeps, so the guest sends no move before it is killed two
			// seconds after it enters the room.
			Path slow = Files.writeString(m.dir.resolve("slow-engine"), "#!/bin/sh\nsleep 60\n");
			slow.toFile().setExecutable(true);
			Process open = m.client("", "-cli", "-setting", m.settings("open", "firstMove=NO").toString());
			Process play = m.client("", "-play", "1", "-setting", m.settings("play", "account=player2", "connectMode=READFILE", "searchPath=" + slow).toString());
			m.awaitOutput(play, "Entered Room ID");
			Thread.sleep(2000);
			play.destroyForcibly();
			String opened = m.finish(open, 60);
			assertTrue(opened.startsWith("0\n") && opened.contains("1W / 0D / 0L"), opened);
			// Killing the guest must end the owner's game as a win, with SocketBroken in the game
			// file's name.
			assertTrue(Match.files(m.records("player1")).stream().anyMatch(f -> f.contains("SocketBroken")));
		}
	}
}
