package com.solvalio.android.pdf.objects;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.content.XRefReader;
import com.solvalio.android.pdf.util.TextUtil;

import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * A dictionary with data: from the file (PdfStreamData, decrypted per object) or made in memory.
 */
public class PdfStream extends PdfDictionary {

	private PdfStreamData streamData;
	private byte[] bytes;
	private XRefReader crypt;
	private int objNum, gen;

	public PdfStream(PdfDictionary dict, PdfStreamData data) {
		for (String key : dict.keySet())
			put(key, dict.getRaw(key));
		streamData = data;
	}

	public PdfStream(PdfDictionary dict, byte[] data) {
		this(dict, (PdfStreamData) null);
		bytes = data;
	}

	/** The file's data is decrypted with the key of object objNum gen. */
	public void setCrypt(XRefReader crypt, int objNum, int gen) {
		this.crypt = crypt;
		this.objNum = objNum;
		this.gen = gen;
	}

	/** The data before its filters (decrypted). */
	public byte[] getRawData() throws PDFException {
		if (streamData == null)
			return bytes;
		byte[] data = streamData.read(getInt("Length", 0));
		return crypt == null ? data : crypt.decrypt(data, objNum, gen, false);
	}

	/** The data through all its filters; a DCTDecode filter leaves the JPEG bytes. */
	public byte[] getData() throws PDFException {
		byte[] data = getRawData();
		PdfObject filter = get("Filter");
		PdfObject parms = get("DecodeParms");
		PdfArray filters = filter instanceof PdfArray ? (PdfArray) filter : new PdfArray();
		if (filter instanceof PdfName)
			filters.add(filter);
		for (int i = 0; i < filters.size(); i++) {
			String name = filters.get(i).toString();
			PdfObject p = parms instanceof PdfArray ? ((PdfArray) parms).get(i) : parms;
			PdfDictionary dp = p instanceof PdfDictionary ? (PdfDictionary) p : new PdfDictionary();
			if (name.equals("FlateDecode") || name.equals("Fl"))
				data = predict(inflate(data), dp);
			else if (name.equals("LZWDecode") || name.equals("LZW"))
				data = predict(lzw(data, dp.getInt("EarlyChange", 1)), dp);
			else if (name.equals("ASCIIHexDecode") || name.equals("AHx"))
				data = asciiHex(data);
			else if (name.equals("ASCII85Decode") || name.equals("A85"))
				data = ascii85(data);
			else if (name.equals("DCTDecode") || name.equals("DCT"))
				break;
			else
				throw new PDFException("Unsupported filter " + name);
		}
		return data;
	}

	private static byte[] inflate(byte[] data) throws PDFException {
		Inflater inflater = new Inflater();
		inflater.setInput(data);
		ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 4);
		byte[] buf = new byte[8192];
		try {
			while (!inflater.finished()) {
				int n = inflater.inflate(buf);
				if (n == 0 && (inflater.needsInput() || inflater.needsDictionary()))
					break;
				out.write(buf, 0, n);
			}
		} catch (DataFormatException e) {
			throw new PDFException("Bad FlateDecode data.", e);
		} finally {
			inflater.end();
		}
		return out.toByteArray();
	}

	/** PNG predictors (10 and up) and TIFF predictor 2 for 8-bit components. */
	private static byte[] predict(byte[] data, PdfDictionary dp) {
		int predictor = dp.getInt("Predictor", 1);
		if (predictor < 2)
			return data;
		int colors = dp.getInt("Colors", 1), bpc = dp.getInt("BitsPerComponent", 8);
		int bpp = Math.max(1, colors * bpc / 8);
		int rowLen = (colors * bpc * dp.getInt("Columns", 1) + 7) / 8;
		if (predictor == 2) {
			if (bpc == 8)
				for (int row = 0; row < data.length; row += rowLen)
					for (int i = row + bpp; i < Math.min(row + rowLen, data.length); i++)
						data[i] += data[i - bpp];
			return data;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream(data.length);
		byte[] prev = new byte[rowLen], row = new byte[rowLen];
		for (int pos = 0; pos + 1 < data.length; pos += rowLen + 1) {
			int type = data[pos];
			int n = Math.min(rowLen, data.length - pos - 1);
			System.arraycopy(data, pos + 1, row, 0, n);
			for (int i = 0; i < n; i++) {
				int a = i >= bpp ? row[i - bpp] & 0xFF : 0, b = prev[i] & 0xFF;
				int c = i >= bpp ? prev[i - bpp] & 0xFF : 0;
				switch (type) {
				case 1: row[i] += a; break;
				case 2: row[i] += b; break;
				case 3: row[i] += (a + b) / 2; break;
				case 4:
					int pa = Math.abs(b - c), pb = Math.abs(a - c), pc = Math.abs(a + b - 2 * c);
					row[i] += pa <= pb && pa <= pc ? a : pb <= pc ? b : c;
					break;
				}
			}
			out.write(row, 0, n);
			byte[] t = prev;
			prev = row;
			row = t;
		}
		return out.toByteArray();
	}

	private static byte[] lzw(byte[] in, int early) {
		ByteArrayOutputStream out = new ByteArrayOutputStream(in.length * 2);
		byte[][] table = new byte[4096][];
		for (int i = 0; i < 256; i++)
			table[i] = new byte[] { (byte) i };
		int next = 258, bits = 9, nbuf = 0, pos = 0;
		long buf = 0;
		byte[] prev = null;
		while (true) {
			while (nbuf < bits && pos < in.length) {
				buf = (buf << 8) | (in[pos++] & 0xFF);
				nbuf += 8;
			}
			if (nbuf < bits)
				break;
			nbuf -= bits;
			int code = (int) (buf >> nbuf) & ((1 << bits) - 1);
			buf &= (1L << nbuf) - 1;
			if (code == 256) {
				next = 258;
				bits = 9;
				prev = null;
				continue;
			} else if (code == 257) {
				break;
			}
			byte[] entry;
			if (code < next && table[code] != null)
				entry = table[code];
			else if (prev != null)
				entry = append(prev, prev[0]);
			else
				break;
			out.write(entry, 0, entry.length);
			if (prev != null && next < 4096)
				table[next++] = append(prev, entry[0]);
			prev = entry;
			if (next + early >= (1 << bits) && bits < 12)
				bits++;
		}
		return out.toByteArray();
	}

	private static byte[] append(byte[] a, byte b) {
		byte[] r = new byte[a.length + 1];
		System.arraycopy(a, 0, r, 0, a.length);
		r[a.length] = b;
		return r;
	}

	private static byte[] asciiHex(byte[] data) {
		ByteArrayOutputStream out = new ByteArrayOutputStream(data.length / 2 + 1);
		int value = -1;
		for (byte b : data) {
			if (b == '>')
				break;
			if (!TextUtil.isHexDigit(b))
				continue;
			if (value < 0) {
				value = TextUtil.hexValue(b);
			} else {
				out.write(value * 16 + TextUtil.hexValue(b));
				value = -1;
			}
		}
		if (value >= 0)
			out.write(value * 16);
		return out.toByteArray();
	}

	private static byte[] ascii85(byte[] data) {
		ByteArrayOutputStream out = new ByteArrayOutputStream(data.length);
		long group = 0;
		int count = 0;
		for (int i = 0; i <= data.length; i++) {
			int c = i < data.length ? data[i] : '~';
			if (c == 'z' && count == 0) {
				out.write(new byte[4], 0, 4);
			} else if (c == '~') {
				if (count > 0) {
					for (int k = count; k < 5; k++)
						group = group * 85 + 84;
					for (int k = 0; k < count - 1; k++)
						out.write((int) (group >> (24 - 8 * k)));
				}
				break;
			} else if (c >= '!' && c <= 'u') {
				group = group * 85 + (c - '!');
				if (++count == 5) {
					for (int k = 0; k < 4; k++)
						out.write((int) (group >> (24 - 8 * k)));
					group = 0;
					count = 0;
				}
			}
		}
		return out.toByteArray();
	}
}
