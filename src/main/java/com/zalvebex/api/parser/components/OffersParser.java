/*
 * Builds one Offer for each ad zone found under the offers zones node. compileExpressions compiles
 * both expressions and must run before parse. The absolute zone expression selects the zones. The
 * relative offer expression is then evaluated with each zone as its context, and the zone's
 * attributes, the offer's attributes and its script child values are merged into one map for
 * Offer.createFromValues.
 */
package com.zalvebex.api.parser.components;

import android.support.annotation.NonNull;

import com.zalvebex.api.ResponseBuilder;
import com.zalvebex.api.parser.ResponseParser;
import com.zalvebex.data.Offer;
import com.zalvebex.log.FuseLog;

import java.util.HashMap;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class OffersParser extends ResponseParser.Component {

    private static final String TAG = "ResponseParser.Component." + OffersParser.class.getSimpleName();

    private XPathExpression zonesXPath;
    private XPathExpression offerXPath;

    public OffersParser(@NonNull XPath xPath) {
        super(xPath);
    }


    @Override
    protected void compileExpressions() throws XPathExpressionException {
        zonesXPath = mXPath.compile("/xml/offers/zones/zone");
        // This is a relative path, so it only selects anything when evaluated against a zone node,
        // as parse does.
        offerXPath = mXPath.compile("offer");
    }

    @Override
    public void parse(@NonNull Document document, @NonNull ResponseBuilder responseBuilder) {
        try {
            NodeList zoneNodes = (NodeList)zonesXPath.evaluate(document, XPathConstants.NODESET);

            for (int i=0; i<zoneNodes.getLength(); i++) {
                Node zoneNode = zoneNodes.item(i);

                if (zoneNode != null) {
                    HashMap<String, String> zoneAttributes = getAttributes(zoneNode);

                    // NODE returns only the first offer child, and a zone without one adds no
                    // offer.
                    Node offerNode = (Node)offerXPath.evaluate(zoneNode, XPathConstants.NODE);

                    if (offerNode != null) {
                        HashMap<String, String> offerAttributes = getAttributes(offerNode);

                        // Merge order decides conflicts: offer attributes replace zone attributes
                        // of the same name, and script values then replace both.
                        zoneAttributes.putAll(offerAttributes);
                        zoneAttributes.putAll(getChildValues(offerNode, "script"));

                        responseBuilder.addOffer(Offer.createFromValues(zoneAttributes));
                    }
                }

            }
        } catch (XPathExpressionException e) {
            FuseLog.e(TAG, "Could not parse OffersParser", e);
        }
    }

}
