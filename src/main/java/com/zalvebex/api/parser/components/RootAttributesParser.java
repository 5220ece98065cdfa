/*
 * Copies two numeric attributes from the xml root element, the server response time and the
 * auto-fetch ad delay, into the ResponseBuilder. It reads the DOM directly rather than through
 * XPath, so compileExpressions has nothing to prepare.
 */
package com.zalvebex.api.parser.components;

import android.support.annotation.NonNull;

import com.zalvebex.api.ResponseBuilder;
import com.zalvebex.api.parser.ResponseParser;

import java.util.HashMap;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class RootAttributesParser extends ResponseParser.Component {

    private static final String TAG = "ResponseParser.Component." + RootAttributesParser.class.getSimpleName();

    public RootAttributesParser(@NonNull XPath xPath) {
        super(xPath);
    }

    @Override
    protected void compileExpressions() throws XPathExpressionException {

    }

    @Override
    public void parse(@NonNull Document document, @NonNull ResponseBuilder responseBuilder) {
        // getElementsByTagName searches the whole document in order, so item(0) is the first
        // element named xml, which is the root when the root has that name.
        NodeList rootList = document.getElementsByTagName("xml");

        if (rootList.getLength() > 0) {
            HashMap<String, String> attributes = getAttributes(rootList.item(0));

            String responseTime = attributes.get("et_ms");

            if (responseTime != null) {
                // An absent attribute is skipped, but a present non-numeric value makes parseFloat
                // or parseInt throw NumberFormatException, which is not caught here.
                responseBuilder.setServerResponseTime(Float.parseFloat(responseTime));
            }

            String autoFetchAdDelay = attributes.get("ad_bodies_ms");

            if (autoFetchAdDelay != null) {
                responseBuilder.setAutoFetchAdDelay(Integer.parseInt(autoFetchAdDelay));
            }
        }
    }

}
