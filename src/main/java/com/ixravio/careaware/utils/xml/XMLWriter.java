/*
 * Appends simple XML elements to a caller's StringBuilder through static helpers on a one-constant
 * enum. Each writeElement writes a start tag, the value and an end tag by reusing
 * writeStartElement and writeEndElement. A null element name or builder makes any call write
 * nothing, and a null String value does the same. Only String values pass through XmlEscape;
 * element names are appended exactly as given.
 */
package com.ixravio.careaware.utils.xml;

import com.ixravio.edc.core.util.XmlEscape;

public enum XMLWriter
{
    /**
     * Only constant; every helper is static, so callers need not reference it.
     */
    INSTANCE;

    public static void writeStartElement(String element, StringBuilder builder)
    {
        if (element != null && builder != null)
        {
            // The name is neither checked nor escaped, e.g. "a" gives "<a>".
            builder.append("<" + element + ">");
        }
    }

    public static void writeEndElement(String element, StringBuilder builder)
    {
        if (element != null && builder != null)
        {
            builder.append("</" + element + ">");
        }
    }

    /**
     * Defaults to escaping with escapeWhiteSpace set to false.
     */
    public static void writeElement(String element, String data, StringBuilder builder)
    {
        writeElement(element, data, false, builder);
    }
    
    public static void writeElement(String element, String data, boolean escapeWhiteSpace, StringBuilder builder)
    {
       // A null value writes no element at all, while an empty string gives "<a></a>".
       if (element != null && data != null && builder != null)
       {
           writeStartElement(element, builder);
           builder.append(XmlEscape.escape(data, escapeWhiteSpace));
           writeEndElement(element, builder);
       }
    }

    /**
     * The number uses StringBuilder's decimal form, e.g. ("count", 5) appends "<count>5</count>".
     */
    public static void writeElement(String element, int data, StringBuilder builder)
    {
        if (element != null && builder != null)
        {
            writeStartElement(element, builder);
            builder.append(data);
            writeEndElement(element, builder);
            
        }
    }

    public static void writeElement(String element, long data, StringBuilder builder)
    {
        if (element != null && builder != null)
        {
            writeStartElement(element, builder);
            builder.append(data);
            writeEndElement(element, builder);
        }
    }

    public static void writeElement(String element, short data, StringBuilder builder)
    {
        if (element != null && builder != null)
        {
            writeStartElement(element, builder);
            builder.append(data);
            writeEndElement(element, builder);
        }
    }

    public static void writeElement(String element, byte data, StringBuilder builder)
    {
        if (element != null && builder != null)
        {
            writeStartElement(element, builder);
            builder.append(data);
            writeEndElement(element, builder);
        }
    }

    /**
     * Java's double text form is kept, e.g. 1.0 appends "1.0" and NaN appends "NaN".
     */
    public static void writeElement(String element, double data, StringBuilder builder)
    {
        if (element != null && builder != null)
        {
            writeStartElement(element, builder);
            builder.append(data);
            writeEndElement(element, builder);
        }
    }

    public static void writeElement(String element, float data, StringBuilder builder)
    {
        if (element != null && builder != null)
        {
            writeStartElement(element, builder);
            builder.append(data);
            writeEndElement(element, builder);
        }
    }

    /**
     * Writes "true" or "false" as the element text.
     */
    public static void writeElement(String element, boolean data, StringBuilder builder)
    {
        if (element != null && builder != null)
        {
            writeStartElement(element, builder);
            builder.append(data);
            writeEndElement(element, builder);
        }
    }


}
