/*
 * Turns each account_registered element directly under the root xml element into an Account added
 * to the ResponseBuilder. Each element is read only through its attributes: account and fuse_id
 * are kept as strings, while type and error are parsed as integers and mapped through AccountType
 * and FuseError. A try around each element lets one malformed element be skipped while the rest
 * are still read.
 */
package com.zalvebex.api.parser.components;

import android.support.annotation.NonNull;

import com.zalvebex.FuseError;
import com.zalvebex.api.ResponseBuilder;
import com.zalvebex.api.parser.ResponseParser;
import com.zalvebex.log.FuseLog;
import com.zalvebex.login.Account;
import com.zalvebex.login.AccountType;
import com.zalvebex.util.StringUtil;

import java.util.HashMap;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AccountParser extends ResponseParser.Component {

    private static final String TAG = "ResponseParser.Component." + AccountParser.class.getSimpleName();
    private XPathExpression xPathExpression;

    public AccountParser(@NonNull XPath XPath) {
        super(XPath);
    }

    @Override
    protected void compileExpressions() throws XPathExpressionException {
        xPathExpression = mXPath.compile("/xml/account_registered");
    }

    /** Parse <account_registered> entries and add them to the list */
    @Override
    public void parse(@NonNull Document XMLDocument, @NonNull ResponseBuilder responseBuilder){
        try {
            // Use XPath to get all fuse_id/account/type etc for each server response
            NodeList nodes = (NodeList) xPathExpression.evaluate(XMLDocument, XPathConstants.NODESET);

            for(int i=0; i < nodes.getLength(); i++) {
                // A missing type or error attribute hands null to Integer.parseInt, which throws
                // NumberFormatException just as non-numeric text does, so that element is dropped
                // silently by the catch below.
                try {
                    // Attributes for <account_registered>
                    Node d = nodes.item(i);
                    HashMap<String, String> attrs = getAttributes(d);
                    // fuse_id="..." account="fb" type="0" time="..."
                    String account  = attrs.get("account");
                    String fuseId   = attrs.get("fuse_id");
                    int type        = Integer.parseInt(attrs.get("type"));
                    int error       = Integer.parseInt(attrs.get("error"));

                    // Elements whose numbers parse but whose account or fuse_id fails the
                    // isNullOrEmpty check are also dropped; for example fuse_id="" with type="0"
                    // error="0" adds nothing.
                    if (!StringUtil.isNullOrEmpty(account) && !StringUtil.isNullOrEmpty(fuseId)) {
                        responseBuilder.addAccount(new Account(account, fuseId, AccountType.fromValue(type), FuseError.fromValue(error)));
                    }
                } catch (NumberFormatException nfe) {
                    // parsing to int failed
                }
            }
        } catch (XPathExpressionException e) {
            FuseLog.e(TAG, "Could not parse AccountParser", e);
        }
    }
}
