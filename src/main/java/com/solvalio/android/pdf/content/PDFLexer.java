package com.solvalio.android.pdf.content;

import java.io.IOException;
import java.io.InputStream;

/**
 * Character classes for PDF lexing. Codes not listed stay REGULAR (0).
 */
public class PDFLexer {

	public static final int END_OF_STREAM = -1;
	public static final int EOF_MARKER_CODE = -2;
	public static final String EOF_TEXT = "%%EOF";
	
	// character types
	static final int WHITESPACE = 1;
	private static final int DELIMITER = 2;
	static final int REGULAR = 0;

	/**
	 * Indexed by unsigned byte value, so a char above 255 passed to isWhitespace(char) throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static int[] CHAR_TYPES = new int[256];
	
	static {
		CHAR_TYPES[0x00] = WHITESPACE; //NULL
		CHAR_TYPES[0x09] = WHITESPACE; //TAB
		CHAR_TYPES[0x0A] = WHITESPACE; //LF
		CHAR_TYPES[0x0C] = WHITESPACE; //FF
		CHAR_TYPES[0x0D] = WHITESPACE; //CR
		CHAR_TYPES[0x20] = WHITESPACE; //SPACE
		
		CHAR_TYPES[0x25] = DELIMITER; //%
		CHAR_TYPES[0x28] = DELIMITER; //(
		CHAR_TYPES[0x29] = DELIMITER; //)
		CHAR_TYPES[0x2F] = DELIMITER; ///
		CHAR_TYPES[0x3C] = DELIMITER; // <
		CHAR_TYPES[0x3E] = DELIMITER; // >
		CHAR_TYPES[0x5B] = DELIMITER; // [
		CHAR_TYPES[0x5D] = DELIMITER; // ]
		CHAR_TYPES[0x7B] = DELIMITER; // {
		CHAR_TYPES[0x7D] = DELIMITER; // }
	}
	
	// Skips whitespace and comments; returns the next character, END_OF_STREAM or EOF_MARKER_CODE
	public static int skipWhitespaceAndComments(InputStream stream) throws IOException {
		int ch;
		
		while ((ch = stream.read()) != END_OF_STREAM) {
			if (ch == '%') {
				// the leading '%' is already read, so matching starts at the second character
				int matchIndex = 1;
				do {
					ch = stream.read();
					if (matchIndex != -1 && EOF_TEXT.charAt(matchIndex) == ch) {
						matchIndex++;
						if (matchIndex == EOF_TEXT.length())
							return EOF_MARKER_CODE;
					} else
						matchIndex = -1;
				} while (ch != '\r' && ch != '\n' && ch != END_OF_STREAM);
				if (ch == END_OF_STREAM)
					return END_OF_STREAM;
			} else if (CHAR_TYPES[ch] != WHITESPACE) {
				return ch;
			}
		}
		return END_OF_STREAM;
	}
	
	public static boolean isWhitespace(char c) { 
		return CHAR_TYPES[c] == WHITESPACE;
	}

	public static boolean isWhitespace(byte b) { 
		return CHAR_TYPES[b&0xFF] == WHITESPACE;  //0xFF Makes the byte unsigned
	}
	
	public static boolean isDelimiterOrWhitespace(byte b) {
		// The mask works because REGULAR is 0 and WHITESPACE and DELIMITER are distinct bits.
		return (CHAR_TYPES[b&0xFF] & (WHITESPACE | DELIMITER)) != REGULAR; //0xFF Makes the byte unsigned
	}
	

}
