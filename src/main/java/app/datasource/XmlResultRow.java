/*
 * Holds one matched XML node as a map. Ordinary keys come from the map entries, while two special
 * keys and any missing key that is not a plain identifier are computed. dataSourceIndex gives the
 * 1-based position from rowIndex, and a missing key such as "title/@lang" is evaluated through the
 * native bridge against this row's document and node handles.
 */
package app.datasource;

import com.obsavio.android.ndk.Xml2Bridge;

import java.util.HashMap;
import java.util.regex.Pattern;

import javax.xml.namespace.NamespaceContext;

public class XmlResultRow extends HashMap<String, String> {
    private final int docHandle;
    private final int nodeHandle;
    private final int rowIndex;

    private Pattern namePattern;

    public XmlResultRow(int docHandle, int nodeHandle, int rowIndex) {
        this(docHandle, nodeHandle, rowIndex, null);
        // The pattern is set after delegation because the private constructor leaves it unset; get
        // needs it for any key missing from the map.
        namePattern = Pattern.compile("[a-zA-Z0-9_]+");
    }

    @Override
    public String get(Object key) {
        String keyName = (String)key;

        if ("dataSourceIndex".equalsIgnoreCase(keyName)) {
            // rowIndex is 0-based, so row 0 reports "1".
            return String.valueOf(rowIndex + 1);
        } else if("dataSourceResultCount".equalsIgnoreCase(keyName)) {
            return String.valueOf(super.get("dataSourceResultCount"));
        } else {
            String value = super.get(key);
            if (value == null) {
                // Assume that lookups of things other than essentially C identifiers are absolute
                // queries and requiring using the native library to evaluate them
                if (!namePattern.matcher((CharSequence) key).matches()) {
                    return Xml2Bridge.queryString(docHandle, nodeHandle, keyName);
                }
            }

            return value;
        }
    }

    /**
     * Depends on the map's entries, consistent with map equality.
     */
    @Override
    public int hashCode() {
        return super.hashCode();
    }

    private XmlResultRow(int docHandle, int nodeHandle, int rowIndex, NamespaceContext context) {
        this.docHandle = docHandle;
        this.nodeHandle = nodeHandle;
        this.rowIndex = rowIndex;
    }
}
