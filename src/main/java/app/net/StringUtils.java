/*
 * String helpers: reversal, extracting text between two markers, lenient number parsing that maps
 * empty or bad input to fixed values, an emptiness check, and replacement of separators with
 * dashes.
 */
package app.net;

public class StringUtils {

	public static String reverse(final String value) {
		if (value == null) {
			return null;
		}
		char[] chars = value.toCharArray();
		// Swaps chars from both ends toward the middle; with an odd length the middle char stays
		// put, so "abc" becomes "cba".
		for (int i = 0, j = chars.length - 1; i < chars.length / 2; i++, j--) {
			char c = chars[i];
			chars[i] = chars[j];
			chars[j] = c;
		}
		return new String(chars);
	}

	// /////////////////////////////substringBetween/////////////////////////////////////
	/**
	 * 返回 str 中以 open 和 close 之间的字符串，如果不存在，则返回""
	 * 
	 * StringUtils.substringBetween("", "", "")          = ""
	 * StringUtils.substringBetween("", "<", ">")        = ""
	 * StringUtils.substringBetween("<>", "<", ">")      = ""
	 * StringUtils.substringBetween("<cde>", "<", ">")   = "cde"
	 * StringUtils.substringBetween("<<cde>>", "<", ">") = "<cde"
	 * StringUtils.substringBetween("<cde", "<", ">")    = ""
	 * StringUtils.substringBetween("cde>", "<", ">")    = ""
	 * StringUtils.substringBetween("<cde>", "<", "<")    = ""
	 * 
	 */
	public static String substringBetween(String str, String open, String close) {
		// str, open and close must not be null; an empty open means the start of str and an empty
		// close means its end, so ("ab>c", "", ">") gives "ab".
		if (str.isEmpty())
			return "";
		if (open.isEmpty() && close.isEmpty())
			return "";
		int start = 0;
		if (!open.isEmpty()) {
			start = str.indexOf(open);
			if (start == -1) {
				return "";
			}
		}
		start += open.length();
		int end = str.length();
		if (!close.isEmpty()) {
			// The search for close starts after the open marker, so a close equal to open finds
			// the next occurrence, not the opener itself.
			end = str.indexOf(close, start);
			if (end == -1) {
				return "";
			}
		}
		// Reached when close directly follows open, as in "<>".
		if (end <= start) {
			return "";
		}
		return str.substring(start, end);
	}
	public static Double toDouble(String str) {
		// Null or empty gives 0.0; unlike toInt, unparseable text throws NumberFormatException.
		return isEmpty(str) ? 0 : Double.parseDouble(str);
	}
    /**
     * Surrounding spaces are trimmed first; null or empty gives 0, and unparseable text gives -1,
     * the same value that a literal "-1" returns.
     */
    public static int toInt(String value) {
        if (isEmpty(value)) {
            return 0;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public static long toLong(String value) {
        if (isEmpty(value)) {
            return 0L;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return -1L;
        }
    }

	public static boolean isEmpty(String str) {
		return (str == null || str.length() == 0);
	}
	/**
	 * text must not be null; ";" becomes "-", while the other two checks match the two-character
	 * sequences backslash-r and backslash-n as they appear in the text, not carriage-return or
	 * line-feed characters.
	 */
	public static String sanitize(String text) {
		// 编码替换
		if (text.contains(";")) {
			text = text.replace(";", "-");
		}
		if (text.contains("\\r")) {
			text = text.replace("\\r", "-");
		}
		if (text.contains("\\n")) {
			text = text.replace("\\n", "-");
		}
		return text;
	}

}
