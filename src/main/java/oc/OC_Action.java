/*
 * Defines short action codes 22 to 32 for this game's packets on top of the base Action. The name
 * table is laid out so that code minus 20 gives the matching name, for example Move, code 24, maps
 * to entry 4.
 */
package oc;

import client.Action;

public class OC_Action extends Action
{
    static final short InitialBoard = 22;
    static final short GameStart = 23;
    static final short Move = 24;
    static final short Open = 25;
    static final short GameResult = 26;
    static final short GetBoardEndingRecord = 27;
    static final short GameFinish = 28;
    static final short Resign = 29;
    static final short DrawOffer = 30;
    static final short Abort = 31;
    static final short Undo = 32;
    
    public static final String[] OC_ActionName = new String[]
    {
        "", "", "InitialBoard", "GameStart", "Move", "Open", "GameResult", "GetBoardEndingRecord", "GameFinish", "Resign", "DrawOffer", "Abort", "Undo"
    };
}
