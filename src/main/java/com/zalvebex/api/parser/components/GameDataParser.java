/*
 * Gathers key/value pairs from the children of the game_data element under the xml root and passes
 * them to the ResponseBuilder. compileExpressions must run first. Unlike the game config parser,
 * this one walks the direct children of a single element and reads each child's key and value with
 * getChildValues.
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

public class GameDataParser extends ResponseParser.Component {

    private static final String TAG = "ResponseParser.Component." + GameDataParser.class.getSimpleName();

    private XPathExpression xPathExpression;

    public GameDataParser(@NonNull XPath xPath) {
        super(xPath);
    }


    @Override
    protected void compileExpressions() throws XPathExpressionException {
        xPathExpression = mXPath.compile("/xml/game_data");
    }

    @Override
    public void parse(@NonNull Document document, @NonNull ResponseBuilder responseBuilder) {
        HashMap<String, String> gameData = new HashMap<>();

        try {
            // NODE evaluation yields only the first matching game_data element, or null when there
            // is none.
            Node results = (Node)xPathExpression.evaluate(document, XPathConstants.NODE);

            if (results != null) {
                NodeList children = results.getChildNodes();

                for (int i=0; i < children.getLength(); i++) {
                    Node node = children.item(i);

                    if (node.getNodeType() == Node.ELEMENT_NODE) {      // Ignore text nodes
                        HashMap<String, String> values = getChildValues(node);

                        String key = values.get("key");
                        String value = values.get("value");

                        if (!StringUtil.isNullOrEmpty(key)) {
                            // Empty or missing keys are skipped, and a repeated key keeps its last
                            // value.
                            gameData.put(key, value);
                        }
                    }
                }

                // This runs whenever game_data exists, even if no pair survived, so an empty
                // element yields an empty map; with no element, setGameData is never called.
                responseBuilder.setGameData(gameData);
            }
        } catch (XPathExpressionException e) {
            FuseLog.e(TAG, "Could not parse GameConfigParser", e);
        }
    }
}
