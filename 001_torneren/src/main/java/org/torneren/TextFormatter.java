package org.torneren;

import java.io.File;
import java.util.ArrayList;

/**
 * Methods for converting between various text representations:
 * plain Java chars, percent-escaped UTF-8 (as produced by the
 * Javascript function encodeURIComponent), backslash-u escape
 * sequences and HTML/XML hexadecimal character entities ("&#x0924;").
 */
public class TextFormatter {
	/**
	 * converts a char in UTF-8 encoding into percent-escaped utf-8
	 * representation
	 */
	public static String charToEscapedUTF8(String s) {
		// CRLF becomes LF before encoding.
		s = Regex.replace(s, "\r\n", "\n");
		StringBuilder utftext = new StringBuilder();
		for (int n=0; n<s.length(); n++) {
			int c=s.charAt(n);
			// Characters below 128 are copied unchanged, not percent-escaped.
			if(c<128) utftext.append((char)c);
			else if((c>127) && (c<2048)) {
				utftext.append("%");
				utftext.append(toHexString((c>>6)|0xc0));
				utftext.append("%");
				utftext.append(toHexString((c&0x3f)|0x80));
			} else {
				utftext.append("%");
				utftext.append(toHexString((c>>12)|0xe0));
				utftext.append("%");
				utftext.append(toHexString(((c>>6)&0x3f)|0x80));
				utftext.append("%");
				utftext.append(toHexString((c&0x3f)|0x80));
			}
		}
		return utftext.toString();
	}

	/**
	 * converts the percent-escaped utf8 representation of a char
	 * into the 1 or 2 byte UTF-16 encoding.
	 * @todo not implemented
	 */
	public static String escapedUTF8ToChar(String s) {
		return null;
	}

	public static String charToEscapedUTF8(char ch) {
		return charToEscapedUTF8(new String(new char[] {ch}));
	}

	/**
	 * Lowercase hex padded to an even length: 0xa gives "0a", 0x924 gives "0924".
	 */
	public static String toHexString(int c) {
		String s = Integer.toHexString(c);
		if (s.length() % 2 == 1) {
			return "0" + s;
		}else{
			return s;
		}
	}

	/**
	 * Pads with zeros to len, with at most seven zeros added. A result longer than len keeps
	 * its low-order digits: (0x12345, 4) gives "2345".
	 */
	public static String toHexString(int c, int len) {
		String s = Integer.toHexString(c);
		//Add leading zeroes to make s correct length
		int diff = s.length() - len;
		if (diff == 0) {
			return s;
		}
		if (diff < 0) {
			switch(diff) {
			case -7:
				return "0000000" + s;
			case -6:
				return "000000" + s;
			case -5:
				return "00000" + s;
			case -4:
				return "0000" + s;
			case -3:
				return "000" + s;
			case -2:
				return "00" + s;
			case -1:
				return "0" + s;
			default:
				return "??" + s;
			}
		}else{
			return s.substring(diff);
		}
	}

	public static String toHexString(String s) {
		return toHexString(Integer.parseInt(s));
	}

	public static String toHexString(String s, int len) {
		return toHexString(Integer.parseInt(s), len);
	}

	/**
	 * converts the java \\u0123 escape sequence into a string containing
	 * the corresponding characters as 16 bit characters.
	 */
	public static String slashUToChar(String s) {
		StringBuilder sb = new StringBuilder();
		Regex re = new Regex(s, "([^\\\\]*)(?:\\\\u([\\da-fA-F]{1,4}))?");
		while (re.find()) {
			sb.append(re.getGroup(1));
			String cp = re.getGroup(2);
			if (cp != null && cp.length() > 0) {
				sb.append((char) Integer.parseInt(cp, 16));
			}
		}
		return sb.toString();
	}

	public static String charToSlashU(String s) {
		StringBuilder sb = new StringBuilder();
		for (int i=0;i<s.length(); ++i) {
			char ch = s.charAt(i);
			sb.append(String.format("\\u%s", toHexString(ch, 4)));
		}
		return sb.toString();
	}

	public static String charToSlashU(char ch) {
		return String.format("\\u%s", toHexString(ch, 4));
	}

	public static String charToSlashUDecimal(String s) {
		StringBuilder sb = new StringBuilder();
		for (int i=0;i<s.length(); ++i) {
			char ch = s.charAt(i);
			sb.append(charToSlashUDecimal(ch));
		}
		return sb.toString();
	}

	public static String charToSlashUDecimal(char ch) {
		return String.format("\\u%d", (int)ch);
	}

	/**
	 * Convert entity string formatted as follows: &#x..;
	 * to Java string where each character is given as a (16-bit)
	 * Java character.
	 */
	public static String entityToChar(String s) throws Exception {
		StringBuilder sb = new StringBuilder();
		// Only the characters of the entities are kept; any text between them is dropped.
		Regex re = new Regex(s, "&#x([0-9A-Fa-f]+);");
		while (re.find()) {
			sb.append((char)Integer.parseInt(re.getGroup(1), 16));
		}
		if (sb.length() == 0) {
			throw new Exception("Input not in form &#x...;");
		}
		return sb.toString();
	}

	public static String charToEntity(String s) {
		StringBuilder sb = new StringBuilder();
		for (int i=0;i<s.length(); ++i) {
			char ch = s.charAt(i);
			// ASCII is copied as is; everything else becomes &#x..; with even-length lowercase
			// hex.
			if (ch < 128) {
				sb.append(ch);
			}else{
				sb.append(String.format("&#x%s;", toHexString(ch)));
			}
		}
		return sb.toString();
	}

	public static String slashUToEntity(String s) throws Exception {
		s = slashUToChar(s);
		return charToEntity(s);
	}
	public static String entityToSlashU(String s) throws Exception {
		s = entityToChar(s);
		return charToSlashU(s);
	}

	/**
	 * Converts an int to a string of length len as follows:
	 * <code>TextFormatter.intToString(1,4)</code> => <code>"0001"</code>
	 * <code>TextFormatter.intToString(123456,4)</code> => <code>"123456"</code>
	 */
	public static String intToString(int n, int len) {
		String result = Integer.toString(n);
		if (result.length() < len) {
			int pad = len - result.length();
			// Pads with at most 33 zeros.
			result = "000000000000000000000000000000000".substring(0, pad) + result;
		}
		return result;
	}


	private static String spaces = "                                                                                                                                                     ";
	/**
	 * Returns the spaces needed to move sb to column col, or "" if sb already reaches it. The gap
	 * is limited by the length of spaces.
	 */
	public static String toCol(StringBuilder sb, int col) {
		int margin = col - sb.length(); //column 0 or less
		if (margin <= 0) {
			return "";
		}
		return spaces.substring(0, col - sb.length());
	}

	/**
	 * The path dir/manuscript/<prefix><image>.jpg of the first prefix, in order, whose file
	 * exists; a manuscript with no prefixes has the prefix "".
	 */
	public static String completeName(String dir, String manuscript, String image, ArrayList<String> prefixes) throws Exception {
		for (String prefix : prefixes.isEmpty() ? java.util.List.of("") : prefixes) {
			String fn = String.format("%s/%s/%s%s.jpg", dir, manuscript, prefix, image);
			if (new File(fn).exists()) {
				return fn;
			}
		}
		throw new Exception(String.format("No image file for %s in %s", image, manuscript));
	}
}
