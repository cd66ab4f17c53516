package oc;

import client.GetRoomList;
import client.Server;

import oc.OC_SettingFile.CHANGEFIRSTMOVE;
import oc.OC_SettingFile.FIRSTMOVE;
import oc.OC_SettingFile.MIDBOARD;

public class OC_GetRoomList extends GetRoomList {

	public OC_GetRoomList(Server server, String account) {
		super(server, account);
	}

	/**
	 * Turns the codes of the mid board (4), first move (6) and change first move (7) into the
	 * names that OC_Game.setEnterRoomInfo reads back.
	 */
	@Override
	public String[] changeShowType(String[] row) {
		String[] shown = row.clone();
		shown[4] = MIDBOARD.values()[Integer.parseInt(row[4])].name();
		shown[6] = row[6].equals("1") ? FIRSTMOVE.YES.name() : FIRSTMOVE.NO.name();
		shown[7] = row[7].equals("1") ? CHANGEFIRSTMOVE.YES.name() : CHANGEFIRSTMOVE.NO.name();
		return shown;
	}

	@Override
	public String[] getColumnNames() {
		return new String[] {"ID", "Game", "Owner", "Kind", "MidBoard", "Repeat", "FirstMove", "ChangeFirstMove", "TimeLimit", "OnePlyTime", "PlyShare"};
	}
}
