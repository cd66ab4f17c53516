/*
 * Checked exception that carries a Type beside its message, so a caller can tell which step
 * failed. toString gives "TYPE: message", for example "SERVER_SEND_ERROR: SEND DATA TO SERVER
 * ERROR".
 */
package client;

/**
 * A failure that the client shows to the user; its type tells which part failed.
 */
public class Warning extends Exception
{
    public enum Type
    {
        SETTING_FILE_ERROR, SERVER_CONNECT_ERROR, SERVER_SEND_ERROR, SERVER_RECV_ERROR, OPEN_ROOM_ERROR, ENTER_ROOM_ERROR,
        BOARD_FORMAT_ERROR, READ_FILE_ERROR, WRITE_FILE_ERROR,
        SEARCH_CONNECT_ERROR, SEARCH_NO_FOUND, SEARCH_SEND_ERROR, SEARCH_RECV_ERROR, SEARCH_NO_RESPONSE, SEARCH_FORMAT_ERROR,
        WEBSERVER_ERROR, WEBSERVER_RECV_TIMEOUT
    }

    private final Type type;

    public Warning(Type type, String message)
    {
        super(message);
        this.type = type;
    }

    public Type getType()
    {
        return type;
    }

    @Override
    public String toString()
    {
        return String.format("%s: %s", type, getMessage());
    }
}
