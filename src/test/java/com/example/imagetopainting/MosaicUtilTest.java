/*
 * Checks MosaicUtil's parsing and sizing helpers and the parse methods of QualityPreset and
 * MosaicUtil.RenderMode, each by its exact result or by the IllegalArgumentException message that
 * refusal captures.
 */
package com.example.imagetopainting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.example.imagetopainting.model.Region;

import org.junit.jupiter.api.Test;

class MosaicUtilTest {
    private static String refusal(Runnable action) {
        return assertThrows(IllegalArgumentException.class, action::run).getMessage();
    }

    @Test
    void giveRegionsSelectARowOrColumnAndRefuseOthers() {
        // The 3 and 2 passed are the render's width and height, as the refusal text shows; the
        // keyword matches regardless of case, and col stands for column.
        assertEquals(new Region(1, 2, 3, 2), MosaicUtil.parseGiveRegion(new String[] {"give", "a", "ROW", "2"}, 2, 3, 2, "a"));
        assertEquals(new Region(3, 1, 3, 2), MosaicUtil.parseGiveRegion(new String[] {"give", "a", "col", "3"}, 2, 3, 2, "a"));
        // Numbers are 1-based: row 3 of 2 and column 0 are both out of range, and the message
        // states the valid span.
        assertEquals("Render a is 3x2; row must be 1-2.",
                refusal(() -> MosaicUtil.parseGiveRegion(new String[] {"give", "a", "row", "3"}, 2, 3, 2, "a")));
        assertEquals("Render a is 3x2; column must be 1-3.",
                refusal(() -> MosaicUtil.parseGiveRegion(new String[] {"give", "a", "column", "0"}, 2, 3, 2, "a")));
        // A missing number, a non-number or an unknown keyword all fall back to the usage text
        // rather than a range message.
        for (String[] args : new String[][] {{"give", "a", "row"}, {"give", "a", "row", "x"}, {"give", "a", "region"}}) {
            assertEquals(ImageToPainting.GIVE_USAGE, refusal(() -> MosaicUtil.parseGiveRegion(args, 2, 3, 2, "a")));
        }
    }

    @Test
    void fitGridKeepsTheAspectRatioWithinTheRequest() {
        // The grid keeps the image's shape inside the 4x4 request: 400x300 fills 4 wide and 3
        // high, 100x300 is 4 high with 4/3 rounded to 1 wide, and a 10000x1 strip still gets one
        // row.
        assertEquals(new MosaicUtil.FitGrid(4, 3), MosaicUtil.chooseFitGrid(400, 300, 4, 4));
        assertEquals(new MosaicUtil.FitGrid(1, 4), MosaicUtil.chooseFitGrid(100, 300, 4, 4));
        assertEquals(new MosaicUtil.FitGrid(2, 1), MosaicUtil.chooseFitGrid(10_000, 1, 2, 2));
    }

    @Test
    void mosaicSizeIsRefusedPastEachLimit() {
        // Sizes equal to each limit pass; width, height and tile total are each checked, with 4x4
        // = 16 tiles refused against a total of 15.
        MosaicUtil.validateMosaicSize(4, 4, 4, 4, 16);
        assertEquals("Width 5 is over the limit of 4.", refusal(() -> MosaicUtil.validateMosaicSize(5, 1, 4, 4, 16)));
        assertEquals("Height 5 is over the limit of 4.", refusal(() -> MosaicUtil.validateMosaicSize(1, 5, 4, 4, 16)));
        assertEquals("4x4 is 16 tiles, over the limit of 15.", refusal(() -> MosaicUtil.validateMosaicSize(4, 4, 4, 4, 15)));
    }

    @Test
    void presetsModesAndCountsParse() {
        // Preset names are trimmed and matched regardless of case, and a blank value takes the
        // default.
        assertEquals(QualityPreset.PHOTO, QualityPreset.parse(" Photo ", QualityPreset.FAST));
        assertEquals(QualityPreset.FAST, QualityPreset.parse(" ", QualityPreset.FAST));
        assertEquals("Quality must be fast, balanced, high, photo.", refusal(() -> QualityPreset.parse("ultra", QualityPreset.HIGH)));
        assertEquals(MosaicUtil.RenderMode.FIT, MosaicUtil.RenderMode.parse("FIT", MosaicUtil.RenderMode.FILL));
        assertEquals(MosaicUtil.RenderMode.FILL, MosaicUtil.RenderMode.parse(null, MosaicUtil.RenderMode.FILL));
        assertEquals("Mode must be fit or fill.", refusal(() -> MosaicUtil.RenderMode.parse("stretch", MosaicUtil.RenderMode.FILL)));
        assertEquals(7, MosaicUtil.parsePositiveInt("7", "Width"));
        // Zero, negatives, decimals and non-numbers all get the same message.
        for (String bad : new String[] {"0", "-2", "1.5", "x"}) {
            assertEquals("Width must be a positive whole number.", refusal(() -> MosaicUtil.parsePositiveInt(bad, "Width")));
        }
    }
}
