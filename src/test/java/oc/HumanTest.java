/*
 * Stands in for a person at the board page. Page connects to the port the client prints and keeps
 * an Othello board in step with incoming messages. It answers genmove with board.best or a
 * scripted reply, and it handles abort, undo and draw offers. The tests start the human client and
 * a -play client as processes of a Match. They then check the output, the messages the page saw
 * and the names of the record files.
 */
package oc;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.jupiter.api.Test;

import stub.Othello;

/**
 * Plays the board page's side over its WebSocket, as a person at the page would.
 */
class HumanTest {

	/**
	 * Answers each genmove with a legal move, except that the first genmove of a game (a new
	 * initial board, or after a declined draw offer) takes the next scripted answer when there is
	 * one; "" plays as usual, and "close" closes the page.
	 */
	static class Page extends WebSocketClient {
		final List<String> seen = new ArrayList<>();
		final LinkedList<String> script;
		/**
		 * Replaced by a fresh board on every initial-board message, then replayed from that
		 * message's steps.
		 */
		Othello board = new Othello();
		boolean firstOfGame = false;

		Page(Match m, Process client, String... script) throws Exception {
			this(port(() -> m.output(client), 1), script);
		}

		Page(String port, String... script) throws Exception {
			super(new URI("ws://127.0.0.1:" + port));
			// Kept as a queue so that poll hands out the answers in the order they were given.
			this.script = new LinkedList<>(List.of(script));
			connectBlocking();
		}

		/**
		 * The port of the n-th board page in the output so far.
		 */
		static String port(Callable<String> output, int n) throws Exception {
			Pattern address = Pattern.compile("Board page: \\S+\\?port=(\\d+)");
			for (int i = 0; i < 200; i++) {
				Matcher found = address.matcher(output.call());
				// Counts matches from the start of the output on each poll, so n = 2 waits until
				// two addresses have been printed. After 200 polls it fails with the output so
				// far.
				for (int k = 1; found.find(); k++)
					if (k == n)
						return found.group(1);
				Thread.sleep(100);
			}
			throw new AssertionError(output.call());
		}

		@Override
		public synchronized void onMessage(String message) {
			seen.add(message);
			String[] word = message.split(" ");
			// Only an initial-board message starts with a digit. Its steps sit at fields 1 + 3i,
			// so with n = 2 the moves are fields 1 and 4.
			if (Character.isDigit(message.charAt(0))) {
				String[] field = message.split(",");
				board = new Othello();
				for (int i = 0; i < Integer.parseInt(field[0]); i++)
					board.play(field[1 + 3 * i]);
				firstOfGame = true;
			}
			else if (word[0].equals("move"))
				board.play(word[1]);
			else if (word[0].equals("genmove")) {
				// A scripted answer is used only on the first genmove of a game; later genmoves
				// always play the computed move.
				String answer = firstOfGame && !script.isEmpty() ? script.poll() : "";
				firstOfGame = false;
				int best = board.best(word[1].equals("black") ? 1 : 2);
				if (answer.equals("close"))
					close();
				else
					send(!answer.isEmpty() ? answer : "move " + (best < 0 ? "--" : Othello.name(best)));
			}
			else if (message.equals("drawOffer 0"))
				firstOfGame = true;
			else if (message.equals("abort 1"))
				send("undo ");
			else if (message.equals("drawOffer"))
				send(seen.contains("drawOffer") && seen.indexOf("drawOffer") < seen.size() - 1 ? "drawOffer 1" : "drawOffer 0");
		}

		@Override
		public void onOpen(ServerHandshake handshake) {
		}

		@Override
		public void onClose(int code, String reason, boolean remote) {
		}

		@Override
		public void onError(Exception ex) {
		}
	}

	@Test
	void aPersonPlaysAbortsUndoesClicksAnIllegalSquareAndResigns() throws Exception {
		try (Match m = new Match("--local")) {
			Process human = m.client("", "-cli", "-setting", m.settings("human", "connectMode=HUMAN", "localServer=true", "repeatTime=3").toString());
			// Game 1 plays normally, game 2 aborts and then clicks the illegal square a1, and game
			// 3 resigns.
			Page page = new Page(m, human, "", "abort", "move a1", "resign");
			Process search = m.client("", "-play", "1", "-setting", m.settings("search", "account=search").toString());
			String out = m.finish(human, 120);
			m.finish(search, 60);
			page.close();
			List<String> files = Match.files(m.records("player1"));
			assertTrue(out.startsWith("0\n"), out);
			assertTrue(page.seen.contains("abort 1") && page.seen.contains("undo 1"), page.seen.toString());
			assertTrue(files.contains("2_1 Abort Abort.txt") && files.contains("2 search_wins IllegalAction(a1).txt")
					&& files.contains("3 search_wins Resign.txt"), files.toString());
			// Game 1 has no scripted ending, so its record ends either with no moves left or with
			// a draw on equal scores.
			assertTrue(files.stream().anyMatch(f -> f.startsWith("1 ") && (f.contains("NoMove") || f.contains("SameScoreDraw"))), files.toString());
			List<String> info = files.stream().filter(f -> f.startsWith("Game_") && f.endsWith(".info")).toList();
			long games = files.stream().filter(f -> f.endsWith(".txt")).count();
			// There must be one .info file, with one line for each .txt game record.
			assertTrue(info.size() == 1 && Files.readAllLines(m.records("player1").resolve(info.get(0))).size() == games, files.toString());
		}
	}

	@Test
	void aDrawOfferIsDeclinedThenAccepted() throws Exception {
		try (Match m = new Match()) {
			Process offerer = m.client("", "-cli", "-setting", m.settings("offerer", "connectMode=HUMAN", "repeatTime=1").toString());
			Page offering = new Page(m, offerer, "drawOffer", "drawOffer");
			Process other = m.client("", "-play", "1", "-setting", m.settings("other", "account=other", "connectMode=HUMAN").toString());
			Page answering = new Page(m, other);
			String out = m.finish(offerer, 120);
			m.finish(other, 60);
			// The first offer is declined and the second accepted, so the one-game series ends
			// with a single draw.
			assertTrue(out.contains("0W / 1D / 0L"), out);
			assertTrue(offering.seen.contains("drawOffer 0") && answering.seen.contains("drawOffer"), offering.seen.toString());
			assertTrue(Match.files(m.records("player1")).contains("1 Draw DrawOffer.txt"));
		}
	}
}
