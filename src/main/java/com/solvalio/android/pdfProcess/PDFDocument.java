/*
 * Opens a PDF from a stream and lists its pages. The constructor copies the stream to a temporary
 * file and checks for the %PDF- marker. It then builds an XRefReader on that file, opens security
 * from the trailer's /Encrypt with the password, and walks the page tree from /Root /Pages
 * depth-first into the pages list. The getters serve that state afterwards.
 * isOptionalContentVisible reads the catalog's default optional-content configuration.
 */
package com.solvalio.android.pdfProcess;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.PDFPermissions;
import com.solvalio.android.pdf.content.RandomAccessPDFFile;
import com.solvalio.android.pdf.content.XRefReader;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * A PDF read from a stream: its bytes are copied to a temporary file read through
 * RandomAccessPDFFile, its objects through the XRefReader.
 */
public class PDFDocument {

	private RandomAccessPDFFile file;
	private XRefReader xref;
	private PdfDictionary catalog;
	private PDFPermissions permissions;
	private ArrayList<PDFPage> pages = new ArrayList<PDFPage>();

	/** Opens with the user or owner password given (null or "" for the empty one). */
	public PDFDocument(InputStream in, String password) throws PDFException {
		try {
			File f = File.createTempFile("doc", ".pdf");
			// The copy is removed when the virtual machine exits normally.
			f.deleteOnExit();
			FileOutputStream out = new FileOutputStream(f);
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;)
				out.write(buf, 0, n);
			out.close();
			file = new RandomAccessPDFFile(f, "rw");
			// Only the first 1024 bytes are searched, so the marker must lie wholly within them.
			int n = file.readAt(0, buf, 0, 1024);
			if (n <= 0 || new String(buf, 0, n, "ISO-8859-1").indexOf("%PDF-") < 0)
				throw new PDFException("Not a PDF file.");
		} catch (IOException e) {
			throw new PDFException("Error reading the document.", e);
		}
		// Any RuntimeException while reading the xref, trailer or page tree is turned into a
		// PDFException, so callers handle a single exception type.
		try {
			xref = new XRefReader(file);
			PdfDictionary encrypt = xref.getTrailer().getDictionary("Encrypt");
			if (encrypt != null)
				permissions = xref.openSecurity(encrypt, password);
			catalog = xref.getTrailer().getDictionary("Root");
			PdfDictionary root = catalog == null ? null : catalog.getDictionary("Pages");
			if (root == null)
				throw new PDFException("No page tree.");
			addPages(root, new HashSet<PdfDictionary>());
		} catch (RuntimeException e) {
			throw new PDFException("Broken PDF file.", e);
		}
		if (pages.isEmpty())
			throw new PDFException("No pages.");
	}

	private void addPages(PdfDictionary node, HashSet<PdfDictionary> seen) {
		// add returns false for a node already in seen, and that node is skipped, so a node met
		// again is not walked a second time.
		if (!seen.add(node))
			return;
		PdfArray kids = node.getArray("Kids");
		// A node without Kids is taken as a page; its index is its place in depth-first order.
		if (kids == null) {
			pages.add(new PDFPage(this, pages.size(), node));
			return;
		}
		for (int i = 0; i < kids.size(); i++)
			if (kids.get(i) instanceof PdfDictionary)
				addPages((PdfDictionary) kids.get(i), seen);
	}

	public int getPageCount() {
		return pages.size();
	}

	public PDFPage getPage(int index) {
		return pages.get(index);
	}

	/** Null when the document is not encrypted. */
	public PDFPermissions getPermissions() {
		return permissions;
	}

	public PdfDictionary getCatalog() {
		return catalog;
	}

	public PdfDictionary getTrailer() {
		return xref.getTrailer();
	}

	public XRefReader getXRef() {
		return xref;
	}

	public RandomAccessPDFFile getFile() {
		return file;
	}

	/**
	 * Whether an optional content group is on in the default
	 * configuration (/OCProperties /D).
	 */
	public boolean isOptionalContentVisible(PdfDictionary oc) {
		PdfDictionary props = catalog.getDictionary("OCProperties");
		PdfDictionary d = props == null ? null : props.getDictionary("D");
		// With no group or no default configuration, content counts as visible.
		if (oc == null || d == null)
			return true;
		// With BaseState OFF, only groups listed in ON are visible; otherwise every group is
		// visible unless it is listed in OFF.
		if ("OFF".equals(d.getName("BaseState")))
			return contains(d.getArray("ON"), oc);
		return !contains(d.getArray("OFF"), oc);
	}

	private static boolean contains(PdfArray array, PdfObject o) {
		// Entries are compared by identity, so oc must be the very object the array returns.
		for (int i = 0; array != null && i < array.size(); i++)
			if (array.get(i) == o)
				return true;
		return false;
	}
}
