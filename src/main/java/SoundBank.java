/**
 * The sound bank abstracts sound management away from the MIDlet code.
 * It holds the loaded sound data and the player for the selected sound.
 *
 */
public class SoundBank
{
	/**
	 * At most one player exists, built for the selected sound.
	 */
	public SoundPlayer player = null;
	private byte[][] sounds;
	private byte[] loaded;
	private int capacity;
	private int currentSound;
	
	public boolean enabled;
	public boolean playing = false;
	
	public SoundBank()
	{
		enabled = true;
		currentSound = -1;
		loaded = null;
		sounds = null;
		capacity = 0;
	}
	
	/**
	 * Sets the maximum number of sounds that can be loaded.
	 *
	 * @param newCapacity the maximum number of sounds that can be loaded
	 */
	public void setCapacity(int newCapacity)
	{
		// Keeps existing slots up to the smaller of the old and new capacity; shrinking drops the
		// higher slots.
		byte[][] oldSounds = sounds;
		byte[] oldLoaded = loaded;
		
		sounds = new byte[newCapacity][];
		loaded = new byte[newCapacity];
		if (oldSounds != null) {
			for (int i = 0;i < Math.min(capacity, newCapacity);i++) {
				sounds[i] = oldSounds[i];
				loaded[i] = oldLoaded[i];
			}
		}
		// Only runs when growing; new slots start empty and unloaded.
		for (int i = capacity;i < newCapacity;i++) {
			sounds[i] = null;
			loaded[i] = 0;
		}
		capacity = newCapacity;
	}
	
	/**
	 * Enables or disables sound; disabling releases the player.
	 *
	 * @param isEnabled the new enabled state (true for audible sound)
	 */ 
	public void setEnabled(boolean isEnabled)
	{
		// Releases before enabled is cleared, because stopPlayback does nothing once disabled.
		if (!isEnabled) {
			release();
		}
		enabled = isEnabled;
	}
	
	/**
	 * Releases resources for the sound bank object.
	 */
	public void release()
	{
		stopPlayback();
		// Resetting currentSound forces the next selectSound to build a new player.
		currentSound = -1;
		playing = false;
		if (player != null) {
			player.close();
			player = null;
		}
	}
	
	/**
	 * Loads a sound from a resource following the .ton naming convention.
	 *
	 * @param soundOrdinal the zero-based index of the sound in the bank
	 * @param asset the name of the sound asset, without the .ton extension
	 *
	 * @return always true
	 */
	public boolean loadSound(int soundOrdinal, String asset)
	{
		// soundOrdinal must be below the capacity. A missing resource leaves the slot null but
		// still marked loaded, and selectSound then skips it.
		sounds[soundOrdinal] = ResourceUtil.readResource(asset + ".ton");
		loaded[soundOrdinal] = 1;
		return true;
	}
	
	/**
	 * Creates the player for the given sound unless it is already selected.
	 *
	 * @param soundOrdinal the logical index of the tone to play
	 */
	public void selectSound(int soundOrdinal)
	{
		// Disabled or empty slots are ignored. Reselecting the current sound keeps its existing
		// player.
		if (!enabled || sounds[soundOrdinal] == null) return;
		if (currentSound == soundOrdinal) return;

		release();
				
		// determine audio type by simple lookup and create player
		player = new SoundPlayer(sounds[soundOrdinal], loaded[soundOrdinal]);
		currentSound = soundOrdinal;
	}
	
	/**
	 * Plays a sound that has been loaded into memory.
	 *  
	 * @param soundOrdinal the logical index of the tone to play
	 * @param playRepeatedly if true, the sound will be looped, otherwise played once
	 */
	public void playSound(int soundOrdinal, boolean playRepeatedly)
	{
		try {
			if (!enabled || sounds[soundOrdinal] == null) return;
			// Stops the current sound first, so a new play always cuts off the one before.
			stopPlayback();
			selectSound(soundOrdinal);

			if (player != null) {
				if (playRepeatedly) player.play(SoundPlayer.LOOPING_PLAY);
				else player.play(SoundPlayer.SINGLE_PLAY);
				playing = true;
			}
		} catch (NullPointerException npe) {}
	}
	
	/**
	 * playSoundOnce plays the specified sound once only.
	 * 
	 * @param soundOrdinal index of sound to load
	 */
	public void playSoundOnce(int soundOrdinal)
	{
		playSound(soundOrdinal, false);
	}
	
	/**
	 * Stops playback of any sound in progress
	 */
	public void stopPlayback()
	{
		try {
			if (!enabled) return;
			if (playing) {
				if (player != null) { player.stopAndNotify(); }
				playing = false;
			}
		} catch (NullPointerException npe) {}
	}
}
