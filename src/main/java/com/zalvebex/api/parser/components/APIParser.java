/*
 * Reads two optional text values from the bootstrap api section of a response, the welcome message
 * and the latest version, and copies each one that is present and non-empty into the
 * ResponseBuilder. The base Component constructor calls compileExpressions, and parse later
 * evaluates the stored expressions against each parsed Document.
 */
package com.zalvebex.api.parser.components;

import android.support.annotation.NonNull;

import com.zalvebex.api.ResponseBuilder;
import com.zalvebex.api.parser.ResponseParser;
import com.zalvebex.log.FuseLog;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;

public class APIParser extends ResponseParser.Component {

    private static final String TAG = "ResponseParser.Component." + APIParser.class.getSimpleName();
    /**
     * These fields have no initializers, so the values assigned while the superclass constructor
     * runs are not reset afterwards.
     */
    private XPathExpression welcomeMessageExpression;
    private XPathExpression latestVersionExpression;

    public APIParser(@NonNull XPath XPath) {
        super(XPath);
    }

    @Override
    protected void compileExpressions() throws XPathExpressionException {
        welcomeMessageExpression    = mXPath.compile("/xml/bootstrap/api/welcome/text()");
        latestVersionExpression     = mXPath.compile("/xml/bootstrap/api/latest/text()");
    }

    /** Parses the API tag in the response header */
    @Override
    public void parse(@NonNull Document XMLDocument, @NonNull ResponseBuilder responseBuilder){
        String value;
        try {
            // /xml/bootstrap/api/welcome
            value = (String) welcomeMessageExpression.evaluate(XMLDocument, XPathConstants.STRING);
            // Evaluating text() as a STRING gives an empty string when the element or its text is
            // absent, so the length check leaves the builder's value unset.
            if(value != null && value.length() > 0) {
                responseBuilder.setWelcomeMessage(value);
            }

            // /xml/bootstrap/api/latest
            value = (String) latestVersionExpression.evaluate(XMLDocument, XPathConstants.STRING);
            if(value != null && value.length() > 0) {
                responseBuilder.setLatestVersion(value);
            }
        } catch (XPathExpressionException e) {
            FuseLog.e(TAG, "Could not parse API", e);
        }
    }
}
