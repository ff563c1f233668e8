/*
 * Loads bundled PNG images and one sound bank on demand and keeps them in static fields, so each
 * getter returns the same instance after its first call. Per-world backgrounds and relic images
 * sit in 5-slot arrays indexed by world; releaseCaches empties those slots but keeps the arrays.
 * Title splash images are released separately by releaseSplashes. A failed load leaves null in the
 * field, so the next getter call tries the path again.
 */
import javax.microedition.lcdui.Image;

public class ImageCache
{
	private static Image[] gemImages;
	private static Image cursedAnimation;
	private static Image goldIcon;		 
	private static Image silverIcon;	
	private static Image cursorIcon;	
	private static Image dirtIcon;		
	private static Image hintIcon;		 
	private static Image[] backgrounds;	
	private static Image parchment;		
	private static Image timerHead;		
	private static Image timerEnd;		
	private static Image pauseIcon;		
	private static Image completeIcon;	
	private static Image timesUpIcon;   
	private static Image noMovesIcon;	
	private static Image[] relics;		
	private static Image[] relicGoldIcons;
	private static Image stoneTile;	

	public static Image[] splashes;	
	public static Image tsBackground;	
	public static Image tsIcon;		 
	public static Image lrArrows;		 
	public static Image udArrows;		
	
	public static SoundBank sounds;  
	
	/**
	 * On any exception, including a missing resource, it logs the path and the exception and
	 * returns null.
	 */
	public static Image loadImage(String path)
	{
		Image image = null;
		try {
			while (image == null) {
				image = Image.createImage(path);
			}
		} catch (Exception e) {
			Log.error("Couldn't load " + path);
			Log.printException(e);
		}
		return image;
	}
	
	/**
	 * Fills the background, relic and gold relic slots for one world; world must lie in 0 to 4
	 * because each of those arrays has 5 slots.
	 */
	public static void loadLevelImages(int world)
	{
		getBackground(world);
		getRelic(world);
		getRelicGold(world);
	}

	/**
	 * Releases the cached backgrounds and relic images.
	 */
	public static void releaseCaches()
	{ 
		if (backgrounds != null) {
			for (int i = 0;i < 5;i++) {
				backgrounds[i] = null;
			}
		}
		if (relics != null) {
			for (int i = 0;i < 5;i++) {
				relics[i] = null;
				relicGoldIcons[i] = null;
			}
		}
		// This is only a request to the VM; the images dropped above can be collected once no
		// caller still holds them.
		System.gc();
	}
	
	public static void loadTitleImages()
	{
		splashes = new Image[3];
		splashes[0] = loadImage("/pics/iplay.png");
		splashes[1] = loadImage("/pics/iwin.png");
		splashes[2] = loadImage("/pics/bbb.png");
		tsBackground = loadImage("/pics/tsbg.png");
		tsIcon = loadImage("/pics/tst.png");
		lrArrows = loadImage("/pics/lrarrows.png");
		udArrows = loadImage("/pics/udarrows.png");		
	}
	
	/**
	 * Must run after loadTitleImages, since it reads splashes.length; afterwards splashes stays
	 * null until the title images are loaded again.
	 */
	public static void releaseSplashes()
	{  
		for (int i = 0;i < splashes.length;i++) {
			splashes[i] = null;
		}
		splashes = null;
		System.gc();
	}
	
	public static Image[] getGems()
	{
		if (gemImages == null) {
			gemImages = loadGems();
		}
		return gemImages;
	}
	
	public static Image getCursedAnimation()
	{
		if (cursedAnimation == null) {
			cursedAnimation = loadImage("/pics/cursedanim.png");
		}
		return cursedAnimation;
	}
	
	public static int getGemHeight()
	{
		if (gemImages == null) {
			gemImages = loadGems();
		}
		
		// Slot 0 is always null (no gem), so the first loaded gem, item1m, supplies the height.
		return gemImages[1].getHeight();
	}
	
	private static Image[] loadGems()
	{
		// Uses 11 slots so gem numbers 1 to 10 index directly; for example, number 3 reads
		// /pics/item3m.png.
		Image[] icons = new Image[11];
		
		icons[0] = null; // no gem
		for (int i = 1; i <= 10; i++) {
			icons[i] = loadImage("/pics/item" + i + "m.png");
		}
		return icons;
	}
	
	public static Image getParchment()
	{
		if (parchment == null) {
			parchment = loadImage("/pics/parch.png");
		}
		return parchment;
	}
	
	public static Image getGold()
	{
		if (goldIcon == null) {
			goldIcon = loadImage("/pics/gold.png");
		}
		return goldIcon;
	}
	
	public static Image getSilver()
	{
		if (silverIcon == null) { 
			silverIcon = loadImage("/pics/silver.png");
		}
		return silverIcon;
	}
	
	public static Image getCursor()
	{
		if (cursorIcon == null) { 
			cursorIcon = loadImage("/pics/cursor.png");
		}
		return cursorIcon;
	}
	
	public static Image getDirt()
	{
		if (dirtIcon == null) {
			dirtIcon = loadImage("/pics/dirt.png");
		}
		return dirtIcon;
	}
	
	public static Image getHint()
	{
		if (hintIcon == null) {
			hintIcon = loadImage("/pics/hint.png");
		}
		return hintIcon;
	}
	
	public static Image getBackground(int world)
	{
		if (backgrounds == null) {
			backgrounds = new Image[5];
		}
	
		if (backgrounds[world] == null) {
			// Builds the path from the world number; for example, world 2 loads /pics/bg2.png, and
			// the relic getters follow the same rule with relic2.png and relic2gold.png.
			backgrounds[world] = loadImage("/pics/bg" + world + ".png");
		}
		return backgrounds[world];
	}
	
	public static Image getRelic(int world)
	{
		if (relics == null) {
			relics = new Image[5];
		}
	
		if (relics[world] == null) {
			relics[world] = loadImage("/pics/relic" + world + ".png");
		}
		return relics[world];
	}
	
	public static Image getRelicGold(int world)
	{
		if (relicGoldIcons == null) {
			relicGoldIcons = new Image[5];
		}
	
		if (relicGoldIcons[world] == null) {
			relicGoldIcons[world] = loadImage("/pics/relic" + world + "gold.png");
		}
		return relicGoldIcons[world];
	}
	
	public static Image getStoneTile()
	{
		if (stoneTile == null) {
			stoneTile = loadImage("/pics/stone_tile.png");
		}
		return stoneTile;
	}
	
	public static Image getTimerHead()
	{
		if (timerHead == null) {
			timerHead = loadImage("/pics/timerhead.png");
		}
		return timerHead;
	}
	
	public static Image getTimerEnd()
	{
		if (timerEnd == null) {
			timerEnd = loadImage("/pics/timerend.png");
		}
		return timerEnd;
	}
	
	public static Image getPause()
	{
		if (pauseIcon == null) {
			pauseIcon = loadImage("/pics/pause.png");
		}
		return pauseIcon;
	}
	
	public static Image getComplete()
	{
		if (completeIcon == null) {
			completeIcon = loadImage("/pics/complete.png");
		}
		return completeIcon;
	}
	
	public static Image getTimesUp()
	{
		if (timesUpIcon == null) {
			timesUpIcon = loadImage("/pics/timesup.png");
		}
		return timesUpIcon;
	}
	
	public static Image getNoMoves()
	{
		if (noMovesIcon == null) {
			noMovesIcon = loadImage("/pics/nomoves.png");
		}
		return noMovesIcon;
	}
	
	public static SoundBank getSounds()
	{
		if (sounds == null) {
			// Capacity 8 covers slots 0 to 7; slot 3 is never loaded, so selecting or playing it
			// does nothing because its data stays null.
			sounds = new SoundBank();
			sounds.setEnabled(true);
			sounds.setCapacity(8);
			sounds.loadSound(0, "/gemclick");
			// Each selectSound after a loadSound releases the previous player and builds a new
			// one, so when this block ends the player left selected is the one for slot 7, /title.
			sounds.selectSound(0);
			sounds.loadSound(1, "/gemland");
			sounds.selectSound(1);
			sounds.loadSound(2, "/match");
			sounds.selectSound(2); 
			sounds.loadSound(4, "/mismatch");
			sounds.selectSound(4);
			sounds.loadSound(5, "/gamewin");
			sounds.selectSound(5);
			sounds.loadSound(6, "/hint");
			sounds.selectSound(6);
			sounds.loadSound(7, "/title");
			sounds.selectSound(7);
		}
		return sounds;
	}
}
