/*
 * Turns each message element under the bootstrap messages node into a Message and adds it to the
 * ResponseBuilder. compileExpressions must run first. For every node, its attributes and child
 * element values are merged into one map that Message.createFromValues reads.
 */
package com.zalvebex.api.parser.components;

import android.support.annotation.NonNull;

import com.zalvebex.api.ResponseBuilder;
import com.zalvebex.api.parser.ResponseParser;
import com.zalvebex.data.Message;
import com.zalvebex.log.FuseLog;

import java.util.HashMap;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MessagesParser extends ResponseParser.Component {

    private static final String TAG = "ResponseParser.Component." + MessagesParser.class.getSimpleName();

    private XPathExpression xPathExpression;

    public MessagesParser(@NonNull XPath xPath) {
        super(xPath);
    }

    @Override
    protected void compileExpressions() throws XPathExpressionException {
        xPathExpression = mXPath.compile("/xml/bootstrap/messages/message");
    }

    @Override
    public void parse(@NonNull Document document, @NonNull ResponseBuilder responseBuilder) {
        try {
            NodeList nodeList = (NodeList)xPathExpression.evaluate(document, XPathConstants.NODESET);

            for (int i=0; i < nodeList.getLength(); i++) {
                Node node = nodeList.item(i);
                HashMap<String, String> attributes = getAttributes(node);
                // Child values are applied after attributes, so when both carry the same name the
                // child value wins.
                attributes.putAll(getChildValues(node));

                Message message = Message.createFromValues(attributes);

                // createFromValues can return null, and such messages are skipped without a log
                // entry.
                if (message != null) {
                    responseBuilder.addMessage(message);
                }
            }

        } catch (XPathExpressionException e) {
            FuseLog.e(TAG, "Could not parse MessagesParser", e);
        }
    }

}
