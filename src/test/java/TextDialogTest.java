/*
 * Drives TextDialog directly: a started, quiet emulator gives the instance, an off-screen 320 by
 * 240 image the graphics, and private counters are read reflectively.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** TextDialog: a text is revealed a page (two lines) at a time, the fire key skips and turns pages; colour codes. */
public class TextDialogTest {

    private static TextDialog dialog;
    private static Graphics g;
    private static int page;

    @BeforeClass
    public static void quietGame() {
        Emulator.start();
        Emulator.quiet();
        dialog = TextDialog.getInstance();
        g = Image.createImage(320, 240).getGraphics();
        // Two lines of what fits in 290 pixels; a glyph width of 10 would give 29 per line, 58 per
        // page.
        page = (290 / ColorCodes.glyphWidth) * 2;
    }

    private static int at(String field) {
        return (Integer) Emulator.get(dialog, field);
    }

    private static void fire() {
        // Sets the key state the dialog reads as fire before calling advance.
        GameMain.keyState = 16;
        dialog.advance();
    }

    private static char[] text(int length) {
        char[] text = new char[length];
        // Fills with one CJK ideograph so every character takes the same glyph width.
        Arrays.fill(text, '\u4e00');
        return text;
    }

    @Test
    public void pagesRevealStopSkipTurnAndClose() {
        dialog.showText(0, text(page + 3));
        // Five frames past the page length, so an overrun of the page end would show in charPos.
        for (int frame = 0; frame < page + 5; frame++) {
            dialog.render(g);
        }
        assertEquals("the reveal stops at the page end", page, at("charPos"));
        assertEquals(1, at("phase"));
        fire();
        assertEquals("next page", page, at("lineStart"));
        assertTrue(BattleScene.dialogOpen);
        fire();
        assertEquals("fire skips to the text end", page + 3, at("charPos"));
        fire();
        assertFalse("closed", BattleScene.dialogOpen);
    }

    @Test
    public void colourCodesTakeNoCellAndCarryToTheNextPage() {
        char[] text = text(page + 4);
        // A colour code just before the page end takes no cell, so the first page holds two extra
        // characters.
        text[page - 2] = '\\';
        text[page - 1] = '1';
        dialog.showText(0, text);
        fire();
        assertEquals("a page of visible characters", page + 2, at("charPos"));
        dialog.render(g);
        fire();
        assertEquals(0xFF0000, at("color"));
        assertEquals(0x00FF00, ColorCodes.colorOf('5', 0));
        assertEquals("other characters keep the colour", 7, ColorCodes.colorOf('x', 7));
    }
}
