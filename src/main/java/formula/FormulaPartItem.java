/*
 * Reads one operand of a formula from application state, such as a variable, an input field, a
 * data set, a control or screen property, or a field inside a nested record tree.
 * resolveFormulaPart binds the part once at parse time: it finds the named element and sets
 * valueType, resultType, precedence, itemName and itemPath. For record trees it hands off to
 * resolveItemPath, which also parses any bracketed row indexes into indexFormulas. evaluate later
 * reads only those fields, so it must run after a successful bind; while unbound, valueType stays
 * 0 and evaluate returns 3. Struct and table values are sent as framed strings built by two
 * serializers that recurse into each other.
 */
package formula;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import app.controls.PropertyDef;
import app.controls.Tab;

import flow.UserAction;

import app.flow.AppElement;
import app.flow.BaseControl;
import app.flow.DownloadItem;
import app.flow.FieldLayout;
import app.flow.FormScreen;
import app.flow.InputField;
import app.flow.ObjectReference;
import app.flow.QuerySource;
import app.flow.RecordSet;
import app.flow.RecordTree;
import app.flow.TableAction;
import app.flow.TypedValue2;
import app.flow.VariableItem;

import app.language.LanguageManager;
import app.license.Protocol;
import app.listdata.DataRows;

import session.ClientSession;

import util.ItemHolder;
import util.RefHolder;
import util.ServiceRegistry;
import util.SessionHolder;
import util.StringBox;
import util.StringUtils;

public class FormulaPartItem extends FormulaEvaluator {
   public boolean hasNullValue = false;
   /**
    * 0 means not yet bound. resolveFormulaPart sets 1 to 7, and resolveItemPath sets 8 or 9.
    * evaluate switches on this value to choose where the operand is read from.
    */
   public int valueType = 0;
   public String itemName = "";
   /**
    * The element found by resolveFormulaPart. Both serializers cast it to ObjectReference to reach
    * its result set.
    */
   AppElement dataItem = null;
   BaseControl formulaItem = null;
   
   /**
    * For record-tree parts this is the full dotted path, brackets included. For controls and
    * screens it is a property name, and for data sets it is the field path the layout returned.
    */
   public String itemPath = "";
   /**
    * One parsed formula per bracket pair in itemPath, in left-to-right order. resolveIndexedPath
    * consumes them in that same order.
    */
   public List<Formula> indexFormulas = null;
   
   /**
    * Matches the literal operand. resolveFormulaPart raises this to 4 or 5 for some element kinds.
    */
   public FormulaPartItem() {
      precedence = 0;
   }
   
   /**
    * Walks nested maps whose keys are cumulative dotted prefixes. When a key holds a list, the
    * walk descends into a row: the bracketed row, or otherwise the last row. Example: for path
    * "order.lines[1]" and item "qty", it reads "order" from the root, then row 1 of "order.lines",
    * and returns that row's "order.lines.qty". An empty list yields null.
    */
   private Object resolveValue(ClientSession session, String item, String path, Map<String, Object> values) throws Exception {
      // Bracket contents are replaced first, so the parseInt below sees plain numbers.
      path = resolveIndexedPath(session, path);
      String[] fields = StringUtils.split(path, '.');
      StringBuffer sb = new StringBuffer();
      // With no map given, the root map is the session attribute named by the first path segment.
      if (values == null) values = (Map) session.appState.attributes.get(fields[0]);
      for(int i = 0; i < fields.length; i++) {
         // Is it an indexed table field?
         int index;
         if ((index = fields[i].indexOf('[')) != -1) {
            sb.append(fields[i].substring(0, index));
            // A row index past the end of the list makes table.get throw, and the exception
            // propagates to the caller.
            int tableRowIndex = Integer.parseInt(fields[i].substring(index + 1, fields[i].indexOf(']')));
            Object val = values.get(sb.toString());
            if (val instanceof ArrayList) {
               ArrayList table = (ArrayList) val;
               if (table.size() > 0) {
                  // Set values to the value of this row in the table
                  values = (Map)table.get(tableRowIndex);
               }
               else {
                  values = null;
                  break;
               }
            }
            else break;
         }
         else {
            sb.append(fields[i]);
            Object val = values.get(sb.toString());
            if (val instanceof ArrayList) {
               ArrayList table = (ArrayList) val;
               if (table.size() > 0) {
                  // Set values to the value of the last row in the table
                  values = (Map)table.get(table.size() - 1);
               }
               else {
                  values = null;
                  break;
               }
            }
         }
         // The prefix keeps growing across rows, so keys inside a row still carry the full path
         // from the root.
         sb.append('.');
      }
      return values != null ? values.get(sb.append(item).toString()) : null;
   }
   
   /**
    * Serializes the struct node at path as char 2, then its fields in node order separated by the
    * protocol delimiter, then char 3. Scalar types 1, 5 and 6 are written as text, and a null
    * becomes empty. Type 2 recurses with the same map, and any other type is treated as a table.
    * The method logs and returns null on any exception.
    */
   private String buildStructForFunctionInput(ClientSession session, String path, Map<String, Object> values) {
      StringBuffer sb = new StringBuffer();
      sb.append((char)2);
      if (values == null) {
         String[] fields = StringUtils.split(path, '.');
         values = (Map)session.appState.attributes.get(fields[0]);
      }
      try {
         ArrayList<TypedValue2> nodeFields = ((ObjectReference)dataItem).resultSet.findNode(path).source.fields;
         int total = nodeFields.size();
         for(TypedValue2 tv : nodeFields) {
            StringBuffer fp = new StringBuffer(path);
            fp.append('.');
            fp.append(tv.text);
            switch(tv.type) {
            case 1:
            case 5:
            case 6:
               Object value = values.get(fp.toString());
               if (value == null) value = "";
               sb.append(value);
               break;
            case 2:
               sb.append(buildStructForFunctionInput(session, fp.toString(), values));
               break;
            default:
               // Table fields are located through resolveValue, which picks a row for any list met
               // along the path.
               ArrayList table = (ArrayList)resolveValue(session, tv.text, path, values);
               sb.append(buildTableForFunctionInput(session, fp.toString(), table));
               break;   
            }
            // total counts down so the delimiter goes between fields but not after the last one.
            if (--total != 0) sb.append(Protocol.delimiterChar());
         }
      }
      catch(Exception e) {
         ServiceRegistry.logger.logError(1, this.getClass().getName() + " :getDataObjectStructForFunctionInput", e);
         return null;
      }
      sb.append((char)3);
      return sb.toString();
   }
   
   /**
    * Serializes a list of row maps as char 2, rows separated by char 1, each row's fields
    * separated by the delimiter, then char 3. Example: two rows with scalar fields a and b give \2
    * a1 D b1 \1 a2 D b2 \3. A null table gives just char 2 followed by char 3.
    */
   private String buildTableForFunctionInput(ClientSession session, String path, ArrayList<Map<String, Object>> table) {
      StringBuffer sb = new StringBuffer();
      sb.append((char)2);
      try {
         ArrayList<TypedValue2> nodeFields = ((ObjectReference)dataItem).resultSet.findNode(path).source.fields;
         if (table != null) {
            int total = table.size();
            Map<String, Object> values = null;
            for(Map<String, Object> row : table) {
               values = row;
               int cnt = nodeFields.size();
               for(TypedValue2 tv : nodeFields) {
                  StringBuffer rp = new StringBuffer(path);
                  rp.append('.');
                  rp.append(tv.text);
                  switch(tv.type) {
                  case 1:
                  case 5:
                  case 6:
                     Object obj = values.get(rp.toString());
                     sb.append(obj != null ? String.valueOf(obj) : "");
                     break;
                  case 2:
                     sb.append(buildStructForFunctionInput(session, rp.toString(), values));
                     break;
                  // Inside a row, a nested table is read straight from the row map by its full
                  // path, not through resolveValue.
                  default:
                     obj = values.get(rp.toString());
                     sb.append(buildTableForFunctionInput(session, rp.toString(), (ArrayList)obj));
                     break;
                  }
                  if (--cnt != 0) sb.append(Protocol.delimiterChar());
               }
               if (--total != 0) sb.append((char)1);
            }
         }
      }
      catch(Exception e) {
         ServiceRegistry.logger.logError(1, this.getClass().getName() + " :getDataObjectTableForFunctionInput", e);
         return null;
      }
      sb.append((char)3);
      return sb.toString();      
   }
   
   /**
    * The text before the colon names the table field. resolveItemPath sets valueType 8 only when
    * the name contains a colon, so the index is found on that path. A value that is not a list
    * throws.
    */
   private int countTableRows(ClientSession session, String item, String path) throws Exception {
      // Get the sub table
      int index = item.indexOf(':');
      item = item.substring(0, index);
      Object value = resolveValue(session, item, path, null);
      if (value instanceof ArrayList) {
         ArrayList<Map<String, Object>> table = (ArrayList<Map<String, Object>>) value;
         return table.size();
      }
      throw new Exception("Not a table field");
   }
   
   /**
    * Resolves a path inside a record tree. Returns 0 on success, and 3 when an index formula fails
    * to parse or no field is found. Without coercion, a name with a colon accepts only a type 3
    * field and sets valueType 8 for a row count. Otherwise valueType becomes 9, with resultType
    * holding the field type.
    */
   private int resolveItemPath(UserAction appDef, String itemPath, String itemName, RecordTree tree, boolean coerced) {
      String item = itemPath;
      // A record-tree path needs at least a node and a field.
      if (itemPath.lastIndexOf('.') == -1) return 3;
      String item1 = itemPath.substring(itemPath.lastIndexOf('.') + 1);
      // Example: "order.lines.qty" gives item1 "qty" and node path "order.lines".
      String fullNodePath = itemPath.substring(0, itemPath.lastIndexOf('.'));

      String refFields;
      TypedValue2 field;
      int deltaPos;
      if (item.indexOf('[') != -1) {
         // Parse the formula of every row index
         indexFormulas = new ArrayList<Formula>();
         do {
            // Each bracket's text is parsed as a separate formula. A parse that yields no formula
            // rejects the whole path.
            refFields = item.substring(item.indexOf('[') + 1, item.indexOf(']'));
            RefHolder r = new RefHolder();
            Formula.parse(appDef, refFields, null, r);
            
            if (r.ref == null) return 3;
            indexFormulas.add(r.ref);
            item = item.substring(item.indexOf(']') + 1);
         } while(item.indexOf('[') != -1);
      }
      
      // With coercion, a name containing a colon is not treated as a row count; the else branch
      // looks up the whole last segment as a field name.
      if (item1.indexOf(':') != -1 && !coerced) {
         String name1 = item1.substring(0, item1.indexOf(':'));
         field = tree.findField(name1, fullNodePath);
         if (field != null && field.type == 3) {
            this.itemPath = itemPath;
            this.itemName = itemName;
            resultType = 2;
            valueType = 8;
            return 0;
         }
      }
      else {
         field = tree.findField(item1, fullNodePath);
         if (field == null) {
            // Fallback lookup: split at the first dot instead. Example: "a.b.c" first tries field
            // "c" in node "a.b", then field "b.c" in node "a".
            deltaPos = itemPath.indexOf('.');
            refFields = itemPath.substring(deltaPos + 1);
            fullNodePath = itemPath.substring(0, deltaPos);
            field = tree.findField(refFields, fullNodePath);
         }
         
         if (field != null) {
            this.itemPath = itemPath;
            this.itemName = itemName;
            resultType = field.type;
            valueType = 9;
            return 0;
         }
         
      }
      
      return 3;
   }

   /**
    * Evaluates each index formula and writes its whole-number value between the matching brackets.
    * Example: "a.b[x+1].c" with x equal to 2 becomes "a.b[3].c". The brackets and indexFormulas
    * must match one to one, in order.
    */
   private String resolveIndexedPath(ClientSession session, String path) throws Exception {
      if (path.indexOf('[') == -1 || indexFormulas.size() == 0) return path;
      // Replace every row index formula by its whole number value
      StringBuffer sb = new StringBuffer(path);
      int i = sb.indexOf("[");
      int f = 0;
      while(i != -1) {
         Formula form = indexFormulas.get(f);
         if (form.evaluate(session) != 0)
            throw new Exception(StringUtils.formatWithString(LanguageManager.getString(0, "EvalFormulaErrSpec"), form.toString()));
         // "% 1" is nonzero for a fraction such as 2.5, so a fractional index throws with the same
         // message as a failed evaluation.
         if ((form.getNumber() % 1) != 0) throw new Exception(StringUtils.formatWithString(LanguageManager.getString(0, "EvalFormulaErrSpec"), form.toString()));
         sb.replace(i + 1, sb.indexOf("]", i), String.valueOf((int)form.getNumber()));
         // The search resumes past this '[', so the number just written is not scanned again.
         i = sb.indexOf("[", i + 1);
         f++;
      }

      return sb.toString();
   }
   
   /**
    * Puts the operand value in r.session and returns 0. On a failure it returns 3 with an empty
    * Value. valueType, set by resolveFormulaPart, picks the source, and resultType then picks
    * the value type.
    */
   @Override
   public int evaluate(ClientSession session, SessionHolder r) {
      r.session = new Value();
      int result = 0;
      String value;
      switch(valueType) {
      // Record-tree field. Here resultType holds the field's tree type (1, 2, 3, 5 or 6), not the
      // 1/2/3 category used by the control and screen cases.
      case 9:
         try {
            String fieldName = itemPath.substring(itemPath.lastIndexOf('.') + 1);
            String path = itemPath.substring(0, itemPath.lastIndexOf('.'));
            switch(resultType) {
            case 1:
               r.session = new Value((String)resolveValue(session, fieldName, path, null));
               break;
            case 2:
               value = buildStructForFunctionInput(session, itemPath, null);
               r.session = new Value(value);
               break;
            case 3:
               Object obj = resolveValue(session, fieldName, path, null);
               // If a table field is not a list, the empty Value set at the start stays, and the
               // method still returns 0.
               if (obj != null && obj instanceof ArrayList) {
                  r.session = new Value(this.buildTableForFunctionInput(session, itemPath, (ArrayList)obj));
               }
               break;
            case 5:
               // A missing number unboxes null and throws. The catch below turns this into status
               // 3.
               r.session = new Value(((Double)resolveValue(session, fieldName, path, null)).doubleValue());
               break;
            case 6:
               r.session = new Value((Date)resolveValue(session, fieldName, path, null));
               break;
            default:
               break;
            }
         }
         catch(Exception e) {
            r.session = new Value();
            return 3;
         }
         break;
      // A row count is returned as a number.
      case 8:
         String fieldName = itemPath.substring(itemPath.lastIndexOf('.') + 1);
         String path = itemPath.substring(0, itemPath.lastIndexOf('.'));
         try {
            double rows = countTableRows(session, fieldName, path);
            r.session = new Value(rows);
         }
         catch(Exception e) {
            r.session = new Value();
            return 3;
         }
         break;
      // A data set is bound: valueType 6 reads it from the session's record sets, while 2 and 5
      // read it from attributes. An empty itemPath returns the set's whole current data rather
      // than one field.
      case 2:
      case 5:
      case 6:
         RecordSet dataSet = null;
         if (valueType == 6) dataSet = session.recordSets.get(itemName);
         else {
            dataSet = (RecordSet) session.appState.attributes.get(itemName);
         }
         if (itemPath.length() > 0) {
            StringBox s = new StringBox();
            dataSet.getFieldValue(session, itemPath, s);
            r.session = new Value(s.text);
         }
         else r.session = new Value(dataSet.currentData);
         break;
      // Form screen property. Passing a null control name selects the screen itself.
      case 4:
         switch(resultType) {
         case 1:
            r.session = new Value(session.getStringValue(null, itemPath));
            break;
         case 2:
            r.session = new Value(session.getDoubleValue(null, itemPath));
            break;
         case 3:
            r.session = new Value(session.getDate(null, itemPath));
            break;
         default:
            break;
         }
         break;
      case 1:
         // A control on a Tab is addressed as page plus "." plus id; any other control is
         // addressed by its id alone.
         String ctrlname = this.formulaItem instanceof Tab ? this.formulaItem.page + "." + this.formulaItem.id : this.formulaItem.id;
         switch(resultType) {
         case 1:
            String str = session.getStringValue(ctrlname, itemPath);
            r.session = new Value(str);
            break;
         case 2:
            r.session = new Value(session.getDoubleValue(ctrlname, itemPath));
            break;
         case 3:
            r.session = new Value(session.getDate(ctrlname, itemPath));
            break;
         default:
            break;
         }
         break;
      // An input field's value is always returned as its toString text.
      case 3:
         value = session.appState.attributes.get(itemName).toString();
         r.session = new Value(value);
         break;
      case 7:
         switch(resultType) {
         case 1:
            r.session = new Value((String)session.appState.attributes.get(itemName));
            break;
         case 2:
            // Careful about which type of value is being returned here. Since not every "number" is a double
            Object obj = session.appState.attributes.get(itemName);
            // Numeric variables may be stored as Long, Integer or Double. The first two are
            // widened; anything else is cast to Double.
            if (obj instanceof Long) r.session = new Value(((Long)obj).doubleValue());
            else if (obj instanceof Integer) r.session = new Value(((Integer)obj).doubleValue());
            else {
               double num = (Double)session.appState.attributes.get(itemName);
               r.session = new Value(num); 
            }
            break;
         case 3:
            r.session = new Value((Date)session.appState.attributes.get(itemName));
            break;
         default:
            r.session = new Value();
            return 3;
         }
         break;
      default:
         r.session = new Value();
         return 3;
      }

      return result;

   }
   
   @Override
   public int evaluateCoerced(ClientSession session, SessionHolder r, boolean not) {
      // When negated, a record-tree part reads a string from the host open state keyed by itemName
      // instead. If there is no such state, r.session is left as it was and 0 is returned.
      if (not && valueType == 9) {
         DataRows rows = session.hostOpenStates.get(itemName);
         if (rows != null) {
            String s = (String)rows.getValue(itemPath);
            r.session = new Value(s);
         }
         return 0;
      }
      return evaluate(session, r);
   }
   
   /**
    * Binds this part to an app item named by the first dotted segment, and sets valueType,
    * resultType and precedence. Returns 0 on success or when already bound; any other value is a
    * status code. Lookup order is a named item, then a table action with that id, then a control
    * on the first form screen.
    */
   public int resolveFormulaPart(UserAction appDef, String item, String fullNodePath, boolean coerced) {
      // A part that is already bound is never resolved again.
      if (valueType != 0) return 0;
      
      int delta = item.indexOf('.');
      String name = delta == -1 ? item : item.substring(0, delta);
      // A trailing dot, as in "name.", is rejected.
      if (delta == item.length() - 1) return 3;
      dataItem = appDef.items.findById(name);
      // The control search below runs even when a table action was found, and a matching control
      // replaces that match.
      if ((dataItem == null)) {
         // Look for a table action with this id
         for(int i = 0; i < appDef.items.size(); i++) {
            AppElement ae = appDef.items.elementAt(i);
            if (ae instanceof TableAction) {
               TableAction ta = (TableAction)ae;
               if (ta != null && ta.getId().equals(name)) {
                  dataItem = ta;
                  break;
               }
            }
         }
         // Look for a control on the first form screen
         AppElement f = null;
         for(int i = 0; i < appDef.items.size(); i++) {
            f = appDef.items.elementAt(i);
            if (f instanceof FormScreen) {
               break;
            }
            else f = null;
         }
         if (f != null) {
            FormScreen fs = (FormScreen)f;
            // For controls, the text after the last dot is the property and everything before it
            // is the control name. Example: "btnOk.caption" looks up control "btnOk" and property
            // "caption". Status 12 means no property was named, 14 means a property whose default
            // value is 2, and 13 means no such property.
            delta = item.lastIndexOf('.');
            name = delta == -1 ? item : item.substring(0, delta);
            BaseControl control = fs.getControl(name);
            if (control != null) {
               if (delta == -1) return 12;
               for (int i = 0; i < control.properties.size(); i++) {
                  PropertyDef prop = control.properties.get(i);
                  if (prop.name.equals(item.substring(delta + 1))) {
                     if (prop.getDefaultValue() == 2) return 14;
                     dataItem = f;
                     formulaItem = control;
                     itemName = name;
                     itemPath = prop.name;
                     valueType = 1;
                     resultType = prop.getCategory();
                     return 0;
                  }
               }
               return 13;
            }
         }
         // name and delta are reset to the first dot, because the control search changed them.
         delta = item.indexOf('.');
         name = delta == -1 ? item : item.substring(0, delta);
         if (dataItem == null) {
            ServiceRegistry.logger.logError(1, "FormulaPartItem : Still Unable to find item: " + item, null);
            return 3;
         }
      }
      // An object reference is resolved as a record tree from its result set.
      if (dataItem instanceof ObjectReference) {
         ObjectReference oref = (ObjectReference) dataItem;
         return resolveItemPath(appDef, item, name, oref.resultSet, coerced);
      }
      itemName = name;
      FieldLayout layout = null;
      if (dataItem instanceof DownloadItem) {
         precedence = 5;
         valueType = 2;
         resultType = 1;
         DownloadItem d = (DownloadItem)dataItem;
         layout = d.dataSet;
      }
      if (dataItem instanceof QuerySource) {
         QuerySource qs = (QuerySource) dataItem;
         // A nested query source is resolved the same way, using its own tree.
         if (qs.nested) {
            int r = resolveItemPath(appDef, item, name, qs.nestedTree, coerced); 
            return r;
         }
         precedence = 5;
         valueType = 5;
         resultType = 1;
         layout = qs.dataSet;
      }
      if (dataItem instanceof InputField) {
         precedence = 4;
         valueType = 3;
         resultType = 1;
      }
      if (dataItem instanceof FormScreen) {
         FormScreen fs = (FormScreen) dataItem;
         // A screen needs a property after the first dot. Status 15 means none was given, 17 means
         // a property whose default value is 2, and 16 means no such property.
         if (delta == -1) return 15;
         for(int i = 0; i < fs.properties.size(); i++) {
            PropertyDef prop = fs.properties.get(i);
            if (prop.name.equals(item.substring(delta + 1))) {
               if (prop.getDefaultValue() == 2) return 17;
               itemPath = prop.name;
               valueType = 4;
               resultType = prop.getCategory();
               return 0;
            }
         }
         return 16;
      }
      if (dataItem instanceof TableAction) {
         precedence = 5;
         valueType = 6;
         resultType = 1;
         TableAction action = (TableAction) dataItem;
         layout = action.dataSet;
      }
      else if (dataItem instanceof VariableItem) {
         VariableItem vi = (VariableItem) dataItem;
         precedence = 4;
         valueType = 7;
         resultType = vi.dataType;
      }
      // Any dotted remainder is resolved through the data set's layout into itemPath. Input fields
      // and variables take no remainder and return 43.
      if (delta > -1) {
         if (dataItem instanceof InputField || dataItem instanceof VariableItem) 
            return 43;
         ItemHolder ih = new ItemHolder();
         StringBox sb = new StringBox(itemPath);
         if (!layout.resolveFieldPath(item.substring(delta + 1), ih, sb)) return 3;
         itemPath = sb.text;
         // A resolved field path lowers precedence from 5 to 4.
         if (!StringUtils.isEmpty(itemPath)) precedence = 4;
      }
      return 0;
   }

   @Override
   public String toString() {
      StringBuffer sb = new StringBuffer();
      sb.append(itemName);
      if (!StringUtils.isEmpty(itemPath)) {
         sb.append('.');
         sb.append(itemPath);
      }
      return sb.toString();
   }
}
