/*
 * Turns each zone element of the xml root's zone_config node into an AdZone and adds it to the
 * ResponseBuilder. compileExpressions must run before parse. Each zone's attributes are read into
 * a map, checked for four required names and then handed whole to AdZone.createFromValues.
 */
package com.zalvebex.api.parser.components;

import android.support.annotation.NonNull;

import com.zalvebex.api.ResponseBuilder;
import com.zalvebex.api.parser.ResponseParser;
import com.zalvebex.data.AdZone;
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

public class ZoneConfigParser extends ResponseParser.Component {

    private static final String TAG = "ResponseParser.Component." + ZoneConfigParser.class.getSimpleName();

    private XPathExpression xPathExpression;

    public ZoneConfigParser(@NonNull XPath xPath) {
        super(xPath);
    }

    @Override
    protected void compileExpressions() throws XPathExpressionException {
        xPathExpression = mXPath.compile("/xml/zone_config/zone");
    }

    @Override
    public void parse(@NonNull Document document, @NonNull ResponseBuilder responseBuilder) {

        try {
            NodeList results = (NodeList)xPathExpression.evaluate(document, XPathConstants.NODESET);

            for (int i=0; i < results.getLength(); i++) {
                Node node = results.item(i);
                HashMap<String, String> values = getAttributes(node);

                // Only zones with all required attributes are added
                if (!StringUtil.isNullOrEmpty(values.get("name")) &&
                    !StringUtil.isNullOrEmpty(values.get("id")) &&
                    !StringUtil.isNullOrEmpty(values.get("enabled")) &&
                    !StringUtil.isNullOrEmpty(values.get("freq"))) {

                    // The full attribute map is passed, so attributes beyond the four checked ones
                    // also reach createFromValues; zones missing any checked one are skipped
                    // without a log entry.
                    responseBuilder.addAdZones(AdZone.createFromValues(values));
                }
            }

        } catch (XPathExpressionException e) {
            // Evaluation fails before the loop starts, so on this path no zone is added.
            FuseLog.e(TAG, "Could not parse ZoneConfigParser", e);
        }
    }
}
