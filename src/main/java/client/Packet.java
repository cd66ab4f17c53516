package client;

/**
 * One message between the client and the game server: an action number and a text, "" by default.
 */
public class Packet
{
    private short action;
    private String data = "";

    public Packet()
    {
    }

    public Packet(short action, String data)
    {
        this.action = action;
        setData(data);
    }

    public short getAction()
    {
        return action;
    }

    public void setAction(short action)
    {
        this.action = action;
    }

    public String getData()
    {
        return data;
    }

    public void setData(String data)
    {
        this.data = data == null ? "" : data;
    }

    @Override
    public String toString()
    {
        return String.format("Packet(%d, %s)", action, data);
    }
}
