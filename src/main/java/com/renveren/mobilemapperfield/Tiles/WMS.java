package com.renveren.mobilemapperfield.Tiles;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Parses a WMS 1.3.0 capabilities document and builds its layer list. The constructors throw
 * IllegalArgumentException when the root, version, Service or Capability checks fail.
 */
public class WMS {

    private static final String TAG = "WMS";
    private static final String SERVICE_NAME = "WMS";
    static final String VERSION = "1.3.0";
    private static final String CAPABILITIES_TITLE = "WMS_Capabilities";
    private Document mDocument;
    private Element mService; // WMS service description
    private Element mCapability; // WMS service capabilities

    private List<String> mMapFormats = new ArrayList<>(5);
    private String mPreferredMapFormat = "";
    private List<Layer> mSupportedLayers = new ArrayList<>(5);
    private List<Layer> mFullLayersList = new ArrayList<>(5);

    public WMS(String url) throws IOException, SAXException {
        DocumentBuilder builder = createBuilder();
        if (builder == null)
            throw new RuntimeException("Builder creation failed");

        // The argument is parsed as XML text itself, not fetched. The StringReader feeds its
        // characters straight to the parser.
        InputSource inputSource = new InputSource(new StringReader(url));
        this.mDocument = builder.parse(inputSource);

        if(this.mDocument != null)
        processDocument(this.mDocument);
    }

    public WMS(InputStream inputStream) throws IOException, SAXException {
        DocumentBuilder builder = createBuilder();
        if (builder == null)
            throw new RuntimeException("Builder creation failed");

        this.mDocument = builder.parse(inputStream);

        if(this.mDocument != null)
            processDocument(this.mDocument);
    }

    private DocumentBuilder createBuilder(){
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setExpandEntityReferences(false);
            try {
                // With this feature set, any document containing a DOCTYPE declaration fails to
                // parse. Parsers that lack the feature only log the error and go on without it.
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException e) {
                Log.d(TAG,e.toString());
            }
            return factory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            Log.d(TAG,e.toString());
        }
        // A null return makes both constructors throw RuntimeException.
        return null;
    }

    private void processDocument(Document document)
    {
        Element docElement = document.getDocumentElement();
        String tagName = docElement.getNodeName();
        // getNamedItem returns null when the attribute is absent, so a root without a version
        // attribute throws NullPointerException here.
        String version = docElement.getAttributes().getNamedItem("version").getNodeValue();

        // Only the exact version string "1.3.0" is accepted; other versions are rejected even if
        // the structure matches.
        if (!tagName.equals(CAPABILITIES_TITLE) || !version.equals(VERSION))
            throw new IllegalArgumentException("Not a valid WMS service");

        // getElementsByTagName searches all descendants, so the document must hold exactly one
        // Service element anywhere.
        NodeList list = docElement.getElementsByTagName("Service");
        if (list.getLength() != 1)
            throw new IllegalArgumentException("Not a valid WMS service");
        Node node = list.item(0);
        if (node instanceof Element)
            mService = (Element) node;

        if (mService == null)
            throw new IllegalArgumentException("Not a valid WMS service");

        // This count includes nested descendants of Service. There must be exactly one Name, and
        // it must read exactly "WMS".
        NodeList nodeList = mService.getElementsByTagName("Name");
        if (nodeList == null || nodeList.getLength() != 1)
            throw new IllegalArgumentException("Not a valid WMS service");

        if (!nodeList.item(0).getTextContent().equals(SERVICE_NAME))
            throw new IllegalArgumentException("Not a valid WMS service");

        nodeList = docElement.getElementsByTagName("Capability");
        if (nodeList == null || nodeList.getLength() != 1)
            throw new IllegalArgumentException("Not a valid WMS service");
        node = nodeList.item(0);
        if (node instanceof Element)
            mCapability = (Element) node;

        if (mCapability == null)
            throw new IllegalArgumentException("Not a valid WMS service");

        // Order matters. Layers read mPreferredMapFormat in isSupported, so formats must be loaded
        // and the preferred one chosen before layers are built.
        loadMapFormats();
        mPreferredMapFormat = findPreferredMapFormat();
        // Layers are taken from the whole document, not only from mCapability.
        preloadLayers(mDocument.getElementsByTagName("Layer"), mFullLayersList, mSupportedLayers);
    }

    /**
     *
     * @return <tt>false</tt> if service contains critical errors and <tt>true</tt>
     *         otherwise
     */
    public boolean isValidService() {
        // After a constructor returns, mDocument and mCapability are set, so in practice this
        // depends only on a non-empty Title.
        return mDocument != null && mCapability != null && !getTitle().isEmpty();
    }

    /**
     *
     * @return Service title.
     */
    public String getTitle() {
        NodeList nodeList = mService.getElementsByTagName("Title");
        if (nodeList != null && nodeList.getLength() > 0) {
            return nodeList.item(0).getTextContent();
        }
        return "";
    }

    /**
     *
     * @return Service description.
     */
    public String getAbstract() {
        NodeList nodeList = mService.getElementsByTagName("Abstract");
        if (nodeList != null && nodeList.getLength() > 0) {
            return nodeList.item(0).getTextContent();
        }
        return "";
    }

    /**
     *
     * @param root Parent element
     * @param name Name of element
     * @return XML XML_Element with this name or <tt>null</tt> if not present
     */
    private Element getDirectChild(Element root, String name){
        Node node = root.getFirstChild();
        while (node != null){
            if (node instanceof Element && name.equals(node.getNodeName())){
                return (Element) node;
            }
            node = node.getNextSibling();
        }
        return null;
    }

    /**
     * Helper method to get list of supported format for map inquiries
     */
    private void loadMapFormats() {
        // Only the first GetMap element is used, and only its direct Format children.
        NodeList nodeList = mCapability.getElementsByTagName("GetMap");
        if (nodeList != null && nodeList.getLength() > 0) {
            Node item = nodeList.item(0);
            NodeList nodes = item.getChildNodes();
            for (int i = 0; i < nodes.getLength(); i++) {
                Node node = nodes.item(i);
                if (node instanceof Element && node.getNodeName().equals("Format"))
                    mMapFormats.add(node.getTextContent());
            }
        }
    }

    /**
     * Find best format for maps
     *
     * @return Format to be used in MAP request, format should be a MIME string
     * <p>
     * Preferred MIME formats are in order: image/png, image/tiff,
     * image/jpeg, image/bmp
     */
    private String findPreferredMapFormat() {
        List<String> formats = mMapFormats;
        // Priority order: the first entry the service lists wins. For example, a service offering
        // jpeg and png gets "image/png". An empty result means nothing matched, and then no layer
        // is supported.
        String[] formatList = new String[]{"image/png", "image/tiff", "image/jpeg", "image/bmp"};
        for (String mimeFormat : formatList) {
            if (formats.contains(mimeFormat))
                return mimeFormat;
        }
        return "";
    }

    /**
     * Get list of all supported formats
     *
     * @return List of supported map formats.
     */
    public List<String> mapFormats() {
        // Returns the stored list itself, so changes made by callers change this object's list.
        return mMapFormats;
    }

    /**
     * Get Layer by map order
     *
     * @param order Map order (first is last)
     * @return Layer
     */
    public Layer getViewableLayer(int order) {
        // Index into the supported layers in document order. An index out of range throws
        // IndexOutOfBoundsException.
        return mSupportedLayers.get(order);
    }

    /**
     * Get List of supported layers
     *
     * @return layers
     */
    public List<Layer> getViewableLayers() {
        return mSupportedLayers;
    }

    /**
     * Get List of supported layers from all advertised layers
     *
     * @return layers
     */
    public List<Layer> getLayers() {
        // Filters by calling isSupported again rather than returning mSupportedLayers. Both give
        // the same layers as long as nothing changes after loading.
        List<Layer> lst = new ArrayList<>(5);
        for (Layer ly : mFullLayersList) {
            if (ly.isSupported())
                lst.add(ly);
        }
        return lst;
    }

    /**
     * Find parent Layer by parent element
     *
     * @param element Parent element
     * @param lst     List of layers to search in
     * @return layer as Layer or <tt>null</tt> if not found
     */
    private Layer findLayerByRootElement(Element element, List<Layer> lst) {
        // Compares element identity, not content, so only the same DOM node matches.
        for (Layer ly : lst) {
            if (ly.isElementHolder(element))
                return ly;
        }
        return null;
    }

    /**
     * Search and create layer list from Xml nodes.
     *
     * @param nodeList         XML nodes
     * @param full             Full layer list
     * @param onlySupportedCrs List of layers with compatible CRS only
     */
    private void preloadLayers(NodeList nodeList, List<Layer> full, List<Layer> onlySupportedCrs) {
        if (nodeList != null && nodeList.getLength() > 0) {
            // getElementsByTagName returns nodes in document order, so a parent Layer is always
            // added to full before its nested Layers and the parent lookup finds it. A top-level
            // Layer's parent is Capability, which matches nothing and gives a null parent.
            for (int i = 0; i < nodeList.getLength(); i++) {
                Node node = nodeList.item(i);
                if (node instanceof Element) {
                    Element element = (Element) nodeList.item(i);
                    Layer parent = findLayerByRootElement((Element) element.getParentNode(), full);
                    Layer layer = new Layer(element, parent);
                    full.add(layer);
                    if (layer.isSupported())
                        onlySupportedCrs.add(layer);
                }
            }
        }
    }

    /**
     * Get integer value of XML Element
     *
     * @param root XML Element
     * @param name name string for value
     * @return -1 if the name is not found or no value exists
     */
    private int getIntValue(Element root, String name) {
        // Returns -1 both for a missing element and for text that is not an integer. Only the
        // first matching descendant is read.
        try {
            NodeList nodeList = root.getElementsByTagName(name);
            if (nodeList != null && nodeList.getLength() > 0) {
                return Integer.parseInt(nodeList.item(0).getTextContent());
            }
        } catch (NumberFormatException ex) {
            Log.d(TAG,ex.toString());
        }
        return -1;
    }

    /**
     * Get maximum image width allowed by the service.
     *
     * @return width or -1 if not present.
     */
    public int getMaxWidth() {
        return getIntValue(mService, "MaxWidth");
    }

    /**
     * Get maximum image height allowed by the service.
     *
     * @return height or -1 if not present.
     */
    public int getMaxHeight() {
        return getIntValue(mService, "MaxHeight");
    }

    /**
     * Get RAW XML representation of the service.
     *
     * @return XML as string.
     */
    @Override
    public @NotNull
    String toString() {
        try {
            TransformerFactory tf = TransformerFactory.newInstance();
            // setFeature can throw TransformerConfigurationException, a TransformerException
            // subclass, so it is caught below and "" is returned.
            tf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            Transformer transformer = tf.newTransformer();
            final StringWriter sw = new StringWriter();
            transformer.transform(new DOMSource(mDocument), new StreamResult(sw));
            return sw.getBuffer().toString();
        } catch (TransformerException ex) {
            Log.d(TAG,ex.toString());
        }
        return "";
    }

    /**
     * Layer encapsulates information about a single layer (not actually
     * an image but an descriptor for query)
     */
    public class Layer {
        /**
         * Inner class: it reads the enclosing WMS's preferred map format, so each Layer is tied to
         * the WMS that built it.
         */
        private Element mRoot;
        private String mName;
        private List<String> mCrsList = new ArrayList<>(5);
        private String PREFERRED_CRS = "EPSG:3857";
        private boolean mHasSupportedCrs = false;

        private Layer mParent;

        Layer(Element element, Layer parent) {
            mRoot = element;
            mParent = parent;

            // Only a direct Name child counts, so a nested layer's Name is not taken for this one.
            Element xmlElement = getDirectChild(element, "Name");
            if (xmlElement != null)
                mName = xmlElement.getTextContent();

            Node node = mRoot.getFirstChild();
            while (node != null) {
                // Only direct CRS children are read here; inherited ones are found through mParent
                // in supportsCrs.
                if (node instanceof Element && node.getNodeName().equals("CRS")) {
                    String crs = node.getTextContent();
                    // A layer counts as supported if it lists EPSG:3857 itself, or if it lists at
                    // least one CRS and its parent is supported. hasSupportedCrs also walks the
                    // parents for layers that list none.
                    if (crs.equals(PREFERRED_CRS) || (parent != null && parent.mHasSupportedCrs)) {
                        mHasSupportedCrs = true;
                    }
                    // Duplicate CRS entries are stored once, keeping first-seen order.
                    if (!mCrsList.contains(crs))
                        mCrsList.add(crs);
                }
                node = node.getNextSibling();
            }
        }

        /**
         * Helper to find parent element matching given root element
         *
         * @param element Possible parent element of this layer's element.
         * @return <tt>true</tt> if given element is parent otherwise <tt>false</tt>
         */
        boolean isElementHolder(Element element) {
            return mRoot == element;
        }

        private String textValue(String selector) {
            Element element = getDirectChild(mRoot, selector);
            if (element != null)
                return element.getTextContent();
            else
                return "";
        }

        /**
         * Returns the title of this layer.
         */
        public String title() {
            return textValue("Title");
        }

        /**
         * Returns the abstract description of this layer.
         */
        public String description() {
            return textValue("Abstract");
        }

        /**
         * Returns the name of this layer.
         */
        public String name() {
            return textValue("Name");
        }

        /**
         * Check that this layer supports given CRS.
         *
         * @param crs SRS to test
         * @return <tt>true</tt> if this layer supports given SRS.
         */
        public boolean supportsCrs(String crs) {
            // Checks this layer first, then each ancestor up to the top-level layer.
            if (mCrsList.contains(crs))
                return true;
            Layer p = mParent;
            while (p != null) {
                if (p.mCrsList.contains(crs))
                    return true;
                p = p.mParent;
            }
            return false;
        }

        private boolean hasSupportedCrs() {
            if (mHasSupportedCrs)
                return true;
            Layer p = mParent;
            while (p != null) {
                if (p.mHasSupportedCrs)
                    return true;
                p = p.mParent;
            }
            return false;
        }

        /**
         * Returns preferred CRS of this layer (applications should use this
         * crs to avoid any additional reprojection of data).
         *
         * @return a string reference to preferred crs
         */
        public String getPreferredCrs() {
            return PREFERRED_CRS;
        }

        /**
         * Get preferred format for image formating
         *
         * @return Format string
         */
        public String getPreferredFormat() {
            return mPreferredMapFormat;
        }

        /**
         * Check that this layer is fully supported by this application.
         *
         * @return <tt>true</tt> if layer is fully supported
         */
        public boolean isSupported() {
            // Needs a non-empty Name, EPSG:3857 on this layer or an ancestor, and a preferred map
            // format from the service.
            return mName != null && !mName.isEmpty() && hasSupportedCrs() && mPreferredMapFormat != null && !mPreferredMapFormat.isEmpty();
        }

        /**
         * Get Envelope of geographic coverage of this layer for a given SRS.
         *
         * @param crs SRS for query
         * @return Envelope or <tt>null</tt> if not found
         */
        public Envelope bbox(String crs) {
            // This searches descendants too, so BoundingBox elements of nested layers are
            // included. The first one in document order whose CRS matches is returned.
            NodeList nodeList = mRoot.getElementsByTagName("BoundingBox");
            if (nodeList != null && nodeList.getLength() > 0) {
                for (int i = 0; i < nodeList.getLength(); i++) {
                    Node item = nodeList.item(i);
                    NamedNodeMap attrs = item.getAttributes();
                    // A BoundingBox without a CRS attribute throws NullPointerException; missing
                    // or non-numeric coordinates throw as well.
                    String srs = attrs.getNamedItem("CRS").getTextContent();
                    if (srs.equals(crs)) {
                        return Envelope.create(
                                Double.parseDouble(attrs.getNamedItem("minx").getTextContent()),
                                Double.parseDouble(attrs.getNamedItem("miny").getTextContent()),
                                Double.parseDouble(attrs.getNamedItem("maxx").getTextContent()),
                                Double.parseDouble(attrs.getNamedItem("maxy").getTextContent())
                        );
                    }
                }
            }
            return null;
        }

        @Override
        public @NotNull
        String toString() {
            return title();
        }
    }
}
