/*
 * Collects key/value pairs from every game_config element under the bootstrap config and hands
 * them to the ResponseBuilder as one map. compileExpressions must run before parse. Each element's
 * children are read through getChildValues, and only entries with a non-empty key are kept. The
 * map is passed on only when it holds at least one entry.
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

/**
 * Parser component which builds a game config map
 */
public class GameConfigParser extends ResponseParser.Component {

    private static final String TAG = "ResponseParser.Component." + GameConfigParser.class.getSimpleName();

    private XPathExpression xPathExpression;

    public GameConfigParser(@NonNull XPath xPath) {
        super(xPath);
    }

    @Override
    protected void compileExpressions() throws XPathExpressionException {
        xPathExpression = mXPath.compile("/xml/bootstrap/config/game_config");
    }

    @Override
    public void parse(@NonNull Document document, @NonNull ResponseBuilder responseBuilder) {
        HashMap<String, String> configMap = new HashMap<>();

        try {
            NodeList results = (NodeList)xPathExpression.evaluate(document, XPathConstants.NODESET);

            for (int i=0; i < results.getLength(); i++) {
                Node node = results.item(i);
                HashMap<String, String> values = getChildValues(node);

                String key = values.get("key");
                String value = values.get("value");

                if (!StringUtil.isNullOrEmpty(key)) {
                    // A repeated key keeps the last value seen in document order, and a missing
                    // value is stored as null.
                    configMap.put(key, value);
                }
            }

        } catch (XPathExpressionException e) {
            FuseLog.e(TAG, "Could not parse GameConfigParser", e);
            // Returning here skips setGameConfig, so pairs gathered before the failure are
            // dropped.
            return;
        }

        if (configMap.size() != 0) {
            responseBuilder.setGameConfig(configMap);
        }
    }
}
