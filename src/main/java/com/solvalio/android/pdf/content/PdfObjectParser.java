/*
 * Turns PDF bytes from a PdfSource into PdfObject values in two layers. parseObject reads one
 * token after whitespace and comments: a number, string, name, boolean, null, or a PdfKeyword for
 * delimiters and bare words. parseObjectWithRefs builds on it, turning "n g R" into a
 * PdfReference, "<<" into a dictionary that may be followed by a stream, and "[" into an array. A
 * reference needs up to three tokens of lookahead, so tokens that do not form one are put back in
 * a LinkedList that all nested calls of one top-level parse share and drain before reading the
 * source.
 */
package com.solvalio.android.pdf.content;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfBoolean;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfEndOfFile;
import com.solvalio.android.pdf.objects.PdfInteger;
import com.solvalio.android.pdf.objects.PdfKeyword;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfNull;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfReal;
import com.solvalio.android.pdf.objects.PdfReference;
import com.solvalio.android.pdf.objects.PdfStream;
import com.solvalio.android.pdf.objects.PdfStreamData;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdf.util.PdfSource;
import com.solvalio.android.pdf.util.TextUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.Vector;

public class PdfObjectParser {

	/**
	 * Adds each fraction digit at the next power of ten: for "3.25", ipart 3 becomes 3.2, then
	 * 3.25. The sign is applied only at the end, so "-3.25" gives -3.25 and not -2.75.
	 */
	private static PdfReal parseNumber(PdfSource sourceReader, int ipart, boolean neg) throws IOException {
		double fpart = ipart;
		double dec = 0.1;
		
		int pchar = 0;
		while (TextUtil.isDigit(pchar = sourceReader.peek())) {
			sourceReader.read();
			fpart += dec * (pchar - '0');
			dec *= 0.1;
		}
		
		return new PdfReal(neg ? -fpart : fpart);
	}


	/**
	 * Collects regular characters after the '/' and leaves the ending character unread. "#20"
	 * becomes one character, so "/A#20B" gives "A B"; without two hex digits the '#' is kept
	 * literally and the next character is handled normally.
	 */
	private static PdfName parseName(PdfSource sourceReader) throws PDFException, IOException {
		StringBuffer sb = new StringBuffer();
		
		int c = 0;
		while ((c = sourceReader.peek()) != -1 && PDFLexer.CHAR_TYPES[c] == PDFLexer.REGULAR) {
			sourceReader.read();
			
			if (c == '#') {
				c = sourceReader.peek();
				if (TextUtil.isHexDigit(c)) {
					sourceReader.read();
					
					int c2 = sourceReader.peek();
					if (TextUtil.isHexDigit(c2)) {
						sourceReader.read();
					
						c = TextUtil.hexValue(c) * 16 + TextUtil.hexValue(c2);
					} else {
						//Append the # if the next character is not a valid hex digit
						sb.append('#');
					}
				} else {
					//Append the # if the next character is not a valid hex digit
					sb.append('#');
					continue;
				}
			}
			
			sb.append((char)c);
			
		}
		
		return new PdfName(sb.toString());
	}


	/**
	 * Needs the header "num gen obj" and returns null if any of those tokens has the wrong kind;
	 * the numbers are not compared with anything here.
	 */
	public static PdfObject parseIndirectObject(PdfSource sourceReader, XRefReader xreader) throws PDFException {
		//11 0 obj
		PdfObject objNum = parseObject(sourceReader);		
		if (objNum instanceof PdfInteger) {
			PdfObject objGen = parseObject(sourceReader);
			if (objGen instanceof PdfInteger) {
				PdfObject objStart = parseObject(sourceReader);
				if (objStart.matches("obj")) {
					return parseObjectWithRefs(sourceReader, new LinkedList<PdfObject>(), xreader);
				}
			}
		}
		
		return null;
	}


	/**
	 * Pushed-back tokens are handed out first, in the order they were added, before anything new
	 * is read.
	 */
	private static PdfObject nextToken(PdfSource sourceReader, LinkedList<PdfObject> priorTokens) throws PDFException {
		if (priorTokens != null && priorTokens.size() > 0) {
			return priorTokens.removeFirst();
		} else {
			return parseObject(sourceReader);
		}
	}

	
	/**
	 * For "12 0 R" this returns PdfReference(12, 0). In "[1 2 3]" the 1 pulls 2 and 3 as
	 * lookahead, finds no "R" and pushes both back; the next call starts from 2, then 3, so the
	 * array still gets 1, 2, 3 in order.
	 */
	private static PdfObject parseObjectWithRefs(PdfSource sourceReader, LinkedList<PdfObject> priorTokens, 
			XRefReader xreader) throws PDFException {
		PdfObject ret = nextToken(sourceReader, priorTokens);
		
		if (ret instanceof PdfInteger) {
			PdfObject tok2 = nextToken(sourceReader, priorTokens);
			if (tok2 instanceof PdfInteger) {
				PdfObject tok3 = nextToken(sourceReader, priorTokens);
				if (tok3.matches("R")) {
					ret = new PdfReference(xreader, ret.intValue(), tok2.intValue());
				} else {
					//need to push these objects back on the stack
					priorTokens.add(tok2);
					priorTokens.add(tok3);
				}
			} else {
				//need to push the token on the stack, obviously
				priorTokens.add(tok2);
			}
		} else if (ret.matches("<<")) {
			// Here parseDictionary builds the PdfDictionary for "<<". It returns after the closing
			// keyword.
			ret = parseDictionary(sourceReader, priorTokens, xreader);
			
			PdfObject next = nextToken(sourceReader, priorTokens);
			if (next.matches("stream")) {
				// Only the position is recorded, the xreader's source and the offset right after
				// the "stream" keyword; the stream bytes are not read here.
				PdfStreamData data = new PdfStreamData(xreader.getSource(), sourceReader.position());
				ret = new PdfStream((PdfDictionary)ret, data);
			} else {
				priorTokens.add(next);
			}

		} else if (ret.matches("[")) {
			// Here parseArray collects the items of a "[" into a PdfArray.
			ret = parseArray(sourceReader, priorTokens, xreader);
		}		
		
		return ret;
	}
	
	
	/**
	 * The opening '(' is already consumed and c is overwritten before use. parencount starts at 1,
	 * so balanced inner parentheses stay in the text: "(a(b)c)" yields a(b)c.
	 */
	private static PdfString parseLiteralString(int c, PdfSource sourceReader) throws IOException, PDFException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		boolean done = false;
		int parencount = 1;
		do {
			c = sourceReader.read();
			
			if (c == -1) {
				throw new PDFException("Unterminated string");
			} else {
				switch (c) {
				case ')':
					parencount--;
					if (parencount == 0) {
						done = true;
						c = -1;
					}
					break;
				case '(':
					parencount++;
					break;
				case '\\':
					c = sourceReader.read();
					
					switch (c) {
						//OCTAL sequence
						case '0':
						case '1':
						case '2':
						case '3':
						case '4':
						case '5':
						case '6':
						case '7':
							
							// Up to three octal digits are taken: "\101" gives 1*64 + 0*8 + 1 =
							// 65, while "\5x" stops after one digit and gives 5.
							c -= '0';
							
							int c2 = sourceReader.peek();
							if (c2 >= '0' && c2 <= '7') {
								sourceReader.read();
								
								c2 -= '0';
								c = (c << 3) + c2;
								
								int c3 = sourceReader.peek();
								if (c3 >= '0' && c3 <= '7') {
									sourceReader.read();
									
									c3 -= '0';
									c = (c << 3) + c3;
								}
							}
							
							c = (char)c;
							break;
						case 'r':
							c = 13; //carriage return
							break;
						case 'n':
							c = 10;
							break;
						case 't':
							c = 9;
							break;
						case 'b':
							c = 8;
							break;
						case 'f':
							c = 12;
							break;
						case '\\':
							break;
						//If escaped backslash is at a line break, then it's ignored
						case 0x0d:
							//in case the carriage return is followed by a line feed, then we need to consume the line feed as well
							if (sourceReader.peek() == 0x0a)
								sourceReader.read();
							c = -1;
							break;
						case 0x0a:
							//escaped newline at the line break is ignored. Processing is simple to keep moving without
							//appending anything to the results buffer
							c = -1;
							break;
						case '(':
						case ')':
							//include in string
							break;
						case -1:
							throw new PDFException("Unterminated string");
					}
				}
			}
			
			// c is -1 for the closing ')' and escaped line breaks, which add nothing. An escape
			// not listed, such as "\q", keeps only the escaped character. write keeps the low 8
			// bits, so octal 777 stores 255.
			if (c != -1)
				baos.write(c);
		} while (!done);
		
		return new PdfString(baos.toByteArray());
	}
	
	
	/**
	 * Checks the first two tokens against the reference's object and generation numbers; the "obj"
	 * keyword after them is left unread.
	 */
	public static void checkObjectHeader(PdfSource sourceReader, PdfReference xref) throws PDFException {
		LinkedList<PdfObject> firstTokens = new LinkedList<PdfObject>();

		PdfObject objNum = nextToken(sourceReader, firstTokens);
		if (!(objNum instanceof PdfInteger))
			throw new PDFException("Object Header: Invalid");
		if (objNum.intValue() != xref.getObjectNumber())
			throw new PDFException("Object Header: Object Number Mismatch");
		
		PdfObject objGen = nextToken(sourceReader, firstTokens);
		if (!(objGen instanceof PdfInteger))
			throw new PDFException("Object Header: Invalid");
		if (objGen.intValue() != xref.getGenerationNumber())
			throw new PDFException("Object Header: Generation Number Mismatch");
	}


	/**
	 * Ends at the first keyword, normally "]"; nested "[" and "<<" were already turned into values
	 * by parseObjectWithRefs, so they do not end the outer array.
	 */
	private static PdfArray parseArray(PdfSource sourceReader, LinkedList tokens, XRefReader xreader) throws PDFException {		
		PdfArray array = new PdfArray();
		
		while (true) {			
			PdfObject nextItem = parseObjectWithRefs(sourceReader, tokens, xreader);
			if (nextItem instanceof PdfEndOfFile) {
				throw new PDFException("Unexpected end of file reading dictionary.");
			} else if (nextItem instanceof PdfKeyword) {
				return array;
			} else {
				array.add(nextItem);
			}
		}
	}
	
	
	/**
	 * Picks the token kind from the first non-whitespace character; '-' or '.' also starts a
	 * number. Read errors print their stack trace and become a PDFException.
	 */
	public static PdfObject parseObject(PdfSource sourceReader) throws PDFException {
		try {
			int c = PDFLexer.skipWhitespaceAndComments(sourceReader);

			if (c == PDFLexer.END_OF_STREAM)
				return new PdfEndOfFile(false);
			else if (c == PDFLexer.EOF_MARKER_CODE) 
				return new PdfEndOfFile(true);
			else if ((c >= '0' && c <= '9') || (c == '-') || (c == '.')) {
				return parseIntOrReal(c, sourceReader);
			} else if (c == '(') {
				return parseLiteralString(c, sourceReader);
			} else if (c == '/') {
				return parseName(sourceReader);
			} else if (c == '[') {
				return new PdfKeyword("["); 
			} else if (c == ']') {
				return new PdfKeyword("]");
			} else if (c == '<') {
				// One more character is needed to tell "<<" from a hex string; it becomes the hex
				// string's first character, so "<>" yields an empty string.
				int cn = sourceReader.read();
				if (cn == '<') {
					return new PdfKeyword("<<"); 
				} else {
					return parseHexString(cn, sourceReader);
				}
			} else if (c == '>') {
				if (sourceReader.read() != '>') throw new PDFException("Illegal character '>'");
				return new PdfKeyword(">>");
			} else if (c == ')') {
				throw new PDFException("Illegal character '" + c + "'");
			} else {
				return parseKeyword(c, sourceReader);
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw new PDFException("Error reading file.");
		}
	}
	
	
	/**
	 * Starts with a new, empty lookahead list, so no pushed-back tokens carry over between
	 * top-level calls.
	 */
	public static PdfObject parseTopLevelObject(PdfSource sourceReader, XRefReader xreader) throws PDFException {
		return parseObjectWithRefs(sourceReader, new LinkedList<PdfObject>(), xreader);
	}
	
	
	/**
	 * Whitespace between digits is ignored and each two digits form a byte; an odd last digit is
	 * padded with zero, so "<1A2>" gives 0x1A and 0x20. A non-hex character or end of source
	 * throws.
	 */
	private static PdfString parseHexString(int c, PdfSource sourceReader) throws IOException, PDFException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int charCount = 0;
		int c1Val = 0;
		
		while (c != '>') {
			if (c == -1) {
				throw new PDFException("Unterminated hex string");
			}
			
			if (PDFLexer.CHAR_TYPES[c] != PDFLexer.WHITESPACE) {
				c1Val <<= 4;
				if (TextUtil.isHexDigit(c)) {
					c1Val += TextUtil.hexValue(c);
				} else {
					throw new PDFException("Illegal character " + c + " in hex string.");
				}
				
				charCount++;
				
				if (charCount == 2) {
					baos.write(c1Val);
					c1Val = 0;
					charCount = 0;
				}
			}
			
			c = sourceReader.read();
		}

		//Per spec, if there is an odd number of digits, then the last one is padded with 0.
		if (charCount == 1) {
			c1Val <<= 4;
			baos.write(c1Val);
		}
		
		//1 flags a hex string
		return new PdfString(baos.toByteArray(), 1);
	}


	/**
	 * Collects values until a keyword, normally ">>", then pairs them as key and value. Pairing
	 * stops at the first key that is not a PdfName, and an unpaired last item is dropped: "<< /A 1
	 * /B >>" keeps only A.
	 */
	private static PdfDictionary parseDictionary(PdfSource sourceReader, LinkedList tokens, XRefReader xreader) throws PDFException {
		Vector vect = new Vector();
		
		while (true) {
			PdfObject nextItem = parseObjectWithRefs(sourceReader, tokens, xreader);
			if (nextItem instanceof PdfEndOfFile) {
				throw new PDFException("Unexpected end of file reading dictionary.");
			} else if (nextItem instanceof PdfKeyword) {
				PdfDictionary dict = new PdfDictionary();
								
				//ok we have parsed the tokens, turn them into a dictionary
				lastkey:
				if (vect.size() > 0) {
					for (int i = 0; i + 1 < vect.size(); 
					) {
						PdfObject key = (PdfObject)vect.get(i++);
						if (!(key instanceof PdfName)) {
							break lastkey;
						}
						
						PdfObject value = (PdfObject)vect.get(i++);
						
						dict.put(key.toString(), value);
					}
				}
				
				return dict;
			} else {
				vect.add(nextItem);
			}
		}
	}
	
	
	/**
	 * c is the first character, already consumed. Digits build an int; a '.' hands that integer
	 * part to parseNumber, so "-7.5" becomes the real -7.5 while "-42" stays the integer -42.
	 */
	private static PdfObject parseIntOrReal(int c, PdfSource sourceReader)	throws IOException {
		boolean neg = false;
		int ipart = 0;

		if (c == '-') {
			neg = true;
		} else if (c == '.') {
			return parseNumber(sourceReader, 0, false);
		} else {
			ipart = c - '0';
		}

		while (TextUtil.isDigit(c = sourceReader.peek())) {
			sourceReader.read();
			ipart = ipart * 10 + (c - '0');
		}
		
		if (c == '.') {
			sourceReader.read();
			return parseNumber(sourceReader, ipart, neg);
		}
		
		return new PdfInteger(neg ? -ipart : ipart);
	}


	/**
	 * Reads the run of regular characters starting with c. Words beginning with true, false or
	 * null become those values; any other word, such as obj, R, stream or an operator, becomes a
	 * PdfKeyword.
	 */
	private static PdfObject parseKeyword(int c, PdfSource sourceReader) throws IOException, PDFException {
		StringBuffer sb = new StringBuffer();

		do {
			sb.append((char)c);
		} while ((c = sourceReader.peek()) != -1 && PDFLexer.CHAR_TYPES[c] == PDFLexer.REGULAR 
				&& sourceReader.read() != -1);
		
		String word = sb.toString();

		if (word.startsWith("true")) {
			return new PdfBoolean(true);
		} else if (word.startsWith("false")) {
			return new PdfBoolean(false);
		} else if (word.startsWith("null")) {
			return new PdfNull();
		}

		return new PdfKeyword(word);
	}
}
