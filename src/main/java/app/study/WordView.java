/*
 * Draws a study card as a square the size of the screen's shorter side. An optional picture,
 * cropped to its center square, fills the card, and the memo, phonetic and word are stacked upward
 * from the bottom over it. Without a picture, the word or the memo is drawn large in the middle of
 * the space left above the stacked lines. The setters store new content and invalidate, and onDraw
 * lays everything out from the current fields through drawWrappedText, which shrinks or wraps each
 * string and returns the height it used.
 */
package app.study;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class WordView extends View {
    public final Context context;
    public final Point screenSize = new Point();
    public final Paint paint = new Paint();
    /**
     * Center square of the bitmap, chosen by setImage; it is read only while image is non-null.
     */
    public Rect imageRect = null;
    /**
     * Destination of the bitmap draw; onMeasure sets its right and bottom to the square's side, so
     * the image is scaled to fill the whole view.
     */
    public final Rect viewRect = new Rect(0, 0, 0, 0);
    public Bitmap image = null;
    public String word = null;
    public String phonetic = null;
    public String memo = null;

    public WordView(Context context) {
        super(context);
        this.context = context;
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(Color.WHITE);
        paint.setAntiAlias(true);
    }

    // Draws the text centered at x, wrapping it into 48px lines when it can't be shrunk to fit; returns the height used.
    public final int drawWrappedText(Canvas canvas, int x, int y, int textSize, String text, int align) {
        // Every call paints black with a white shadow, overriding the white set in the
        // constructor.
        paint.setColor(Color.BLACK);
        paint.setShadowLayer(12, 6, 6, Color.WHITE);
        paint.setTextSize(textSize);
        int viewWidth = canvas.getWidth();
        final float[] measuredWidth = new float[text.length()];
        paint.getTextWidths(text, measuredWidth);

        float size = textSize;
        float width = 0;
        for (float aMeasuredWidth : measuredWidth) width += aMeasuredWidth;
        // A line too wide for the canvas is scaled down in proportion. Example: textSize 100
        // measuring 1500 on a 1000px canvas gives size 66.7, drawn on one line.
        if (width > viewWidth) {
            size = viewWidth * textSize / width;
            paint.setTextSize(size);
        }
        // Below 48 the text is wrapped at 48 instead; the same text measuring 3000 would get size
        // 33, so it is wrapped.
        if(size < 48) {
            paint.setTextSize(48);
            paint.getTextWidths(text, measuredWidth);
            final List<String> list = new ArrayList<>();
            int lineStart = 0;
            int breakPos = 0;
            width = 0;
            float space = 0;
            for(int i=0;i<text.length();i++) {
                // c is the previous character, or 0 for the first one. A break point is set after
                // each space, or before any character that follows a non-letter, so runs of
                // letters stay together; space is the width from the last break point up to here.
                char c = i == 0 ? (char)0x00 : text.charAt(i - 1);
                if(text.charAt(i) == ' ') {
                    breakPos = i + 1;
                    space = 0;
                } else if((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')) {
                    space += measuredWidth[i];
                } else {
                    space = measuredWidth[i];
                    breakPos = i;
                }
                width += measuredWidth[i];
                if(width > viewWidth) {
                    // With no break point since the line start, the line is cut hard just before
                    // i, and the current character begins the next line.
                    if(breakPos == lineStart) {
                        list.add(text.substring(lineStart, i));
                        lineStart = breakPos = i;
                        space = width = measuredWidth[i];
                    } else {
                        // Otherwise the line ends at the break point, and the text after it moves
                        // down, carrying its width as the new line's width.
                        list.add(text.substring(lineStart, breakPos));
                        lineStart = breakPos;
                        width = space;
                    }
                }
            }
            list.add(text.substring(lineStart));
            size = list.size() * 48;
            // align 2 puts the last line on y so the block grows upward, while align 1 centers the
            // block on y. Example: 3 lines start at y - 96 with align 2, or at y - 48 with align
            // 1.
            y -= (list.size() - 1) * 48 * align / 2;
            for(String line: list) {
                canvas.drawText(line, x, y, paint);
                y += 48;
            }
        } else {
            canvas.drawText(text, x, y, paint);
        }
        // For a single line, the returned height is the font size rather than the measured glyph
        // height.
        return (int) size;
    }

    public final void recycleImage() {
        if(image != null) {
            image.recycle();
            image = null;
        }
    }

    @Override
    public final void onDraw(Canvas canvas) {

        final int viewWidth = getWidth();
        final int viewHeight = getHeight();
        // bottom moves up as each block is drawn, so later text stacks above earlier text with a
        // gap of viewHeight/24.
        int bottom = viewHeight;

        if(image != null) {

            canvas.drawBitmap(image, imageRect, viewRect, null);

            if((memo != null) && !memo.trim().isEmpty()) {
                // With an image, the memo is the lowest line, drawn at a twelfth of the view's
                // height.
                bottom -= viewHeight / 24;
                bottom -= drawWrappedText(canvas, viewWidth / 2, bottom, viewHeight / 12, memo, 2);
            }
        }

        if((phonetic != null) && !phonetic.trim().isEmpty()) {
            bottom -= viewHeight / 24;
            bottom -= drawWrappedText(canvas, viewWidth / 2, bottom, viewHeight / 12, "[" + phonetic.trim() + "]", 2);
        }

        if((word != null) && !word.trim().isEmpty()){
            // The word is stacked at an eighth of the height when there is an image or when a memo
            // needs the middle; when it is alone, it is centered at a sixth.
            if((image != null) || (memo == null) || memo.trim().isEmpty()) {

                if(image != null) {

                    bottom -= viewHeight / 24;
                    bottom -= drawWrappedText(canvas, viewWidth / 2, bottom, viewHeight / 8, word, 2);

                } else {

                    // Centered in the space above any phonetic line; align 1 keeps a wrapped block
                    // centered on that point.
                    drawWrappedText(canvas, viewWidth / 2, bottom / 2, viewHeight / 6, word, 1);
                }

            } else {

                bottom -= viewHeight / 24;
                bottom -= drawWrappedText(canvas, viewWidth / 2, bottom, viewHeight / 8, word, 2);
            }
        }

        if((image == null) && (memo != null) && !memo.trim().isEmpty()) {

            // Without an image, the memo takes the middle of the space left above the word and
            // phonetic lines.
            drawWrappedText(canvas, viewWidth / 2, bottom / 2, viewHeight / 6, memo, 1);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(screenSize);
        // Ignores the measure specs and asks for a square as wide as the screen's shorter side,
        // for example 1080 on a 1080 by 1920 screen.
        final int size = Math.min(screenSize.x, screenSize.y);
        viewRect.bottom = viewRect.right = size;
        setMeasuredDimension(viewRect.right, viewRect.bottom);
    }

    public final void setImage(final String file) {
        recycleImage();
        if(!TextUtils.isEmpty(file)) {
            // image stays null for a missing file or one that BitmapFactory can't decode, and the
            // view then draws text only.
            if(new File(file).exists()) image = BitmapFactory.decodeFile(file);
            if(image != null) {
                final int w = image.getWidth();
                final int h = image.getHeight();
                // Crops the central square along the longer side. Example: a 400 by 300 bitmap
                // gives Rect(50, 0, 350, 300).
                imageRect = w > h ? new Rect((w - h) / 2, 0, (w + h) / 2, h) : new Rect(0, (h - w) / 2, w, (h + w) / 2);
            }
        }
        // Invalidates even when no image was loaded, so a cleared image disappears on the next
        // draw.
        invalidate();
    }

    public final void setMemo(final String memo) {
        this.memo = memo;
        invalidate();
    }

    public final void setPhonetic(final String phonetic) {
        this.phonetic = phonetic;
        invalidate();
    }

    public final void setWord(final String word) {
        this.word = word;
        invalidate();
    }
}
