/*
 * Turns attribute values held as strings into typed Java objects. getValueFromType dispatches on
 * the requested class. Dates take one of three routes, chosen by the DateFormatType given at
 * construction: the XML parsers of DateAttributeParser keyed by the attribute's defined type, the
 * shared constraint format list, or this instance's own list through parseDateTime. Blob text is
 * base 64 decoded by parseBlob and wrapped with its MIME type and file name, and
 * getValueFromStaticEnum matches a name against enum constants.
 */
package com.veldetia.cose.utils;

import com.veldetia.cose.entity.InventoryDomain;
import com.veldetia.cose.exceptions.COSEException;
import com.veldetia.cose.model.AttributeDefinedType;
import com.veldetia.cose.model.AttributeMetaData;
import com.veldetia.cose.model.CoseBlob;
import com.veldetia.cose.model.CoseBlobType;
import com.veldetia.cose.model.CoseClob;
import com.veldetia.cose.model.CoseClobType;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.DatatypeConverter;

/**
 * Utility class for parsing attribute values from their string representations.
 */
public class AttributeUtilities {
    
    /**
     * XML picks a parser by the attribute's defined type and CONSTRAINT uses DateAttributeParser's
     * constraint list; when neither is set, dates go through dateFormatList.
     */
    public enum DateFormatType {XML, CONSTRAINT};
    
    /**
     * Only read by parseDateTime, which is reached when dateFormatType is null, as it is after the
     * no-argument and list constructors.
     */
    private List<DateFormat> dateFormatList = new ArrayList<DateFormat>();
    private DateFormatType dateFormatType;
    private final DateAttributeParser dateAttributeParser = new DateAttributeParser();
    
    public AttributeUtilities(){
    }
    
    public AttributeUtilities(DateFormatType dateFormatType) {
        this.dateFormatType = dateFormatType;
    }

    /**
     * Leaves dateFormatType null, so Date values are parsed with the given list, tried in its
     * order.
     */
    @Deprecated
    public AttributeUtilities(List<DateFormat> dateFormatList) throws COSEException {
        if (dateFormatList == null || dateFormatList.isEmpty()) {
            throw new COSEException("Date formats must be specified");
        }
        this.dateFormatList = dateFormatList;
    }
   
    public Object getValueFromType(Class<?> type, String value, String mimeType, String fileName, AttributeMetaData attributeMetaData)
            throws COSEException, NumberFormatException, ParseException {
        Object parsedValue = null;
        // A null value yields null for any requested type, even one that would otherwise be
        // rejected as unknown.
        if (value == null) {
            return null;
        }
        
        // Types are compared with equals, so wrapper classes are expected; a primitive such as
        // int.class falls through to the unknown-type error.
        if (type.equals(Boolean.class)) {
            // Only true or false in any letter case is accepted, because Boolean.parseBoolean
            // alone would turn any other text into false.
            if (!"true".equalsIgnoreCase(value) && !"false".equalsIgnoreCase(value)) {
                throw new COSEException("Invalid boolean value");
            }
            parsedValue = Boolean.parseBoolean(value);

        
        } else if (CoseBlobType.class.isAssignableFrom(type)) {
            try {
                // Any failure, including the invalid base 64 COSEException from parseBlob, is
                // rewrapped with the target class name.
                parsedValue = new CoseBlob(parseBlob(value), mimeType, fileName);
            } catch (Exception e){
                throw new COSEException("Unable to instantiate " + type.getCanonicalName(), e);
            }                
        } else if (type.equals(Byte.class)) {
            parsedValue = Byte.parseByte(value);
        } else if (type.equals(Character.class)) {
            
            if (value.startsWith("\\u") && value.length() == 6) {
                parsedValue = (char) Integer.parseInt(value.substring(2), 16);
            } else if (value.length() != 1) {
                throw new COSEException("Invalid character value");
            } else {
                parsedValue = value.charAt(0);
            }
        } else if (CoseClobType.class.isAssignableFrom(type)) {
            try {
                parsedValue = new CoseClob(value, mimeType, fileName);
            } catch (Exception e){
                throw new COSEException("Unable to instantiate " + type.getCanonicalName(), e);
            }   
        } else if (type.equals(Date.class)) {
            if (DateFormatType.XML.equals(dateFormatType)) {
                // A defined type other than DATE, TIME or TIMESTAMP matches no branch, and the
                // method returns null.
                if (attributeMetaData.getAttributeDefinedType().equals(AttributeDefinedType.DATE)) {
                    parsedValue = dateAttributeParser.parseDate(value);
                } else if (attributeMetaData.getAttributeDefinedType().equals(AttributeDefinedType.TIME)) {
                    parsedValue = dateAttributeParser.parseTime(value);
                } else if (attributeMetaData.getAttributeDefinedType().equals(AttributeDefinedType.TIMESTAMP)) {
                    parsedValue = dateAttributeParser.parseTimeStamp(value);
                } 
            } else if (DateFormatType.CONSTRAINT.equals(dateFormatType)) {
                parsedValue = dateAttributeParser.parseConstraintDateTime(value);
            }else {
                parsedValue = parseDateTime(value);
            }
        } else if (type.equals(Double.class)) {
            // Numeric parse failures surface as the declared NumberFormatException rather than
            // COSEException.
            parsedValue = Double.parseDouble(value);
        } else if (type.equals(Float.class)) {
            parsedValue = Float.parseFloat(value);
        } else if (type.equals(Integer.class)) {
            parsedValue = Integer.parseInt(value);
        } else if (type.equals(Long.class)) {
            parsedValue = Long.parseLong(value);
        } else if (type.equals(BigDecimal.class)) {
            parsedValue = new BigDecimal(value);
        } else if (type.equals(Short.class)) {
            parsedValue = Short.parseShort(value);
        } else if (type.equals(String.class)) {
            parsedValue = value;
        } else if (type.equals(BigInteger.class)) {
            parsedValue = new BigInteger(value);
        } else {
            throw new COSEException("Unknown type " + type.getSimpleName());
        }
        return parsedValue;
    }

    public Object getValueFromStaticEnum(Object[] validValues, String value) throws COSEException {
        for (Object validValue : validValues) {
            // Each element must be an InventoryDomain; the first whose valueName equals the input
            // ignoring case is returned, and an empty array or no match ends in the exception.
            InventoryDomain inventoryDomain = (InventoryDomain) validValue;
            if (inventoryDomain.valueName().equalsIgnoreCase(value)) {
                return validValue;
            }
        }
        throw new COSEException("Invalid enum value");
    }

    private Date parseDateTime(String value) throws ParseException {
        if (value == null) {
            return null;
        }

        Date date = null;
        ParseException parseException = null;
        // The first format that parses wins; if all fail, the last ParseException is rethrown.
        for (DateFormat dateFormat : dateFormatList) {
            try {
                date = dateFormat.parse(value);
                break;
            } catch (ParseException e) {
                parseException = e;
            }        
        }
        if (date == null) {
            throw parseException;            
        }
        return date;        
    }
    
    private byte[] parseBlob(String value) throws COSEException {
        // Whitespace such as line breaks in wrapped base 64 is removed first, so that it does not
        // break the round-trip comparison below.
        String trimmedValue = value.replaceAll("\\s+",""); 
        byte[] bytes = DatatypeConverter.parseBase64Binary(trimmedValue);
        // Re-encoding and comparing rejects text the decoder would accept loosely, such as
        // characters outside the alphabet; e.g. QUJD decodes to three bytes that print back as
        // QUJD and pass.
        if (!trimmedValue.equals(DatatypeConverter.printBase64Binary(bytes))) {
            throw new COSEException("Invalid base 64 value");
        }
        return bytes;
    }
}
