package client;

/**
 * Action numbers of the room packets, all below 20. A game module extends this class with its own
 * numbers from 20 up (oc.OC_Action).
 */
public class Action
{
    public static final short OpenRoom = 1;
    public static final short GetRoomList = 2;
    public static final short EnterRoom = 3;
}
