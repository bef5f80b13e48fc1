/*
 * Turns nested record data into a flat table that a cursor reads row by row. fromData flattens the
 * field layout into dotted column names prefixed with the main table name, and keeps only columns
 * whose names appear in the given formulas. It fills missing values with type defaults, then
 * expands nested lists so each innermost record becomes one row that also carries its ancestors'
 * values. The data map is looked up by these dotted names. Afterwards moveToFirst, moveToNext and
 * getValue share rowIndex.
 */
package app.listdata;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.flow.FieldLayout;
import app.flow.TypedValue2;
import formula.Formula;

public class DataRows
{
    private List<String> names = null;
    private List<Object> rows = null;
    private int rowIndex = 0;

    /**
     * Copies src into target, prefixing each name with parent and a dot. Types 1, 5 and 6 become
     * leaf nodes, type 3 becomes one node holding its own flattened child layout, type 2 is merged
     * into target itself, and any other type is dropped. Example: with parent "Order", a type 3
     * field "lines" containing "qty" yields node "Order.lines" whose child is "Order.lines.qty".
     */
    private static void flatten(FieldLayout target, FieldLayout src, String parent)
    {
        for (TypedValue2 field : src.fields)
        {
            switch (field.type)
            {
                // leaf columns
                case 1:
                case 5:
                case 6:
                    target.fields.add(new ColumnNode(parent.concat(".").concat(field.text), field.type, field.length, field.flag));
                    break;

                // nested layout kept as a child of its own node
                case 3:
                    FieldLayout childFields = new FieldLayout(0);
                    flatten(childFields, field.source, parent.concat(".").concat(field.text));
                    ColumnNode newNode = new ColumnNode(parent.concat(".").concat(field.text), field.type, field.length, field.flag);
                    newNode.source = childFields;
                    target.fields.add(newNode);
                    break;
                // nested fields inlined into the parent layout
                case 2:
                    flatten(target, field.source, parent.concat(".").concat(field.text));
                    break;

                default:
            }
        }
    }

    /**
     * Lists leaf names depth first in layout order; this order is the column order of every row
     * and the index getValue looks up.
     */
    private static void collectLeafNames(FieldLayout layout, List<String> result)
    {
        for (TypedValue2 field : layout.fields)
        {
            if (field.type == 3 || field.type == 2)
            {
                collectLeafNames(field.source, result);
            }
            else
            {
                result.add(field.text);
            }
        }
    }

    /**
     * Layers a record's non-list values over a copy of the inherited ones, so a child value
     * overrides a parent value of the same name. A record without lists emits one row in names
     * order, with "" for absent values. Otherwise each element of each list is walked in turn, so
     * lists are not crossed with each other and an empty list adds no rows. Example: {A:1,
     * L:[{B:2},{B:3}]} with names [A, B] gives rows [1, 2] and [1, 3].
     */
    private static void collectRows(Map<String, Object> data, List<Object> target, List<String> names, Map<String, Object> parentData)
    {
        // A fresh copy per record keeps sibling records from seeing each other's values.
        Map<String, Object> childData = new HashMap<>(parentData);
        List<String> listKeys = new ArrayList<>();
        List<String> attributes = new ArrayList<>();

        for (String key : data.keySet())
        {
            if (data.get(key) instanceof List)
            {
                listKeys.add(key);
            }
            else
            {
                attributes.add(key);
            }
        }

        for (String key : attributes)
        {
            childData.put(key, data.get(key));
        }

        if (listKeys.size() == 0)
        {
            List<Object> row = new ArrayList<>();
            for (String name : names)
            {
                Object v = childData.get(name);
                if (v == null) v = "";
                row.add(v);
            }
            target.add(row);
        }
        else
        {
            for (String listKey : listKeys)
            {
                List<Map<String, Object>> childList = (List<Map<String, Object>>) data.get(listKey);
                for (Map<String, Object> child : childList)
                {
                    collectRows(child, target, names, childData);
                }
            }
        }
    }

    /**
     * The steps depend on their order. Marking precedes pruning; pruning precedes
     * copyWithDefaults, so only kept columns are copied and defaulted; and names come from the
     * pruned layout, so row width matches the data.
     */
    public static DataRows fromData(String mainTable, FieldLayout source, Map<String, Object> data, List<Formula> expressions)
    {
        DataRows result = new DataRows();
        FieldLayout target = new FieldLayout(0);
        flatten(target, source, mainTable);

        for (TypedValue2 node : target.fields)
        {
            markUsedColumns((ColumnNode) node, expressions);
        }

        pruneUnused(target);

        data = copyWithDefaults(data, target);

        List<String> names = new ArrayList<>();
        collectLeafNames(target, names);

        result.names = names;
        List<Object> rows = new ArrayList<>();

        collectRows(data, rows, names, new HashMap<String, Object>());

        result.rows = rows;

        return result;
    }

    /**
     * A leaf counts as used when some non-null formula's text contains its name as a plain
     * substring. A node with children is used when any child is. The recursive call sits left of
     * ||, so every child is still visited and marked after one has matched.
     */
    private static boolean markUsedColumns(ColumnNode col, List<Formula> formulas)
    {
        boolean found = false;

        if (col.source != null)
        {
            for (TypedValue2 child : col.source.fields)
            {
                if (markUsedColumns((ColumnNode) child, formulas) || found)
                {
                    found = true;
                }
            }
            if (found)
            {
                col.used = true;
            }
        }
        else
        {
            for (Formula formula : formulas)
            {
                if (formula != null && formula.toString().contains(col.text))
                {
                    col.used = true;
                    found = true;
                    break;
                }
            }
        }
        return found;
    }

    /**
     * Builds a new map holding only the columns of the given layout, read by their dotted names.
     * List values are copied element by element against the field's child layout. Absent values
     * get 0.0 for type 5, the current date for type 6 and "" for any other type, so kept columns
     * never yield null.
     */
    private static Map<String, Object> copyWithDefaults(Map<String, Object> template, FieldLayout columns)
    {
        Map<String, Object> result = new HashMap<>();

        for (TypedValue2 field : columns.fields)
        {
            Object child = template.get(field.text);

            if (child instanceof List)
            {
                List<Map<String, Object>> childList = (List<Map<String, Object>>) child;
                List<Object> targetChild = new ArrayList<>();
                for (Map<String, Object> o : childList)
                {
                    targetChild.add(copyWithDefaults(o, field.source));
                }
                result.put(field.text, targetChild);
            }
            else
            {
                if (child != null)
                {
                    result.put(field.text, child);
                }
                else
                {
                    switch (field.type)
                    {
                        case 5:
                            result.put(field.text, 0.0);
                            break;

                        default:
                            result.put(field.text, "");
                            break;

                        case 6:
                            result.put(field.text, new Date());
                            break;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Iterates over a copy so removing from node.fields does not disturb the loop; kept nodes with
     * children are pruned recursively.
     */
    private static void pruneUnused(FieldLayout node)
    {
        for (TypedValue2 field : new ArrayList<TypedValue2>(node.fields))
        {
            if (!((ColumnNode) field).used)
            {
                node.fields.remove(field);
            }
            else if (field.source != null)
            {
                pruneUnused(field.source);
            }
        }
    }


    public int rowCount()
    {
        return rows.size();
    }

    /**
     * Rewinds the cursor; false when there are no rows.
     */
    public boolean moveToFirst()
    {
        rowIndex = 0;
        return (rows.size() > 0);
    }

    /**
     * Advances before testing, so past the last row it returns false and getValue then returns
     * null.
     */
    public boolean moveToNext()
    {
        rowIndex++;
        return (rows.size() > rowIndex);
    }

    /**
     * Returns null when the cursor is past the end or colName is not one of the leaf names.
     */
    public Object getValue(String colName)
    {
        Object result = null;

        if (rowIndex < rows.size())
        {
            int index = names.indexOf(colName);
            if (index != -1)
            {
                result = ((List<Object>) rows.get(rowIndex)).get(index);
            }
        }

        return result;
    }

}
