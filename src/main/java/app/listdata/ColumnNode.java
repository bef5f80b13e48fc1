/*
 * Layout column node created by DataRows; its used flag marks columns referenced by formulas so
 * the others can be pruned.
 */
package app.listdata;

import app.flow.TypedValue2;

class ColumnNode extends TypedValue2
{
    public ColumnNode(String name, int type, int length, char flag)
    {
        this.text = name;
        this.flag = flag;
        this.type = type;
        this.length = length;
    }

    public boolean used = false;
}
