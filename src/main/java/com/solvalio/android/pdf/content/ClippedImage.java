/*
 * Draws a PdfImage through an ordered list of clip and transform entries applied to the canvas
 * before the image, then puts the canvas back as it was. Paths and Rects narrow the clip, a PointF
 * translates, a Matrix concatenates and the string "push" adds a save level.
 */
package com.solvalio.android.pdf.content;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;

import com.solvalio.android.pdfViewer.images.PdfImage;

public class ClippedImage {
    private PdfImage image;
    private Object[] clipObjects;
    private Paint paint;

    public ClippedImage(PdfImage image, Object[] objects, Paint paint) {
        this.image = image;
        this.clipObjects = objects;
        this.paint = paint;
    }

    public void draw(Canvas canvas) {
        // Restoring to this count at the end also pops every level added by "push" entries.
        int pushcount = canvas.save();

        //Process clip sections and Matrix
        for (Object o : clipObjects) {
            if (o instanceof Path) {
                canvas.clipPath((Path) o);
            } else if (o instanceof Rect) {
                canvas.clipRect((Rect) o);
            } else if (o instanceof PointF) {
                PointF point = (PointF) o;
                canvas.translate(point.x, point.y);
            } else if (o instanceof Matrix) {
                canvas.concat((Matrix) o);
            } else if (o instanceof String && o.equals("push")) {
                canvas.save();
            }
        }

        //Map the image size onto the unit square, flipped vertically.
        canvas.scale(1.0F / image.getWidth(), -1.0F / image.getHeight());
        // With the scale above, this maps the image onto the unit square, upside down: for a
        // 200x100 image, pixel (0,0) is translated to (0,-100), then scaled to (0,1), and
        // (200,100) lands at (1,0).
        canvas.translate(0, -image.getHeight());

        //Draw the image unless it lies outside the clip
        if (!canvas.quickReject(0, 0, image.getWidth(), image.getHeight(), Canvas.EdgeType.AA)) {
            image.draw(canvas, paint);
        }
        canvas.restoreToCount(pushcount);
    }

}
