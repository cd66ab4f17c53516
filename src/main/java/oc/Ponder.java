package oc;

import client.Warning;

/**
 * A search that keeps thinking on the opponent's time. It speaks the MGTP line protocol, so it is
 * driven as an MGTP search.
 */
class Ponder extends MGTP
{
    Ponder(String filePath, String arg, OC_Room room) throws Warning
    {
        super(filePath, arg, room);
    }
}
