/*
 * Reads ad provider configuration: two global settings taken from attributes of an ad_providers
 * element, then one AdAdapterConfig per p element beneath it. Each provider combines the p
 * element's attributes with a name-to-value map built from its ids/id children. The absolute
 * expressions start with //, so ad_providers is matched at any depth of the document.
 */
package com.zalvebex.api.parser.components;

import android.support.annotation.NonNull;

import com.zalvebex.api.ResponseBuilder;
import com.zalvebex.api.parser.ResponseParser;
import com.zalvebex.data.AdAdapterConfig;
import com.zalvebex.log.FuseLog;
import com.zalvebex.util.StringUtil;

import java.util.HashMap;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AdProviderParser extends ResponseParser.Component {

    private static final String TAG = "ResponseParser.Component." + AdProviderParser.class.getSimpleName();
    private XPathExpression xPathExpression;
    private XPathExpression idsXPathExpression;
    private XPathExpression globalTimeoutXPathExpression;
    private XPathExpression disableAutoloadXPathExpression;

    public AdProviderParser(@NonNull XPath XPath) {
        super(XPath);
    }

    @Override
    protected void compileExpressions() throws XPathExpressionException {
        // Get all <p> nodes
        xPathExpression = mXPath.compile("//ad_providers/p");
        idsXPathExpression = mXPath.compile("ids/id");
        // Wrapping the attribute in string() makes evaluation return an empty string when the
        // attribute is absent; if several ad_providers elements match, the first in document order
        // supplies the value.
        globalTimeoutXPathExpression = mXPath.compile("string(//ad_providers/@global_to)");
        disableAutoloadXPathExpression = mXPath.compile("string(//ad_providers/@disable_autoload)");
    }

    /** Helper method to consume <ids><id>x</id>... nodes and aggregate into a map */
    private HashMap<String, String> getIdMap(NodeList nodes) {
        // Ids without a name attribute, or whose name or text fails the isNullOrEmpty check, are
        // skipped; a repeated name keeps the later value, and the value is trimmed only after the
        // check.
        HashMap<String, String> map = new HashMap();
        for(int i=0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            NamedNodeMap attr = node.getAttributes();
            if (attr != null) {
                Node nameAttr = attr.getNamedItem("name");
                if (nameAttr != null) {
                    String name = nameAttr.getTextContent();
                    if(StringUtil.isNullOrEmpty(name) == false) {
                        String value = node.getTextContent();
                        if(StringUtil.isNullOrEmpty(value) == false) {
                            map.put(name, value.trim());
                        }
                    }
                }
            }
        }
        return map;
    }

    @Override
    public void parse(@NonNull Document XMLDocument, @NonNull ResponseBuilder responseBuilder){
        try {
            // Global provider timeout from <ad_providers global_to="...">
            String globalTimeout = (String)globalTimeoutXPathExpression.evaluate(XMLDocument, XPathConstants.STRING);
            // An empty or non-numeric global_to, such as "" or "5s", makes parseInt throw, so the
            // timeout is left unset instead of failing the whole parse.
            if(globalTimeout != null) {
                try {
                    responseBuilder.setGlobalProviderTimeout(Integer.parseInt(globalTimeout));
                } catch (NumberFormatException nfe) {
                    // global timeout not set on xml node
                }
            }

            String disableAutoLoadStr = (String)disableAutoloadXPathExpression.evaluate(XMLDocument, XPathConstants.STRING);
            if(StringUtil.isNullOrEmpty(disableAutoLoadStr) == false) {
                // Only the exact string "1" disables autoload; any other non-empty value, such as
                // "true", sets it to false.
                responseBuilder.setDisableAutoLoad(disableAutoLoadStr.equals("1"));
            }

            NodeList providerNodes = (NodeList)xPathExpression.evaluate(XMLDocument, XPathConstants.NODESET);

            // Loop over all of the <p> tags
            for(int i=0; i < providerNodes.getLength(); i++) {
                Node providerNode = providerNodes.item(i);

                // Attributes and ids are read per provider node; the relative ids/id expression is
                // evaluated with this p element as context, so it only sees this provider's own
                // ids children.
                HashMap<String, String> attrs = getAttributes(providerNode);

                // <ids><id name="fb_zone">...</id></ids>
                NodeList idNodes = (NodeList) idsXPathExpression.evaluate(providerNode, XPathConstants.NODESET);
                HashMap<String, String> idMap = getIdMap(idNodes);

                responseBuilder.addAdAdapterConfigs(AdAdapterConfig.createFromValues(attrs, idMap));
            }
        } catch (XPathExpressionException e) {
            FuseLog.e(TAG, "Could not parse ZoneConfigParser", e);
        }
    }
}
