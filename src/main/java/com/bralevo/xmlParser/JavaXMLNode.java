package com.bralevo.xmlParser;

/**
 * One item of a list in the app's XML config, such as one scheme under
 * "mobile.webview.supportedIntents".
 */
public class JavaXMLNode {
    public String m_sValue;

    public JavaXMLNode(String sValue) {
        m_sValue = sValue;
    }
}
