package com.dorvofen.praisecore.common.utilities;

/**
 * Text conversions.
 */
public class ConvertUtils {

    /**
     * Cleans text made from HTML (Html.fromHtml(..).toString()): drops object-replacement
     * characters left by images, turns non-breaking spaces into spaces, leaves at most one blank
     * line between paragraphs and trims the ends.
     *
     * @return the cleaned text, or null for null
     */
    public static String cleanFromHtml(String text) {
        if (text == null) {
            return null;
        }
        // Order matters: non-breaking spaces become spaces before trailing blanks are stripped,
        // and that comes before the collapse. For example "a\n \n\n\nb" becomes "a\n\nb".
        return text.replace("\uFFFC", "")
                .replace('\u00A0', ' ')
                .replaceAll("[ \\t]+\\n", "\n")
                .replaceAll("\\n{3,}", "\n\n")
                .trim();
    }
}
