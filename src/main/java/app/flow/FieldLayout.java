/*
 * Builds and queries nested record layouts made of named, typed fields with column positions.
 * parse reads a ';'-separated list of '~'-separated key=value entries. It adds plain fields with
 * addField, and uses three parallel stacks to open nested layouts and fold them back into their
 * parent through addSubForm. Both add methods keep each field's column equal to the previous
 * field's column plus its length, and keep recordLength equal to the sum of lengths. resolveField
 * and resolveFieldPath follow dotted paths down through each container field's source layout,
 * while lookupField searches one level by exact name.
 */
package app.flow;

import flow.UserAction;
import app.language.LanguageManager;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Stack;
import session.ClientSession;
import util.IntBox;
import util.ItemHolder;
import util.StringBox;
import util.StringUtils;

public final class FieldLayout
{
	/**
	 * Fields in column order; a nested layout hangs off an entry's source.
	 */
	public ArrayList<TypedValue2> fields;
	/**
	 * Sum of the lengths of all fields added at this level, including the lengths of type 2
	 * sub-forms.
	 */
	public int recordLength;
	/**
	 * Set once a field named "#text" is added; every field added afterwards is marked constant.
	 */
	public boolean hasTextField;

    private FieldLayout()
    {
        this.fields = new ArrayList<>();
    }

    /**
     * The offset is the column given to the first field; parse uses 1 for the top level and type 3
     * forms, and 0 for type 2 forms.
     */
    public FieldLayout(int offset)
    {
        this();
        this.recordLength = 0;
        this.offset = offset;
    }

    /**
     * Rebuilds every given field through addField, so columns are recomputed from this offset and
     * nested sources are copied recursively; a field that addField rejects, such as a second field
     * with the same name, is silently dropped.
     */
    public FieldLayout(int offset, ArrayList<TypedValue2> fields)
    {
        this(offset);
        this.recordLength = 0;
        if (fields != null)
        {
            for (int j = 0, count = fields.size(); j < count; j++)
            {
                TypedValue2 field = fields.get(j);
                try
                {
                    addField(field.text, field.type, field.length, field.flag, -1, field.source);
                }
                catch (Exception e)
                {
                }
            }
        }
    }

    /**
     * Inserts a field at index, or appends it when index is negative. Example with offset 1:
     * adding a (length 5) and then b (length 3) gives columns 1 and 6 and recordLength 8;
     * inserting c (length 2) at index 1 then moves b to 8 and places c at 6.
     */
    private void addField(String name, int type, int dataLength, char access, int index,
                          FieldLayout definition) throws Exception
    {
        if (index < 0)
        {
            index = this.fields.size();
        }
        // This duplicate check is case-sensitive, unlike findField.
        for (int i = 0; i < this.fields.size(); i++)
        {
            TypedValue2 field = this.fields.get(i);
            if (field.text.equals(name))
            {
                String msg = StringUtils.formatWithString("Multiple fields named {0}.", name);
                throw new Exception(msg);
            }
        }
        // An index equal to the current size is allowed and appends.
        if (index > this.fields.size())
        {
            String msg = StringUtils.formatPlaceholders("Field index {0} specified when there are only {1} existing fields.", String.valueOf(index),
                                                        String.valueOf(this.fields.size()));
            throw new Exception(msg);
        }
        // When inserting before existing fields, shift their columns by the new field's length.
        if (index < this.fields.size() && dataLength > 0)
        {
            for (int i = index; i < this.fields.size(); i++)
            {
                TypedValue2 ti = this.fields.get(i);
                ti.column += dataLength;
            }
        }
        TypedValue2 tv = new TypedValue2();
        if (this.hasTextField)
        {
            tv.isConstant = true;
        }
        tv.text = name;
        tv.type = type;
        tv.length = dataLength;
        tv.flag = access;
        // The definition is copied into a new layout starting at column 0, so the new field does
        // not hold the caller's layout object.
        if (definition != null)
        {
            tv.source = new FieldLayout(0, definition.fields);
        }
        if (index == 0)
        {
            tv.column = this.offset;
        }
        else
        {
            TypedValue2 ti = this.fields.get(index - 1);
            tv.column = ti.column + ti.length;
        }
        // The #text field itself is read-only and not constant, while every field already present
        // becomes constant.
        if (tv.text.equals("#text"))
        {
            this.hasTextField = true;
            tv.isReadOnly = true;
            tv.isConstant = false;
            for (Iterator<TypedValue2> it = this.fields.iterator(); it.hasNext();)
            {
                TypedValue2 field = it.next();
                field.isConstant = true;
            }
        }
        this.fields.add(index, tv);
        this.recordLength += dataLength;
    }

    /**
     * Adds a nested layout as one field. Only a type 2 sub-form takes up space: its length is the
     * definition's recordLength and later fields shift by it, while any other type gets length 0.
     * The definition is stored directly rather than copied as in addField.
     */
    private void addSubForm(String name, int type, char access, FieldLayout definition,
                            int index) throws Exception
    {
        if (index < 0)
        {
            index = this.fields.size();
        }
        for (int i = 0; i < this.fields.size(); i++)
        {
            TypedValue2 field = this.fields.get(i);
            if (field.text.equals(name))
            {
                String msg = StringUtils.formatWithString("Multiple fields named {0}.", name);
                throw new Exception(msg);
            }
        }
        if (index > this.fields.size())
        {
            String msg = StringUtils.formatPlaceholders("Field index {0} specified when there are only {1} existing fields.", String.valueOf(index),
                                                        String.valueOf(this.fields.size()));
            throw new Exception(msg);
        }
        if ((type == 2) && (index < this.fields.size()))
        {
            for (int i = index; i < this.fields.size(); i++)
            {
                TypedValue2 ti = this.fields.get(i);
                ti.column += definition.recordLength;
            }
        }
        TypedValue2 tv = new TypedValue2();
        tv.source = definition;
        tv.text = name;
        tv.type = type;
        tv.flag = access;
        if (type == 2)
        {
            tv.length = definition.recordLength;
        }
        else
        {
            tv.length = 0;
        }
        if (index == 0)
        {
            tv.column = this.offset;
        }
        else
        {
            TypedValue2 ti = this.fields.get(index - 1);
            tv.column = ti.column + ti.length;
        }
        this.fields.add(index, tv);
        this.recordLength += tv.length;
    }

    /**
     * Returns the first field whose name matches ignoring case, or null when none does.
     */
    private TypedValue2 findField(String name)
    {
        TypedValue2 field = null;
        for (int i = 0; i < this.fields.size(); i++)
        {
            field = this.fields.get(i);
            if (field.text.equalsIgnoreCase(name))
            {
                return field;
            }
        }
        return null;
    }

    /**
     * Each entry describes one field: n gives the name, t the type from its first letter, l the
     * length and d the direction. Once an entry has a non-empty name or a nonzero length, later n
     * or l keys in it are ignored. Returns null after adding an error to the session when a length
     * is below 1 or a form end appears with no form open.
     */
    public static FieldLayout parse(ClientSession c, String fieldList)
        			     throws Exception
    {
        FieldLayout currentForm = new FieldLayout(1);
        Stack parent = new Stack();
        Stack formName = new Stack();
        Stack formNameType = new Stack();
        ArrayList<String> fields = UserAction.splitQuoted(fieldList, ';');
        char flag = 'b';
        for (int i = 0; i < fields.size(); i++)
        {
            String s = fields.get(i);
            // The direction resets to 'b' only for entries at the top level; inside an open form
            // an entry inherits the direction of the previous entry unless it sets d itself.
            if (parent.isEmpty())
            {
                flag = 'b';
            }
            ArrayList<String> params = UserAction.splitQuoted(s, '~');
            String name = "";
            int type = 1;
            int dataLength = 0;

            for (int j = 0; j < params.size(); j++)
            {
                String param = params.get(j);
                int pos = param.indexOf('=');
                // Skips keys with no '=', an empty key or an empty value, which also guarantees
                // that charAt(0) below has a character.
                if (pos < 1 || pos == param.length() - 1)
                {
                    continue;
                }
                String value = param.substring(pos + 1);
                String param2 = param.substring(0, pos);
                String key = param2.toLowerCase(Locale.US);
                if (key.equals("n"))
                {
                    if (StringUtils.isEmpty(name))
                    {
                        name = UserAction.unquote(value);
                    }
                }
                else if (key.equals("t"))
                {
                    // Letters s, r, t, e, n and d map to types 1, 2, 3, 4, 5 and 6; any other
                    // letter leaves the type as it was.
                    switch (value.toLowerCase(Locale.US).charAt(0))
                    {
                        case 's':
                            type = 1;
                            break;
                        case 'r':
                            type = 2;
                            break;
                        case 't':
                            type = 3;
                            break;
                        case 'd':
                            type = 6;
                            break;
                        case 'e':
                            type = 4;
                            break;
                        case 'n':
                            type = 5;
                            break;
                    }
                }
                else if (key.equals("l"))
                {
                    if (dataLength == 0)
                    {
                        // A non-numeric length makes Integer.parseInt throw NumberFormatException
                        // out of parse.
                        dataLength = Integer.parseInt(value);
                        if (dataLength < 1)
                        {
                            c.addError(LanguageManager.getString(0, "FieldLenUnderOne"));
                            return null;
                        }
                    }
                }
                else if (key.equals("d"))
                {
                    flag = value.toLowerCase(Locale.US).charAt(0);
                    // Only a value starting with i or o is kept; anything else becomes 'b'.
                    if (flag != 'i' && flag != 'o')
                    {
                        flag = 'b';
                    }
                }
            }
            // Example: "n=a~t=s~l=5;n=r~t=r;n=x~t=s~l=3;t=e" gives top-level a at column 1 with
            // length 5, and r at column 6 with length 3, whose layout holds x at column 0; the top
            // recordLength is 8.
            switch (type)
            {
                case 1:
                    currentForm.addField(name, type, dataLength, flag, -1, null);
                    break;
    			case 2: // Entering nested form
    				parent.push(currentForm);
    				formName.push(name);
    				formNameType.push(new Integer(type));
    				currentForm = new FieldLayout(0);
    				break;
    			case 3: // Entering nested form
    				parent.push(currentForm);
    				formName.push(name);
    				formNameType.push(new Integer(type));
    				currentForm = new FieldLayout(1);
    				break;
    			case 4: // Leaving nested form
    				if (parent.size() == 0)
    				{
    					c.addError(LanguageManager.getString(0, "RecFormEndOutsideForm"));
    					return null;
    				}
    				FieldLayout parentForm = (FieldLayout)parent.pop();
    				String subFormName = (String)formName.pop();
    				Integer subFormType = (Integer)formNameType.pop();
    				// Turn record layout into field
    				parentForm.addSubForm(subFormName, subFormType.intValue(), flag, currentForm, -1);
    				currentForm = parentForm;
    				break;
    			case 5:
    			case 6:
    				// Types 5 and 6 are added with length 0, so they take no columns.
    				currentForm.addField(name, type, 0, flag, -1, null);
    				break;
    		}
        }
        // Forms still open at the end of the list are closed into their parents.
        while (!parent.isEmpty())
        {
            // Each of these gets the direction flag left by the last entry.
            FieldLayout parentForm = (FieldLayout)parent.pop();
            String subFormName = (String)formName.pop();
            Integer subFormType = (Integer)formNameType.pop();
            parentForm.addSubForm(subFormName, subFormType.intValue(), flag, currentForm, -1);
            currentForm = parentForm;
        }
        return currentForm;
    }

    /**
     * Exact-case search of this level only; on a match fills index, type, column and length and
     * returns true, otherwise sets them to -1, 0, -1, 0 and returns false.
     */
    public boolean lookupField(String name, IntBox index, IntBox type, IntBox column, IntBox length)
    {
        for (int i = 0; i < this.fields.size(); i++)
        {
            TypedValue2 field = this.fields.get(i);
            if (field.text.equals(name))
            {
                index.count = i;
                type.count = field.type;
                column.count = field.column;
                length.count = field.length;
                return true;
            }
        }
        // No field found.
        index.count = -1;
        type.count = 0;
        column.count = -1;
        length.count = 0;
        return false;
    }

    public boolean resolveField(String fieldPath, ItemHolder item)
    {
        int pos = fieldPath.indexOf(String.valueOf('.'));
        // Name of outermost group.
        String name;
        // Remainder of the field path.
        String remainder;
        if (pos == -1)
        {
            name = fieldPath;
            remainder = "";
        }
        else
        {
            name = fieldPath.substring(0, pos);
            remainder = fieldPath.substring(pos + 1);
        }
        // Look up the field by the group name, preferring an exact-case match.
        TypedValue2 field = findField(name);
        // An exact-case match overrides the case-insensitive one, so with fields Ab and AB the
        // name AB resolves to AB even though findField returns Ab first.
        for (int i = 0; i < this.fields.size(); i++)
        {
            TypedValue2 tv = this.fields.get(i);
            if (tv.text.compareTo(name) == 0)
            {
                field = tv;
                break;
            }
        }
        // If there is no match, remove the outermost group separator and try looking up the field using the longer string.
        while (field == null && pos > -1)
        {
            // Example: for path a.b.c with a field named a.b, the lookup of a fails, then a.b
            // matches and c is left as remainder; these retries only ignore case.
            pos = fieldPath.indexOf(String.valueOf('.'), pos + 1);
            if (pos == -1)
            {
                name = fieldPath;
                remainder = "";
            }
            else
            {
                name = fieldPath.substring(0, pos);
                remainder = fieldPath.substring(pos + 1);
            }
            field = findField(name);
        }
        // If the field could not be found, return false.
        if (field == null)
        {
            item.item = null;
            return false;
        }
        // If the field was found but we have reached the end of the field path, return the
        // field.
        if (pos == -1)
        {
            item.item = field;
            return true;
        }
        // Only field types 2, 3, 5 and 6 with a source layout can take the rest of the path, which
        // that layout resolves as a new path.
        switch (field.type)
        {
            case 2:
            case 3:
            case 5:
            case 6:
                if (field.source == null)
                {
                    break;
                }
                return field.source.resolveField(remainder, item);
        }
        item.item = null;
        return false;
    }

    /**
     * Works like resolveField but also reports the path as spelled by the stored field names, so
     * ORDER.item over fields Order and Item yields Order.Item; lookups here only ignore case, with
     * no exact-case preference.
     */
    public boolean resolveFieldPath(String fieldPath, ItemHolder item, StringBox resolvedPath)
    {
        int pos = fieldPath.indexOf(String.valueOf('.'));
        String name;
        String remainder;
        if (pos == -1)
        {
            name = fieldPath;
            remainder = "";
        }
        else
        {
            name = fieldPath.substring(0, pos);
            remainder = fieldPath.substring(pos + 1);
        }
        TypedValue2 gi = findField(name);
        while (gi == null && !StringUtils.isEmpty(remainder))
        {
            pos = remainder.indexOf(String.valueOf('.'));
            if (pos == -1)
            {
                name = fieldPath;
                remainder = "";
            }
            else
            {
                // The dot position found in remainder is relative to it; adding name.length() + 1
                // turns it into a position in fieldPath. For a.b.c, a fails, the dot in b.c is at
                // 1, so pos becomes 3 and the next name is a.b.
                pos += name.length() + 1;
                name = fieldPath.substring(0, pos);
                remainder = fieldPath.substring(pos + 1);
            }
            gi = findField(name);
        }
        if (gi == null)
        {
            item.item = null;
            resolvedPath.text = "";
            return false;
        }
        if (pos == -1)
        {
            item.item = gi;
            resolvedPath.text = gi.text;
            return true;
        }
        switch (gi.type)
        {
            case 2:
            case 3:
            case 5:
            case 6:
                if (gi.source == null)
                {
                    break;
                }
                StringBox remainderPath = new StringBox();
                boolean isResolved = gi.source.resolveFieldPath(remainder, item, remainderPath);
                if (isResolved)
                {
                    resolvedPath.text = gi.text + String.valueOf('.') + remainderPath.text;
                }
                else
                {
                    resolvedPath.text = "";
                }
                return isResolved;
            // A plain field with path left over fails, but resolvedPath still receives that
            // field's name.
            case 1:
                item.item = null;
                resolvedPath.text = gi.text;
                return false;
        }
        item.item = null;
        resolvedPath.text = "";
        return false;
    }

    @Override
    public String toString()
    {
        String output = "";
        if (this.fields == null)
        {
            output += "FieldList.size() = " + "null";
        }
        else
        {
            output += "FieldList.size() = " + String.valueOf(this.fields.size());
        }
        output += ("  RecordLength = " + String.valueOf(this.recordLength));
        return output;
    }

    /**
     * Column assigned to the first field, set by the constructor.
     */
    private int offset;

}
