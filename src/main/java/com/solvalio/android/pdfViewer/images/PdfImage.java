package com.solvalio.android.pdfViewer.images;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfBoolean;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfStream;
import com.solvalio.android.pdfViewer.page.PageResources;
import com.solvalio.android.pdfViewer.state.PdfColorSpace;

/**
 * An image XObject or inline image, decoded on first draw into a bitmap of its own pixel size:
 * JPEG through BitmapFactory, else samples of 1 to 8 bits in any colour space, with /Decode.
 * An image mask is kept as alpha only and drawn in the paint's colour.
 */
public class PdfImage {
	private PdfStream stream;
	private PageResources resources;
	private Bitmap bitmap;
	private boolean decoded;

	public PdfImage(PdfStream stream, PageResources resources) {
		this.stream = stream;
		this.resources = resources;
	}

	public boolean isVisible() {
		return resources.getContext().isVisible(stream.getDictionary("OC"));
	}

	public int getWidth() {
		return stream.getInt("Width", 1);
	}

	public int getHeight() {
		return stream.getInt("Height", 1);
	}

	public void draw(Canvas canvas, Paint paint) {
		if (!decoded) {
			decoded = true;
			try {
				bitmap = decode(stream, isMask());
			} catch (PDFException e) {
				// an image whose data cannot be read is not drawn
			}
		}
		if (bitmap == null)
			return;
		Paint p = new Paint(paint);
		// Samples are smoothed only where the image asks for it.
		p.setFilterBitmap(stream.get("Interpolate") instanceof PdfBoolean && ((PdfBoolean) stream.get("Interpolate")).booleanValue());
		p.setStyle(Paint.Style.FILL);
		canvas.drawBitmap(bitmap, null, new android.graphics.RectF(0, 0, getWidth(), getHeight()), p);
	}

	private boolean isMask() {
		PdfObject m = stream.get("ImageMask");
		return m instanceof PdfBoolean && ((PdfBoolean) m).booleanValue();
	}

	private Bitmap decode(PdfStream s, boolean mask) throws PDFException {
		PdfObject filter = s.get("Filter");
		String last = filter instanceof PdfArray ? ((PdfArray) filter).get(((PdfArray) filter).size() - 1).toString()
				: String.valueOf(filter);
		byte[] data = s.getData();
		if (last.equals("DCTDecode") || last.equals("DCT"))
			return BitmapFactory.decodeByteArray(data, 0, data.length);
		int w = s.getInt("Width", 1), h = s.getInt("Height", 1);
		int bpc = mask ? 1 : s.getInt("BitsPerComponent", 8);
		PdfColorSpace cs = mask ? PdfColorSpace.GRAY : resources.getColorSpace(s.get("ColorSpace"));
		int n = cs.getNumComponents(), max = (1 << bpc) - 1;
		PdfArray d = s.getArray("Decode");
		float[] decode = d != null ? d.toFloatArray() : new float[2 * n];
		if (d == null)
			for (int j = 0; j < n; j++)
				decode[2 * j + 1] = cs.isIndexed() ? max : 1;
		int rowBits = w * n * bpc;
		if (data.length < (rowBits + 7) / 8 * h)
			return null;
		int[] px = new int[w * h];
		float[] comps = new float[n];
		for (int y = 0; y < h; y++) {
			long bit = (long) y * ((rowBits + 7) / 8) * 8;
			for (int x = 0; x < w; x++) {
				for (int j = 0; j < n; j++, bit += bpc) {
					int v = (data[(int) (bit >> 3)] & 0xFF);
					if (bpc < 8)
						v = (v >> (8 - bpc - (int) (bit & 7))) & max;
					comps[j] = decode[2 * j] + v * (decode[2 * j + 1] - decode[2 * j]) / max;
				}
				// A mask paints where its sample decodes to 0.
				px[y * w + x] = mask ? (comps[0] < 0.5f ? 0xFF000000 : 0) : cs.toRGB(comps);
			}
		}
		Bitmap b = Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888);
		return mask ? b.extractAlpha() : b;
	}
}
