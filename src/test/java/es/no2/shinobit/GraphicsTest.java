/*
 * Checks NativeLib's texture and text-texture helpers under Robolectric. TextCanvas replaces
 * Canvas.drawText, so every line NativeLib draws lands in one shared list as text@x rather than in
 * a bitmap. lines clears that list, renders one text and returns it, and sizes flattens a
 * TextureDesc so a whole result fits in one assertion. The font test checks the typeface cache and
 * which ids registered fonts serve.
 */
package es.no2.shinobit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowLegacyCanvas;

/**
 * Registers TextCanvas as the Canvas shadow for every test in this class, so drawText calls made
 * inside NativeLib are recorded.
 */
@Config(shadows = GraphicsTest.TextCanvas.class)
public class GraphicsTest extends LaunchedCase {

	/** Keeps each line of text drawn on a canvas, as text@x. */
	@Implements(Canvas.class)
	public static class TextCanvas extends ShadowLegacyCanvas {
		/**
		 * Static and shared by all tests; lines clears it before each render, and the text test
		 * clears it by hand before create_text_texture.
		 */
		static final List<String> drawn = new ArrayList<>();

		@Implementation
		@Override
		protected void drawText(String text, float x, float y, Paint paint) {
			// y and paint are dropped, so the tests see only which lines are drawn, in what order
			// and at what x.
			drawn.add(text + "@" + x);
		}
	}

	static List<Float> sizes(NativeLib.TextureDesc t) {
		// The int name is cast so all five values fit one List<Float>; it counts up 1, 2, 3 over
		// successive loads in the texture test.
		return Arrays.asList((float) t.name, t.textureWidth, t.textureHeight, t.contentWidth, t.contentHeight);
	}

	/** The lines that create_text_texture2 draws (LEGACY graphics: a character is 1 wide). */
	static List<String> lines(String text, float maxwidth, int align, int linebreak, int maxLines) {
		TextCanvas.drawn.clear();
		// Only text, maxwidth, align, linebreak and maxLines vary; every other argument is held
		// fixed.
		NativeLib.create_text_texture2(text, 1, false, 20, maxwidth, align, linebreak, maxLines, 1, 1, 1);
		// Returns the live list, not a copy, so callers compare it before the next render.
		return TextCanvas.drawn;
	}

	@Test
	public void texturesArePaddedToPowersOfTwoAndUnreadableImagesGiveNull() throws Exception {
		// With invalid image data refused, ShadowBitmapFactory fails to decode text.txt and
		// "junk", which is what makes the loads below return null.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		Start.surface(view, 800, 480);
		// Content of 3 by 5 is padded to the next power of two on each side, 4 by 8, and this
		// first texture is named 1.
		assertEquals(Arrays.asList(1f, 4f, 8f, 3f, 5f), sizes(NativeLib.load_texture("/image.png")));
		assertEquals(Arrays.asList(2f, 4f, 8f, 3f, 5f), sizes(NativeLib.create_texture_from_buffer(NativeLib.load_file("image.png"))));
		assertNull(NativeLib.load_texture("text.txt"));
		assertNull(NativeLib.create_texture_from_buffer("junk".getBytes()));
		File dir = new File(activity.getCacheDir(), "res");
		dir.mkdirs();
		Files.write(new File(dir, "pic.png").toPath(), NativeLib.load_file("image.png"));
		NativeLib.set_resource_path(dir.getPath());
		// Name 3 shows the PNG copied into the cache folder loads once that folder is the resource
		// path.
		assertEquals(Arrays.asList(3f, 4f, 8f, 3f, 5f), sizes(NativeLib.load_texture("/pic.png")));
	}

	@Test
	public void textWrapsCutsBreaksAndAligns() {
		Start.surface(view, 800, 480);
		assertEquals(Arrays.asList("hello@1.0", "world@1.0", "again@1.0", "abcdefghij@1.0", "kl@1.0"),
				lines("hello world again abcdefghijkl", 10, 0, 0, 0));
		// With maxwidth 0 only the newline breaks, so "c d" stays whole.
		assertEquals(Arrays.asList("ab@1.0", "c d@1.0"), lines("ab\nc d", 0, 0, 0, 0));
		// Both lines share one x, so alignment seems to come from the Paint: the anchor moves from
		// 1.0 (align 0) to 2.5 (align 1) to 4.0 (align 2).
		assertEquals(Arrays.asList("ab@2.5", "c d@2.5"), lines("ab\nc d", 0, 1, 0, 0));
		assertEquals(Arrays.asList("ab@4.0", "c d@4.0"), lines("ab\nc d", 0, 2, 0, 0));
		NativeLib.TextureDesc t = NativeLib.create_text_texture2("ab\nc d", 1, false, 20, 0, 0, 0, 0, 2, 1, 1);
		// With the tenth argument at 2 rather than 1, the screen sizes are the content sizes
		// halved: width 5 gives 2.5.
		assertEquals(Arrays.asList(5f, 2.5f, 1.5f, 0.5f), Arrays.asList(t.contentWidth, t.screenWidth, t.screenHeight, t.baseLine));
		TextCanvas.drawn.clear();
		NativeLib.create_text_texture("hey", "serif", false, 20, 1, 1, 1);
		assertEquals(Arrays.asList("hey@1.0"), TextCanvas.drawn);
	}

	@Test
	public void maxLinesOverflowsDropsOrEllipsises() {
		Start.surface(view, 800, 480);
		// "aaa bbb ccc" is 11 wide with maxwidth 9, yet linebreak 0 still draws it on the single
		// allowed line.
		assertEquals(Arrays.asList("aaa bbb ccc@1.0"), lines("aaa bbb ccc ddd", 9, 0, 0, 1));
		assertEquals(Arrays.asList("aaa bbb@1.0"), lines("aaa bbb ccc ddd", 9, 0, 1, 1));
		// Linebreak 2 cuts to fit "..." inside the 9 width, which gives "aaa bb..." at exactly 9.
		assertEquals(Arrays.asList("aaa bb...@1.0"), lines("aaa bbb ccc ddd", 9, 0, 2, 1));
		assertEquals(Arrays.asList("aaa bbb@1.0", "ccc ddd@1.0"), lines("aaa bbb ccc ddd", 9, 0, 2, 2));
		// maxLines 1 drops the second, newline-separated line.
		assertEquals(Arrays.asList("ab@1.0"), lines("ab\nc d", 0, 0, 1, 1));
	}

	@Test
	public void fontsAreNamedByIdBoldIsCachedApartAndRegisteredOnesServe11To15() {
		Typeface bold = NativeLib.getTypeFace(3, true);
		assertSame(bold, NativeLib.getTypeFace(3, true));
		assertNotSame(bold, NativeLib.getTypeFace(3, false));
		assertEquals("Times New Roman", shadowOf(bold).getFontDescription().getFamilyName());
		assertEquals(Typeface.BOLD, shadowOf(bold).getFontDescription().getStyle());
		// Registered ids 1 to 5 are read back as typeface ids 11 to 15; a file that does not exist
		// (id 2) falls back to Arial.
		NativeLib.font_register_with_id(1, "text.txt");
		NativeLib.font_register_with_id(2, "missing.ttf");
		assertEquals("text.txt", shadowOf(NativeLib.getTypeFace(11, false)).getFontDescription().getFamilyName());
		assertEquals("Arial", shadowOf(NativeLib.getTypeFace(12, false)).getFontDescription().getFamilyName());
		NativeLib.set_resource_path("/fonts");
		NativeLib.font_register_with_id(5, "f.ttf");
		assertEquals("f.ttf", shadowOf(NativeLib.getTypeFace(15, false)).getFontDescription().getFamilyName());
	}
}
