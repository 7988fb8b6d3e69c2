package com.melvarex.viewer.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.encryption.InvalidPasswordException;
import com.tom_roush.pdfbox.pdmodel.interactive.action.PDAction;
import com.tom_roush.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import com.tom_roush.pdfbox.pdmodel.interactive.action.PDActionURI;
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import com.tom_roush.pdfbox.pdmodel.interactive.documentnavigation.destination.PDDestination;
import com.tom_roush.pdfbox.pdmodel.interactive.documentnavigation.destination.PDNamedDestination;
import com.tom_roush.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;
import com.tom_roush.pdfbox.rendering.ImageType;
import com.tom_roush.pdfbox.rendering.PDFRenderer;
import com.tom_roush.pdfbox.text.PDFTextStripper;
import com.tom_roush.pdfbox.text.TextPosition;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The document core, on pdfbox-android (PDFBoxResourceLoader must be initialised first).
 * <p>
 * Sizes and rects are in points of the crop box, origin top-left, page rotation applied.
 * A display index shows one real page, or in 2-page mode the real pages {2i-1, 2i} left to
 * right (swapped when the reading is inverted); a missing page is a blank half.
 * pdfbox is not thread-safe: every method touching the document holds the core's lock.
 */
public class PDFCore {

    private static final PointF BLANK_PAGE_SIZE = new PointF(595, 842);

    private final File file;
    private PDDocument document;
    private PDFRenderer renderer;
    private volatile PointF[] pageSizes = new PointF[0];
    private volatile int displayPagesCount = 1;
    private volatile boolean readingInverted;

    public class Cookie {
    }

    public PDFCore(String path) throws Exception {
        file = new File(path);
        if (!file.isFile()) throw new FileNotFoundException(path);
    }

    /**
     * Opens the document without a password.
     *
     * @return true if the document needs a user password to open
     */
    public synchronized boolean needsPassword() {
        if (document != null) return false;
        try {
            open(PDDocument.load(file));
            return false;
        } catch (InvalidPasswordException e) {
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public synchronized boolean authenticatePassword(String password) {
        if (document != null) return true;
        try {
            open(PDDocument.load(file, password == null ? "" : password));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private void open(PDDocument doc) {
        document = doc;
        renderer = new PDFRenderer(doc);
        PointF[] sizes = new PointF[doc.getNumberOfPages()];
        for (int i = 0; i < sizes.length; i++) {
            PDPage page = doc.getPage(i);
            PDRectangle box = page.getCropBox();
            sizes[i] = rotationOf(page) % 180 == 0 ? new PointF(box.getWidth(), box.getHeight())
                    : new PointF(box.getHeight(), box.getWidth());
        }
        pageSizes = sizes;
    }

    public synchronized void close() {
        if (document == null) return;
        try {
            document.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        document = null;
        renderer = null;
        pageSizes = new PointF[0];
    }

    public int getPageCount() {
        return pageSizes.length;
    }

    public void setDisplayPagesCount(int count) {
        displayPagesCount = count;
    }

    public int getDisplayedPagesCount() {
        return displayPagesCount;
    }

    public void setReadingInverted(boolean inverted) {
        readingInverted = inverted;
    }

    /**
     * @return the size of a real page, or null when there is no such page
     */
    public PointF getSinglePageSize(int page) {
        PointF[] sizes = pageSizes;
        if (page < 0 || page >= sizes.length) return null;
        return new PointF(sizes[page].x, sizes[page].y);
    }

    /**
     * @return the size of the display index: the two halves side by side in 2-page mode
     */
    public PointF getPageSize(int index) {
        int[] pages = pagesOfDisplay(index);
        PointF size = new PointF();
        for (int i = 0; i < pages.length; i++) {
            PointF half = halfSize(pages, i);
            size.x += half.x;
            size.y = Math.max(size.y, half.y);
        }
        return size;
    }

    /**
     * Draws the display index scaled to sizeX x sizeY pixels.
     *
     * @return a new bitmap holding the patch [patchX, patchY, patchWidth, patchHeight]
     */
    public synchronized Bitmap drawPage(int index, int sizeX, int sizeY, int patchX, int patchY, int patchWidth, int patchHeight) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(patchWidth, 1), Math.max(patchHeight, 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        int[] pages = pagesOfDisplay(index);
        float totalWidth = getPageSize(index).x;
        float totalHeight = getPageSize(index).y;
        float left = 0;
        for (int i = 0; i < pages.length; i++) {
            float halfWidth = sizeX * halfSize(pages, i).x / totalWidth;
            renderPage(canvas, pages[i], left - patchX, -patchY, halfWidth, sizeY * halfSize(pages, i).y / totalHeight);
            left += halfWidth;
        }
        return bitmap;
    }

    /**
     * Draws the real page scaled to pageWidth x pageHeight pixels into the bitmap, from patchX, patchY.
     */
    public synchronized void drawPage(Bitmap bitmap, int page, int pageWidth, int pageHeight, int patchX, int patchY, int patchWidth, int patchHeight, Cookie cookie) {
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        renderPage(canvas, validPage(page), -patchX, -patchY, pageWidth, pageHeight);
    }

    /**
     * @return the real page rendered widthPx wide, or null
     */
    public synchronized Bitmap thumbOfPageAtPosition(int page, int widthPx) {
        if (renderer == null || validPage(page) < 0) return null;
        try {
            renderer.setSubsamplingAllowed(true);
            return renderer.renderImage(page, widthPx / pageSizes[page].x, ImageType.RGB);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            renderer.setSubsamplingAllowed(false);
        }
    }

    /**
     * @param viewIndex adapter position (inverted reading flips it)
     * @return one box per hit and line, in the coordinates of the display index; never null
     */
    public synchronized RectF[] searchTextInPage(int viewIndex, String keyword) {
        List<RectF> boxes = new ArrayList<>();
        int count = displayPagesCount == 2 ? pageSizes.length / 2 + 1 : pageSizes.length;
        int index = readingInverted ? count - 1 - viewIndex : viewIndex;
        String needle = keyword == null ? "" : normalise(keyword).trim().replaceAll("\\s+", " ");
        if (document == null || needle.isEmpty() || index < 0 || index >= count) return new RectF[0];

        int[] pages = pagesOfDisplay(index);
        float offset = 0;
        for (int i = 0; i < pages.length; i++) {
            PageText pageText = readText(pages[i]);
            if (pageText != null) {
                int start = pageText.text.indexOf(needle);
                while (start >= 0) {
                    addHitBoxes(boxes, pageText.positions.subList(start, start + needle.length()), offset);
                    start = pageText.text.indexOf(needle, start + needle.length());
                }
            }
            offset += halfSize(pages, i).x;
        }
        return boxes.toArray(new RectF[0]);
    }

    /**
     * @return the paragraph boxes of the display index
     */
    public synchronized List<RectF> getTextBlocks(int index) {
        List<RectF> blocks = new ArrayList<>();
        int[] pages = pagesOfDisplay(index);
        float offset = 0;
        for (int i = 0; i < pages.length; i++) {
            PageText pageText = readText(pages[i]);
            if (pageText != null) {
                for (RectF block : pageText.blocks) {
                    block.offset(offset, 0);
                    blocks.add(block);
                }
            }
            offset += halfSize(pages, i).x;
        }
        return blocks;
    }

    /**
     * @return the links of the display index; never null
     */
    public synchronized LinkInfo[] getPageLinks(int index) {
        List<LinkInfo> links = new ArrayList<>();
        int[] pages = pagesOfDisplay(index);
        float offset = 0;
        for (int i = 0; i < pages.length; i++) {
            if (document != null && pages[i] >= 0) addPageLinks(links, pages[i], offset);
            offset += halfSize(pages, i).x;
        }
        return links.toArray(new LinkInfo[0]);
    }

    private void addPageLinks(List<LinkInfo> links, int page, float offset) {
        try {
            PDPage pdPage = document.getPage(page);
            for (PDAnnotation annotation : pdPage.getAnnotations()) {
                if (!(annotation instanceof PDAnnotationLink) || annotation.getRectangle() == null) continue;
                PDAnnotationLink link = (PDAnnotationLink) annotation;
                RectF rect = toPageRect(pdPage, annotation.getRectangle());
                rect.offset(offset, 0);

                PDAction action = link.getAction();
                if (action instanceof PDActionURI) {
                    String uri = ((PDActionURI) action).getURI();
                    if (uri != null) links.add(new LinkInfoExternal(rect, uri));
                    continue;
                }
                PDDestination destination = action instanceof PDActionGoTo ? ((PDActionGoTo) action).getDestination() : link.getDestination();
                if (destination instanceof PDNamedDestination) {
                    destination = document.getDocumentCatalog().findNamedDestinationPage((PDNamedDestination) destination);
                }
                if (destination instanceof PDPageDestination) {
                    int target = ((PDPageDestination) destination).retrievePageNumber();
                    if (target >= 0) links.add(new LinkInfoInternal(rect, target));
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void renderPage(Canvas canvas, int page, float x, float y, float width, float height) {
        if (renderer == null || page < 0) return;
        PointF size = pageSizes[page];
        canvas.save();
        canvas.clipRect(x, y, x + width, y + height);
        canvas.translate(x, y);
        try {
            // the renderer fills the page with this paint before it draws the page on it
            Paint paper = new Paint(Paint.ANTI_ALIAS_FLAG);
            paper.setColor(Color.WHITE);
            renderer.renderPageToGraphics(page, paper, canvas, width / size.x, height / size.y);
        } catch (IOException e) {
            e.printStackTrace();
        }
        canvas.restore();
    }

    /**
     * @return the real pages of the display index, left to right, -1 for a blank half
     */
    private int[] pagesOfDisplay(int index) {
        if (displayPagesCount != 2) return new int[]{validPage(index)};
        int first = 2 * index - 1;
        int second = 2 * index;
        return readingInverted ? new int[]{validPage(second), validPage(first)}
                : new int[]{validPage(first), validPage(second)};
    }

    private int validPage(int page) {
        return page >= 0 && page < pageSizes.length ? page : -1;
    }

    /**
     * A blank half takes the size of the other half.
     */
    private PointF halfSize(int[] pages, int half) {
        PointF size = getSinglePageSize(pages[half]);
        if (size == null && pages.length == 2) size = getSinglePageSize(pages[1 - half]);
        return size != null ? size : new PointF(BLANK_PAGE_SIZE.x, BLANK_PAGE_SIZE.y);
    }

    private static int rotationOf(PDPage page) {
        return ((page.getRotation() % 360) + 360) % 360;
    }

    private static RectF toPageRect(PDPage page, PDRectangle rectangle) {
        PDRectangle crop = page.getCropBox();
        float x1 = rectangle.getLowerLeftX() - crop.getLowerLeftX();
        float x2 = rectangle.getUpperRightX() - crop.getLowerLeftX();
        float y1 = crop.getUpperRightY() - rectangle.getUpperRightY();
        float y2 = crop.getUpperRightY() - rectangle.getLowerLeftY();
        float width = crop.getWidth();
        float height = crop.getHeight();
        switch (rotationOf(page)) {
            case 90:
                return new RectF(height - y2, x1, height - y1, x2);
            case 180:
                return new RectF(width - x2, height - y2, width - x1, height - y1);
            case 270:
                return new RectF(y1, width - x2, y2, width - x1);
            default:
                return new RectF(x1, y1, x2, y2);
        }
    }

    /**
     * One box per line of the hit.
     */
    private static void addHitBoxes(List<RectF> boxes, List<TextPosition> positions, float offset) {
        RectF line = null;
        for (TextPosition position : positions) {
            if (position == null) continue;
            RectF box = boxOf(position);
            box.offset(offset, 0);
            if (line != null && Math.abs(box.bottom - line.bottom) < box.height() / 2 && box.left >= line.left) {
                line.union(box);
            } else {
                line = box;
                boxes.add(line);
            }
        }
    }

    private static RectF boxOf(TextPosition position) {
        float x = position.getXDirAdj();
        float y = position.getYDirAdj();
        return new RectF(x, y - position.getHeightDir(), x + position.getWidthDirAdj(), y);
    }

    private static String normalise(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFKD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }

    private PageText readText(int page) {
        if (document == null || page < 0) return null;
        try {
            return new PageText(document, page);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The normalised text of a page, one text position per character (null for a separator),
     * and its paragraph boxes.
     */
    private static class PageText extends PDFTextStripper {
        final StringBuilder text = new StringBuilder();
        final List<TextPosition> positions = new ArrayList<>();
        final List<RectF> blocks = new ArrayList<>();
        private RectF block;

        PageText(PDDocument document, int page) throws IOException {
            setSortByPosition(true);
            setStartPage(page + 1);
            setEndPage(page + 1);
            getText(document);
            writeParagraphEnd();
        }

        @Override
        protected void writeString(String string, List<TextPosition> textPositions) {
            for (TextPosition position : textPositions) {
                String unicode = normalise(position.getUnicode());
                for (int i = 0; i < unicode.length(); i++) {
                    if (Character.isWhitespace(unicode.charAt(i))) {
                        writeSeparator();
                    } else {
                        text.append(unicode.charAt(i));
                        positions.add(position);
                    }
                }
                RectF box = boxOf(position);
                if (block == null) block = box;
                else block.union(box);
            }
        }

        @Override
        protected void writeWordSeparator() {
            writeSeparator();
        }

        @Override
        protected void writeLineSeparator() {
            writeSeparator();
        }

        @Override
        protected void writeParagraphEnd() {
            writeSeparator();
            if (block != null) blocks.add(block);
            block = null;
        }

        private void writeSeparator() {
            if (text.length() > 0 && text.charAt(text.length() - 1) != ' ') {
                text.append(' ');
                positions.add(null);
            }
        }
    }
}
