/*
 * Scans friend_action elements directly under the root xml element and reports only those whose
 * error attribute maps to something other than FuseError.NONE, passing the fuse_id and action_id
 * attributes along with the error to the ResponseBuilder.
 */
package com.zalvebex.api.parser.components;

import android.support.annotation.NonNull;

import com.zalvebex.FuseError;
import com.zalvebex.api.ResponseBuilder;
import com.zalvebex.api.parser.ResponseParser;
import com.zalvebex.log.FuseLog;

import java.util.HashMap;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FriendActionParser extends ResponseParser.Component {

    private static final String TAG = "ResponseParser.Component." + FriendActionParser.class.getSimpleName();
    private XPathExpression xPathExpression;

    public FriendActionParser(@NonNull XPath XPath) {
        super(XPath);
    }

    @Override
    protected void compileExpressions() throws XPathExpressionException {
        xPathExpression = mXPath.compile("/xml/friend_action");
    }

    /** Parses the <friend_action> tag that contains the result of Send to Friend */
    @Override
    public void parse(@NonNull Document XMLDocument, @NonNull ResponseBuilder responseBuilder){
        try{
            NodeList nodes = (NodeList) xPathExpression.evaluate(XMLDocument, XPathConstants.NODESET);

            // A missing or non-numeric error attribute makes parseInt throw NumberFormatException,
            // which is not caught here; it ends this loop, and ResponseParser.parseResponse logs
            // it while keeping the errors already added.
            for(int i=0; i < nodes.getLength(); i++) {
                Node node = nodes.item(i);
                HashMap<String, String> attrs = getAttributes(node);

                // Successful responses look like this: <friend_action ext_request="0" fuse_id="..." action_id="10" delay="0" error="0"/>
                // while failed responses look like this: <friend_action requestId="..." error="13" description="unknown"/>

                FuseError error = FuseError.fromValue(Integer.parseInt(attrs.get("error")));
                // Entries whose error is NONE are only checked; nothing is recorded for them.
                if(error != FuseError.NONE) {
                    // something failed - get the relevant info out
                    String fuseId = attrs.get("fuse_id");
                    // The failure example above carries neither fuse_id nor action_id, so both may
                    // be null when passed to the builder.
                    String actionId = attrs.get("action_id");

                    responseBuilder.addFriendActionError(fuseId, actionId, error);
                }
            }
        } catch (XPathExpressionException e) {
            FuseLog.e(TAG, "Could not parse FriendActionParser", e);
        }
    }
}
