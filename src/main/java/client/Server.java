/*
 * Frames packets over one TCP socket to the game server. write sends the action as a short, the
 * UTF-8 byte count as an int and then the bytes, and flushes; read takes them back in the same
 * order. send and recv apply these static helpers to the instance's streams and turn each
 * IOException into a Warning whose type names the step that failed. send locks the output stream
 * but recv takes no lock, so reads belong to one thread.
 */
package client;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * The connection to the game server. A packet travels as its action (2 bytes), the length of its
 * text in UTF-8 bytes (4 bytes) and the text.
 */
public class Server
{
    private final Socket socket;
    private final DataInputStream in;
    private final DataOutputStream out;

    public Server(String host, int port) throws Warning
    {
        try
        {
            socket = new Socket(host, port);
            in = new DataInputStream(socket.getInputStream());
            out = new DataOutputStream(socket.getOutputStream());
        }
        catch (IOException e)
        {
            throw new Warning(Warning.Type.SERVER_CONNECT_ERROR, String.format("CONNECT TO SERVER %s:%d ERROR", host, port));
        }
    }

    public void send(Packet p) throws Warning
    {
        try
        {
            // The lock keeps the three writes and the flush of one packet together when another
            // thread sends at the same moment.
            synchronized (out)
            {
                write(out, p);
            }
        }
        catch (IOException e)
        {
            throw new Warning(Warning.Type.SERVER_SEND_ERROR, "SEND DATA TO SERVER ERROR");
        }
    }

    public Packet recv() throws Warning
    {
        try
        {
            return read(in);
        }
        catch (IOException e)
        {
            throw new Warning(Warning.Type.SERVER_RECV_ERROR, "CONNECTION TO SERVER CLOSED");
        }
    }

    public void close()
    {
        try
        {
            socket.close();
        }
        catch (IOException e)
        {
        }
    }

    public static void write(DataOutputStream out, Packet p) throws IOException
    {
        // The length field counts bytes, not chars: "é" is one char but two UTF-8 bytes, so it is
        // sent with length 2.
        byte[] data = p.getData().getBytes(StandardCharsets.UTF_8);
        out.writeShort(p.getAction());
        out.writeInt(data.length);
        out.write(data);
        out.flush();
    }

    public static Packet read(DataInputStream in) throws IOException
    {
        short action = in.readShort();
        // readFully blocks until all the bytes arrive; at end of stream it throws EOFException, an
        // IOException, which recv reports as a closed connection.
        byte[] data = new byte[in.readInt()];
        in.readFully(data);
        return new Packet(action, new String(data, StandardCharsets.UTF_8));
    }
}
