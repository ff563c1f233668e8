import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Command;

/**
 * Resource helpers: reading bundled resources, detecting audio types,
 * and access to the shared commands and canvas.
 *
 */
public final class ResourceUtil
{
	public static boolean keyPulseEnabled = true;	

	private static Command firstCommand;
	private static Command secondCommand;

	public static int rightSoftKey = 2;
	public static int leftSoftKey = 1;
	public static boolean checkPlatform;
	
	/**
	 * Stays null until assigned, and getCanvas returns it as is.
	 */
	static FullScreenCanvas canvas;

	static
	{
		// Loading this class constructs a GameCanvas; the instance is not kept.
		new GameCanvas(null);
		checkPlatform = true;
	}
	
	/**
	 * Identifies the format from leading signature bytes; the first match wins, and anything
	 * unmatched is reported as MIDI. The array must be long enough for the bytes checked; the last
	 * branch reads up to byte 15 and past the chunk offset.
	 */
	public static final String detectMimeType(byte[] audioBytes)
	{
		String mimeType = "audio/midi";
		if (audioBytes[0] == 0x52) {		 	
			if (audioBytes[8] == 0x57) {	 
				mimeType = "audio/x-wav";	
		 	} else if (audioBytes[8] == 0x51) { 
				mimeType = "audio/vnd.qcelp";   
			}
		} else if ((audioBytes[0] == 0x4D) && (audioBytes[1] == 0x54)) {
			mimeType = "audio/midi";
		} else if (audioBytes[0] == 0x23) {
			mimeType = "audio/amr";
		} else if ((audioBytes[0] == 0x4D) && (audioBytes[1] == 0x4D)) {	  		
			// Offset of the bytes checked next: byte 15 plus 16. For example, a value of 32 means
			// the check starts at byte 48.
			int trackChunkOffset = audioBytes[15];
			trackChunkOffset += 16;
			if ((audioBytes[trackChunkOffset] == 0x41) && (audioBytes[trackChunkOffset + 1] == 0x54)
					&& (audioBytes[trackChunkOffset + 2] == 0x52)) {	  
				mimeType = "audio/adpmc";
			} else if ((audioBytes[trackChunkOffset] == 0x4D) && (audioBytes[trackChunkOffset + 1] == 0x54)
					&& (audioBytes[trackChunkOffset + 2] == 0x52)) {	 
				mimeType = "audio/adpmc";
			} else if ((audioBytes[trackChunkOffset] == 0x4D) && (audioBytes[trackChunkOffset + 1] == 0x4D)
					&& (audioBytes[trackChunkOffset + 2] == 0x4D)) {	
				mimeType = "audio/smaf-phrase";
			}
		} else if (audioBytes[0] == (byte)0xFF) {		
			mimeType = "audio/mp3";
		} 
		return mimeType; 
	}
	
	/**
	 * Reads a resource stream (A file inside the MIDlet Bundle) for
	 * example a ringtone (MIDI) file, and returns it as a byte array.
	 * 
	 * @param reference pointer to the resource
	 *
	 * @return byte array of resource, or null
	 */
	public static final byte[] readResource(String reference)
	{
		byte[] data = null;			
		// Resolves the path through the current thread's class, so a leading slash means the root
		// of the bundle. Returns null if the resource is missing or a read fails.
		InputStream is = (Thread.currentThread()).getClass().getResourceAsStream(reference);

		if (is != null) {
	  		try {
	    		byte[] buffer = new byte[1024];
	    		int numberRead = 0;
	    		ByteArrayOutputStream bos = new ByteArrayOutputStream();
				
				// read the stream in until there's nothing left
				while ((numberRead = is.read(buffer)) > 0) {
		  			bos.write(buffer, 0, numberRead);
				}

				// Create our byte array for returning
				data = bos.toByteArray();
				bos.close();
	    	} catch (IOException ioe) {
				ioe.printStackTrace();
	    	} finally {
	    		// The stream is closed in every case, and close failures are ignored.
	    		try { is.close(); } catch (IOException ioe) { }
	    	}
		}
	  	return data;
	}
		
	/**
	 * Gets the first shared command.
	 *
	 * @return the first command
	 */
	public static final Command getFirstCommand()
	{
		return firstCommand;
	}
	
	/**
	 * Gets the second shared command.
	 *
	 * @return the second command
	 */
	public static final Command getSecondCommand()
	{
		return secondCommand;
	}
	
	/**
	 * Global access to the shared canvas.
	 * 
	 * @return canvas
	 */
	public static final FullScreenCanvas getCanvas()
	{
		return canvas;
	}
}
