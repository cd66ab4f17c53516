/*
 * Runs a local WebSocket server for one board page and exchanges text with it. start binds the
 * server and waits for onStart, or for a server-level onError, before it opens the page or prints
 * its address. start_and_wait_Connect also blocks until onOpen records a page. onOpen, onClose and
 * onMessage run on the library's threads and share page, connected and stopped under this object's
 * lock. Incoming text passes through a queue to recv on the caller's thread. stopWebServer marks
 * the stop before closing, so the onClose it causes does not call boardCloseErrorListener.
 */
package client;

import java.awt.Desktop;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/**
 * The board page's connection. The server listens on 127.0.0.1 and a free port; the page learns
 * the port from its address (?port=N). Only the latest page is used, and its messages queue for
 * recv in arrival order.
 */
public abstract class BoardWebSocketServer extends WebSocketServer
{
    /** Close reason that tells the page to close its own window. */
    public static final String CLOSE_WINDOW = "closeWindow";

    /**
     * With isCLI and isPlay, decides in start whether the page opens in the browser; any other
     * combination only prints the address.
     */
    private final Room_SettingFile.BoardOpenType type;
    private final boolean isCLI;
    private final boolean isPlay;
    /**
     * Picks the close reason stopWebServer sends: CLOSE_WINDOW when true, an empty reason
     * otherwise.
     */
    private final boolean needCloseWeb;
    /**
     * Unbounded, so onMessage never blocks the server thread.
     */
    private final LinkedBlockingQueue<String> messages = new LinkedBlockingQueue<>();
    /**
     * Counted down by onStart or by a server-level onError, so start stops waiting as soon as
     * either happens.
     */
    private final CountDownLatch started = new CountDownLatch(1);
    /**
     * Written by onStart on the server thread and read by start and start_and_wait_Connect on the
     * caller's thread.
     */
    private volatile boolean bound = false;
    /**
     * page, connected and stopped are only read or written while holding this object's lock.
     */
    private WebSocket page = null;
    private boolean connected = false;
    private boolean stopped = false;

    protected BoardWebSocketServer(Room_SettingFile.BoardOpenType type, SettingFile.STARTMODE startMode, Room room, Game game, String gameType, boolean isCLI, boolean isPlay, boolean needCloseWeb) throws Warning
    {
        // Port 0 lets the system pick a free port; once the server is bound, getPort reports it
        // for the page address.
        super(new InetSocketAddress("127.0.0.1", 0));
        this.type = type;
        this.isCLI = isCLI;
        this.isPlay = isPlay;
        this.needCloseWeb = needCloseWeb;
        setDaemon(true);
    }

    /**
     * Starts the server, waits until it is bound, then opens the page or prints its address.
     */
    @Override
    public void start()
    {
        super.start();
        try
        {
            // A timeout or an interrupt leaves bound false, which the next check reports.
            started.await(10, TimeUnit.SECONDS);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
        if (!bound)
        {
            Message.printError("Board server did not start");
            return;
        }
        // The page file's URI with the bound port as a query, e.g. port 51234 gives
        // ...?port=51234.
        String address = Paths.get(getHtmlFileName()).toUri() + "?port=" + getPort();
        if (type == Room_SettingFile.BoardOpenType.BROWSER && !isCLI && !isPlay && Desktop.isDesktopSupported()
                && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
        {
            try
            {
                Desktop.getDesktop().browse(URI.create(address));
                return;
            }
            catch (Exception e)
            {
                Message.printError("Cannot open the browser: %s", e.toString());
            }
        }
        Message.printCLI("Board page: %s", address);
    }

    public void start_and_wait_Connect() throws Warning
    {
        // On failure start only prints an error, so bound is checked again here to turn that into
        // a Warning.
        start();
        if (!bound)
        {
            throw new Warning(Warning.Type.WEBSERVER_ERROR, "Board server did not start");
        }
        synchronized (this)
        {
            // onOpen sets connected and calls notifyAll. Nothing clears connected, so once any
            // page has opened this returns at once.
            while (!connected)
            {
                try
                {
                    wait();
                }
                catch (InterruptedException e)
                {
                    Thread.currentThread().interrupt();
                    throw new Warning(Warning.Type.WEBSERVER_ERROR, "Interrupted while waiting for the board page");
                }
            }
        }
    }

    /**
     * Sends to the page; dropped when no page is connected.
     */
    public void send(String message)
    {
        WebSocket conn;
        synchronized (this)
        {
            // page is read under the lock but used outside it, so a slow send does not hold up
            // onOpen or onClose.
            conn = page;
        }
        if (conn == null)
        {
            return;
        }
        try
        {
            conn.send(message);
        }
        catch (WebsocketNotConnectedException e)
        {
            // The page is gone: the message is dropped.
        }
    }

    public String recv(int timeout) throws Warning
    {
        String message;
        try
        {
            // poll returns null when timeout milliseconds pass with nothing queued.
            message = messages.poll(timeout, TimeUnit.MILLISECONDS);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
            throw new Warning(Warning.Type.WEBSERVER_ERROR, "Interrupted while waiting for the board page");
        }
        if (message == null)
        {
            throw new Warning(Warning.Type.WEBSERVER_RECV_TIMEOUT, "No message from the board page");
        }
        return message;
    }

    public String recv() throws Warning
    {
        try
        {
            return messages.take();
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
            throw new Warning(Warning.Type.WEBSERVER_ERROR, "Interrupted while waiting for the board page");
        }
    }

    /**
     * Closes the page connection (asking the page to close its window when needCloseWeb) and
     * stops the server. A page closed this way does not call boardCloseErrorListener.
     */
    public void stopWebServer()
    {
        synchronized (this)
        {
            // Set before stop so the onClose that stop causes returns without calling the
            // listener; with page cleared, send drops messages from now on.
            stopped = true;
            page = null;
        }
        try
        {
            // Waits up to 1000 ms for shutdown; the reason reaches the page in the close frame.
            stop(1000, needCloseWeb ? CLOSE_WINDOW : "");
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }

    protected abstract String getHtmlFileName();

    protected abstract void boardCloseErrorListener();

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake)
    {
        WebSocket old;
        synchronized (this)
        {
            old = page;
            // The new page replaces the old one, and notifyAll releases start_and_wait_Connect.
            page = conn;
            connected = true;
            notifyAll();
        }
        if (old != null)
        {
            // Closed outside the lock; its onClose finds conn differing from page and returns, so
            // a replacement never triggers the listener.
            old.close(CloseFrame.NORMAL, "replaced");
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote)
    {
        synchronized (this)
        {
            // Ignores pages that were already replaced and any close after stopWebServer.
            if (conn != page || stopped)
            {
                return;
            }
            page = null;
        }
        // The listener may reopen the board, which stops this server: not on its own thread.
        new Thread(this::boardCloseErrorListener).start();
    }

    @Override
    public void onMessage(WebSocket conn, String message)
    {
        synchronized (this)
        {
            // Late messages from a replaced page are dropped, not queued.
            if (conn == page)
            {
                messages.add(message);
            }
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex)
    {
        Message.printError("Board server error: %s", ex.toString());
        if (conn == null)
        {
            // A null connection marks an error of the server itself, such as a failed bind;
            // counting down lets start find bound still false.
            started.countDown();
        }
    }

    @Override
    public void onStart()
    {
        // bound is set before the count-down, so start reads true once await returns.
        bound = true;
        started.countDown();
    }
}
