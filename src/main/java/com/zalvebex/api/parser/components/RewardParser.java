/*
 * Turns each rewarded zone element into a Reward and adds it to the ResponseBuilder.
 * compileExpressions must run first. The values map is seeded from getChildValues with the
 * pre-roll and post-roll script names. The zone's attributes are then laid over it before
 * Reward.createFromValues reads it.
 */
package com.zalvebex.api.parser.components;

import android.support.annotation.NonNull;

import com.zalvebex.api.ResponseBuilder;
import com.zalvebex.api.parser.ResponseParser;
import com.zalvebex.data.Reward;
import com.zalvebex.log.FuseLog;

import java.util.HashMap;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RewardParser extends ResponseParser.Component {

    private static final String TAG = "ResponseParser.Component." + RewardParser.class.getSimpleName();

    private XPathExpression xPathExpression;

    public RewardParser(@NonNull XPath xPath) {
        super(xPath);
    }

    @Override
    protected void compileExpressions() throws XPathExpressionException {
        xPathExpression = mXPath.compile("/xml/rewarded/zones/zone");
    }

    @Override
    public void parse(@NonNull Document document, @NonNull ResponseBuilder responseBuilder) {
        try {
            NodeList nodeList = (NodeList)xPathExpression.evaluate(document, XPathConstants.NODESET);

            for (int i=0; i < nodeList.getLength(); i++) {
                Node node = nodeList.item(i);
                HashMap<String, String> attributes = getChildValues(node, "pre_roll_script", "post_roll_script");
                // Attributes are applied last, so an attribute overrides a child value with the
                // same name; this is the reverse of the message parser's order.
                attributes.putAll(getAttributes(node));

                Reward reward = Reward.createFromValues(attributes);

                // A null result from createFromValues is skipped without a log entry.
                if (reward != null) {
                    responseBuilder.addReward(reward);
                }
            }

        } catch (XPathExpressionException e) {
            FuseLog.e(TAG, "Could not parse GameConfigParser", e);
        }
    }
}
