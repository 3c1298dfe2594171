// Stand-in for the Veldetia RIA server library, which is not part of this tree:
// parses the sort description a QueryRequest carries, e.g.
// <tns:sort xmlns:tns="http://www.veldetia.com/ria/server/util/sort"><tns:fields>
//   <tns:field name="name" descending="true"/></tns:fields></tns:sort>
// into its rules, in order.
package com.veldetia.ria.server.util;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public final class SortUtils {

    private SortUtils() {
    }

    public static List<SortRule> convert(String sortXml) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            NodeList fields = factory.newDocumentBuilder().parse(new InputSource(new StringReader(sortXml)))
                    .getElementsByTagNameNS("*", "field");
            List<SortRule> rules = new ArrayList<SortRule>();
            for (int i = 0; i < fields.getLength(); i++) {
                Element field = (Element) fields.item(i);
                rules.add(new SortRule(field.getAttribute("name"), Boolean.parseBoolean(field.getAttribute("descending"))));
            }
            return rules;
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid sort description: " + sortXml, e);
        }
    }
}
