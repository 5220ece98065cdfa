/*
 * Reads the friends_list element under the xml root of a parsed response and feeds it into a
 * ResponseBuilder. compileExpressions must run before parse, because parse evaluates the compiled
 * expression field, which is null until then. parse checks the list's error attribute and, when it
 * is zero, hands each element child to parseFriendNode, which turns its attributes into a Player
 * or logs a warning. A nonzero error instead records an error for the friends-list action.
 */
package com.zalvebex.api.parser.components;

import android.support.annotation.NonNull;

import com.zalvebex.FuseError;
import com.zalvebex.api.ActionType;
import com.zalvebex.api.ResponseBuilder;
import com.zalvebex.api.parser.ResponseParser;
import com.zalvebex.log.FuseLog;
import com.zalvebex.login.AccountType;
import com.zalvebex.player.Player;

import java.util.HashMap;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Parser component which builds a list of all friends
 */
public class FriendsParser extends ResponseParser.Component {

    private static final String TAG = "ResponseParser.Component." + FriendsParser.class.getSimpleName();

    private XPathExpression xPathExpression;

    public FriendsParser(@NonNull XPath xPath) {
        super(xPath);
    }

    @Override
    protected void compileExpressions() throws XPathExpressionException {
        xPathExpression = mXPath.compile("/xml/friends_list");
    }

    @Override
    public void parse(@NonNull Document document, @NonNull ResponseBuilder responseBuilder) {
        try {
            Node node = (Node)xPathExpression.evaluate(document, XPathConstants.NODE);

            // With no friends_list element nothing is recorded: no friends, no empty-list marker
            // and no error.
            if (node != null) {
                HashMap<String, String> attributes = getAttributes(node);
                // A missing or non-numeric error attribute makes parseInt throw
                // NumberFormatException, which this method does not catch.
                int error = Integer.parseInt(attributes.get("error"));

                if (error == 0) {
                    NodeList friends = node.getChildNodes();
                    int friendsCount = 0;

                    // Whitespace between tags appears as text children, so only element nodes are
                    // treated as friends.
                    for (int i=0; i < friends.getLength(); i++) {
                        Node currentNode = friends.item(i);
                        if (currentNode.getNodeType() == Node.ELEMENT_NODE) {
                            parseFriendNode(responseBuilder, currentNode);

                            // The count includes friends that parseFriendNode rejects, so a list
                            // whose only entries are malformed does not lead to setNoFriends.
                            friendsCount++;
                        }
                    }

                    if (friendsCount == 0) {
                        responseBuilder.setNoFriends();
                    }
                } else {
                    FuseError fuseError = FuseError.fromValue(error);
                    responseBuilder.addError(ActionType.GET_FRIENDS_LIST, fuseError);
                }
            }

        } catch (XPathExpressionException e) {
            FuseLog.e(TAG, "Could not parse FriendsParser", e);
        }
    }

    private void parseFriendNode(@NonNull ResponseBuilder responseBuilder, @NonNull Node friendNode) {
        HashMap<String, String> attributes = getAttributes(friendNode);
        String alias = attributes.get("alias");
        String fuseID = attributes.get("fuse_id");
        // A missing type or pending attribute leaves a null that the check below turns into a
        // warning.
        String type = attributes.get("type");
        // A present but non-numeric type makes parseInt throw NumberFormatException, which nothing
        // in this class catches.
        AccountType accountType = type == null ? null : AccountType.fromValue(Integer.parseInt(type));
        String pending = attributes.get("pending");

        String accountID = attributes.get("account_id");

        if (alias != null && fuseID != null && accountType != null && accountID != null && pending != null) {
            // pending is true only for the exact string "1"; "0", "true" or any other value gives
            // false.
            Player friend = new Player(fuseID, alias, accountType, accountID, 0, pending.equals("1"));
            responseBuilder.addFriend(friend);
        } else {
            FuseLog.w(TAG, "Could not parse friend: " + attributes);
        }
    }
}
