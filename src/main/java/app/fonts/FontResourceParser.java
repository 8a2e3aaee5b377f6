package app.fonts;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.util.Base64;
import android.util.Xml;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

import provider.FontProviderRequest;

import res.FontStyleables;

public final class FontResourceParser {
    private static final int DEFAULT_TIMEOUT_MILLIS = 500;

    public interface ParseResult {
    }

    public static final class FontFamilyEntry implements ParseResult {
        public final FontFileEntry[] fontFiles;

        public FontFamilyEntry(FontFileEntry[] fontFileArr) {
            this.fontFiles = fontFileArr;
        }
    }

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

    public static final class ProviderEntry implements ParseResult {
        public final int fetchStrategy;
        public final FontProviderRequest request;
        public final String systemFontFamily;
        public final int timeoutMs;

        public ProviderEntry(FontProviderRequest request, int i, int i2, String str) {
            this.request = request;
            this.fetchStrategy = i;
            this.timeoutMs = i2;
            this.systemFontFamily = str;
        }
    }

    public static ParseResult parse(XmlResourceParser xmlResourceParser, Resources resources) throws XmlPullParserException, IOException {
        int next;
        do {
            next = xmlResourceParser.next();
            if (next == 2) {
                break;
            }
        } while (next != 1);
        if (next == 2) {
            xmlResourceParser.require(2, null, "font-family");
            if (xmlResourceParser.getName().equals("font-family")) {
                TypedArray obtainAttributes = resources.obtainAttributes(Xml.asAttributeSet(xmlResourceParser), FontStyleables.FONT_FAMILY);
                String string = obtainAttributes.getString(0);
                String string2 = obtainAttributes.getString(4);
                String string3 = obtainAttributes.getString(5);
                int resourceId = obtainAttributes.getResourceId(1, 0);
                int integer = obtainAttributes.getInteger(2, 1);
                int integer2 = obtainAttributes.getInteger(3, DEFAULT_TIMEOUT_MILLIS);
                String string4 = obtainAttributes.getString(6);
                obtainAttributes.recycle();
                if (string != null && string2 != null && string3 != null) {
                    while (xmlResourceParser.next() != 3) {
                        skipElement(xmlResourceParser);
                    }
                    return new ProviderEntry(new FontProviderRequest(string, string2, string3, loadCertificateArrays(resources, resourceId)), integer, integer2, string4);
                }
                ArrayList arrayList = new ArrayList();
                while (xmlResourceParser.next() != 3) {
                    if (xmlResourceParser.getEventType() == 2) {
                        if (xmlResourceParser.getName().equals("font")) {
                            TypedArray obtainAttributes2 = resources.obtainAttributes(Xml.asAttributeSet(xmlResourceParser), FontStyleables.FONT_FAMILY_FONT);
                            // Each attribute has a newer index that wins over its older fallback index.
                            int i4 = obtainAttributes2.getInt(obtainAttributes2.hasValue(8) ? 8 : 1, 400);
                            boolean italic = 1 == obtainAttributes2.getInt(obtainAttributes2.hasValue(6) ? 6 : 2, 0);
                            int i6 = obtainAttributes2.hasValue(9) ? 9 : 3;
                            String string5 = obtainAttributes2.getString(obtainAttributes2.hasValue(7) ? 7 : 4);
                            int ttcIndex = obtainAttributes2.getInt(i6, 0);
                            int fontIndex = obtainAttributes2.hasValue(5) ? 5 : 0;
                            int resourceId2 = obtainAttributes2.getResourceId(fontIndex, 0);
                            String string6 = obtainAttributes2.getString(fontIndex);
                            obtainAttributes2.recycle();
                            while (xmlResourceParser.next() != 3) {
                                skipElement(xmlResourceParser);
                            }
                            arrayList.add(new FontFileEntry(i4, ttcIndex, resourceId2, string6, string5, italic));
                        } else {
                            skipElement(xmlResourceParser);
                        }
                    }
                }
                if (!arrayList.isEmpty()) {
                    return new FontFamilyEntry((FontFileEntry[]) arrayList.toArray(new FontFileEntry[0]));
                }
                return null;
            }
            skipElement(xmlResourceParser);
            return null;
        }
        throw new XmlPullParserException("No start tag found");
    }

    public static List<List<byte[]>> loadCertificateArrays(Resources resources, int i) {
        if (i == 0) {
            return Collections.emptyList();
        }
        TypedArray obtainTypedArray = resources.obtainTypedArray(i);
        try {
            if (obtainTypedArray.length() == 0) {
                return Collections.emptyList();
            }
            ArrayList<List<byte[]>> arrayList = new ArrayList<>();
            // Reference entries point to separate certificate sets; otherwise the array is a single set.
            if (TypedArrayHelper.getAttributeType(obtainTypedArray, 0) == 1) {
                for (int i2 = 0; i2 < obtainTypedArray.length(); i2++) {
                    int resourceId = obtainTypedArray.getResourceId(i2, 0);
                    if (resourceId != 0) {
                        List<byte[]> arrayList2 = new ArrayList<>();
                        for (String str : resources.getStringArray(resourceId)) {
                            arrayList2.add(Base64.decode(str, 0));
                        }
                        arrayList.add(arrayList2);
                    }
                }
            } else {
                List<byte[]> arrayList3 = new ArrayList<>();
                for (String str2 : resources.getStringArray(i)) {
                    arrayList3.add(Base64.decode(str2, 0));
                }
                arrayList.add(arrayList3);
            }
            return arrayList;
        } finally {
            obtainTypedArray.recycle();
        }
    }

    public static void skipElement(XmlResourceParser xmlResourceParser) throws XmlPullParserException, IOException {
        int i = 1;
        while (i > 0) {
            int next = xmlResourceParser.next();
            if (next == 2) {
                i++;
            } else if (next == 3) {
                i--;
            }
        }
    }

    public static final class TypedArrayHelper {

        public static int getAttributeType(TypedArray typedArray, int i) {
            return typedArray.getType(i);
        }
    }
}
