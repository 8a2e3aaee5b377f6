/*
 * Reads a font-family XML resource and turns it into either a request for a font from a provider
 * or a list of bundled font files. parse walks to the first start tag. If the family names a
 * provider authority, package and query, it returns a ProviderEntry with certificates from
 * loadCertificateArrays; otherwise it collects each font child into a FontFileEntry. skipElement
 * consumes unwanted subtrees, and every TypedArray is recycled once its values are read.
 */
package app.fonts;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.util.Base64;
import android.util.TypedValue;
import android.util.Xml;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import provider.FontProviderRequest;

import res.FontStyleables;

public final class FontResourceParser {
    /**
     * Fetch timeout used when the family attributes give none.
     */
    private static final int DEFAULT_TIMEOUT_MILLIS = 500;

    /**
     * Common type for the two results parse can return, FontFamilyEntry and ProviderEntry.
     */
    public interface ParseResult {
    }

    public static final class FontFamilyEntry implements ParseResult {
        public final FontFileEntry[] fontFiles;

        public FontFamilyEntry(FontFileEntry[] fontFiles) {
            this.fontFiles = fontFiles;
        }
    }

    /**
     * One font child: weight defaults to 400, italic is true only for the value 1, and resourceId
     * is 0 when the font attribute holds no resource.
     */
    public static final class FontFileEntry {
        public final String fileName;
        public final boolean italic;
        public final int resourceId;
        public final String variationSettings;
        public final int ttcIndex;
        public final int weight;

        public FontFileEntry(int weight, int ttcIndex, int resourceId, String fileName, String variationSettings, boolean italic) {
            this.fileName = fileName;
            this.weight = weight;
            this.italic = italic;
            this.variationSettings = variationSettings;
            this.ttcIndex = ttcIndex;
            this.resourceId = resourceId;
        }
    }

    /**
     * Font to be fetched through a provider; fetchStrategy defaults to 1 and timeoutMs to 500.
     */
    public static final class ProviderEntry implements ParseResult {
        public final int fetchStrategy;
        public final FontProviderRequest request;
        public final String systemFontFamily;
        public final int timeoutMs;

        public ProviderEntry(FontProviderRequest request, int fetchStrategy, int timeoutMs, String systemFontFamily) {
            this.request = request;
            this.fetchStrategy = fetchStrategy;
            this.timeoutMs = timeoutMs;
            this.systemFontFamily = systemFontFamily;
        }
    }

    /**
     * Returns null for a family with neither provider attributes nor font children, and throws
     * when the document has no start tag or its root is not font-family.
     */
    public static ParseResult parse(XmlResourceParser xmlResourceParser, Resources resources) throws XmlPullParserException, IOException {
        int next;
        // Skips the prolog and any text until the root element opens, or stops at the end of the
        // document.
        do {
            next = xmlResourceParser.next();
            if (next == XmlPullParser.START_TAG) {
                break;
            }
        } while (next != XmlPullParser.END_DOCUMENT);
        if (next == XmlPullParser.START_TAG) {
            xmlResourceParser.require(XmlPullParser.START_TAG, null, "font-family");
            if (xmlResourceParser.getName().equals("font-family")) {
                TypedArray familyAttributes = resources.obtainAttributes(Xml.asAttributeSet(xmlResourceParser), FontStyleables.FONT_FAMILY);
                String authority = familyAttributes.getString(0);
                String providerPackage = familyAttributes.getString(4);
                String query = familyAttributes.getString(5);
                int resourceId = familyAttributes.getResourceId(1, 0);
                int fetchStrategy = familyAttributes.getInteger(2, 1);
                int fetchTimeout = familyAttributes.getInteger(3, DEFAULT_TIMEOUT_MILLIS);
                String systemFontFamily = familyAttributes.getString(6);
                familyAttributes.recycle();
                // All three provider strings must be present; if any is missing, the family is
                // read as local fonts even when other provider attributes are set.
                if (authority != null && providerPackage != null && query != null) {
                    // Children of a provider family are ignored; the loop ends at the family's own
                    // end tag.
                    while (xmlResourceParser.next() != XmlPullParser.END_TAG) {
                        skipElement(xmlResourceParser);
                    }
                    return new ProviderEntry(new FontProviderRequest(authority, providerPackage, query, loadCertificateArrays(resources, resourceId)), fetchStrategy, fetchTimeout, systemFontFamily);
                }
                ArrayList<FontFileEntry> fontFiles = new ArrayList<>();
                while (xmlResourceParser.next() != XmlPullParser.END_TAG) {
                    // Only start tags matter here; text and other events between children are
                    // passed over.
                    if (xmlResourceParser.getEventType() == XmlPullParser.START_TAG) {
                        if (xmlResourceParser.getName().equals("font")) {
                            TypedArray fontAttributes = resources.obtainAttributes(Xml.asAttributeSet(xmlResourceParser), FontStyleables.FONT_FAMILY_FONT);
                            // Each attribute has a newer index that wins over its older fallback index.
                            int weight = fontAttributes.getInt(fontAttributes.hasValue(8) ? 8 : 1, 400);
                            // For the weight above, a font with only the older index set to 700
                            // gets 700, and one with neither index set gets 400. Italic is true
                            // only when the chosen index holds 1.
                            boolean italic = 1 == fontAttributes.getInt(fontAttributes.hasValue(6) ? 6 : 2, 0);
                            int ttcIndexAttribute = fontAttributes.hasValue(9) ? 9 : 3;
                            String variationSettings = fontAttributes.getString(fontAttributes.hasValue(7) ? 7 : 4);
                            int ttcIndex = fontAttributes.getInt(ttcIndexAttribute, 0);
                            int fontIndex = fontAttributes.hasValue(5) ? 5 : 0;
                            int fontResourceId = fontAttributes.getResourceId(fontIndex, 0);
                            // The font attribute is read twice: once as a resource id and once as
                            // its string value, which becomes the file name.
                            String fileName = fontAttributes.getString(fontIndex);
                            fontAttributes.recycle();
                            // Advances past anything inside the font element up to its end tag
                            // before the entry is added.
                            while (xmlResourceParser.next() != XmlPullParser.END_TAG) {
                                skipElement(xmlResourceParser);
                            }
                            fontFiles.add(new FontFileEntry(weight, ttcIndex, fontResourceId, fileName, variationSettings, italic));
                        } else {
                            skipElement(xmlResourceParser);
                        }
                    }
                }
                // An empty family, or one whose children are all non-font elements, yields null
                // rather than an empty entry.
                if (!fontFiles.isEmpty()) {
                    return new FontFamilyEntry(fontFiles.toArray(new FontFileEntry[0]));
                }
                return null;
            }
            skipElement(xmlResourceParser);
            return null;
        }
        throw new XmlPullParserException("No start tag found");
    }

    /**
     * Returns a list of certificate sets, each a list of byte arrays decoded from Base64 strings;
     * an id of 0 or an empty array gives an empty list.
     */
    public static List<List<byte[]>> loadCertificateArrays(Resources resources, int certificatesId) {
        if (certificatesId == 0) {
            return Collections.emptyList();
        }
        TypedArray typedArray = resources.obtainTypedArray(certificatesId);
        try {
            if (typedArray.length() == 0) {
                return Collections.emptyList();
            }
            ArrayList<List<byte[]>> result = new ArrayList<>();
            // Reference entries point to separate certificate sets; otherwise the array is a single set.
            if (TypedArrayHelper.getAttributeType(typedArray, 0) == TypedValue.TYPE_REFERENCE) {
                // An array of two references yields two sets; a reference that resolves to 0 is
                // skipped, so fewer sets than entries can come back.
                for (int index = 0; index < typedArray.length(); index++) {
                    int resourceId = typedArray.getResourceId(index, 0);
                    if (resourceId != 0) {
                        List<byte[]> certificates = new ArrayList<>();
                        for (String item : resources.getStringArray(resourceId)) {
                            certificates.add(Base64.decode(item, Base64.DEFAULT));
                        }
                        result.add(certificates);
                    }
                }
            } else {
                // Here the same array is read again as strings and becomes the only set.
                List<byte[]> certificates = new ArrayList<>();
                for (String item : resources.getStringArray(certificatesId)) {
                    certificates.add(Base64.decode(item, Base64.DEFAULT));
                }
                result.add(certificates);
            }
            return result;
        } finally {
            // Runs on every path, including the early return for an empty array.
            typedArray.recycle();
        }
    }

    /**
     * Must be called with the parser on a start tag; it counts nested tags and returns just after
     * the matching end tag. For <a><b/></a> started at a, depth goes 2, 1, 0 and stops once a
     * closes.
     */
    public static void skipElement(XmlResourceParser xmlResourceParser) throws XmlPullParserException, IOException {
        int depth = 1;
        while (depth > 0) {
            int next = xmlResourceParser.next();
            if (next == XmlPullParser.START_TAG) {
                depth++;
            } else if (next == XmlPullParser.END_TAG) {
                depth--;
            }
        }
    }

    public static final class TypedArrayHelper {

        /**
         * Returns the value type of the entry at index, which loadCertificateArrays uses to tell
         * references from plain strings.
         */
        public static int getAttributeType(TypedArray typedArray, int index) {
            return typedArray.getType(index);
        }
    }
}
