package com.veldetia.cose.profiling;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Container for profiling data, that can be transformed to XML for logging or troubleshooting purposes.
 */
@XmlRootElement(name = "profiling-report")
@XmlAccessorType(XmlAccessType.FIELD)
class ProfilingReport {
    /**
     * %f prints six decimal places, e.g. 1.5 becomes "1.500000s total elapsed".
     */
    private static final String SUMMARY_FORMAT = "%fs total elapsed";
    private static final Logger LOGGER = LoggerFactory.getLogger(ProfilingReport.class);
    private static final String ENCODING = "UTF-8";
    /**
     * If the context cannot be built, loading this class fails, and later uses of it fail too.
     */
    private static final JAXBContext CONTEXT;

    static {
        try {
            CONTEXT = JAXBContext.newInstance(ProfilingReport.class);
        } catch (JAXBException ex) {
            LOGGER.error("Failed to initialize JAX-B context", ex);
            throw new ExceptionInInitializerError(ex);
        }
    }

    private String name;
    private float totalSeconds;

    @XmlElement(name="profiling-node")
    private List<ProfilingReportNode> children;

    /**
     * Construct a new profiling report based on the specified node.
     * Children will be reported, as sub-nodes.
     */
    ProfilingReport(ProfilingNode profilingNode) {
        this.name = profilingNode.getName();
        // The long is converted to float before dividing, e.g. 2,500,000,000 ns gives 2.5 s; float
        // keeps only about seven significant digits.
        this.totalSeconds = profilingNode.getDurationNanos() / 1000000000f;
        // Only the top-level report collects children here; a ProfilingReportNode instance leaves
        // the field null.
        if (!(this instanceof ProfilingReportNode)) {
            children = getChildrenFromPrivate(profilingNode);
        }
    }

    /** No-arg constructor required by JAX-B - @see {@link #ProfilingReport(ProfilingNode)} */
    ProfilingReport() {
        // Only marshalling is done, which never calls this; unmarshalling would fail here.
        throw new UnsupportedOperationException("This constructor not supported - required by JAX-B");
    }

    /** Convert this report into a UTF-8 encoded XML string */
    String toXml() throws JAXBException {
        StringWriter sw = new StringWriter();
        Marshaller marshaller = CONTEXT.createMarshaller();
        marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
        // This sets the encoding declared in the XML header; the StringWriter holds characters, so
        // bytes appear only when the string is encoded later.
        marshaller.setProperty(Marshaller.JAXB_ENCODING, ENCODING);
        marshaller.marshal(this, sw);
        return sw.toString();
    }

    /** Retrieve the name of the node */
    String getName() {
        return name;
    }

    /** Retrieve total elapsed seconds for the operation, including children */
    float getTotalSeconds() {
        return totalSeconds;
    }

    /** Retrieve children of the node */
    protected List<ProfilingReportNode> getChildren() {
        // addSummary goes through this method, so a subclass override changes what is summarised.
        return children;
    }

    /** Find sub-nodes of the private node and add to this node as children */
    private List<ProfilingReportNode> getChildrenFromPrivate(ProfilingNode profilingNode) {
        List<ProfilingReportNode> newChildren = null;
        // A node with null children yields a null list, so no profiling-node elements are written
        // and addSummary skips it.
        if (profilingNode.getChildren() != null) {
            newChildren = new ArrayList<ProfilingReportNode>(profilingNode.getChildren().size());
            for (ProfilingNode childNode : profilingNode.getChildren()) {
                newChildren.add(new ProfilingReportNode(childNode));
            }
        }
        return newChildren;
    }

    /** Find sub-nodes of the private node and add to this node as children */
    List<ProfilingReportNode> getChildrenFrom(ProfilingNode profilingNode) {
        List<ProfilingReportNode> newChildren = null;
        if (profilingNode.getChildren() != null) {
            newChildren = new ArrayList<ProfilingReportNode>(profilingNode.getChildren().size());
            for (ProfilingNode childNode : profilingNode.getChildren()) {
                newChildren.add(new ProfilingReportNode(childNode));
            }
        }
        return newChildren;
    }

    /**
     * Create a minimal summary of profiling information.
     * @return The summary, starting with the total elapsed time
     */
    String[] getSummary() {
        List<String> profilingSummary = new ArrayList<String>();
        // The total always comes first; children follow from indent 0, so direct children get
        // indent 1.
        profilingSummary.add(String.format(SUMMARY_FORMAT, getTotalSeconds()));
        addSummary(profilingSummary, 0);
        return profilingSummary.toArray(new String[profilingSummary.size()]);
    }

    /**
     * Add summary information to the list - if children exist.
     *
     * @param profilingSummary  Holds summary string data
     * @param indent The relative indentation for this node - used to represent hierarchy
     */
    protected void addSummary(List<String> profilingSummary, int indent) {
        if (getChildren() != null) {
            // Each level down adds one to the indent, e.g. grandchildren of the report get 2.
            int childIndent = indent + 1;
            for (ProfilingReportNode child : getChildren()) {
                child.addSummary(profilingSummary, childIndent);
            }
        }
    }
}
