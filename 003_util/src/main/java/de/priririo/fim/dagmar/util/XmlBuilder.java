package de.priririo.fim.dagmar.util;

/**
 * Helper class for writing XML. Use {@link #append(String, String, String...)}
 * to simply append tags.
 */
public class XmlBuilder {
	private static final String HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";

	/**
	 * Escape a string so that it can be used as tag content or attributes.
	 */
	public static String escape(String string) {
		StringBuilder b = new StringBuilder();
		int length = string.length();
		// Escaping works per character, so the '&' of an inserted entity is never escaped again:
		// "a<b" becomes "a&lt;b".
		for (int i = 0; i < length; i++) {
			char ch = string.charAt(i);
			switch (ch) {
			case '<': b.append("&lt;"); break;
			case '>': b.append("&gt;"); break;
			case '&': b.append("&amp;"); break;
			case '"': b.append("&quot;"); break;
			case '\'': b.append("&apos;"); break;
			default: b.append(ch);
			}
		}
		return b.toString();
	}

	/**
	 * Seeded with the XML declaration, so every output starts with it.
	 */
	private StringBuilder builder = new StringBuilder(HEADER);
	private int indentation = 0;

	private void appendLine(String line) {
		// A negative indentation, reached after too many close calls, writes no spaces.
		for (int i = 0; i < indentation; i++) {
			builder.append(' ');
		}
		builder.append(line).append('\n');
	}

	private String createAttributeString(String[] attributes) {
		// Odd counts are rejected. Names and values are written as given, so values need escape()
		// first: ("a", "1") becomes a="1".
		if ((attributes.length & 1) == 1) {
			throw new IllegalArgumentException();
		}
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < attributes.length; i += 2) {
			b.append(' ').append(attributes[i]).append("=\"").append(attributes[i+1]).append('"');
		}
		return b.toString();
	}

	/**
	 * Append a new tag with the given name and possible attributes. The
	 * attribute array should be key/value pairs with a pair being on one array
	 * element each. For example, the tag
	 *   <tag attr1="no escape needed <or &>" attr2=7>
	 * results in the call
	 *   appendOpenTag("tag", "attr1", "no escape needed &lt;or &amp;&gt;", "attr2", "7");
	 *
	 * Use {@link #appendCloseTag(String)} in order to close the tag. The close
	 * tag call needs to be performed in reverse order, i.e. <pre>
	 *   appendOpenTag("t1");
	 *   appendOpenTag("t2");
	 *   ...
	 *   appendCloseTag("t2");
	 *   appendCloseTag("t1");
	 * </pre>
	 *
	 * @param tagName The name of the tag to be added.
	 * @param attributes The name value pairs of the attributes. Must be an even
	 *     number of arguments.
	 */
	public void appendOpenTag(String tagName, String... attributes) {
		appendLine(new StringBuilder("<").
				append(tagName).
				append(createAttributeString(attributes)).
				append('>').
				toString());
		// Indentation grows after the open line is written, so the tag stays at the outer level
		// and its children move four spaces in.
		indentation += 4;
	}

	/**
	 * Close a tag. Must in reverse order of the corresponding open tag tag.
	 * Example:
	 *   appendOpenTag("t1");
	 *   appendOpenTag("t2");
	 *   ...
	 *   appendCloseTag("t2");
	 *   appendCloseTag("t1");
	 *
	 * @param tagName The tag name. Must be the same as given to
	 *     {@link #appendOpenTag(String, String...)}
	 */
	public void appendCloseTag(String tagName) {
		// Decremented before writing so the close tag lines up with its open tag. The name is not
		// checked against the open tag.
		indentation -= 4;
		appendLine(new StringBuilder("</").
				append(tagName).
				append('>').
				toString());
	}

	/**
	 * Append raw content.
	 *
	 * @param content The content to add.
	 */
	public void appendContent(String content) {
		// Content is written raw, without escaping, on its own indented line.
		appendLine(content);
	}

	/**
	 * Append a complete tag. This is the same as
	 * <pre>
	 *   builder.appendOpenTag(tagName, attributes);
	 *   builder.appendContent(content);
	 *   builder.appendCloseTag(tagName);
	 * </pre>
	 * Note that no indentation will be done.
	 *
	 * @param tagName The name of the tag.
	 * @param content The tag's content.
	 * @param attributes The name value pairs of the attributes. Must be an even
	 *     number of arguments.
	 * @see #appendOpenTag(String, String...)
	 * @see #appendCloseTag(String)
	 */
	public void append(String tagName, String content, String... attributes) {
		// Tag, content and close share one line at the current indentation, which is left
		// unchanged. The content is not escaped.
		appendLine(new StringBuilder("<").
				append(tagName).
				append(createAttributeString(attributes)).
				append('>').
				append(content).
				append("</").
				append(tagName).
				append('>').
				toString());
	}

	/**
	 * Append a singleton tag. Attributes are appended like in
	 * {@link #appendOpenTag(String, String...)}, but no corresponding close
	 * needs to be appended.
	 *
	 * @param tagName The name of the tag.
	 * @param attributes The name value pairs of the attributes. Must be an even
	 *     number of arguments.
	 * @see #appendOpenTag(String, String...)
	 */
	public void appendSingletonTag(String tagName, String... attributes) {
		// Self-closing, so the indentation is unchanged.
		appendLine(new StringBuilder("<").
				append(tagName).
				append(createAttributeString(attributes)).
				append(" />").
				toString());
	}

	@Override
	public String toString() {
		return builder.toString();
	}
}
