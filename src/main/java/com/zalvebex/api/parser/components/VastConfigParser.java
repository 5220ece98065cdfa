/*
 * Reads the vastVideoExpiry attribute of the bootstrap vastconfig element as a number of days and
 * passes positive whole values to the ResponseBuilder. compileExpressions must run before parse.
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

public class VastConfigParser extends ResponseParser.Component {

    private static final String TAG = "ResponseParser.Component." + VastConfigParser.class.getSimpleName();

    private XPathExpression xPathExpression;

    public VastConfigParser(@NonNull XPath xPath) {
        super(xPath);
    }

    @Override
    protected void compileExpressions() throws XPathExpressionException {
        xPathExpression = mXPath.compile("/xml/bootstrap/vastconfig/@vastVideoExpiry");
    }

    @Override
    public void parse(@NonNull Document document, @NonNull ResponseBuilder responseBuilder) {
        try {
            // NUMBER evaluation returns a Double; a missing or non-numeric attribute gives NaN,
            // whose intValue is 0 and so fails the positive check.
            Number vastExpiryDays = (Number)xPathExpression.evaluate(document, XPathConstants.NUMBER);

            if (vastExpiryDays != null && vastExpiryDays.intValue() > 0) {
                // intValue truncates, so an attribute of 2.9 sets 2 days and 0.5 sets nothing.
                responseBuilder.setVastExpiryDays(vastExpiryDays.intValue());
            }
        } catch (XPathExpressionException e) {
            FuseLog.e(TAG, "Could not parse VastConfigParser", e);
        }
    }
}
