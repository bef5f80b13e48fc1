/*
 * A Date-typed property that converts between Date and text with one fixed pattern down to
 * milliseconds. parseValue logs a warning and returns null on text that doesn't match, and
 * toString formats the current value with the same pattern.
 */
package com.obsavio.android.container;

import app.property.Property;
import app.util2.Logger;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

class DateProperty extends Property<Date>
{
    private final DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    public DateProperty(String name, Property.Access access, Date defaultValue)
    {
        super(name, access, defaultValue);
    }

    @Override
    protected Date parseValue(String value)
    {
        try
        {
            return format.parse(value);
        }
        catch (ParseException e)
        {
            Logger.warnFormat("DateProperty", "Error parsing date %s: %s.", value, e.getMessage());

            return null;
        }
    }

    @Override
    public String toString()
    {
        return format.format(this.getValue());
    }
}
