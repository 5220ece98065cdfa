/*
 * Collects name/value pairs from the d elements under /xml/dns, each given by its name and value
 * attributes, and passes every pair with both parts present to the ResponseBuilder in document
 * order.
 */
package com.zalvebex.api.parser.components;

import android.support.annotation.NonNull;

import com.zalvebex.api.ResponseBuilder;
import com.zalvebex.api.parser.ResponseParser;
import com.zalvebex.log.FuseLog;
import com.zalvebex.util.StringUtil;

import java.util.HashMap;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DNSParser extends ResponseParser.Component {

    private static final String TAG = "ResponseParser.Component." + DNSParser.class.getSimpleName();
    private XPathExpression xPathExpression;

    public DNSParser(@NonNull XPath XPath) {
        super(XPath);
    }

    @Override
    protected void compileExpressions() throws XPathExpressionException {
        // The path is absolute, so d elements placed anywhere other than directly under /xml/dns
        // are ignored.
        xPathExpression = mXPath.compile("/xml/dns/d");
    }

    /** Parse DNS entries and add them to the list */
    @Override
    public void parse(@NonNull Document XMLDocument, @NonNull ResponseBuilder responseBuilder){
        try {
            // Use XPath to get all of the DNS entries
            NodeList nodes = (NodeList) xPathExpression.evaluate(XMLDocument, XPathConstants.NODESET);

            // When the dns element is absent the node list is empty and nothing is added.
            for(int i=0; i < nodes.getLength(); i++) {
                Node d = nodes.item(i);
                HashMap<String, String> attrs = getAttributes(d);
                String name = attrs.get("name");
                String value = attrs.get("value");

                // An entry with either attribute missing or empty is skipped, for example a d
                // element with a name but no value attribute.
                if(StringUtil.isNullOrEmpty(name) == false && StringUtil.isNullOrEmpty(value) == false) {
                    responseBuilder.addDNSEntry(name, value);
                }
            }
        } catch (XPathExpressionException e) {
            FuseLog.e(TAG, "Could not parse DNSParser", e);
        }
    }
}
