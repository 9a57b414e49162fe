/*
 * Exercises Sprite's text wrapping, anchored text drawing, palette choice, animation counters and
 * frame layout, using sprite entries written byte by byte and drawn into a black mutable image.
 * device() installs a MicroEmulator device once, before any test, so that Font and Image work
 * without a running MIDlet. Entry builds the little-endian bytes and hands them to Sprite.load at
 * offset 0. inked() then finds the bounding box of every non-black pixel, and assertInside checks
 * that box against the expected one.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

public class SpriteTest {

	/**
	 * The frames use RED, GREEN and BLUE; TEXT and TITLE are palettes 0 and 1 of font().
	 */
	private static final int RED = 0xFF0000, GREEN = 0x00FF00, BLUE = 0x0000FF, TEXT = 0xFFFFFF, TITLE = 0xFFFF00;

	/**
	 * Expected widths and heights are measured with this font, so the checks agree with whatever
	 * Sprite measures, as long as it uses the same face, style and size.
	 */
	private static Font font;

	/** Font and mutable images need MicroEmulator's device, without a MIDlet. */
	@BeforeClass
	public static void device() throws Exception {
		// Each getter returns the same instance on every call, and resources are looked up from
		// the test classes.
		EmulatorContext context = new EmulatorContext() {
			private final DisplayComponent display = new NoUiDisplayComponent();
			private final InputMethod input = new J2SEInputMethod();
			private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
			private final FontManager fonts = new J2SEFontManager();

			public DisplayComponent getDisplayComponent() { return display; }
			public InputMethod getDeviceInputMethod() { return input; }
			public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
			public FontManager getDeviceFontManager() { return fonts; }
			public InputStream getResourceAsStream(String name) { return getClass().getResourceAsStream(name); }
			public boolean platformRequest(String url) { return false; }
		};
		// The device is set before Font.getFont runs, so the font comes from this device.
		DeviceFactory.setDevice(DeviceImpl.create(context, SpriteTest.class.getClassLoader(),
				"org/microemu/device/default/device.xml", J2SEDevice.class));
		font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	}

	/** Little-endian writer for sprite entries. */
	private static class Entry {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();

		Entry u8(int v) { out.write(v); return this; }
		/**
		 * out.write keeps only the low 8 bits, so the low byte goes first: s16(-6) writes 0xFA,
		 * 0xFF.
		 */
		Entry s16(int v) { return u8(v).u8(v >> 8); }
		Entry u32(int v) { return s16(v).s16(v >> 16); }
		/**
		 * One part record is 12 bytes: x, y, width and height as 16-bit values, then a 32-bit ARGB
		 * colour.
		 */
		Entry part(int x, int y, int w, int h, int argb) { return s16(x).s16(y).s16(w).s16(h).u32(argb); }

		Sprite load() {
			Sprite s = new Sprite();
			s.load(out.toByteArray(), 0);
			return s;
		}
	}

	/** A font: no frames, no animations, palettes 0 white and 1 yellow. */
	private static Sprite font() {
		// The entry layout is frame count, animation count, palette count, then one 32-bit colour
		// per palette.
		return new Entry().u8(0).u8(0).u8(2).u32(TEXT).u32(TITLE).load();
	}

	/** A black 128x160 mutable image (MIDP makes them white). */
	private static Image image() {
		Image img = Image.createImage(128, 160);
		// A new Graphics draws in black, so this paints over the white that MIDP starts a mutable
		// image with.
		img.getGraphics().fillRect(0, 0, 128, 160);
		return img;
	}

	private static int rgb(Image img, int x, int y) {
		int[] p = new int[1];
		img.getRGB(p, 0, 1, x, y, 1, 1);
		// The alpha byte is masked off, so comparisons use RGB only.
		return p[0] & 0xFFFFFF;
	}

	/** {x1, y1, x2, y2} (exclusive ends) of all non-black pixels, or null. */
	private static int[] inked(Image img) {
		// The pixels are read in row order with scanlength 128, so index i is at x = i % 128 and y
		// = i / 128; for example, i = 300 gives (44, 2).
		int[] p = new int[128 * 160];
		img.getRGB(p, 0, 128, 0, 0, 128, 160);
		int[] r = null;
		for (int i = 0; i < p.length; i++) {
			if ((p[i] & 0xFFFFFF) != 0) {
				int x = i % 128, y = i / 128;
				if (r == null) {
					// The first inked pixel seeds the box and later ones widen it; a lone pixel at
					// (5, 7) gives {5, 7, 6, 8}.
					r = new int[] { x, y, x + 1, y + 1 };
				}
				r[0] = Math.min(r[0], x);
				r[1] = Math.min(r[1], y);
				r[2] = Math.max(r[2], x + 1);
				r[3] = Math.max(r[3], y + 1);
			}
		}
		return r;
	}

	private static void assertInside(int[] ink, int x1, int y1, int x2, int y2) {
		assertTrue("nothing drawn", ink != null);
		assertTrue("ink " + ink[0] + "," + ink[1] + "-" + ink[2] + "," + ink[3] + " outside " + x1 + "," + y1 + "-" + x2 + "," + y2,
				ink[0] >= x1 && ink[1] >= y1 && ink[2] <= x2 && ink[3] <= y2);
	}

	@Test
	public void wrapTableBreaksAtWordsAndNewlinesWithoutTruncating() {
		Sprite s = font();
		int w = font.stringWidth("AAA BBB");
		// [0] lines, then end offset (next line's start) and pixel width per line; h does not truncate
		char[] info = s.wrapText("AAA BBB CCC\n\nDD", w, 1);
		// There are four lines. "AAA BBB" ends at offset 8, after its space. "CCC" ends at 12,
		// past its newline. The empty line ends at 13 with width 0, and "DD" ends at 15, the text
		// length.
		assertArrayEquals(new char[] { 4, 8, (char) w, 12, (char) font.stringWidth("CCC"), 13, 0, 15,
				(char) font.stringWidth("DD") }, info);
		// a word wider than the box stays whole on its own line
		assertEquals(2, s.wrapText("AB WWWWWWWWWW", font.stringWidth("AB W"), 40)[0]);
		// (char)0 is a space-wide blank that neither breaks nor ends the text
		assertArrayEquals(new char[] { 1, 3, (char) font.stringWidth("A B") }, s.wrapText("A\0B", 1, 10));

		// Spacing is added between lines only, so two lines give 2 * height + 3; prepareText
		// stores the widest line and the block height in static fields.
		s.spacing = 3;
		s.prepareText("AB\nWWWW".getBytes());
		assertEquals(font.stringWidth("WWWW"), Sprite.textWidth);
		assertEquals(2 * font.getHeight() + 3, Sprite.textHeight);
	}

	@Test
	public void textAnchorsPlaceTheLineAndTheWrappedBlock() {
		Sprite s = font();
		int h = font.getHeight();
		Image img = image();
		s.drawString(img.getGraphics(), "MOT", 64, 80, Graphics.HCENTER | Graphics.VCENTER);
		int w = font.stringWidth("MOT");
		// Centring a w-by-h line box on (64, 80) puts its top-left corner at (64 - w/2, 80 - h/2).
		assertInside(inked(img), 64 - w / 2, 80 - h / 2, 64 - w / 2 + w, 80 - h / 2 + h);

		img = image();
		s.drawString(img.getGraphics(), "MOT", 100, 50, Graphics.BOTTOM | Graphics.RIGHT);
		assertInside(inked(img), 100 - w, 50 - h, 100, 50);

		// three lines of pitch h + spacing, centred as one block on y; each line centred on x
		s.spacing = 4;
		String text = "UN DEUX TROIS";
		char[] info = s.wrapText(text, font.stringWidth("DEUX"), 160);
		assertEquals(3, info[0]);
		img = image();
		s.drawWrapped(img.getGraphics(), text.getBytes(), info, 64, 80, 0, -1, 3);
		int block = 3 * h + 2 * 4, widest = Math.max(font.stringWidth("UN"), Math.max(font.stringWidth("DEUX"), font.stringWidth("TROIS")));
		int[] ink = inked(img);
		// The extra pixel on the right allows for rounding when a line's width is odd.
		assertInside(ink, 64 - widest / 2, 80 - block / 2, 64 + widest / 2 + 1, 80 - block / 2 + block);
		assertTrue("block not centred", ink[1] < 80 - h && ink[3] > 80 + h);

		// only line 1 ("DEUX"), left/top at the given point
		img = image();
		s.drawWrapped(img.getGraphics(), text.getBytes(), info, 10, 20, 1, 1, Graphics.TOP | Graphics.LEFT);
		assertInside(inked(img), 10, 20, 10 + font.stringWidth("DEUX"), 20 + h);
	}

	@Test
	public void textUsesTheClampedPaletteColour() {
		Sprite s = font();
		Image img = image();
		// Only palettes 0 and 1 exist, so 6 must be clamped to 1, the yellow TITLE.
		s.setPalette(6);
		s.drawString(img.getGraphics(), "WWW", 0, 0, Graphics.TOP | Graphics.LEFT);
		int[] ink = inked(img);
		boolean title = false;
		for (int y = ink[1]; y < ink[3]; y++) {
			for (int x = ink[0]; x < ink[2]; x++) {
				title |= rgb(img, x, y) == TITLE;
			}
		}
		assertTrue(title);
	}

	/** Frames 0..2 are 4x4 squares of one colour; animation 0 plays 0,1,2; animation 1 loops 2,0. */
	private static Sprite animated() {
		Entry e = new Entry().u8(3);
		int[] colours = { RED, GREEN, BLUE };
		for (int c : colours) {
			e.u8(1).part(0, 0, 4, 4, 0xFF000000 | c);
		}
		// The bytes give 2 animations: length 3 with frames 0, 1, 2, then length 2 with frames 2,
		// 0, then a palette count of 0.
		return e.u8(2).u8(3).u8(0).u8(1).u8(2).u8(2).u8(2).u8(0).u8(0).load();
	}

	@Test
	public void animationCounterEndsAtLengthAndHoldsTheLastStep() {
		Sprite s = animated();
		Image img = image();
		Graphics g = img.getGraphics();
		assertEquals(3, s.getAnimLength(0));
		int[] seen = new int[5];
		int calls = 0;
		// the callers' loop: draw while t < L + 1
		while (s.getAnimFrame(0) < s.getAnimLength(0) + 1) {
			s.drawAnimation(0, g, 10, 10, false);
			seen[calls++] = rgb(img, 10, 10);
			if (s.getAnimFrame(0) == s.getAnimLength(0)) {
				assertTrue("one cycle shown when t == L", s.isAnimDone(0));
			}
		}
		assertEquals(4, calls);
		assertArrayEquals(new int[] { RED, GREEN, BLUE, BLUE, 0 }, seen);
		assertEquals(4, s.getAnimFrame(0));
		s.resetTimer(0);
		assertFalse(s.isAnimDone(0));
		s.setAnimFrame(0, s.getAnimLength(0));
		assertTrue(s.isAnimDone(0));
		// counters are per animation; a looping one wraps and never ends
		assertEquals(0, s.getAnimFrame(1));
		// Five draws of the looping animation leave its counter at 5 mod 2 = 1; the last draw, at
		// t = 4, shows step 0, which is frame 2, blue.
		for (int i = 0; i < 5; i++) {
			s.drawAnimation(1, g, 20, 20, true);
		}
		assertEquals(BLUE, rgb(img, 20, 20));
		assertEquals(1, s.getAnimFrame(1));
	}

	@Test
	public void layoutFramePartsAndBoundingBox() {
		// frame 0: a visible part and an invisible layout part (alpha 0) left of and above the origin
		Sprite s = new Entry().u8(1).u8(2).part(2, 3, 10, 5, 0xFF00FF00).part(-6, -4, 3, 2, 0x00FF0000)
				.u8(0).u8(0).load();
		assertEquals(-6, s.getPartX(0, 1));
		assertEquals(-4, s.getPartY(0, 1));
		assertEquals(10, s.getPartWidth(0, 0));
		assertEquals(5, s.getPartHeight(0, 0));
		int[] r = new int[4];
		// The union of both parts spans -6..12 by -4..8; offset by (100, 50) this gives 94, 46,
		// 112, 58, a height of 8 - (-4) = 12.
		s.getFrameRect(r, 0, 100, 50, 0);
		assertArrayEquals(new int[] { 94, 46, 112, 58 }, r);
		assertEquals(12, s.getFrameHeight(0));

		Image img = image();
		s.drawFrame(img.getGraphics(), 0, 50, 50, 0);
		// Only the opaque green part is painted, at (50 + 2, 50 + 3) with size 10x5.
		assertArrayEquals(new int[] { 52, 53, 62, 58 }, inked(img));
		assertEquals(GREEN, rgb(img, 52, 53));
	}
}
