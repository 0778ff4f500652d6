// Stand-in of the publisher's server for local runs and tests: the few lines of JSON it reads and
// writes (plain JDK types, since org.json only exists inside Robolectric's sandbox).
package stub.publisher;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Json {

	private final String mText;
	private int mPos;

	private Json(String text) {
		mText = text;
	}

	/** Objects become LinkedHashMaps, arrays ArrayLists, numbers Long or Double. */
	static Object parse(String text) {
		// Parsing stops after the first complete value, so any text that follows is never checked.
		// Malformed or truncated input ends in a runtime exception from charAt or the number
		// parsing, not in a JSON syntax error.
		return new Json(text).value();
	}

	private Object value() {
		char c = next();
		if (c == '{') {
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			if (next() != '}') {
				mPos--;
				do {
					next();
					String key = string();
					next();
					map.put(key, value());
				} while (next() == ',');
			}
			return map;
		} else if (c == '[') {
			List<Object> list = new ArrayList<Object>();
			if (next() != ']') {
				mPos--;
				do {
					list.add(value());
				} while (next() == ',');
			}
			return list;
		} else if (c == '"') {
			return string();
		}
		int start = --mPos;
		while (mPos < mText.length() && ",}] \t\r\n".indexOf(mText.charAt(mPos)) < 0) {
			mPos++;
		}
		String word = mText.substring(start, mPos);
		if (word.equals("true") || word.equals("false")) {
			return Boolean.valueOf(word);
		} else if (word.equals("null")) {
			return null;
		}
		return word.matches("-?\\d+") ? (Object) Long.valueOf(word) : (Object) Double.valueOf(word);
	}

	/** The next character that is not white space. */
	private char next() {
		while (Character.isWhitespace(mText.charAt(mPos))) {
			mPos++;
		}
		return mText.charAt(mPos++);
	}

	/** Reads a string whose opening quote has been read. */
	private String string() {
		StringBuilder sb = new StringBuilder();
		for (char c; (c = mText.charAt(mPos++)) != '"';) {
			if (c == '\\') {
				c = mText.charAt(mPos++);
				if (c == 'u') {
					c = (char) Integer.parseInt(mText.substring(mPos, mPos + 4), 16);
					mPos += 4;
				} else {
					int i = "bfnrt".indexOf(c);
					c = i < 0 ? c : "\b\f\n\r\t".charAt(i);
				}
			}
			sb.append(c);
		}
		return sb.toString();
	}

	static String write(Object value) {
		StringBuilder sb = new StringBuilder();
		write(value, sb);
		return sb.toString();
	}

	private static void write(Object value, StringBuilder sb) {
		if (value instanceof Map) {
			sb.append('{');
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
				if (sb.charAt(sb.length() - 1) != '{') {
					sb.append(',');
				}
				write(String.valueOf(e.getKey()), sb);
				sb.append(':');
				write(e.getValue(), sb);
			}
			sb.append('}');
		} else if (value instanceof Collection) {
			sb.append('[');
			for (Object o : (Collection<?>) value) {
				if (sb.charAt(sb.length() - 1) != '[') {
					sb.append(',');
				}
				write(o, sb);
			}
			sb.append(']');
		} else if (value instanceof String) {
			sb.append('"');
			for (char c : ((String) value).toCharArray()) {
				if (c == '"' || c == '\\') {
					sb.append('\\').append(c);
				} else if (c < 0x20) {
					sb.append(String.format("\\u%04x", (int) c));
				} else {
					sb.append(c);
				}
			}
			sb.append('"');
		} else {
			sb.append(value);
		}
	}
}
