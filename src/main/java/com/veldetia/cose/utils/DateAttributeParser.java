/*
 * Parses and formats date, time and timestamp attribute values. Per-thread SimpleDateFormat
 * instances back formatDateAsString. Three Joda formatters built in the static block accept
 * several XML-style layouts and back parseDate, parseTime and parseTimeStamp, which wrap failures
 * in COSERuntimeException. A fixed, ordered list of SimpleDateFormats backs
 * parseConstraintDateTime, which returns the first successful parse. Instances hold no state, so
 * all parsing goes through the static formatters.
 */
package com.veldetia.cose.utils;

import com.veldetia.cose.exceptions.COSEException;
import com.veldetia.cose.exceptions.COSERuntimeException;
import com.veldetia.cose.model.AttributeDefinedType;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormatterBuilder;
import org.joda.time.format.DateTimeParser;

/**
 * The objects of this class are responsible for parsing dates from standard string representation.
 */
public class DateAttributeParser {
    
    /**
     * SimpleDateFormat keeps mutable parse state, so each thread gets its own instance through
     * ThreadLocal.
     */
    private static final ThreadLocal<DateFormat> TIMESTAMP_FORMAT = new ThreadLocal<DateFormat>() {
        @Override
        protected DateFormat initialValue() {
            return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS z");
        }
    };
    
    private static final ThreadLocal<DateFormat> DATE_FORMAT = new ThreadLocal<DateFormat>() {
        @Override
        protected DateFormat initialValue() {
            return new SimpleDateFormat("dd/MM/yyyy");
        }
    };
    
    private static final ThreadLocal<DateFormat> TIME_FORMAT = new ThreadLocal<DateFormat>() {
        @Override
        protected DateFormat initialValue() {
            return new SimpleDateFormat("HH:mm:ss z");
        }
    };
    
    public static final List<DateFormat> CONSTRAINT_DATE_FORMAT_LIST;    
    
    public static final DateTimeFormatter XML_DATE_TIME_FORMAT;
    public static final DateTimeFormatter XML_DATE_FORMAT;
    public static final DateTimeFormatter XML_TIME_FORMAT;
    
    static {        
        // Non-lenient parsing rejects out-of-range fields such as day 32 instead of rolling them
        // into the next month; the instances changed here belong to the initialising thread, which
        // also puts them into the constraint list below.
        TIMESTAMP_FORMAT.get().setLenient(false);
        DATE_FORMAT.get().setLenient(false);
        TIME_FORMAT.get().setLenient(false);
        
        // The null printer gives formatters that can only parse, each accepting any of its listed
        // layouts, here a 'T' or space separator, with or without milliseconds and a zone offset.
        DateTimeParser[] dateTimeParsers = {
            DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ").getParser(), 
            DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss.SSSZ").getParser(), 
            DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSS").getParser(),
            DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss.SSS").getParser(), 
            DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ssZ").getParser(),
            DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").getParser(),             
            DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZ").getParser(),
            DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss").getParser(),     
        };
       
        XML_DATE_TIME_FORMAT = new DateTimeFormatterBuilder().append(null, dateTimeParsers).toFormatter();
        
        // Without an offset, the value is read in the formatter's default zone, e.g. 2020-03-01
        // becomes local midnight.
        DateTimeParser[] dateParsers = {
            DateTimeFormat.forPattern("yyyy-MM-ddZ").getParser(), 
            DateTimeFormat.forPattern("yyyy-MM-dd").getParser()
        };
        
        XML_DATE_FORMAT = new DateTimeFormatterBuilder().append(null, dateParsers).toFormatter();
                
        DateTimeParser[] timeParsers = {
            DateTimeFormat.forPattern("HH:mm:ssZ").getParser(), 
            DateTimeFormat.forPattern("HH:mm:ss").getParser()
        };
        
        XML_TIME_FORMAT = new DateTimeFormatterBuilder().append(null, timeParsers).toFormatter();        
        
        // Order matters because DateFormat.parse(String) need not consume the whole text. For
        // 25/12/2020 10:00:00 the first four patterns fail on the missing milliseconds, month
        // name, zone or dots, and dd/MM/yyyy HH:mm:ss succeeds; with dd/MM/yyyy first, the date
        // prefix would match and the time would be lost.
        List<DateFormat> tmpConstraintDateFormatList = new ArrayList<DateFormat>();

        SimpleDateFormat simpleDateFormat = null;

        // These are the initialising thread's ThreadLocal instances, so the same objects are
        // shared by every thread that reads this list.
        tmpConstraintDateFormatList.add(TIMESTAMP_FORMAT.get());

        simpleDateFormat = new SimpleDateFormat("MMM.dd.yyyy HH:mm:ss z");
        simpleDateFormat.setLenient(false);
        tmpConstraintDateFormatList.add(simpleDateFormat);
        simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss z");
        simpleDateFormat.setLenient(false);
        tmpConstraintDateFormatList.add(simpleDateFormat);
        simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss z");
        simpleDateFormat.setLenient(false);
        tmpConstraintDateFormatList.add(simpleDateFormat);

        simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        simpleDateFormat.setLenient(false);
        tmpConstraintDateFormatList.add(simpleDateFormat);

        simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        simpleDateFormat.setLenient(false);
        tmpConstraintDateFormatList.add(simpleDateFormat);

        simpleDateFormat = new SimpleDateFormat("MMM.dd.yyyy HH:mm:ss");
        simpleDateFormat.setLenient(false);
        tmpConstraintDateFormatList.add(simpleDateFormat);

        tmpConstraintDateFormatList.add(TIME_FORMAT.get());
        simpleDateFormat = new SimpleDateFormat("HH:mm:ss");
        simpleDateFormat.setLenient(false);
        tmpConstraintDateFormatList.add(simpleDateFormat);

        tmpConstraintDateFormatList.add(DATE_FORMAT.get());
        simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy");
        simpleDateFormat.setLenient(false);
        tmpConstraintDateFormatList.add(simpleDateFormat);

        // Unmodifiable, so users of the public list cannot change its order or content.
        CONSTRAINT_DATE_FORMAT_LIST = Collections.unmodifiableList(tmpConstraintDateFormatList);
    }

    /**
     * Creates a new instance.
     */
    public DateAttributeParser() {
    }

    public DateAttributeParser(List<DateFormat> dateFormatList) throws COSEException {
        // the given formats are only validated, not used
        if (dateFormatList == null || dateFormatList.isEmpty()) {
            throw new COSEException("Date formats must be specified");
        }
    }

    /**
     * Returns null for null input. Otherwise the first format in list order that parses wins, and
     * if none does, the last ParseException is rethrown.
     */
    public Date parseConstraintDateTime(String value) throws ParseException {
        if (value == null) {
            return null;
        }

        Date date = null;
        ParseException parseException = null;
        for (DateFormat dateFormat : CONSTRAINT_DATE_FORMAT_LIST) {
            try {
                // Locked per format because these SimpleDateFormat objects are shared across
                // threads.
                synchronized (dateFormat) {
                    date = dateFormat.parse(value);
                }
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

    /**
     * Parses an XML date attribute value.
     * @param value string representing a date in XML format
     * @return a date parsed from the provided string
     * @throws COSERuntimeException if the provided string can not be 
     * successfully parsed
     */
    public Date parseDate(String value)  {
        
        try {
            // Joda throws IllegalArgumentException when the text matches no listed layout or has
            // trailing characters, and that is rewrapped here.
            return XML_DATE_FORMAT.parseDateTime(value).toDate();
        } catch (IllegalArgumentException e) {
            throw new COSERuntimeException(MessageFormat.format("Unable to parse date attribute \"{0}\"", value), e);
        }
    }

    /**
     * Parses an XML time attribute value.
     * @param value string representing a time in XML format
     * @return a time parsed from the provided string
     * @throws COSERuntimeException if the provided string can not be 
     * successfully parsed
     */
    public Date parseTime(String value)  {
        
        try {
            return XML_TIME_FORMAT.parseDateTime(value).toDate();
        } catch (IllegalArgumentException e) {
            throw new COSERuntimeException(MessageFormat.format("Unable to parse time attribute \"{0}\"", value), e);
        }
    }
    
    /**
     * Parses an XML timeStamp attribute value.
     * @param value string representing a time stamp in XML format
     * @return a time parsed from the provided string
     * @throws COSERuntimeException if the provided string can not be 
     * successfully parsed
     */
    public Date parseTimeStamp(String value) {
        
        try {
            return XML_DATE_TIME_FORMAT.parseDateTime(value).toDate();
        } catch (IllegalArgumentException e) {
            throw new COSERuntimeException(MessageFormat.format("Unable to parse timeStamp attribute \"{0}\"", value), e);
        }
    }

    /**
     * Formats with this thread's fixed-layout instances, e.g. DATE gives 01/03/2020 and TIMESTAMP
     * adds milliseconds and a zone name; any other defined type is rejected.
     */
    public static String formatDateAsString(Date date, AttributeDefinedType type) {
        switch (type) {
            case DATE: return DATE_FORMAT.get().format(date);
            case TIME: return TIME_FORMAT.get().format(date);
            case TIMESTAMP: return TIMESTAMP_FORMAT.get().format(date);
            default: throw new COSERuntimeException(MessageFormat.format("Unsupported date type \"{0}\"", type));
        }
    }
}
