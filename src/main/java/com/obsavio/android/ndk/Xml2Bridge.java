/*
 * Wraps natively implemented XML functions behind static methods that pass int handles for
 * documents, XPath contexts, result sets and nodes. A caller obtains a document handle from
 * parseString and an XPath context handle from getXPathContext, can register namespaces taken from
 * the raw XML text, and then either turns every match of an XPath into a result row (queryNodes)
 * or reads a single string (queryString). computeHash walks a node's attributes and child nodes to
 * produce a depth-weighted int fingerprint.
 */
package com.obsavio.android.ndk;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.datasource.XmlNamespaceParser;
import app.datasource.XmlResultRow;

import app.util2.Logger;

@SuppressWarnings("unused")
public class Xml2Bridge {

    static {
        // Runs once, when the class is initialized, so the native library is loaded before any
        // native method here is called.
        System.loadLibrary("xml2");
    }

    private static native String dumpNodeXml(int xmlHandle);
    private static native int getAttributeCount(int xmlHandle);
    private static native String getAttributeName(int xmlHandle, int index);
    private static native String getAttributeValue(int xmlHandle, int index);
    private static native int getChildNode(int xmlHandle, int index);
    public static native int getChildNodeCount(int nodeHandle);
    private static native String getNodeName(int xmlHandle);
    public static native int getNodeFromSet(int xsetHandle, int index);
    private static native String getNodeText(int xmlHandle);
    public static native int getSize(int xsetHandle);
    private static native boolean isElementNode(int xmlHandle);
    private static native int registerNamespace(int contextHandle, String prefix, String href);
    private static native int setXPathContextNode(int contextHandle, int xnodeHandle);

    public static native void cleanUp(int xmlHandle);
    public static native void init();
    public static native int getXPathContext(int xdocHandle);
    public static native int parseString(String xml);
    public static native int runQuery(int contextHandle, String xPath);

    /**
     * Returns true when no child is an element, so nodes that hold only text, or nothing at all,
     * qualify; queryString uses this to choose between text and an XML dump.
     */
    private static boolean hasNoElementChildren(int n) {

        int count = getChildNodeCount(n);

        for (int i = 0; i < count; i++) {
            int node = getChildNode(n, i);
            if (isElementNode(node)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Concatenates the text of every non-element child in document order and skips nested
     * elements; a node without such children yields "", so the result is never null.
     */
    private static String getTextContent(int n) {

        int count = getChildNodeCount(n);

        String text = "";

        for (int i = 0; i < count; i++) {
            int child = getChildNode(n, i);
            if (!isElementNode(child)) {
                text += getNodeText(child);
            }
        }

        return text;
    }

    /*
        Creates a hash of the node's attributes and children. Each part is
        weighted by its depth, counted from the node being hashed.
    */
    public static int computeHash(int contextHandle) {

        return Xml2Bridge.computeHashDepth(contextHandle, 1);
    }

    /**
     * Each attribute's "@"-prefixed name hash and value hash are multiplied by depth; a text child
     * adds its hash times depth, and an element child adds its own hash, computed one level
     * deeper, times depth. For example, at depth 1 a child element whose only text hashes to h
     * adds h*2*1. Int overflow wraps silently.
     */
    private static int computeHashDepth(int n, int depth) {

        int hash = 0;

        int nAttr = getAttributeCount(n);
        for (int i = 0; i < nAttr; i++) {

            int attrDepth = depth;

            int key = ("@" + getAttributeName(n, i)).hashCode();
            int val = getAttributeValue(n, i).hashCode();
            hash += (key * attrDepth) + (val * attrDepth);
        }

        int nChildren = getChildNodeCount(n);
        for (int i = 0; i < nChildren; i++) {

            int child = getChildNode(n, i);

            if (isElementNode(child)) {
                hash += computeHashDepth(child, depth + 1) * depth;
            }
            else {
                String text = getNodeText(child);
                hash += text.hashCode() * depth;
            }
        }

        return hash;
    }

    /**
     * Each matched node becomes one XmlResultRow: element children are stored under their name
     * with their text content, a text child is stored under "text" and also under the XPath
     * string, and attributes are stored under "@" plus the name.
     */
    public static List<XmlResultRow> queryNodes(int contextHandle, String xPath) {
        List<XmlResultRow> maps = new ArrayList<>();

        int xset = Xml2Bridge.runQuery(contextHandle, xPath);
        // size is read once for the count metadata, while the loop condition calls getSize again
        // on every pass.
        int size = Xml2Bridge.getSize(xset);

        for (int nodeIndex = 0; nodeIndex < Xml2Bridge.getSize(xset); nodeIndex++) {

            int node = Xml2Bridge.getNodeFromSet(xset, nodeIndex);
            int numChildren = Xml2Bridge.getChildNodeCount(node);

            XmlResultRow nodeAsMap = new XmlResultRow(contextHandle, node, nodeIndex);

            for (int childIndex = 0; childIndex < numChildren; childIndex++) {

                int child = Xml2Bridge.getChildNode(node, childIndex);
                if (Xml2Bridge.isElementNode(child)) {

                    String key = Xml2Bridge.getNodeName(child);
                    String value = getTextContent(child);
                    if (value != null) {
                        nodeAsMap.put(key, value);
                    }
                }
                else {

                    // This is a text node! Use it directly as the text.
                    String text = Xml2Bridge.getNodeText(child);
                    if (text != null) {
                        nodeAsMap.put("text", text);
                        nodeAsMap.put(xPath, text);
                    }
                }
            }

            int numAttrs = Xml2Bridge.getAttributeCount(node);
            for (int attrIndex = 0; attrIndex < numAttrs; attrIndex++) {

                String key = "@" + Xml2Bridge.getAttributeName(node, attrIndex);
                String value = Xml2Bridge.getAttributeValue(node, attrIndex);
                nodeAsMap.put(key,value);
            }

            // Now add our result set meta data to the map:
            nodeAsMap.put("dataSourceIndex", String.valueOf(nodeIndex + 1));
            // dataSourceIndex is 1-based, so with three matches the rows get "1", "2" and "3", and
            // each row gets "3" as dataSourceResultCount.
            nodeAsMap.put("dataSourceResultCount", String.valueOf(size));

            maps.add(nodeAsMap);
        }

        return maps;
    }

    public static String queryString(int contextHandle, int xdoc, String doXpath) {

        // The context node is moved to xdoc before the query runs, so a relative XPath is
        // evaluated from that node.
        Xml2Bridge.setXPathContextNode(contextHandle, xdoc);
        int xNodes = Xml2Bridge.runQuery(contextHandle, doXpath);

        // A result handle of zero is treated as a failed query and yields the empty string.
        if (xNodes == 0) {
            return "";
        }

        String value = "";
        if (Xml2Bridge.getSize(xNodes) > 0) {

            // Only the first matched node is used: its text content when it has no element
            // children, otherwise its XML dump.
            int n = Xml2Bridge.getNodeFromSet(xNodes, 0);
            if (Xml2Bridge.hasNoElementChildren(n)) {
                value = Xml2Bridge.getTextContent(n);
            }
            else {
                value = Xml2Bridge.dumpNodeXml(n);
            }
        }

        return value;
    }

    /**
     * Takes prefix-to-href pairs parsed from the raw XML text and registers each one with the
     * context; a zero return is logged and skipped, so one failure does not stop the remaining
     * registrations.
     */
    public static void registerNamespaces(int contextHandle, String xml) {

        XmlNamespaceParser parser = new XmlNamespaceParser(xml);

        Map<String, String> namespaces = parser.getNamespaces();
        for (String prefix : namespaces.keySet()) {

            String href = namespaces.get(prefix);

            int result = Xml2Bridge.registerNamespace(contextHandle, prefix, href);
            if (result == 0) {
                Logger.warn("Xml2Bridge", "Error registering a namespace: " + prefix + ":  " + href);
            }
        }
    }
}
