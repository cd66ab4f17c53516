/*
 * Loads key=value settings from a properties file when constructed, parses each required key into
 * a typed public field, and writes the fields back through store and then save. get trims the
 * value and throws a SETTING_FILE_ERROR Warning if the key is absent. getInt and the enum get
 * build on it, so a missing key is reported as missing before any parse error. A subclass reads
 * its own keys after super(path) and overrides store, calling super.store, so save writes every
 * key. Keys that no field reads stay in properties and are written back unchanged.
 */
package client;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

/**
 * The client's settings, read from a properties file (key=value) and saved back to it by the
 * settings dialog. A game module extends it with its own keys.
 */
public class SettingFile {
	public enum STARTMODE { OPEN, ENTER }

	public String host;
	public int port;
	public String account;
	public String gametype;
	public String searchPath;
	public String arg;
	public STARTMODE startMode;
	public int repeatTime;

	protected final Properties properties = new Properties();
	private final String path;

	public SettingFile(String path) throws Warning {
		this.path = path;
		try (Reader reader = Files.newBufferedReader(Paths.get(path))) {
			properties.load(reader);
		} catch (IOException e) {
			throw new Warning(Warning.Type.SETTING_FILE_ERROR, "READ SETTING FILE ERROR: " + path);
		}
		host = get("host");
		port = getInt("port");
		account = get("account");
		gametype = get("gametype");
		searchPath = get("searchPath");
		arg = get("arg");
		startMode = get(STARTMODE.class, "startMode");
		repeatTime = getInt("repeatTime");
	}

	protected String get(String key) throws Warning {
		String value = properties.getProperty(key);
		if(value == null)
			throw new Warning(Warning.Type.SETTING_FILE_ERROR, String.format("%s IS MISSING IN %s", key, path));
		// Trimming drops trailing spaces that Properties keeps, so "port=8080 " still parses as
		// 8080.
		return value.trim();
	}

	protected int getInt(String key) throws Warning {
		try {
			return Integer.parseInt(get(key));
		} catch(NumberFormatException e) {
			throw new Warning(Warning.Type.SETTING_FILE_ERROR, String.format("%s IS NOT A NUMBER IN %s", key, path));
		}
	}

	protected <E extends Enum<E>> E get(Class<E> type, String key) throws Warning {
		try {
			// Enum.valueOf is case-sensitive: "ENTER" works but "enter" fails, and the message
			// then lists the accepted names, such as [OPEN, ENTER].
			return Enum.valueOf(type, get(key));
		} catch(IllegalArgumentException e) {
			throw new Warning(Warning.Type.SETTING_FILE_ERROR, String.format("%s IS NOT ONE OF %s IN %s", key, java.util.Arrays.toString(type.getEnumConstants()), path));
		}
	}

	/**
	 * Puts the fields back under their keys; a game module adds its own.
	 */
	protected void store() {
		properties.setProperty("host", host);
		properties.setProperty("port", String.valueOf(port));
		properties.setProperty("account", account);
		properties.setProperty("gametype", gametype);
		properties.setProperty("searchPath", searchPath);
		properties.setProperty("arg", arg);
		properties.setProperty("startMode", startMode.name());
		properties.setProperty("repeatTime", String.valueOf(repeatTime));
	}

	public void save() throws Warning {
		// store runs first so that fields edited in memory replace the loaded values before the
		// file is rewritten.
		store();
		try (Writer writer = Files.newBufferedWriter(Paths.get(path))) {
			properties.store(writer, null);
		} catch (IOException e) {
			throw new Warning(Warning.Type.SETTING_FILE_ERROR, "WRITE SETTING FILE ERROR: " + path);
		}
	}
}
