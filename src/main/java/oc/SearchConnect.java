/*
 * Base for an engine connection. It holds the text captured from the engine's stdout and stderr,
 * per-turn stamps of their line counts, the read-write locks guarding those stamps, read delays
 * and a finish flag, while subclasses supply the game lifecycle: askMove, sendMove, setGameInfo,
 * gameStart, stopSearch and the interactive log. getStdoutStamps and getStderrStamps turn the
 * stamps into text.
 */
package oc;

import client.Packet;
import client.SettingFile;
import client.Warning;

import java.util.ArrayList;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public abstract class SearchConnect {
	protected long STDOUT_READ_DELAY = 0;
	protected long STDERR_READ_DELAY = 0;
	protected long STDOUT_READ_DELAY_INC = 50;
	/**
	 * Each entry is a buffer's line count at the moment a stamp was taken; subclasses add them
	 * while holding the matching write lock.
	 */
	protected ArrayList<Integer> stdout_stamp = new ArrayList<>();
	protected ArrayList<Integer> stderr_stamp = new ArrayList<>();
	protected ReadWriteLock stdout_lock = new ReentrantReadWriteLock();
	protected ReadWriteLock stderr_lock = new ReentrantReadWriteLock();
	protected StringBuilder connect_Info = new StringBuilder();
	protected StringBuilder error_Info = new StringBuilder();
	protected boolean finish = false;
	protected static int stdThreadPriority = Thread.NORM_PRIORITY+2;
	protected static int errThreadPriority = Thread.NORM_PRIORITY+2;

	protected abstract Packet askMove() throws Warning;
	protected abstract void sendMove(String data, int step_time, int total_spent_time, int time, int oppoTime, boolean isLast) 
			throws Warning;
	protected abstract void setGameInfo(SettingFile setting, String midboard, int myTime, int[] player_times, Integer[] step_time
			, Integer[] total_spent_time) throws Warning;
	protected abstract void gameStart(int playerNum, boolean firstMove) throws Warning;
	protected abstract void stopSearch();
	protected abstract String getInteractiveLog();
	

	String getConnectInfo(){
		return connect_Info.toString();
	}

	String getErrorInfo() {
		return error_Info.toString();
	}
	/**
	 * Takes the read lock and also synchronizes on the list, then prints the stamps between hash
	 * marks, e.g. stamps 1 and 4 give "# 1 4 #" and no stamps give "# #".
	 */
	protected String getStdoutStamps() {
		stdout_lock.readLock().lock();
		StringBuilder sb = new StringBuilder();
		sb.append("# ");
		synchronized(stdout_stamp) {
			for(int index : stdout_stamp) {
				sb.append(index);
				sb.append(' ');
			}
		}
		sb.append("#");
		stdout_lock.readLock().unlock();

		return sb.toString();
	}

	protected String getStderrStamps() {
		stderr_lock.readLock().lock();
		StringBuilder sb = new StringBuilder();
		sb.append("# ");
		synchronized(stderr_stamp) {
			for(int index : stderr_stamp) {
				sb.append(index);
				sb.append(' ');
			}
		}
		sb.append("#");
		stderr_lock.readLock().unlock();
		
		return sb.toString();
	}

}
