/*
 * Extracts the session id text under the bootstrap node and stores it in the ResponseBuilder when
 * it is non-empty. compileExpressions must run before parse.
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

public class SessionIDParser extends ResponseParser.Component {

    private static final String TAG = "ResponseParser.Component." + SessionIDParser.class.getSimpleName();

    private XPathExpression xPathExpression;

    public SessionIDParser(@NonNull XPath xPath) {
        super(xPath);
    }

    @Override
    protected void compileExpressions() throws XPathExpressionException {
        xPathExpression = mXPath.compile("/xml/bootstrap/session_id/text()");
    }


    @Override
    public void parse(@NonNull Document document, @NonNull ResponseBuilder responseBuilder) {
        try {
            // STRING evaluation of a path that matches nothing gives an empty string, so the
            // length check below is what skips a missing session_id.
            String sessionID = (String)xPathExpression.evaluate(document, XPathConstants.STRING);

            if (sessionID != null && sessionID.length() > 0) {
                responseBuilder.setSessionID(sessionID);
            }
        } catch (XPathExpressionException e) {
            FuseLog.e(TAG, "Could not parse Session ID", e);
        }
    }
}
