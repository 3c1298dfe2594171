package com.veldetia.cose.utils;

import com.veldetia.cose.exceptions.COSERuntimeException;
import com.veldetia.cose.exceptions.NonUniqueResultException;
import com.veldetia.cose.exceptions.ObjectNotFoundException;
import com.veldetia.cose.model.DomainObject;
import com.veldetia.cose.session.DomainManager;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;

/**
 * Utility class for parsing attribute values from their string representations.
 * Only minimal checking is performed on property which can be parsed
 * successfully.
 */
public class AttributeParserUtilities {

    static DateAttributeParser dateAttributeParser = new DateAttributeParser();
    
    private AttributeParserUtilities() {
    }    
    
    /**
     * Convert String value to it's int equivalent.
     * @param stringToInt String to be parsed
     * @return int
     * @throws NumberFormatException
     */
    public static int parseInt(String stringToInt) {
        return Integer.parseInt(stringToInt);
    }
    
    /**
     * Convert String value to it's char equivalent.
     * @param stringToChar String to be parsed
     * @return char
     * @throws IllegalArgumentException if invalid length is attempted to change
     * to char
     */
    public static char parseChar(String stringToChar) {
        char parsedValue = '\u0000';
        if (stringToChar.length() >= 2 || stringToChar.length() == 0) { 
            throw new IllegalArgumentException("Invalid length to convert to char"); 
            
        } else {
            parsedValue = stringToChar.charAt(0);
        }
        return parsedValue;
    }
    
    /**
     * Convert String value to it's Boolean equivalent.
     * @param stringToBoolean String to be parsed
     * @return boolean
     * @throws IllegalArgumentException
     */
    public static boolean parseBoolean(String stringToBoolean) {
        boolean parsedValue = false;
        if ("true".equals(stringToBoolean) || "T".equals(stringToBoolean) || "Y".equals(stringToBoolean)) {
            parsedValue = true;
        } else if ("false".equals(stringToBoolean) || "F".equals(stringToBoolean) || "N".equals(stringToBoolean)) {
            parsedValue = false;
        } else {
            throw new IllegalArgumentException("Invalid boolean value");
        }
        
        return parsedValue;
    }
    
    /**
     * Convert String value to it's short equivalent.
     * @param stringToShort String to be parsed
     * @return short
     * @throws NumberFormatException
     */
    public static short parseShort(String stringToShort) {    
        return Short.valueOf(stringToShort);
    } 
    
    /**
     * Convert String value to it's long equivalent.      
     * @param stringToLong  String to be parsed
     * @return long
     * @throws NumberFormatException
     */
    public static long parseLong(String stringToLong) {    
        return Long.valueOf(stringToLong);
    }
    
    /**
     * Convert String value to it's float equivalent.
     * If an invalid string is parsed a {@link NumberFormatException} 
     * is thrown.
     * @param stringToFloat String to be parsed
     * @return float
     * @throws NumberFormatException
     */
    public static float parseFloat(String stringToFloat) {
        return Float.valueOf(stringToFloat);
    }
    
    /**
     * Convert String value to it's double equivalent.
     * @param stringToDouble String to be parsed
     * @return double
     * @throws NumberFormatException
     */
    public static double parseDouble(String stringToDouble) {
        return Double.parseDouble(stringToDouble);
    }
    
     /**
      * Convert String value to it's byte equivalent. 
      * @param stringToByte String to be parsed
      * @return byte
      * @throws NumberFormatException
      */
    public static byte parseByte(String stringToByte) {
        return Byte.valueOf(stringToByte);
    }  
    
    /**
     * Convert String value to it's BigDecimal equivalent.
     * @param stringToBigDecimal String to be parsed
     * @return BigDecimal
     * @throws NumberFormatException
     */    
    public static BigDecimal parseNumber(String stringToBigDecimal) {
        return new BigDecimal(stringToBigDecimal);
    }
    
    /**
     * Convert String value to it's BigInteger equivalent.
     * @param stringToBigInteger String to be parsed
     * @return BigInteger
     * @throws NumberFormatException
     */
    public static BigInteger parseBigInteger(String stringToBigInteger) {
        return new BigInteger(stringToBigInteger);        
    }
    
    /**
     * Convert String value to it's byte array equivalent.
     * @param stringToBlobData String to be parsed
     * @return Byte array
     */
    public static byte[] parseBlobData(String stringToBlobData) {
        byte[] parsedValue = null;

        if (stringToBlobData != null) {
            parsedValue = stringToBlobData.getBytes();
        }

        return parsedValue;
    }
    
    /**
     * Convert String value to it's date equivalent.
     *
     * @param stringToDate String to be parsed
     * @return Date
     * @throws RuntimeException
     */
    public static Date parseXMLDate(String stringToDate) {
        return dateAttributeParser.parseDate(stringToDate);
    }    

    /**
     * Convert String value to it's time equivalent.
     *
     * @param stringToTime String to be parsed
     * @return Time
     * @throws RuntimeException
     */
    public static Date parseXMLTime(String stringToTime) {
        return dateAttributeParser.parseTime(stringToTime);
    }

    /**
     * Convert String value to it's date equivalent.
     *
     * @param stringToTimestamp String to be parsed
     * @return Date
     * @throws RuntimeException
     */
    public static Date parseXMLTimestamp(String stringToTimestamp) {
        return dateAttributeParser.parseTimeStamp(stringToTimestamp);
    }    
        
    /**
     * Tries to find the object with the given name via the findByUniqueName
     * method of the domain manager. If the object couldn't be found
     * RuntimeException is thrown.
     *
     * @param domainClass class of the dynamic enumeration
     * @param denumName denumName of the dynamic enumeration value
     * @param domainManager
     *
     * @return parsed dynamic enum object
     * @throws RuntimeException
     */
    public static DomainObject parseDynamicEnumeration(Class<? extends DomainObject> domainClass, String denumName, DomainManager domainManager) {
        try {                        
            DomainObject dynamicEnumerationObject = domainManager.findByUniqueName(domainClass, denumName);                

            if (dynamicEnumerationObject == null) {
                throw new COSERuntimeException("Cannot find dynamic enumeration value");
            } else {                
                return dynamicEnumerationObject;
            }
        } catch (ObjectNotFoundException onfe) {            
             throw new COSERuntimeException("Cannot find unique object " + denumName, onfe);
        } catch (NonUniqueResultException e) {                    
            throw new COSERuntimeException("Non unique object found for " + denumName, e);
        }
    }
}
