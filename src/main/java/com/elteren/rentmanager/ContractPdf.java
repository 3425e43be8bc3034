/*
 * Builds a three-page A4 rental contract PDF from the paragraph arrays of ContractPage1,
 * ContractPage2 and ContractPage3, then opens, shares or prints it. view, share and print each
 * call ensure first, so the file in the generated folder is redrawn and overwritten on every use.
 * Each page is laid out by draw, which first asks fitScale for a text scale that fits the page.
 * fitScale gets its heights from measureBlocks and lineCount, which must stay in step with the
 * spacing that draw and wrap use. Printing hands the finished file to a PrintDocumentAdapter that
 * copies it byte for byte.
 */
package com.elteren.rentmanager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class ContractPdf {

    /**
     * Page size in PDF points at 1/72 inch, which is ISO A4. This leaves a text width of 595 - 42
     * - 42 = 511 for every wrapped line.
     */
    private static final int PAGE_WIDTH = 595;
    private static final int PAGE_HEIGHT = 842;
    private static final float MARGIN_LEFT = 42f;
    private static final float MARGIN_RIGHT = 42f;
    private static final float MARGIN_TOP = 40f;

    /**
     * These typefaces are shared by drawing and measuring, so measured widths match drawn widths.
     */
    private static final Typeface REG = Typeface.create("sans-serif", Typeface.NORMAL);
    private static final Typeface BOLD = Typeface.create("sans-serif", Typeface.BOLD);

    private ContractPdf() {
    }

    public static File file(Context context) {
        AppStorage.ensure(context);
        return new File(AppStorage.generated(context), "房屋租赁合同.pdf");
    }

    /**
     * Draws all three pages into a new PdfDocument and writes it over any existing file. The
     * document is closed in the finally block even if drawing or writing fails. A failure leaves
     * whatever the stream had written so far.
     */
    public static File ensure(Context context) throws IOException {
        File output = file(context);
        File parent = output.getParentFile();
        if (!parent.exists() && !parent.mkdirs()) {
            throw new IOException("无法创建合同目录");
        }
        PdfDocument document = new PdfDocument();
        try {
            draw(document, 1, ContractPage1.PARAGRAPHS, true);
            draw(document, 2, ContractPage2.PARAGRAPHS, false);
            draw(document, 3, ContractPage3.PARAGRAPHS, false);
            try (FileOutputStream out = new FileOutputStream(output, false)) {
                document.writeTo(out);
            }
        } finally {
            document.close();
        }
        return output;
    }

    /**
     * Builds a content URI from the package name. It is passed to other apps with a read grant
     * rather than exposing the file path.
     */
    private static Uri uri(Context context) {
        return Uri.parse("content://" + context.getPackageName() + ".contractfiles/contract.pdf");
    }

    public static void view(Activity activity) throws Exception {
        ensure(activity);
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri(activity), "application/pdf")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, "查看租房合同"));
    }

    public static void share(Activity activity) throws Exception {
        ensure(activity);
        Intent intent = new Intent(Intent.ACTION_SEND)
                .setType("application/pdf")
                .putExtra(Intent.EXTRA_STREAM, uri(activity))
                .putExtra(Intent.EXTRA_SUBJECT, "房屋租赁合同")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, "分享租房合同"));
    }

    /**
     * The system print service is required; without it an IOException is thrown after the PDF has
     * already been regenerated. Zero minimum margins let the page keep its own drawn margins.
     */
    public static void print(Activity activity) throws Exception {
        File pdf = ensure(activity);
        PrintManager pm = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
        if (pm == null) {
            throw new IOException("系统打印服务不可用");
        }
        PrintAttributes attrs = new PrintAttributes.Builder()
                .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME)
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                .build();
        pm.print("房屋租赁合同", new Adapter(pdf), attrs);
    }

    /**
     * Draws one page: a centred bold title on the first page only, then the scaled paragraphs,
     * then a footer. The footer hard-codes a total of 3, which must match the pages drawn in
     * ensure and the page count in Adapter.onLayout. An empty string adds a 5-point gap scaled by
     * the page's scale.
     */
    private static void draw(PdfDocument document, int pageNo, String[] lines, boolean firstPage) {
        PdfDocument.Page page = document.startPage(
                new PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT, pageNo).create());
        Canvas canvas = page.getCanvas();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xff111111);
        float y = MARGIN_TOP;
        if (firstPage) {
            paint.setTypeface(BOLD);
            paint.setTextSize(19);
            String title = "房 屋 租 赁 合 同";
            float x = (PAGE_WIDTH - paint.measureText(title)) / 2f;
            canvas.drawText(title, x, y + 18, paint);
            y += 43f;
        }

        // Scale all text sizes so the page content fits the available height.
        float scale = fitScale(paint, lines, y);
        float bodySize = 9.2f * scale;
        float headingSize = 10.6f * scale;
        float bodyLine = 13.35f * scale;
        float headingLine = 14.4f * scale;
        paint.setTypeface(REG);
        paint.setTextSize(bodySize);
        for (String raw : lines) {
            if (raw.isEmpty()) {
                y += 5f * scale;
                continue;
            }
            // Lines starting with '#' are clause headings.
            if (raw.startsWith("#")) {
                paint.setTypeface(BOLD);
                paint.setTextSize(headingSize);
                // Headings get 3 points of space above and 1 point below, both scaled.
                // measureBlocks adds the same amounts.
                y = wrap(canvas, paint, raw.substring(1), y + 3f * scale, headingLine);
                paint.setTypeface(REG);
                paint.setTextSize(bodySize);
                y += 1f * scale;
            } else {
                y = wrap(canvas, paint, raw, y, bodyLine);
            }
        }

        Paint foot = new Paint(Paint.ANTI_ALIAS_FLAG);
        foot.setTypeface(REG);
        foot.setTextSize(8f);
        foot.setColor(0xff666666);
        String pageText = "第 " + pageNo + " 页 / 共 3 页";
        canvas.drawText(pageText, (PAGE_WIDTH - foot.measureText(pageText)) / 2f, PAGE_HEIGHT - 20f, foot);
        document.finishPage(page);
    }

    // Binary search for the largest scale whose laid-out content still fits the page.
    private static float fitScale(Paint paint, String[] lines, float startY) {
        float low = 0.82f;
        float high = 1.30f;
        for (int i = 0; i < 20; i++) {
            float mid = (low + high) / 2f;
            float needed = measureBlocks(paint, lines, startY, mid);
            if (needed <= PAGE_HEIGHT - 42f) {
                low = mid;
            } else {
                high = mid;
            }
        }
        return low;
    }

    /**
     * Mirrors draw without drawing. Each block adds its line count times its line height, plus the
     * 0.7 that wrap adds on return. Any change to spacing in draw or wrap must be made here too,
     * or the scale will be wrong.
     */
    private static float measureBlocks(Paint paint, String[] lines, float startY, float scale) {
        float y = startY;
        float bodySize = 9.2f * scale;
        float headingSize = 10.6f * scale;
        float bodyLine = 13.35f * scale;
        float headingLine = 14.4f * scale;
        // Measured in the faces that draw uses: bold headings, regular body.
        paint.setTypeface(REG);
        for (String raw : lines) {
            if (raw.isEmpty()) {
                y += 5f * scale;
            } else if (raw.startsWith("#")) {
                y += 3f * scale;
                paint.setTypeface(BOLD);
                y += lineCount(paint, raw.substring(1), headingSize) * headingLine + 0.7f;
                paint.setTypeface(REG);
                y += 1f * scale;
            } else {
                y += lineCount(paint, raw, bodySize) * bodyLine + 0.7f;
            }
        }
        return y;
    }

    // Returns the index where a run of at least 8 trailing underscores starts, or -1.
    private static int trailingUnderlineStart(String text) {
        if (text == null || text.isEmpty()) {
            return -1;
        }
        int i = text.length() - 1;
        while (i >= 0 && text.charAt(i) == '_') {
            i--;
        }
        int start = i + 1;
        if (text.length() - start < 8) {
            return -1;
        }
        return start;
    }

    /**
     * Counts wrapped lines the way wrap breaks them. A label with a trailing underscore run, whose
     * label fits the width, counts as one line, matching wrap's drawn-underline path. It sets the
     * text size on the shared paint as a side effect.
     */
    private static int lineCount(Paint paint, String text, float size) {
        paint.setTextSize(size);
        int underlineStart = trailingUnderlineStart(text);
        if (underlineStart >= 0) {
            String prefix = text.substring(0, underlineStart);
            if (prefix.isEmpty() || paint.measureText(prefix) <= PAGE_WIDTH - MARGIN_LEFT - MARGIN_RIGHT) {
                return 1;
            }
        }
        float max = PAGE_WIDTH - MARGIN_LEFT - MARGIN_RIGHT;
        int start = 0;
        int count = 0;
        // Greedy per-character breaking: the end grows while the substring measures within 511
        // points. fitEnd starts at start + 1, so each line takes at least one character and the
        // loop always moves forward. Each step remeasures from start, so cost grows with the
        // square of the line length.
        while (start < text.length()) {
            int fallback = start + 1;
            int end = fallback;
            int fitEnd = fallback;
            while (end <= text.length() && paint.measureText(text.substring(start, end)) <= max) {
                fitEnd = end;
                end++;
            }
            if (fitEnd <= start) {
                fitEnd = Math.min(fallback, text.length());
            }
            start = fitEnd;
            count++;
        }
        // Empty text gives no loop passes, and this still reports one line.
        return Math.max(1, count);
    }

    /**
     * Draws text from top edge y and returns the y below it, with the 0.7 spacing included. It
     * breaks lines by the same rule as lineCount.
     */
    private static float wrap(Canvas canvas, Paint paint, String text, float y, float lineHeight) {
        float max = PAGE_WIDTH - MARGIN_LEFT - MARGIN_RIGHT;
        int underlineStart = trailingUnderlineStart(text);
        if (underlineStart >= 0) {
            String prefix = text.substring(0, underlineStart);
            if (prefix.isEmpty() || paint.measureText(prefix) <= max) {
                // Draw the label and replace the trailing underscores with a drawn line.
                float baseline = y + lineHeight;
                float underlineStartX = MARGIN_LEFT;
                if (!prefix.isEmpty()) {
                    canvas.drawText(prefix, MARGIN_LEFT, baseline, paint);
                    // The underline begins 3 points after the label, or at the left margin when
                    // there is no label.
                    underlineStartX = MARGIN_LEFT + paint.measureText(prefix) + 3f;
                }
                float underlineEndX = PAGE_WIDTH - MARGIN_RIGHT;
                Paint underline = new Paint(paint);
                // Stroke width is at least 0.8, and otherwise 1/11 of the text size. At a scale of
                // 1, body text of 9.2 gives about 0.84.
                underline.setStrokeWidth(Math.max(0.8f, paint.getTextSize() / 11f));
                float lineY = baseline + 1.6f;
                // The line is skipped when less than 2 points remain before the right margin.
                if (underlineStartX < underlineEndX - 2f) {
                    canvas.drawLine(underlineStartX, lineY, underlineEndX, lineY, underline);
                }
                return baseline + 0.7f;
            }
        }
        // Reached for plain text, and for underscore lines whose label is too wide. In that case
        // the underscores are drawn as characters.
        int start = 0;
        while (start < text.length()) {
            int fallback = start + 1;
            int end = fallback;
            int fitEnd = fallback;
            while (end <= text.length() && paint.measureText(text.substring(start, end)) <= max) {
                fitEnd = end;
                end++;
            }
            if (fitEnd <= start) {
                fitEnd = Math.min(fallback, text.length());
            }
            y += lineHeight;
            canvas.drawText(text.substring(start, fitEnd), MARGIN_LEFT, y, paint);
            start = fitEnd;
        }
        return y + 0.7f;
    }

    /**
     * Serves the already written PDF to the print framework. It does not lay out pages itself.
     */
    private static final class Adapter extends PrintDocumentAdapter {
        final File file;

        Adapter(File file) {
            this.file = file;
        }

        @Override
        public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                             CancellationSignal cancellationSignal, LayoutResultCallback callback,
                             Bundle metadata) {
            if (cancellationSignal.isCanceled()) {
                callback.onLayoutCancelled();
                return;
            }
            PrintDocumentInfo info = new PrintDocumentInfo.Builder("房屋租赁合同.pdf")
                    .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                    .setPageCount(3)
                    .build();
            // It reports 3 pages and always signals changed content, so the framework asks for the
            // file again.
            callback.onLayoutFinished(info, true);
        }

        @Override
        public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
                            CancellationSignal cancellationSignal, WriteResultCallback callback) {
            // The whole file is copied in 64 KiB chunks whatever pages were requested, and it is
            // reported as ALL_PAGES. Cancellation is checked between chunks. Any exception,
            // including a missing file, is passed to onWriteFailed with its message.
            try (InputStream in = new FileInputStream(file);
                 OutputStream out = new FileOutputStream(destination.getFileDescriptor())) {
                byte[] buffer = new byte[65536];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    if (cancellationSignal.isCanceled()) {
                        callback.onWriteCancelled();
                        return;
                    }
                    out.write(buffer, 0, n);
                }
                callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
            } catch (Exception exception) {
                callback.onWriteFailed(exception.getMessage());
            }
        }
    }
}
