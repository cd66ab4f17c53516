package oc;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * Runs the stand-in server and clients as the user does, each in its own process, in a folder of
 * its own that serves as the program's folder.
 */
class Match implements AutoCloseable {
	static final Path REPO = Paths.get("").toAbsolutePath();
	final Path dir;
	final int port;
	private final Process server;
	private final List<Process> clients = new ArrayList<>();

	Match(String... serverArgs) throws Exception {
		dir = Files.createTempDirectory("match");
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		List<String> command = java("stub.GameServer", "--port", String.valueOf(port));
		command.addAll(List.of(serverArgs));
		server = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(dir.resolve("server.log").toFile()).start();
		for (int i = 0; i < 100 && !Files.readString(dir.resolve("server.log")).contains("listening"); i++)
			Thread.sleep(100);
	}

	private static List<String> java(String main, String... args) {
		List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), main));
		command.addAll(List.of(args));
		return command;
	}

	/**
	 * Writes a settings file: the shipped one with this server's port, the stand-in engine, and
	 * the given key=value pairs.
	 */
	Path settings(String name, String... pairs) throws IOException {
		Properties p = new Properties();
		try (InputStream in = Files.newInputStream(REPO.resolve("Setting/setting.properties"))) {
			p.load(in);
		}
		p.setProperty("port", String.valueOf(port));
		p.setProperty("searchPath", REPO.resolve("stubs/engines/mgtp-engine").toString());
		for (String pair : pairs)
			p.setProperty(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
		Path file = dir.resolve(name + ".properties");
		try (var out = Files.newOutputStream(file)) {
			p.store(out, null);
		}
		return file;
	}

	Process client(String input, String... args) throws IOException {
		File out = dir.resolve("client" + clients.size() + ".out").toFile();
		Process p = new ProcessBuilder(java("oc.OC_Main", args)).directory(dir.toFile()).redirectErrorStream(true).redirectOutput(out).start();
		p.getOutputStream().write(input.getBytes(StandardCharsets.UTF_8));
		p.getOutputStream().close();
		clients.add(p);
		return p;
	}

	/**
	 * Waits for the client to end and gives its exit code and output.
	 */
	String finish(Process p, int seconds) throws Exception {
		if (!p.waitFor(seconds, TimeUnit.SECONDS))
			p.destroyForcibly().waitFor();
		return p.exitValue() + "\n" + output(p);
	}

	String output(Process p) throws IOException {
		return Files.readString(dir.resolve("client" + clients.indexOf(p) + ".out"));
	}

	/**
	 * Waits up to ten seconds for the client to print the text.
	 */
	void awaitOutput(Process p, String text) throws Exception {
		for (int i = 0; i < 100 && !output(p).contains(text); i++)
			Thread.sleep(100);
	}

	/**
	 * The record folder of the series that the account played.
	 */
	Path records(String account) throws IOException {
		try (Stream<Path> s = Files.list(dir.resolve("Board/Othello"))) {
			return s.filter(f -> f.getFileName().toString().startsWith(account + "_vs_")).findFirst().orElseThrow();
		}
	}

	static List<String> files(Path folder) {
		String[] names = folder.toFile().list();
		return names == null ? List.of() : List.of(names);
	}

	@Override
	public void close() {
		clients.forEach(Process::destroyForcibly);
		server.destroyForcibly();
		try (Stream<Path> files = Files.walk(dir)) {
			files.sorted(java.util.Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
		} catch (IOException e) {
		}
	}
}
