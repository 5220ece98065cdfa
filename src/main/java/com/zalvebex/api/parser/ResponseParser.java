package com.zalvebex.api.parser;

import android.support.annotation.NonNull;
import android.util.Base64;

import com.zalvebex.api.Response;
import com.zalvebex.api.ResponseBuilder;
import com.zalvebex.log.FuseLog;
import com.zalvebex.util.Provider;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Builds a Response by running every registered Component over one parsed XML Document. The
 * components share a single ResponseBuilder, so each one writes its own fields into the same
 * response.
 */
public class ResponseParser {

    private static final String TAG = ResponseParser.class.getSimpleName();

    @NonNull
    private final DocumentBuilder documentBuilder;
    @NonNull
    private final Provider<ResponseBuilder> responseBuilderProvider;
    @NonNull
    private Set<Component> parserComponents;

    public ResponseParser(@NonNull DocumentBuilder documentBuilder,
                          @NonNull Provider<ResponseBuilder> responseBuilderProvider) {
        this.documentBuilder         = documentBuilder;
        this.responseBuilderProvider = responseBuilderProvider;
        // The set starts empty; parseResponse then runs no components and returns whatever the
        // builder produces with nothing set.
        this.parserComponents        = new HashSet<>();
    }

    void addComponent(@NonNull Component component) {
        parserComponents.add(component);
    }
    /**
     * A null array throws NullPointerException before anything is added.
     */
    public void addComponents(Component[] components) {
        for(Component component : components) {
            addComponent(component);
        }
    }


    @NonNull
    Document createDocument(@NonNull String responseString) throws SAXException, IOException {
        // The string is encoded to UTF-8 bytes before parsing. The XML declaration's encoding, if
        // any, is what the parser uses to read those bytes back.
        return documentBuilder.parse(new ByteArrayInputStream(responseString.getBytes("UTF-8")));
    }

    /**
     * Parses a string and returns a response.  A failing component does not stop the others;
     * values that cannot be parsed will simply be absent from the response.
     *
     * @param xmlResponse
     * @return Response : the response
     * @throws ResponseParsingException : Thrown if the input could not be resolved into a {@link Document}
     */
    @NonNull
    public Response parseResponse(@NonNull String xmlResponse) throws ResponseParsingException {
        long startTimeMilli     = new Date().getTime();
        long elapsedTimeMilli   = 0;

        FuseLog.v(TAG, "Parsing response");

        // A new builder is fetched on every call, so values never carry over from one response to
        // the next.
        ResponseBuilder responseBuilder = responseBuilderProvider.get();
        Document responseDocument;

        try {
            responseDocument = createDocument(xmlResponse);
        } catch (SAXException | IOException e) {
            // Only a document-level failure escapes to the caller. The raw input is kept on the
            // exception in its data field.
            throw new ResponseParsingException(xmlResponse, e);
        }

        // Each component gets its own try block. An exception thrown by one is logged and the
        // remaining components still run against the same builder, which may already hold that
        // component's partial writes.
        for (Component parserComponent : parserComponents) {

            // Track how long the component takes to parse
            long componentStartTimeMilli = new Date().getTime();
            try {
                parserComponent.parse(responseDocument, responseBuilder);
            } catch (Exception e) {
                //We catch exceptions here because we don't ever want a component to fail in a way
                //that terminates the rest of the parsing.
                FuseLog.e(TAG, "Parser Component failed due to error: " + parserComponent.getClass().getSimpleName(), e);
            }
            // Measures the time of this component only. The total elapsed time is recomputed from
            // startTimeMilli after the loop.
            elapsedTimeMilli = new Date().getTime() - componentStartTimeMilli;

            FuseLog.v(TAG, " - " + parserComponent.getClass().getSimpleName() + " | " + elapsedTimeMilli + "ms");
        }

        // Time to parse everything
        elapsedTimeMilli = new Date().getTime() - startTimeMilli;
        FuseLog.d(TAG, "Parsed response in " + elapsedTimeMilli + "ms");

        return responseBuilder.createResponse();
    }

    /**
     * Component is an abstract class for the various XML parsers.
     *
     * Since XPath expressions don't change between requests it makes sense to compile these
     * a single time.
     *
     * Adding additional parsers is easily done by extending {@link Component} and overriding {@link Component#parse(Document, ResponseBuilder)}.
     *
     */
    public static abstract class Component {

        @NonNull
        protected final XPath mXPath;
        /**
         * True only when compileExpressions succeeded.
         */
        private final boolean mIsValid;

        public Component(XPath XPath) {
            mXPath = XPath;
            boolean isValid = false;
            try {
                // Runs from the superclass constructor, before the subclass constructor body and
                // its field initialisers. compileExpressions must therefore use only mXPath, and
                // subclass fields must not carry initialisers, or those initialisers would
                // overwrite the compiled expressions.
                compileExpressions();
                isValid = true;
            } catch (XPathExpressionException e) {
                // On failure the exception is logged and the component is marked invalid; any
                // expression fields that were not reached stay null.
                FuseLog.e(TAG, "Could not create parser component", e);
            }
            mIsValid = isValid;
        }

        /**
         * Compile all of the XPathExpressions needed for the parser.
         */
        protected abstract void compileExpressions()
                throws XPathExpressionException;

        /**
         * Parse the component .
         *
         * @param XMLDocument
         * @param responseBuilder
         */
        public abstract void parse(@NonNull Document XMLDocument, @NonNull ResponseBuilder responseBuilder);

        @NonNull
        public HashMap<String, String> getAttributes(@NonNull Node node) {
            // getAttributes returns null for anything that is not an element, so this method
            // expects an element node.
            NamedNodeMap attributes = node.getAttributes();
            HashMap<String,String> dict = new HashMap<>();

            for (int i = 0; i < attributes.getLength(); i++) {
                Node item = attributes.item(i);
                // If an attribute name appears more than once, the last value wins.
                dict.put(item.getNodeName(), item.getTextContent());
            }

            return dict;
        }

        /** Returns the value for all immediate children mapped by node name */
        @NonNull
        public HashMap<String,String> getChildValues(@NonNull Node node){
            HashMap<String, String> dict = new HashMap<String, String>();

            if (node.hasChildNodes()) {
                NodeList nodes = node.getChildNodes();
                for(int i=0; i < nodes.getLength(); i++) {
                    Node child = nodes.item(i);
                    // Text and whitespace nodes are skipped. If two children share a name, the
                    // later child's value replaces the earlier one.
                    if ((child.getNodeType() == Node.ELEMENT_NODE)
                        || (child.getNodeType() == Node.CDATA_SECTION_NODE)) {
                        String nodeValue = child.getTextContent();
                        dict.put(child.getNodeName(), nodeValue);
                    }
                }
            }

            return dict;
        }

        /**
         * Returns the value for all immediate element and CDATA children, mapped by node name.
         * Children whose names are in nameFilter and that carry encoded="1" are Base64-decoded.
         *
         * @param node
         * @param nameFilter names of child nodes that may be Base64-encoded
         * @return Map of child node names to child node values
         */
        @NonNull
        public HashMap<String,String> getChildValues(@NonNull Node node, String... nameFilter){

            HashMap<String, String> dict = new HashMap<String, String>();

            if (node.hasChildNodes()) {
                NodeList nodes = node.getChildNodes();
                for(int i=0; i < nodes.getLength(); i++) {
                    Node child = nodes.item(i);

                    if ((child.getNodeType() == Node.ELEMENT_NODE)
                        || (child.getNodeType() == Node.CDATA_SECTION_NODE)) {

                        String nodeVal = child.getTextContent();
                        String key     = child.getNodeName();

                        boolean matched = false;
                        // Matching is exact and case-sensitive. With no names given, nothing is
                        // decoded and the method behaves like the single-argument version.
                        for(String name : nameFilter) {
                            if(key.equals(name)) {
                                matched = true;
                                break;
                            }
                        }

                        if (matched) {
                            // check to see if we have to decode...
                            HashMap<String, String> attrs = getAttributes(child);
                            String encoded = attrs.get("encoded");
                            // Only the exact value "1" triggers decoding. "true" or "01" leave the
                            // value untouched.
                            boolean needsDecode = (encoded != null && encoded.equals("1"));
                            if(needsDecode) {
                                // parsing was already done, see if we need to decode base64
                                nodeVal = new String(Base64.decode(nodeVal, Base64.DEFAULT));
                            }
                        }

                        dict.put(key, nodeVal);
                    }
                }
            }

            return dict;
        }

        public boolean isValid() { return mIsValid; }
    }

    // ---------------
    // Exceptions
    // ---------------

    public static class ResponseParsingException extends Exception {
        public final String data;
        public ResponseParsingException(String data) {
            super("Could not parse XML Response");
            this.data = data;
        }
        public ResponseParsingException(String data, Throwable e) {
            super("Could not parse XML Response", e);
            this.data = data;
        }
    }

    public static class UnexpectedEndOfDocumentException extends Exception {
        UnexpectedEndOfDocumentException() {
            super("Unexpectedly reached end of document");
        }
    }
}
