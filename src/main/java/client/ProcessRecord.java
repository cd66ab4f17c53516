package client;

import java.io.File;

/**
 * The record of the game being played, kept in a temp file until the final record is written.
 */
public class ProcessRecord {
	protected String tempFilePath = null;

	public void deleteTempFile() {
		if(tempFilePath != null)
			new File(tempFilePath).delete();
	}
}
