package com.seldavo.storyengine.engine;

import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a Twine 2 story file: every tw-passagedata element becomes one ParserElement, in document
 * order. The element is built from the opening tag's attributes, then '>', then the passage text
 * with its HTML entities decoded. The attributes are passed on as Twine wrote them, so their
 * quotes stay escaped and ParserElement can split them; their values are decoded once split.
 */
public class ParserClass {

    private static final Pattern PASSAGE = Pattern.compile(
            "<tw-passagedata\\b([^>]*)>(.*?)</tw-passagedata>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    private static final Pattern ENTITY = Pattern.compile("&(lt|gt|amp|quot|apos|#[0-9]+|#[xX][0-9a-fA-F]+);");

    public Vector<ParserElement> parse(String html) {
        Vector<ParserElement> elements = new Vector<ParserElement>();
        Matcher m = PASSAGE.matcher(html);
        while (m.find()) {
            ParserElement element = new ParserElement(m.group(1).trim() + ">" + decodeEntities(m.group(2)));
            for (Attr attribute : element.attributes) {
                attribute.content = decodeEntities(attribute.content);
            }
            elements.add(element);
        }
        return elements;
    }

    static String decodeEntities(String text) {
        Matcher m = ENTITY.matcher(text);
        StringBuffer decoded = new StringBuffer();
        while (m.find()) {
            String name = m.group(1);
            String value;
            if (name.equals("lt")) {
                value = "<";
            } else if (name.equals("gt")) {
                value = ">";
            } else if (name.equals("amp")) {
                value = "&";
            } else if (name.equals("quot")) {
                value = "\"";
            } else if (name.equals("apos")) {
                value = "'";
            } else if (name.charAt(1) == 'x' || name.charAt(1) == 'X') {
                value = new String(Character.toChars(Integer.parseInt(name.substring(2), 16)));
            } else {
                value = new String(Character.toChars(Integer.parseInt(name.substring(1))));
            }
            m.appendReplacement(decoded, Matcher.quoteReplacement(value));
        }
        m.appendTail(decoded);
        return decoded.toString();
    }
}
