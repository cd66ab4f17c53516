package client;

import java.util.ArrayList;

/**
 * Asks the server for the rooms of a game type that wait for a player. A game module tells how a
 * row's codes are shown and names the columns.
 */
public abstract class GetRoomList {
	private final Server server;
	private final String account;

	public GetRoomList(Server server, String account) {
		this.server = server;
		this.account = account;
	}

	public String getAccount() {
		return account;
	}

	/**
	 * One comma-separated row a room: its id, then the fields it was opened with.
	 */
	public ArrayList<String> get(String gametype, String account) throws Warning {
		server.send(new Packet(Action.GetRoomList, String.format("%s,%s", gametype, account)));
		Packet p = server.recv();
		if(p.getAction() != Action.GetRoomList)
			throw new Warning(Warning.Type.SERVER_RECV_ERROR, "UNEXPECTED REPLY TO GET ROOM LIST: " + p);
		ArrayList<String> list = new ArrayList<>();
		for(String row : p.getData().split("\n")) {
			if(!row.isEmpty())
				list.add(row);
		}
		return list;
	}

	public abstract String[] changeShowType(String[] row);

	public abstract String[] getColumnNames();
}
