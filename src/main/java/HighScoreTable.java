/**
 * The I/O stream is used to pull in the high score data from
 * persistent storage
 *
 */
public class HighScoreTable
{
	public int maxEntries = 10;
	public byte[][] nameBytes;
	public int[] scores;
	
	/**
	 * Constructor
	 */
	public HighScoreTable()
	{
		// Names are held in 16-byte buffers, but load and save keep only the first 12 bytes of
		// each.
		nameBytes = new byte[10][16];
		scores = new int[10];
		
		load();
	}
	
	public final int addScore(byte[] name, int score)
	{
		int result;

		Log.info("CHECK SCORE");
		result = -1;
		// Finds the first slot whose score is strictly lower, so a tie ranks below the existing
		// entry. The result stays -1 if no slot is beaten.
		for (int i = 0;i < scores.length;i++) {
			if (score > scores[i]) {
				result = i;
				break;
			}
		}
		
		if (result >= 0) {
			// Shifts the entries below the slot down by one. The last entry drops off the table.
			for (int i = scores.length - 1;i > result;i--) {
				scores[i] = scores[i - 1];
				nameBytes[i] = nameBytes[i - 1];
			}
			
			scores[result] = score;
			// Stores the caller's array itself, not a copy. save reads its first 12 bytes, so it
			// must hold at least 12.
			nameBytes[result] = name; 
		}
		
		// Saves on every call, even when the score did not place.
		save();
		
		return result;
	}
	
	/**
	 * this is used for loading and saving high scores using the I/O stream.
	 */
	public final void load()
	{
		// Record layout: 10 entries of 16 bytes each, 160 in all. Each entry is 12 name bytes
		// followed by a big-endian score.
		byte[] temp = new byte[10 * (12 + 4)];		
		boolean found = SaveData.readRecord("HighScores", temp);
		byte[] empty;
		
		for (int i = 0;i < 10; i++) {
			int pos = i * (12 + 4);
			
			empty = null;
			// With no stored record, the table gets default names and scores of 10000, 9000, down
			// to 1000.
			if (!found) {
				empty = JewelQuestCanvas.textFont.getTextBytes(77);
				System.arraycopy(empty, 0, nameBytes[i],0, empty.length-1);
				scores[i] = 10000 - i * 1000;
			} else {
				for (int j = 0;j < 12;j++) {  
					nameBytes[i][j] = temp[j + pos];
				}
				// Rebuilds the score from four big-endian bytes. For example, 00 00 27 10 gives
				// 10000.
				scores[i] = ((temp[pos + 12] & 0xFF) << 24);
				scores[i] |= ((temp[pos + 13] & 0xFF) << 16);
				scores[i] |= ((temp[pos + 14] & 0xFF) << 8);
				scores[i] |= (temp[pos + 15] & 0xFF);
			}
		}
	}

	/**
	 * Save the highscores to a file to persistent storage
	 */
	public final void save()
	{
		byte[] temp = new byte[10 * (12 + 4)]; // 12 bytes for the name and 4 bytes for the score

		for (int i = 0;i < 10;i++) {
			int pos = i * (12 + 4);
			for (int j = 0;j < 12;j++) {
				temp[j + pos] = nameBytes[i][j];
			}
	  		// Writes the high byte first, matching the order load reads.
	  		temp[pos + 12] = (byte) ((scores[i] & 0xFF000000) >>> 24);
	  		temp[pos + 13] = (byte) ((scores[i] & 0x00FF0000) >>> 16);
   			temp[pos + 14] = (byte) ((scores[i] & 0x0000FF00) >>> 8);
   			temp[pos + 15] = (byte) ((scores[i] & 0x000000FF));
		}
	
		SaveData.writeRecord("HighScores", temp, temp.length);
	}
}
