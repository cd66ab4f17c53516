/*
 * Starts a BoardWebSocketServer and connects one WebSocket client as the board page. It checks one
 * message in each direction, a receive timeout, and that closing the page reaches
 * boardCloseErrorListener. start_and_wait_Connect runs on its own thread because it blocks until a
 * page connects. The test therefore polls getPort until it is positive before connecting.
 */
package client;

import static org.junit.jupiter.api.Assertions.*;

import java.net.URI;
import java.util.concurrent.*;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

class BoardWebSocketServerTest
{
    @Test
    @Timeout(30)
    void serverTalksToOnePage() throws Exception
    {
        CountDownLatch closed = new CountDownLatch(1);
        BoardWebSocketServer server = new BoardWebSocketServer(Room_SettingFile.BoardOpenType.CLOSE, SettingFile.STARTMODE.OPEN,
                null, null, "OC", true, false, false)
        {
            @Override
            protected String getHtmlFileName()
            {
                return "/tmp/open.html";
            }

            @Override
            protected void boardCloseErrorListener()
            {
                // The latch lets the test wait for this callback after it closes the page.
                closed.countDown();
            }
        };
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<?> waiting = executor.submit(() ->
        {
            server.start_and_wait_Connect();
            return null;
        });
        // Until the server has bound, getPort is not positive, so the test waits in 10 ms steps.
        while (server.getPort() <= 0)
        {
            Thread.sleep(10);
        }

        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        WebSocketClient page = new WebSocketClient(new URI("ws://127.0.0.1:" + server.getPort()))
        {
            @Override
            public void onMessage(String message)
            {
                received.add(message);
            }

            @Override public void onOpen(ServerHandshake handshake) {}
            @Override public void onClose(int code, String reason, boolean remote) {}
            @Override public void onError(Exception ex) {}
        };
        assertTrue(page.connectBlocking(5, TimeUnit.SECONDS));
        // This confirms that start_and_wait_Connect returned once the page connected, and it
        // rethrows anything that call threw.
        waiting.get(5, TimeUnit.SECONDS);

        page.send("move c4");
        assertEquals("move c4", server.recv(5000));
        // The one queued message has been taken, so a short recv with nothing pending must fail
        // with the timeout type.
        Warning w = assertThrows(Warning.class, () -> server.recv(50));
        assertEquals(Warning.Type.WEBSERVER_RECV_TIMEOUT, w.getType());

        server.send("genmove black");
        assertEquals("genmove black", received.poll(5, TimeUnit.SECONDS));

        page.closeBlocking();
        // closeBlocking returns after the close handshake; the latch then shows the server noticed
        // the page leaving within 5 s.
        assertTrue(closed.await(5, TimeUnit.SECONDS));
        server.stopWebServer();
        executor.shutdown();
    }
}
