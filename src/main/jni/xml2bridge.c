/*
 * The native half of com.obsavio.android.ndk.Xml2Bridge (library "xml2"): parses XML with libxml2
 * and runs XPath queries on it. Java holds documents, XPath contexts, result sets and nodes as int
 * handles (positive; 0 is "none"), which index a table here. A document's handles go with it in
 * cleanUp. Strings cross as standard UTF-8 bytes.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#include <libxml/parser.h>
#include <libxml/tree.h>
#include <libxml/xpath.h>
#include <libxml/xpathInternals.h>

enum kind { FREE, DOC, CONTEXT, SET, NODE };

struct entry {
    enum kind kind;
    void *ptr;
    int doc;        /* the document handle the entry belongs to */
    int context;    /* a document's XPath context: one, so that namespaces registered on it stay */
    int next_free;
};

static struct entry *table;
static int table_size;
static int capacity;
static int first_free;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static int put(enum kind kind, void *ptr, int doc) {
    int h;
    if (first_free > 0) {
        h = first_free;
        first_free = table[h].next_free;
    } else {
        if (table_size == 0)
            table_size = 1; /* slot 0 stays unused */
        if (table_size >= capacity) {
            struct entry *grown = realloc(table, sizeof(struct entry) * (capacity + 256) * 2);
            if (grown == NULL)
                return 0;
            table = grown;
            capacity = (capacity + 256) * 2;
        }
        h = table_size++;
    }
    table[h].kind = kind;
    table[h].ptr = ptr;
    table[h].doc = doc == 0 ? h : doc;
    table[h].context = 0;
    table[h].next_free = 0;
    return h;
}

static void *get(int h, enum kind kind) {
    if (h <= 0 || h >= table_size || table[h].kind != kind)
        return NULL;
    return table[h].ptr;
}

static void drop(int h) {
    table[h].kind = FREE;
    table[h].ptr = NULL;
    table[h].next_free = first_free;
    first_free = h;
}

/* A node keeps its handle in its _private field, so a node has one handle. */
static int node_handle(xmlNodePtr node, int doc) {
    if (node == NULL || node->type == XML_NAMESPACE_DECL)
        return 0;
    if (node->_private != NULL)
        return (int) (intptr_t) node->_private;
    int h = put(NODE, node, doc);
    node->_private = (void *) (intptr_t) h;
    return h;
}

static int doc_of(int h) {
    return (h > 0 && h < table_size) ? table[h].doc : 0;
}

static jstring to_java(JNIEnv *env, const char *text) {
    if (text == NULL)
        text = "";
    jsize len = (jsize) strlen(text);
    jbyteArray bytes = (*env)->NewByteArray(env, len);
    (*env)->SetByteArrayRegion(env, bytes, 0, len, (const jbyte *) text);
    jclass string = (*env)->FindClass(env, "java/lang/String");
    jmethodID init = (*env)->GetMethodID(env, string, "<init>", "([BLjava/lang/String;)V");
    jstring result = (*env)->NewObject(env, string, init, bytes, (*env)->NewStringUTF(env, "UTF-8"));
    return result;
}

/* The text as a NUL-terminated UTF-8 copy; the caller frees it. */
static char *from_java(JNIEnv *env, jstring text, int *length) {
    if (text == NULL)
        return NULL;
    jclass string = (*env)->FindClass(env, "java/lang/String");
    jmethodID getBytes = (*env)->GetMethodID(env, string, "getBytes", "(Ljava/lang/String;)[B");
    jbyteArray bytes = (*env)->CallObjectMethod(env, text, getBytes, (*env)->NewStringUTF(env, "UTF-8"));
    if (bytes == NULL)
        return NULL;
    jsize len = (*env)->GetArrayLength(env, bytes);
    char *copy = malloc(len + 1);
    (*env)->GetByteArrayRegion(env, bytes, 0, len, (jbyte *) copy);
    copy[len] = 0;
    if (length != NULL)
        *length = len;
    return copy;
}

static xmlAttrPtr attribute(xmlNodePtr node, int index) {
    if (node == NULL || node->type != XML_ELEMENT_NODE)
        return NULL;
    xmlAttrPtr attr = node->properties;
    for (int i = 0; attr != NULL && i < index; i++)
        attr = attr->next;
    return attr;
}

static xmlChar *qualified_name(const xmlChar *name, xmlNsPtr ns) {
    if (ns != NULL && ns->prefix != NULL)
        return xmlBuildQName(name, ns->prefix, NULL, 0);
    return xmlStrdup(name);
}

static jstring take(JNIEnv *env, xmlChar *text) {
    jstring result = to_java(env, (const char *) text);
    xmlFree(text);
    return result;
}

#define BRIDGE(ret, name) JNIEXPORT ret JNICALL Java_com_obsavio_android_ndk_Xml2Bridge_##name

BRIDGE(void, init)(JNIEnv *env, jclass cls) {
    xmlInitParser();
}

BRIDGE(jint, parseString)(JNIEnv *env, jclass cls, jstring xml) {
    int length = 0;
    char *text = from_java(env, xml, &length);
    if (text == NULL)
        return 0;
    pthread_mutex_lock(&lock);
    xmlDocPtr doc = xmlReadMemory(text, length, NULL, "UTF-8", XML_PARSE_NOBLANKS | XML_PARSE_NONET
            | XML_PARSE_NOERROR | XML_PARSE_NOWARNING);
    int h = doc == NULL ? 0 : put(DOC, doc, 0);
    if (doc != NULL && h == 0)
        xmlFreeDoc(doc);
    pthread_mutex_unlock(&lock);
    free(text);
    return h;
}

BRIDGE(jint, getXPathContext)(JNIEnv *env, jclass cls, jint xdoc) {
    pthread_mutex_lock(&lock);
    int h = 0;
    xmlDocPtr doc = get(xdoc, DOC);
    if (doc != NULL) {
        h = table[xdoc].context;
        if (h == 0) {
            xmlXPathContextPtr context = xmlXPathNewContext(doc);
            if (context != NULL) {
                /* Relative paths start at the document. */
                context->node = (xmlNodePtr) doc;
                h = put(CONTEXT, context, xdoc);
                table[xdoc].context = h;
            }
        }
    }
    pthread_mutex_unlock(&lock);
    return h;
}

BRIDGE(void, cleanUp)(JNIEnv *env, jclass cls, jint xdoc) {
    pthread_mutex_lock(&lock);
    xmlDocPtr doc = get(xdoc, DOC);
    if (doc != NULL) {
        for (int h = 1; h < table_size; h++) {
            if (table[h].kind == FREE || table[h].doc != xdoc || h == xdoc)
                continue;
            if (table[h].kind == CONTEXT)
                xmlXPathFreeContext(table[h].ptr);
            else if (table[h].kind == SET)
                xmlXPathFreeObject(table[h].ptr);
            drop(h);
        }
        xmlFreeDoc(doc);
        drop(xdoc);
    }
    pthread_mutex_unlock(&lock);
}

BRIDGE(jint, registerNamespace)(JNIEnv *env, jclass cls, jint contextHandle, jstring prefix, jstring href) {
    char *p = from_java(env, prefix, NULL), *u = from_java(env, href, NULL);
    pthread_mutex_lock(&lock);
    xmlXPathContextPtr context = get(contextHandle, CONTEXT);
    /* 1 when registered, 0 when not. */
    int ok = context != NULL && p != NULL && u != NULL
            && xmlXPathRegisterNs(context, (xmlChar *) p, (xmlChar *) u) == 0;
    pthread_mutex_unlock(&lock);
    free(p);
    free(u);
    return ok;
}

BRIDGE(jint, setXPathContextNode)(JNIEnv *env, jclass cls, jint contextHandle, jint xnode) {
    pthread_mutex_lock(&lock);
    xmlXPathContextPtr context = get(contextHandle, CONTEXT);
    xmlNodePtr node = get(xnode, NODE);
    if (context != NULL && node != NULL)
        context->node = node;
    pthread_mutex_unlock(&lock);
    return context != NULL && node != NULL;
}

BRIDGE(jint, runQuery)(JNIEnv *env, jclass cls, jint contextHandle, jstring xPath) {
    char *path = from_java(env, xPath, NULL);
    pthread_mutex_lock(&lock);
    int h = 0;
    xmlXPathContextPtr context = get(contextHandle, CONTEXT);
    if (context != NULL && path != NULL) {
        xmlXPathObjectPtr result = xmlXPathEvalExpression((xmlChar *) path, context);
        if (result != NULL) {
            h = put(SET, result, doc_of(contextHandle));
            if (h == 0)
                xmlXPathFreeObject(result);
        }
    }
    pthread_mutex_unlock(&lock);
    free(path);
    return h;
}

BRIDGE(jint, getSize)(JNIEnv *env, jclass cls, jint xset) {
    pthread_mutex_lock(&lock);
    xmlXPathObjectPtr result = get(xset, SET);
    int size = result != NULL && result->type == XPATH_NODESET && result->nodesetval != NULL
            ? result->nodesetval->nodeNr : 0;
    pthread_mutex_unlock(&lock);
    return size;
}

BRIDGE(jint, getNodeFromSet)(JNIEnv *env, jclass cls, jint xset, jint index) {
    pthread_mutex_lock(&lock);
    int h = 0;
    xmlXPathObjectPtr result = get(xset, SET);
    if (result != NULL && result->type == XPATH_NODESET && result->nodesetval != NULL
            && index >= 0 && index < result->nodesetval->nodeNr)
        h = node_handle(result->nodesetval->nodeTab[index], doc_of(xset));
    pthread_mutex_unlock(&lock);
    return h;
}

BRIDGE(jint, getChildNodeCount)(JNIEnv *env, jclass cls, jint xnode) {
    pthread_mutex_lock(&lock);
    int count = 0;
    xmlNodePtr node = get(xnode, NODE);
    if (node != NULL)
        for (xmlNodePtr child = node->children; child != NULL; child = child->next)
            count++;
    pthread_mutex_unlock(&lock);
    return count;
}

BRIDGE(jint, getChildNode)(JNIEnv *env, jclass cls, jint xnode, jint index) {
    pthread_mutex_lock(&lock);
    int h = 0;
    xmlNodePtr node = get(xnode, NODE);
    if (node != NULL) {
        xmlNodePtr child = node->children;
        for (int i = 0; child != NULL && i < index; i++)
            child = child->next;
        h = node_handle(child, doc_of(xnode));
    }
    pthread_mutex_unlock(&lock);
    return h;
}

BRIDGE(jboolean, isElementNode)(JNIEnv *env, jclass cls, jint xnode) {
    pthread_mutex_lock(&lock);
    xmlNodePtr node = get(xnode, NODE);
    jboolean element = node != NULL && node->type == XML_ELEMENT_NODE;
    pthread_mutex_unlock(&lock);
    return element;
}

BRIDGE(jstring, getNodeName)(JNIEnv *env, jclass cls, jint xnode) {
    pthread_mutex_lock(&lock);
    xmlNodePtr node = get(xnode, NODE);
    xmlChar *name = node == NULL || node->name == NULL ? NULL
            : qualified_name(node->name, node->type == XML_ELEMENT_NODE ? node->ns : NULL);
    pthread_mutex_unlock(&lock);
    return take(env, name);
}

BRIDGE(jstring, getNodeText)(JNIEnv *env, jclass cls, jint xnode) {
    pthread_mutex_lock(&lock);
    xmlNodePtr node = get(xnode, NODE);
    xmlChar *text = node == NULL ? NULL : xmlNodeGetContent(node);
    pthread_mutex_unlock(&lock);
    return take(env, text);
}

BRIDGE(jint, getAttributeCount)(JNIEnv *env, jclass cls, jint xnode) {
    pthread_mutex_lock(&lock);
    int count = 0;
    for (xmlAttrPtr attr = attribute(get(xnode, NODE), 0); attr != NULL; attr = attr->next)
        count++;
    pthread_mutex_unlock(&lock);
    return count;
}

BRIDGE(jstring, getAttributeName)(JNIEnv *env, jclass cls, jint xnode, jint index) {
    pthread_mutex_lock(&lock);
    xmlAttrPtr attr = attribute(get(xnode, NODE), index);
    xmlChar *name = attr == NULL ? NULL : qualified_name(attr->name, attr->ns);
    pthread_mutex_unlock(&lock);
    return take(env, name);
}

BRIDGE(jstring, getAttributeValue)(JNIEnv *env, jclass cls, jint xnode, jint index) {
    pthread_mutex_lock(&lock);
    xmlAttrPtr attr = attribute(get(xnode, NODE), index);
    xmlChar *value = attr == NULL ? NULL : xmlNodeGetContent((xmlNodePtr) attr);
    pthread_mutex_unlock(&lock);
    return take(env, value);
}

BRIDGE(jstring, dumpNodeXml)(JNIEnv *env, jclass cls, jint xnode) {
    pthread_mutex_lock(&lock);
    xmlChar *xml = NULL;
    xmlNodePtr node = get(xnode, NODE);
    if (node != NULL) {
        xmlBufferPtr buffer = xmlBufferCreate();
        if (xmlNodeDump(buffer, node->doc, node, 0, 0) >= 0)
            xml = xmlStrdup(xmlBufferContent(buffer));
        xmlBufferFree(buffer);
    }
    pthread_mutex_unlock(&lock);
    return take(env, xml);
}
