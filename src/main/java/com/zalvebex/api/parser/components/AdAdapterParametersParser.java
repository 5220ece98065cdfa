/*
 * Builds one AdAdapterParameters per ad element under /xml/ads and adds it to the ResponseBuilder.
 * For each ad, a single pass over its children fills three maps: the ad's own attributes extended
 * with the text of its plain child elements, a beacon map keyed by each beacon's type attribute,
 * and an endcard map holding the script text. Script text marked encoded="1" is Base64-decoded in
 * both places it can appear. Failures are counted per ad instead of stopping the loop, and one
 * error log reports the count at the end.
 */
package com.zalvebex.api.parser.components;

import android.support.annotation.NonNull;
import android.util.Base64;

import com.zalvebex.api.ResponseBuilder;
import com.zalvebex.api.parser.ResponseParser;
import com.zalvebex.data.AdAdapterParameters;
import com.zalvebex.log.FuseLog;

import java.util.HashMap;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AdAdapterParametersParser extends ResponseParser.Component {

    private static final String TAG = "ResponseParser.Component." + AdAdapterParametersParser.class.getSimpleName();
    private XPathExpression xPathExpression;

    public AdAdapterParametersParser(@NonNull XPath XPath) {
        super(XPath);
    }

    @Override
    protected void compileExpressions() throws XPathExpressionException {
        // Get all the <ad> nodes
        xPathExpression = mXPath.compile("/xml/ads/ad");
    }

    @Override
    public void parse(@NonNull Document XMLDocument, @NonNull ResponseBuilder responseBuilder){
        try {
            // Use XPath to get all of the <ad> nodes
            NodeList nodes = (NodeList) xPathExpression.evaluate(XMLDocument, XPathConstants.NODESET);

            // Loop over all of the <ad> nodes
            int fail = 0;
            for (int i = 0; i < nodes.getLength(); i++) {
                // Any exception inside one ad, such as Base64.decode rejecting the text or
                // createFromValues throwing, skips only that ad and increments fail.
                try {
                    Node item = nodes.item(i);

                    //----------------------
                    // Common <ad> attributes
                    //----------------------
                    // <ad
                    //    id="14"
                    //    name="fuselogic_apple_ios"
                    //    type="3"
                    //  >
                    HashMap<String, String> attrs = getAttributes(item);

                    //---------------------
                    // Parse beacons...
                    //---------------------
                    HashMap<String, String> beacons = new HashMap<>();
                    //Special case -- beacons (k/v pairs)
                    /*<beacons>
                            <beacon type="first_attempt">...</beacon>
                    </beacons>*/

                    //---------------------
                    // Parse the endcard...
                    //---------------------
                    HashMap<String,String> endcard = new HashMap<>();

                    // Get all of the child nodes and handle everything in one pass
                    NodeList childNodes = item.getChildNodes();

                    // Iterate over all children of <ad>
                    for(int j=0; j < childNodes.getLength(); j++) {
                        // Children are matched by name first; text and comment nodes between
                        // elements are named #text or #comment, so they reach neither special
                        // branch and are then excluded by the element check at the end.
                        Node child = childNodes.item(j);
                        String nodeName = child.getNodeName();

                        if(nodeName.equals("beacons")){
                            NodeList beaconNodeList = child.getChildNodes();
                            for (int c = 0; c < beaconNodeList.getLength(); c++) {
                                Node beaconNode = beaconNodeList.item(c);
                                if (beaconNode.getNodeType() == Node.ELEMENT_NODE) {
                                    HashMap<String,String> beaconAttrs = getAttributes(beaconNode);
                                    // A beacon without a type attribute is stored under a null
                                    // key, and a repeated type keeps the later value.
                                    String beaconType = beaconAttrs.get("type");
                                    String beaconValue = beaconNode.getTextContent();
                                    beacons.put(beaconType, beaconValue.trim());
                                }
                            }
                        } else if (nodeName.equals("endcard")){
                            NodeList endcardNodeList = child.getChildNodes();
                            for (int c = 0; c < endcardNodeList.getLength(); c++) {
                                Node endcardNode = endcardNodeList.item(c);

                                // Only script children are read, so a second script in the same
                                // endcard replaces the first. Here the text is trimmed before it
                                // is decoded.
                                if (endcardNode.getNodeName().equals("script")) {
                                    String endcardValue = endcardNode.getTextContent().trim();
                                    // See if we need to decode
                                    HashMap<String,String> endcardAttrs = getAttributes(endcardNode);
                                    String isEncoded = endcardAttrs.get("encoded");
                                    boolean needsDecode = (isEncoded != null && isEncoded.equals("1"));
                                    if(needsDecode) {
                                        // parsing was already done, see if we need to decode base64
                                        endcardValue = new String(Base64.decode(endcardValue, Base64.DEFAULT));
                                    }
                                    endcard.put("script", endcardValue);
                                }
                            }
                        } else if(child.getNodeType() == Node.ELEMENT_NODE){
                            // in case we need to decode...
                            String value = child.getTextContent();
                            // Unlike the endcard branch, a top-level script is decoded from its
                            // untrimmed text and trimmed only after decoding.
                            if (nodeName.equals("script")) {
                                HashMap<String, String> attributes = getAttributes(child);
                                String isEncoded = attributes.get("encoded");
                                boolean needsDecode = (isEncoded != null && isEncoded.equals("1"));
                                if (needsDecode) {
                                    value = new String(Base64.decode(value, Base64.DEFAULT));
                                }
                            }
                            // Child element values go into the same map as the ad's attributes, so
                            // a child element named like an attribute, for example an id element,
                            // overwrites the id attribute.
                            attrs.put(nodeName, value.trim());
                        }
                    }

                    responseBuilder.addAdAdapterParameters(
                            AdAdapterParameters.createFromValues(attrs, beacons, endcard));

                } catch (Exception e2) {
                    fail++;
                }
            }
            // fail counts the skipped ads; when every ad parses, nothing is logged.
            if (fail > 0) {
                FuseLog.e(TAG, "Failed to parse " + fail + "<ad> elements");
            }
        } catch (XPathExpressionException e) {
            FuseLog.e(TAG, "Could not parse AdAdapterParametersParser", e);
        }
    }
}
