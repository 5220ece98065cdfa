/*
 * Reads the server's UTC time as text from the bootstrap node and passes it to the ResponseBuilder
 * as a long. compileExpressions must run before parse.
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

public class UTCTimeParser extends ResponseParser.Component {

    private static final String TAG = "ResponseParser.Component." + UTCTimeParser.class.getSimpleName();

    private XPathExpression xPathExpression;

    public UTCTimeParser(@NonNull XPath xPath) {
        super(xPath);
    }

    @Override
    protected void compileExpressions() throws XPathExpressionException {
        xPathExpression = mXPath.compile("/xml/bootstrap/utc_time/text()");
    }

    @Override
    public void parse(@NonNull Document document, @NonNull ResponseBuilder responseBuilder) {
        try {
            // A missing node evaluates to an empty string, which the length check skips.
            String utcTime = (String)xPathExpression.evaluate(document, XPathConstants.STRING);

            if (utcTime != null && utcTime.length() > 0) {
                try {
                    // Text that isn't a whole number, such as "12.5" or "abc", throws and is
                    // dropped, leaving the server time unset; a leading or trailing space also
                    // makes Long.parseLong fail.
                    responseBuilder.setServerTime(Long.parseLong(utcTime));
                } catch (NumberFormatException e) {
                    // Don't do anything
                }
            }
        } catch (XPathExpressionException e) {
            FuseLog.e(TAG, "Could not parse UTCTimeParser", e);
        }
    }
}
