/*
 * Stand-in for the maker's in-game promotion module ("more games"), an ad service that can't be had
 * here. It is no copy of that module: it only lets the game's own code run. The module is available
 * when the suite's property IGP-URL names a link; it then shows that link, leaves on the back key (26)
 * and, on OK (25), hands the link back in urlPlatformRequest so that the caller requests it. The game
 * hands it the key held in each frame, so a key counts once, when pressed after a frame with none.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class InGamePromotion {
	public static boolean igpAvailable;
	public static boolean languageForced;
	public static boolean isLoading;
	public static String urlPlatformRequest;
	private static String url;
	private static String caption;
	private static int lastKey;

	public static void initialize() {
		url = GloftDCDL.midlet == null ? null : GloftDCDL.midlet.getAppProperty("IGP-URL");
		igpAvailable = url != null && url.length() > 0;
		// the main menu blinks NEW beside "more games" while this is set, until that screen is first opened
		isLoading = igpAvailable;
	}

	public static void start(String loadingText) {
		caption = loadingText;
		urlPlatformRequest = null;
		lastKey = -1; // the key that opened this screen may still be held
	}

	public static boolean update(int key) {
		boolean pressed = key != 0 && lastKey == 0;
		lastKey = key;
		if (pressed && key == 25) {
			urlPlatformRequest = url;
		}
		return pressed && key == 26;
	}

	public static void paint(Graphics g) {
		g.setClip(0, 0, 128, 160);
		g.setColor(0);
		g.fillRect(0, 0, 128, 160);
		g.setColor(0xFFFFFF);
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		g.drawString(caption, 64, 20, Graphics.TOP | Graphics.HCENTER);
		g.drawString(url, 64, 80, Graphics.TOP | Graphics.HCENTER);
		g.drawString("OK / <", 64, 150, Graphics.BOTTOM | Graphics.HCENTER);
	}
}
