package com.melvarex.viewer.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.encryption.AccessPermission;
import com.tom_roush.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PDFCoreTest {

    private static final String PASSWORD = "issue-key";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private PDFCore core;

    /**
     * A protected 3-page document of 300x400 pt pages: page 0 is black, page 2 reads
     * "Vanlife reader" on the baseline 100 pt from the top.
     */
    @Before
    public void setUp() throws Exception {
        PDFBoxResourceLoader.init(RuntimeEnvironment.getApplication());
        File file = folder.newFile("issue.pdf");
        try (PDDocument document = new PDDocument()) {
            for (int i = 0; i < 3; i++) {
                PDPage page = new PDPage(new PDRectangle(300, 400));
                document.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                    if (i == 0) {
                        content.addRect(0, 0, 300, 400);
                        content.fill();
                    } else if (i == 2) {
                        content.beginText();
                        content.setFont(PDType1Font.HELVETICA, 20);
                        content.newLineAtOffset(50, 300);
                        content.showText("Vanlife reader");
                        content.endText();
                    }
                }
            }
            document.protect(new StandardProtectionPolicy("owner", PASSWORD, new AccessPermission()));
            document.save(file);
        }
        core = new PDFCore(file.getPath());
    }

    @Test
    public void wrongPasswordIsRefused() {
        assertTrue(core.needsPassword());
        assertFalse(core.authenticatePassword("wrong"));
        assertEquals(0, core.getPageCount());

        assertTrue(core.authenticatePassword(PASSWORD));
        assertEquals(3, core.getPageCount());
    }

    @Test
    public void spreadPairsPagesWithABlankHalfAndInvertsThem() {
        core.authenticatePassword(PASSWORD);
        core.setDisplayPagesCount(2);

        // Display 0 is [blank, page 0]: the blank half takes the size of page 0
        assertEquals(600, core.getPageSize(0).x, 0.1);
        Bitmap spread = core.drawPage(0, 200, 100, 0, 0, 200, 100);
        assertEquals(Color.WHITE, spread.getPixel(50, 50));
        assertEquals(Color.BLACK, spread.getPixel(150, 50));

        // Right to left: [page 0, blank]
        core.setReadingInverted(true);
        spread = core.drawPage(0, 200, 100, 0, 0, 200, 100);
        assertEquals(Color.BLACK, spread.getPixel(50, 50));
        assertEquals(Color.WHITE, spread.getPixel(150, 50));

        // One page a view: the adapter flips the order, the core does not
        core.setDisplayPagesCount(1);
        assertEquals(Color.BLACK, core.drawPage(0, 30, 40, 0, 0, 30, 40).getPixel(15, 20));
    }

    @Test
    public void searchBoxesAreInTheDisplayedPageCoordinates() {
        core.authenticatePassword(PASSWORD);

        RectF[] boxes = core.searchTextInPage(2, "READER");
        assertEquals(1, boxes.length);
        assertEquals(100, boxes[0].bottom, 2);
        assertTrue(boxes[0].left > 100 && boxes[0].right < 300 && boxes[0].height() > 5);
        assertEquals(0, core.searchTextInPage(2, "absent").length);

        // Display 1 is [page 1, page 2]: the box moves onto the right half
        core.setDisplayPagesCount(2);
        RectF[] spreadBoxes = core.searchTextInPage(1, "reader");
        assertEquals(boxes[0].left + 300, spreadBoxes[0].left, 0.5);

        // Past the last display index: none
        assertEquals(0, core.searchTextInPage(2, "reader").length);

        // Right to left, one page a view: adapter position 0 shows the last page
        core.setDisplayPagesCount(1);
        core.setReadingInverted(true);
        assertEquals(1, core.searchTextInPage(0, "reader").length);
    }
}
