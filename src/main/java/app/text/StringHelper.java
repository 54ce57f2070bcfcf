/*
 * Static string helpers: joining three strings, joining two strings around a Fragment's string
 * form, appending an XML parser's position and text to a caller's builder and returning all of it,
 * and starting a StringBuilder.
 */
package app.text;

import androidx.fragment.app.Fragment;

import org.xmlpull.v1.XmlPullParser;

@SuppressWarnings("unused")
public class StringHelper {
    public static String concatWithFragment(String a, Fragment fragment, String b) {
        return a + fragment + b;
    }

    public static String concatThree(String a, String b, String c) {
        return a + b + c;
    }

    public static String appendParserPosition(XmlPullParser parser, StringBuilder builder, String text) {
        builder.append(parser.getPositionDescription());
        builder.append(text);
        return builder.toString();
    }

    public static StringBuilder startBuilder(String text) {
        return new StringBuilder().append(text);
    }
}
