/*
 * Reads each purchase element under the xml root and reports a verification result for it to the
 * ResponseBuilder. compileExpressions must run first. The verified attribute is parsed as an
 * integer, with -1 used when it is absent or empty. A result is sent only when both transaction id
 * attributes are non-empty.
 */
package com.zalvebex.api.parser.components;

import android.support.annotation.NonNull;

import com.zalvebex.api.ResponseBuilder;
import com.zalvebex.api.parser.ResponseParser;
import com.zalvebex.data.VerifiedPurchase;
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

public class RegisterIapParser extends ResponseParser.Component {

    private static final String TAG = "ResponseParser.Component." + RegisterIapParser.class.getSimpleName();

    private XPathExpression xPathExpression;

    public RegisterIapParser(@NonNull XPath xPath) {
        super(xPath);
    }

    @Override
    protected void compileExpressions() throws XPathExpressionException {
        xPathExpression = mXPath.compile("/xml/purchase");
    }

    @Override
    public void parse(@NonNull Document document, @NonNull ResponseBuilder responseBuilder) {
        try {
            NodeList results = (NodeList)xPathExpression.evaluate(document, XPathConstants.NODESET);

            for (int i=0; i < results.getLength(); i++) {
                // The per-node try lets a non-numeric verified value skip just that purchase; for
                // example, a purchase with verified="yes" is dropped while the next purchase is
                // still read.
                try {
                    Node node = results.item(i);
                    HashMap<String, String> attributes = getAttributes(node);

                    String verifiedValue = attributes.get("verified");
                    int verified;

                    if (verifiedValue == null || verifiedValue.length() == 0) {
                        // An absent or empty verified attribute is reported as -1 rather than
                        // stopping this purchase from being processed.
                        verified = -1;
                    } else {
                        verified = Integer.parseInt(verifiedValue);
                    }

                    String txID = attributes.get("tx_id");
                    String oTxID = attributes.get("o_tx_id");

                    if (!StringUtil.isNullOrEmpty(txID) && !StringUtil.isNullOrEmpty(oTxID)) {
                        // This is called once for each purchase that has both ids, so a response
                        // with several purchases calls it several times.
                        responseBuilder.setPurchaseVerification(new VerifiedPurchase.VerificationResponse(verified, txID, oTxID));
                    }
                } catch (NumberFormatException e) {
                    // Just go to next <purchase> tag
                }
            }
        } catch (XPathExpressionException e) {
            FuseLog.e(TAG, "Could not parse RegisterIapParser", e);
        }
    }
}
