package com.bralevo.xmlParser;

import android.content.Context;

import com.bralevo.PokerLog;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads the app's XML config, assets/config.xml. A key is the dotted path of element names below
 * the root, so "mobile.adjust.on" is the text of <mobile><adjust><on>. A missing key reads as
 * false, "", 0 or an empty list.
 */
public class JavaXMLParser {
    private static final String TAG = "JavaXMLParser";
    private static final String CONFIG_FILE = "config.xml";
    private static JavaXMLParser instance;

    private Element m_root = null;

    public static synchronized JavaXMLParser getInstance() {
        if (instance == null) {
            instance = new JavaXMLParser();
        }
        return instance;
    }

    private JavaXMLParser() {
    }

    /**
     * Loads the config shipped in the app's assets. A missing or unreadable file is logged and
     * leaves the parser uninitialised.
     */
    public void init(Context context) {
        try (InputStream in = context.getAssets().open(CONFIG_FILE)) {
            parse(in);
            PokerLog.i(TAG, "config loaded: " + CONFIG_FILE);
        } catch (Exception e) {
            PokerLog.e(TAG, "config not loaded: " + e.getMessage());
        }
    }

    /**
     * Replaces the current config with the XML read from the stream.
     */
    public synchronized void parse(InputStream in) throws Exception {
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        m_root = document.getDocumentElement();
    }

    public synchronized boolean GetXMLInitialized() {
        return m_root != null;
    }

    public boolean GetXMLValueAsBool(String sKey) {
        return Boolean.parseBoolean(GetXMLValueAsString(sKey));
    }

    public String GetXMLValueAsString(String sKey) {
        Element element = find(sKey);
        return element == null ? "" : element.getTextContent().trim();
    }

    public int GetXMLValueAsInt(String sKey) {
        try {
            return Integer.parseInt(GetXMLValueAsString(sKey));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * The child elements of the key, each as a node holding its text.
     */
    public ArrayList<JavaXMLNode> GetXMLValueAsList(String sKey) {
        ArrayList<JavaXMLNode> list = new ArrayList<JavaXMLNode>();
        Element element = find(sKey);
        if (element != null) {
            for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
                if (child.getNodeType() == Node.ELEMENT_NODE) {
                    list.add(new JavaXMLNode(child.getTextContent().trim()));
                }
            }
        }
        return list;
    }

    private synchronized Element find(String sKey) {
        Element element = m_root;
        for (String name : sKey.split("\\.")) {
            if (element == null) {
                return null;
            }
            element = child(element, name);
        }
        return element;
    }

    private static Element child(Element parent, String name) {
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals(name)) {
                return (Element) child;
            }
        }
        return null;
    }
}
