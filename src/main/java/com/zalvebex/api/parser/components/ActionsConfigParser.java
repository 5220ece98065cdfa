package com.zalvebex.api.parser.components;

import android.support.annotation.NonNull;

import com.zalvebex.api.ResponseBuilder;
import com.zalvebex.api.parser.ResponseParser;
import com.zalvebex.log.FuseLog;

import java.util.Arrays;
import java.util.HashMap;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ActionsConfigParser extends ResponseParser.Component {

    private static final String TAG = "ResponseParser.Component." + ActionsConfigParser.class.getSimpleName();
    private XPathExpression xPathExpression;

    public ActionsConfigParser(@NonNull XPath XPath) {
        super(XPath);
    }

    @Override
    protected void compileExpressions() throws XPathExpressionException {
        xPathExpression = mXPath.compile("/xml/actions");
    }

    /** Parse the <actions> tag */
    @Override
    public void parse(@NonNull Document XMLDocument, @NonNull ResponseBuilder responseBuilder){
        try {
            // Use XPath to get all of the actions
            Node actionsNode = (Node) xPathExpression.evaluate(XMLDocument, XPathConstants.NODE);

            if(actionsNode != null) {
                // This is the <actions> tag with all actions and helper

                // <actions> support an rta string which is a comma separated
                // list of all RT actions that are allowed to send
                HashMap<String, String> attrs = getAttributes(actionsNode);
                // When rta is absent, setRTAActions is never called and the builder keeps whatever
                // default it has.
                String rta = attrs.get("rta");

                if(rta != null) {
                    // For example, "3, 7,,12" becomes {3, 7, 12}: spaces are trimmed and empty
                    // tokens skipped. Any other bad token makes parseInt throw
                    // NumberFormatException, which is not caught here.
                    String[] idStrings = rta.split(",");
                    int[] rtaActions = new int[idStrings.length];
                    int count = 0;
                    for (int i = 0; i < idStrings.length; i++) {
                        String idString = idStrings[i].trim();
                        if (!idString.isEmpty()) {
                            rtaActions[count++] = Integer.parseInt(idString);
                        }
                    }
                    responseBuilder.setRTAActions(Arrays.copyOf(rtaActions, count));
                }

                // Loop over all of the <action> tags
                NodeList nodes = actionsNode.getChildNodes();
                for(int i=0; i < nodes.getLength(); i++) {
                    Node action = nodes.item(i);
                    // Skips the whitespace text nodes between <action> elements.
                    if (action.getNodeType() == Node.ELEMENT_NODE) {
                        HashMap<String, String> actionAttrs = getAttributes(action);

                        // <action id="1" enabled="1"/>
                        String enabledStr = actionAttrs.get("enabled");
                        // A missing enabled attribute counts as disabled.
                        boolean enabled = "1".equals(enabledStr);

                        // Any value other than an integer id throws NumberFormatException, which is
                        // not caught here, so the loop stops. Only actions already added are kept.
                        int actionId = Integer.parseInt(actionAttrs.get("id"));
                        responseBuilder.addAction(actionId, enabled);
                    }
                }
            }
        } catch (XPathExpressionException e) {
            FuseLog.e(TAG, "Could not parse DNSParser", e);
        }
    }
}
