import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * A single sound player wraps a media player created from in-memory
 * sound data and handles repeated playback.
 *
 */
public final class SoundPlayer implements PlayerListener
{
	/** Keeps track of the number of loops. */
	private int loopCount = 1;

	/**
	 * Constant when set the song/fanfare will play one time.
	 */
	public static final int SINGLE_PLAY = 1;

	/**
	 * Constant telling the song to loop continously
	 */
	public static final int LOOPING_PLAY = 0;

	/**
	 * Internal state codes; CLOSED is the starting state.
	 */
	private static final int PLAYING = 0;
	private static final int STOPPED = 1;
	private static final int CLOSED = 3;
	private int playState = CLOSED;

	private PlayerListener listener;

	/**
	 * Shared by all instances: the player started last. Starting another instance stops and
	 * deallocates it.
	 */
	private static Player currentPlayer;
	private Player player;
	private byte[] data = null;
	/**
	 * A nonzero note makes play use Manager.playTone instead of the data player; the constructor
	 * sets 0.
	 */
	private int note;
	private int volume ;

	public SoundPlayer(byte[] audioBytes, int len)
	{
		note = 0;
		listener = this;
		setData(audioBytes, len);
	}

	private void createPlayer() {
		try {

			// On any failure the exception is printed and player stays null; play then tries to
			// create it again.
			String type = ResourceUtil.detectMimeType(data);
			ByteArrayInputStream stream = new ByteArrayInputStream(data);
			player = Manager.createPlayer(stream, type);
			player.addPlayerListener(this);
			player.realize();
			// The media player always loops once. Repeats are driven by playerUpdate replaying on
			// END_OF_MEDIA.
			player.setLoopCount(1);
			stream.close();
		}catch (Exception ex) {
			System.out.println(ex.toString());
		}
	}

	public final void setData(byte[] data, int len) throws IllegalArgumentException
	{
		this.data = data;
		// Closes the old player before building one for the new data.
		if (player != null) close();
		createPlayer();
		playState = STOPPED;
	}

	public final synchronized void stopPlayer()
	{
		try {
			if (note == 0) {
				if ((player == null) || (player.getState()==Player.CLOSED)) return;
				player.stop();
				playState = STOPPED;
			}
		} catch (MediaException me) {
			System.out.println(me.toString());
		} catch (Exception ex) {
			System.out.println(ex.toString());
		}
	}

	public final void notifyListener(
		Player player,String eventType, Object eventData)
	{
		if (eventType == PlayerListener.STARTED) {
	  		playState = PLAYING;
		} else if (eventType == PlayerListener.STOPPED
				|| eventType == PlayerListener.END_OF_MEDIA) {
	  			playState = STOPPED;
		} else if (eventType == PlayerListener.CLOSED) {
	  		playState = CLOSED;
		}
	}

	public final synchronized void play(int loops) throws IllegalArgumentException
	{
		try {
			if (note != 0) {
				Manager.playTone(note, volume, 100);
			} else {

					if (player == null){
						createPlayer();
					}

				// Stops another instance's player before this one starts, so only one sounds at a
				// time.
				if (currentPlayer!=null && currentPlayer!=player) {
					if (currentPlayer.getState() != Player.CLOSED) {
						currentPlayer.stop();
						currentPlayer.deallocate();
					}
					player.prefetch();
				}
				player.addPlayerListener(this);

				// loop through the number of times the clip should be looped
				loopCount = (loops == 0) ? -1 : loops; // -1 = infinite loop
				// On a MediaException, deallocates and retries the start once; a second failure
				// reaches the outer catch.
				try {
					player.setLoopCount(1);
					player.start();
				} catch (MediaException me) {
					System.out.println("-me1");
					player.deallocate();
					player.setLoopCount(1);
					player.start();
				}
				currentPlayer = player;
			}
		} catch (MediaException me) {
			System.out.println(me.toString());
		} catch (Exception ex) {
			System.out.println(ex.toString());
		}

	}

	/**
	 * Stops a player immediately and dispatches a stop event.
	 */
	public final synchronized void stopAndNotify()
	{
		stopPlayer();
		if (note == 0) {
			if (player == null) return;
			// Sends STOPPED through playerUpdate so playState becomes STOPPED at once.
			playerUpdate(player, PlayerListener.STOPPED, null);
		}
	}

	/**
	 * Closes the player and releases its resources
	 */
	public final void close()
	{
		try {
			// Stops only a PREFETCHED player; the first state check is implied by the second.
			if (note == 0 && player != null && player.getState() != Player.CLOSED
					&& player.getState() == Player.PREFETCHED) {
				player.stop();
			}
		} catch (MediaException me) {
			System.out.println(me.toString());
		}
		try {
			player.removePlayerListener(this);
			if (player.getState() != Player.CLOSED) player.close();
			if (currentPlayer == player) {
				currentPlayer = null;
			}
			player = null;
		} catch (Exception ex) {
			System.out.println(ex.toString());
		}
		// player is already null here, so the event carries a null player and only sets playState
		// to CLOSED.
		playerUpdate(player, PlayerListener.CLOSED, null);
	}

	/**
	 * playerUpdate(Player p, String eventType, Object eventData) notifies
	 * the provided listener instance that a sound event has occurred.
	 *
	 * @param p the player instance
	 * @param eventType the type of the event
	 * @param eventData the data associated with this event
	 */
	public final void playerUpdate(Player p, String eventType, Object eventData)
	{
		// Replays on END_OF_MEDIA: a count of -1 repeats forever, and a count above 1 counts down.
		// For example, play(3) plays three times, then the listener is notified.
		if (eventType == PlayerListener.END_OF_MEDIA) {
			try {
				p.stop();

				if (loopCount == -1) {
					// loop indefinitely until someone stops it somehow
					play(LOOPING_PLAY);
					return;
				} else if (loopCount > 1) {
					// more loops to go
					play(--loopCount);
					return;
				}
			} catch (MediaException me) { }
		}

		if (listener != null) notifyListener(p, eventType, eventData);
	}

}
