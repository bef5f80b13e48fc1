package app.flow;

import com.brinetia.mobileclient.appmain.AppMain;
import app.cache.StorageLocation;
import app.core2.FileOpener;
import app.drawing.FileStore;
import app.language.LanguageManager;
import formula.Formula;
import session.ClientSession;
import util.FileMode;
import util.IntBox;
import util.ItemHolder;
import util.LongBox;
import util.ServiceRegistry;
import util.SessionHolder;
import util.StringBox;
import util.StringBoxHolder;
import util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Stack;
import java.util.TreeMap;

public final class RecordSet
{
	public static enum ResultCode
	{
		undefined,
		complete,
		found,
		notFound,
		fileError
	}

	private static enum MatchLevel
	{
		no,
		almost,	// a later record may still match
		yes
	}

	public static enum StorageMode
	{
		file,
		memory,
		either
	}

	//----------------------------------------
	// Instance variables

	public	FieldLayout		structure;
	public	AppElement		rootTable;
	public 	String			fullPath = "";

	// The file name without the extension. The extension does not include the period.
	public String			baseName;
	public String			fileExt;

	public Map<String, RecordSet> children;

	public String			version;

	public long				recordCount;
	public long				sortedCount;

	public String[]			fieldNames;
	public int[]			fieldIndexes;

	private int				keyLength;		// total length of the key fields, in characters (bytes are double this length!)
	private int				keyByteCount;	// number of byte positions when key is sized in UTF-16LE, in comparison order
	private int[]			keyByteIndexes;	// zero-indexed positions of those bytes

	public FileMode			createMode;

	private	boolean			dirty;

	private RecordFile		file;
	private byte[]			headerBytes;
	private byte[]			buffer;
	private int				dataOffset;
	private int				lineEndLength;		// number of bytes in the line break after each record
	public long				currentRecord;
	public String			currentData;
	private byte[]			recordBuffer;
	private int 			recordLength;

	//----------------------------
	// Methods

	private class RecordFile
	{
		/**
		 * The whole file is held in data. size is the live length and data may be larger. Nothing
		 * reaches disk until flushToFile, and only when modified.
		 */
		private byte[] data;
		private int position = 0;
		private int size;
		private boolean modified = false;
		private String path;

		public RecordFile(ClientSession session, String fPath)
		{
			FileInputStream input = null;

			try
			{
				path = FileStore.getFullPath(session, fPath, StorageLocation.OTHER);
				File inputFile = new File(path);
				if (inputFile.exists())
				{
					input = new FileInputStream(inputFile);

					// The loop reads until the buffer is full, since read may return fewer bytes
					// than asked for.
					data = new byte[(int)inputFile.length()];
					int pos = 0;
					while (pos < data.length)
					{
						int readCount = input.read(data, pos, data.length - pos);
						if (readCount > 0)
							pos += readCount;
					}
				
					size = data.length;
					modified = false;
				}
				else
				{
					// A missing file starts empty but modified, so the first flush creates it even
					// with no records.
					modified = true;
					data = new byte[5*1024];
					size = 0;
				}
			}
			catch (Exception e)
			{
				ServiceRegistry.logger.logError(1, "Unable to open the file", e);
				throw new RuntimeException(e);
			}
			finally
			{
				if (input != null)
				{
					try { input.close(); } catch (Exception e) { }
					input = null;
				}
			}
		}

		private void flushToFile() throws IOException
		{
			if (modified)
			{
				FileOutputStream output = null;

				try
				{
					File outputFile = new File(path);
					if (outputFile.exists())
					{
						// The file is rewritten whole: deleted, recreated and filled with the
						// first size bytes.
						outputFile.delete();
					}
					outputFile.createNewFile();
					output = new FileOutputStream(outputFile);
					output.write(data, 0, size);
					output.flush();
					modified = false;
				}
				catch (IOException e)
				{
					throw e;
				}
				finally
				{
					if (output != null)
					{
						try { output.close(); } catch (Exception e) { }
						output = null;
					}
				}
			}
		}

		private boolean matchesAt(byte[] data, int pos, byte[] val)
		{
			boolean matches = data.length >= pos + val.length;
			if (matches)
				for (int index = 0; index < val.length; index++)
					if (data[pos + index] != val[index])
					{
						matches = false;
						break;
					}

			return matches;
		}

		private int readLineInto(String encoding, StringBuffer output) throws UnsupportedEncodingException
		{
			// Reads characters up to the next line break and returns the number of
			// bytes consumed, including the line break.
			byte[] crBytes = StringUtils.toUtf16leBytes("\r");
			byte[] lfBytes = StringUtils.toUtf16leBytes("\n");

			int i = position;
			// The loop steps one UTF-16 code unit (2 bytes) at a time. CRLF and a lone LF end the
			// line and are counted in the return value. A lone CR is kept as text.
			int step = crBytes.length;
			while (true)
			{
				if (i + step > size) break;
				if (matchesAt(data, i, crBytes))
				{
					if (i + step + step <= size  &&  matchesAt(data, i + step, lfBytes))
					{
						i += step + step;
						break;
					}
					else
						output.append("\r");
				}
				else if (matchesAt(data, i, lfBytes))
				{
					i += step;
					break;
				}
				else
				{
					output.append(new String(data, i, step, encoding));
				}

				i += step;
			}

			return i - position;
		}

		public void close() throws IOException
		{
			this.flushToFile();
		}

		public long length()
		{
			return size;
		}

		public int readBytes(byte[] buffer, int offset, int size)
		{
			int sizeToRead = size;
			// Reads are clamped to the live size, so the return value may be below the request and
			// is 0 at the end.
			if (position + sizeToRead > this.size)
				sizeToRead = this.size - position;

			System.arraycopy(data, position, buffer, offset, sizeToRead);
			position += sizeToRead;

			return sizeToRead;
		}

		public String readLine()
		{
			String output;

			try
			{
				StringBuffer sb = new StringBuffer();
				// The position moves only after a successful read, so a failed decode leaves it
				// where it was.
				int newPosition = position + readLineInto("UTF-16LE", sb);
				output = sb.toString();
				position = newPosition;
			}
			catch (Exception e)
			{
				ServiceRegistry.logger.logError(1, "Unable to read the line", e);
				output = null;
			}

			return output;
		}

		public void seek(long offset, int type)
		{
			// Type 0 counts from the start, 2 from the end (size), and any other value from the
			// current position.
			if (type == 0)
				position = (int)offset;
			else if (type == 2)
				position = size + (int)offset;
			else
				position += (int)offset;
		}

		public void setLength(long newSize)
		{
			this.modified = true;

			if (newSize > data.length)
			{
				// grow the array

				byte[] temp = new byte[(int)newSize];
				System.arraycopy(data, 0, temp, 0, temp.length);

				data = temp;
			}

			// Alter the size to match what was requested

			size = (int)newSize;
			// The position moves to the new end, so a following write appends.
			position = size;
		}

		public void writeString(String str)
		{
			byte[] temp = StringUtils.toUtf16leBytes(str);
			writeBytes(temp, 0, temp.length);
		}

		public void writeBytes(byte[] buffer, int offset, int size)
		{
			this.modified = true;

			// Grow the data buffer

			if (position + size > data.length)
			{
				// Add an increment

				int delta = data.length;
				// Capacity doubles while under 50 KB and then grows by 50 KB. If that is still too
				// small, it grows by the write size. Example: a full 5120-byte buffer, writing 100
				// bytes at 5100, grows to 10240.
				final int deltaLimit = 50*1024;
				if (delta > deltaLimit)
					delta = deltaLimit;

				// but if we add the increment and it's not enough...

				if (data.length + delta < position + size)
				{
					delta = size;
				}

				// Apply the delta

				byte[] temp = new byte[data.length + delta];
				// Only the live size bytes are carried over.
				System.arraycopy(data, 0, temp, 0, this.size);

				data = temp;
			}

			// Write to the buffer

			System.arraycopy(buffer, offset, data, position, size);
			position += size;
			// Writing inside the data keeps size, and writing past it extends size.
			if (position > this.size) this.size = position;
		}
	}

	//----------------------------------------
	// Constructors

	public RecordSet(FieldLayout rootLayout)
	{
		this.structure = rootLayout;
		this.version = "";
		createMode = FileMode.Create;
		headerBytes = null;
		buffer = null;
		dataOffset = 0;
		currentRecord = -1;
		currentData = "";
		// One status character plus dataLength data characters, all spaces.
		currentData = StringUtils.padRightSpaces("", rootLayout.recordLength + 1);
		recordBuffer = null;
		recordLength = 0;

		// Create the children hash map and its children

		if (children == null)
			children = new TreeMap<String, RecordSet>(String.CASE_INSENSITIVE_ORDER);

		// Each type-3 field gets its own child record set, built from that field's layout and
		// keyed case-insensitively by field name.
		for (int index = 0; index < rootLayout.fields.size(); index++)
		{
			TypedValue2 child = rootLayout.fields.get(index);
			if (child.type == 3)
				children.put(child.text, new RecordSet(child.source));
		}
	}

	//----------------------------------------
	// Methods

	private void initKeyIndexes()
	{
		IntBox fieldIndex = new IntBox();
		IntBox fieldType = new IntBox();
		IntBox fieldLengthParent = new IntBox();
		IntBox fieldLength = new IntBox();

		// keyLength comes from setKeyFields. Fields are walked in the order given there, so
		// earlier key fields decide a comparison before later ones.
		this.keyByteCount = this.keyLength * 2;
		this.keyByteIndexes = new int[this.keyByteCount];
		int index = 0;
		for (int q = 0; q < this.fieldNames.length; q++)
		{
			String fieldName = this.fieldNames[q];
			if (StringUtils.isEmpty(fieldName)) continue;
			this.structure.lookupField(
				fieldName,
				fieldIndex,
				fieldType,
				fieldLengthParent,
				fieldLength);

			fieldLengthParent.count *= 2; // double the offset to account for UTF-16 characters
			while (fieldLength.count > 0)
			{
				for (int m = 2; m > 0; m--)
				{
					// UTF-16LE stores each character low byte first, so the high byte (offset + 1)
					// is listed before the low byte. Byte order then follows character order. A
					// two-character key field at character offset 3 yields byte indexes 7, 6, 9,
					// 8.
					this.keyByteIndexes[index] = fieldLengthParent.count + m - 1;
					index++;
				}
				fieldLengthParent.count += 2;
				fieldLength.count--;
			}
		}
	}

	private String buildHeader()
	{
		// Layout: optional "ver:<version>," then "count:", recordCount and sortedCount each
		// left-padded to 10, then CRLF. Version "A" with 12 records and 5 sorted gives 6 + 6 + 20
		// + 2 = 34 characters.
		StringBuilder output = new StringBuilder();

		// If the version string is included, add it

		if (!StringUtils.isEmpty(version))
		{
			output.append("ver");
			output.append(':');
			output.append(version);
			output.append(',');
		}

		// Add the other info

		output.append("count");
		output.append(':');
		output.append(StringUtils.padLeftSpaces(String.valueOf(recordCount), 10));
		output.append(StringUtils.padLeftSpaces(String.valueOf(sortedCount), 10));
		output.append("\r\n");
		return output.toString();
	}

	private boolean closeChildren(ClientSession controller)
	{
		boolean result = true;
		// This stops at the first child that fails, so later children stay open.
		for (RecordSet child : this.children.values())
		{
			if (!child.close(controller))
			{
				result = false;
				break;
			}
		}

		return result;
	}

	private int compareKeyChars(char[] dataRec1, char[] dataRec2, FieldSpec fieldSpec)
	{
		// returns: +1 indicates the first record is greater,
		// 0 means they are equal,
		// -1 means the second record is greater

		int index = fieldSpec.start;
		// The search data uses the same layout as a record, so one start index serves both arrays.
		int fieldLength = fieldSpec.length;
		int result = 0;
		for (int m = fieldLength; m > 0; m--)
		{
			if (dataRec2[index] < dataRec1[index])
			{
				result = 1;
				break;
			}
			else if (dataRec2[index] > dataRec1[index])
			{
				result = -1;
				break;
			}

			index++;
		}

		return result;
	}

	private int compareKeyBytes(byte[] dataRec1, byte[] dataRec2, int length)
	{
		// returns: -1 indicates the first record is lower,
		// 0 means they are equal,
		// +1 means the first record is greater

		int result = 0;
		// length is keyByteCount, and the indexes come from keyByteIndexes, so initKeyIndexes must
		// have run first.
		for (int index = 0; index < length; index++)
		{
			int keyIndex = this.keyByteIndexes[index];
			// Bytes are compared as unsigned values, so the order matches the character order.
			if ((dataRec1[keyIndex] & 0xFF) < (dataRec2[keyIndex] & 0xFF))
			{
				result = -1;
				break;
			}
			else if ((dataRec1[keyIndex] & 0xFF) > (dataRec2[keyIndex] & 0xFF))
			{
				result = 1;
				break;
			}
		}

		return result;
	}

	private int compareRecordKeys(char[] searchData, char[] compareData, ArrayList<FieldSpec> filter)
	{
		// returns: +1 means the search data lies after the compared record,
		// 0 means they are equal, -1 means it lies at or before it

		int result = 0;
		for (int q = 0; q < filter.size(); q++)
		{
			FieldSpec fieldSpec = filter.get(q);
			// Conditions 8 and 10 send the search left at once, leaving later fields unchecked.
			// The walk after the search then tests them with matchKeys.
			if (fieldSpec.condition == 8  ||  fieldSpec.condition == 10)
			{
				result = -1;
				break;
			}

			result = compareKeyChars(searchData, compareData, fieldSpec);
			if (result != 0) break;

			// After an equal field, condition 9 pushes the search past the equal records and
			// condition 11 keeps it at or before them.
			if (fieldSpec.condition == 9)
			{
				result = 1;
				break;
			}

			if (fieldSpec.condition == 11)
			{
				result = -1;
				break;
			}
		}

		return result;
	}

	public static RecordSet resolvePath(ClientSession controller, String tablePath, StringBoxHolder table, StringBox suffix)
	{
		// This method takes a full path and tries to resolve it to a table
		// and a suffix for getting a sub-value of that table.

		RecordSet output = null;
		suffix.text = "";

		String rootTableName;
		String subFields;
		String objName;
		int offset = tablePath.indexOf('.');
		if (offset == -1)
		{
			rootTableName = tablePath;
			subFields = "";
		}
		else
		{
			rootTableName = tablePath.substring(0, offset);
			subFields = tablePath.substring(offset + 1);
		}

		// Search the open recordsets for a root name matching

		Object rsnObj = controller.recordSets.get(rootTableName);
		if (rsnObj != null)
		{
			if (rsnObj instanceof RecordSet)
				output = (RecordSet)rsnObj;
			else
			{
				controller.addError(StringUtils.formatWithString(
					LanguageManager.getString(0, "InvalidRecSet"), tablePath));
				table.box = null;
				return null;
			}
		}
		else
		{
			// No matching open recordset. Load one from the variables

			objName = rootTableName;
			rsnObj = controller.appState.attributes.get(objName);
			if (rsnObj == null)
			{
				controller.addError(tablePath + LanguageManager.getString(0, "LoadFailed"));
				table.box = null;
				return null;
			}

			if (rsnObj instanceof RecordSet)
			{
				output = (RecordSet)rsnObj;
			}
			else
			{
				controller.addError(StringUtils.formatWithString(
					LanguageManager.getString(0, "InvalidRecSet"), tablePath));
				table.box = null;
				return null;
			}
		}

		// table gets the root's rootTable even when a child set is returned.
		table.box = output.rootTable;
		suffix.text = subFields;

		// A set that is not open returns itself, with the whole remainder as suffix.
		if (output.isOpen())
		{
			if (offset != -1)
			{
				output = output.resolveChild(controller, subFields, suffix);
			}
		}

		return output;
	}

	private RecordSet resolveChild(ClientSession controller, String tableRef, StringBox suffix)
	{
		// This method takes a path below this table and tries to resolve it to a table
		// and a suffix for getting a sub-value of that table.

		RecordSet output = this;
		FieldLayout currentLayout = this.structure;

		ItemHolder hierarchyItem = new ItemHolder();
		String tableName;
		String subValue;
		String childTableName;
		int offset = tableRef.indexOf('.');
		if (offset == -1)
		{
			tableName = tableRef;
			subValue = "";
		}
		else
		{
			tableName = tableRef.substring(0, offset);
			subValue = tableRef.substring(offset+1);
		}

		boolean found = currentLayout.resolveField(tableName, hierarchyItem);
		if (!found)
		{
			suffix.text = "";
			return null;
		}
		while (offset > -1)
		{
			// Reaching a type-3 field mid-path passes the rest of the path to that child.
			if (hierarchyItem.item.type == 3)
			{
				// The subValue now describes a field within the child table

				return output.children.get(tableName).resolveChild(controller, subValue, suffix);
			}
			else if (hierarchyItem.item.type == 2)
			{
				currentLayout = hierarchyItem.item.source;
			}

			offset = subValue.indexOf('.');
			if (offset == -1)
			{
				tableName = subValue;
				subValue = "";
			}
			else
			{
				tableName = subValue.substring(0, offset);
				subValue = subValue.substring(offset+1);
			}

			found = currentLayout.resolveField(tableName, hierarchyItem);
			if (!found)
			{
				suffix.text = "";
				return null;
			}
		}

		// A path ending on a type-3 field names the child itself, so no suffix is left.
		if (hierarchyItem.item.type == 3)
		{
			// This object has a reference to a child table, so this is the right base table
			// and the tableName is actually the table

			suffix.text = "";
			childTableName = tableName;
			output = output.children.get(childTableName);
		}
		else
		{
			// Otherwise suffix is the whole path given to this set, for reading one of its fields.
			suffix.text = tableRef;
		}

		return output;
	}

	private boolean openChildren(ClientSession controller, FieldLayout rootLayout, RecordSet.StorageMode mode)
	{
		String childTableName;

		// Open each child

		for (int index = 0; index < rootLayout.fields.size(); index++)
		{
			TypedValue2 child = rootLayout.fields.get(index);
			if (child.type != 3) continue;
			childTableName = child.text;

			RecordSet currentChild = this.children.get(childTableName);
			// Child files are named <base>_<child>.<ext> and fullPath uses the dotted form.
			// Opening stops at the first child that fails.
			currentChild.baseName = this.baseName + "_" + childTableName;
			currentChild.fileExt = this.fileExt;
			currentChild.createMode = this.createMode;
			currentChild.fullPath = this.fullPath + "." + childTableName;
			if (!currentChild.openFile(controller, mode))
				return false;
		}

		return true;
	}

	private MatchLevel matchKeys(char[] searchData, char[] compareData, ArrayList<FieldSpec> filter)
	{
		// returns: yes means all conditions are satisfied, so this record is a match;
		// otherwise the level reached before a condition failed is returned

		MatchLevel result = MatchLevel.no;
		for (int q = 0; q < filter.size(); q++)
		{
			FieldSpec fieldSpec = filter.get(q);
			int keyComparisonResult = compareKeyChars(searchData, compareData, fieldSpec);

			switch (fieldSpec.condition)
			{
				case 6:
				{
					if (keyComparisonResult != 0)
					{
						return result;
					}
					break;
				}
				case 8:
				{
					if (keyComparisonResult != 1)
					{
						return result;
					}

					result = MatchLevel.almost;
					break;
				}
				case 9:
				{
					if (keyComparisonResult != -1)
					{
						return result;
					}

					result = MatchLevel.almost;
					break;
				}
				case 10:
				{
					if (keyComparisonResult == -1)
					{
						return result;
					}

					result = MatchLevel.almost;
					break;
				}
				case 11:
				{
					if (keyComparisonResult == 1)
					{
						return result;
					}

					result = MatchLevel.almost;
					break;
				}
				default:
					break;
			}
		}

		result = MatchLevel.yes;
		return result;
	}

	private boolean emptyChildren(ClientSession controller)
	{
		boolean result = true;
		for (RecordSet child : this.children.values())
		{
			if (!child.emptyRecordSet(controller))
			{
				result = false;
				break;
			}
		}

		return result;
	}

	private boolean flushChildren(ClientSession controller)
	{
		boolean result = true;
		for (RecordSet child : this.children.values())
		{
			if (!child.flushRecordSet(controller))
			{
				result = false;
				break;
			}
		}

		return result;
	}

	//--------------------------------
	// Public Methods

	public ResultCode seekRecord(ClientSession controller, long recNum)
	{
		// Record numbers run from 0 to recordCount - 1.
		if (recNum >= this.recordCount)
		{
			controller.addError(LanguageManager.getString(0, "RecNumBeyondCount"));
			controller.addError(StringUtils.formatWithString(LanguageManager.getString(0, "JumpToRec"), String.valueOf(recNum)));
			return ResultCode.fileError;
		}

		try
		{
			// This only positions the file, and currentData is loaded later by readCurrent.
			// Example: dataOffset 58 and recordLength 24 put record 2 at byte 106.
			file.seek(dataOffset + (recordLength * recNum), 0);
		}
		catch (Exception e)
		{
			controller.addError(e.getMessage());
			controller.addError(StringUtils.formatWithString(LanguageManager.getString(0, "JumpToRec"), String.valueOf(recNum)));

			ServiceRegistry.logger.logError(1, "error in recordsetAccess.openRecordSet", e);

			return ResultCode.fileError;
		}

		this.currentRecord = recNum;

		return ResultCode.complete;
	}

	public boolean setFieldValue(ClientSession controller, String fieldName, String fieldValue)
	{
		// Evaluate the given path to separate it on the periods.  If the entire path does not
		// exist, resolve the longest portion that does then try again with the rest of the
		// given one.  fieldOffset is meant to represent the true position of the last field
		// name resolved in the current structure.

		FieldLayout currentLayout = this.structure;
		ItemHolder hierarchyItem = new ItemHolder();
		int fieldOffset = 0;
		int fieldNameOffset = fieldName.indexOf('.');
		String currentFieldName = fieldName;
		while (fieldNameOffset > -1)
		{
			fieldName = currentFieldName.substring(0, fieldNameOffset);
			// A field name may itself contain periods. The candidate is extended to the next
			// period until the current layout resolves it, and the whole remaining name is tried
			// once before failing.
			while (!currentLayout.resolveField(fieldName, hierarchyItem))
			{
				// If this name does not resolve in the current hierarchy level, extend the
				// name up to the next period until it resolves.  If there are no more
				// periods, fail.

				if (fieldNameOffset == -1)
				{
					return false;
				}

				fieldNameOffset = currentFieldName.indexOf('.', fieldNameOffset+1);
				if (fieldNameOffset == -1)
				{
					fieldName = currentFieldName;
				}
				else
				{
					fieldName = currentFieldName.substring(0, fieldNameOffset);
				}
			}

			if (fieldNameOffset == -1)
			{
				// This is the end of the field, so resolution is complete.

				break;
			}

			// Fields of type 3 own a child record set (see the constructor), so the rest of the
			// path goes to that child.
			if (hierarchyItem.item.type == 3)
			{
				// The rest of the path names a field of the child record set.

				return this.children.get(fieldName).setFieldValue(
					controller, currentFieldName.substring(fieldNameOffset+1), fieldValue);
			}

			// If we get here, the name of the record has been resolved, and now the remainder
			// of the variable reference needs to be re-evaluated to break down the next
			// level(s) of named fields.

			currentFieldName = currentFieldName.substring(fieldNameOffset+1);
			fieldNameOffset = currentFieldName.indexOf('.');

			// The offset in the current field now needs to be set to the same relative position
			// in the final hierarchy level. Here, fieldOffset is being increased to the end of
			// the resolved field within this level.

			currentLayout = hierarchyItem.item.source;
			fieldOffset += hierarchyItem.item.length;
		}

		IntBox fieldIndex = new IntBox();
		IntBox fieldOffsetIgnore = new IntBox();
		IntBox fieldLength = new IntBox();
		IntBox fieldType = new IntBox();
		if (!currentLayout.lookupField(
			currentFieldName,
			fieldIndex,
			fieldType,
			fieldOffsetIgnore,
			fieldLength))
		{
			controller.addError(StringUtils.formatWithString(LanguageManager.getString(0, "CantFindField"), currentFieldName));
			return false;
		}

		// Values must fit the field. Shorter ones are space-padded so the record keeps its length.
		if (fieldValue.length() > fieldLength.count)
		{
			controller.addError(StringUtils.formatWithString(LanguageManager.getString(0, "DataTooLongForField"), currentFieldName));
			return false;
		}
		else if (fieldValue.length() < fieldLength.count)
		{
			fieldValue = StringUtils.padRightSpaces(fieldValue, fieldLength.count);
		}

		switch (fieldType.count)
		{
			case 1:
			case 2:
			{
				// Only the in-memory record changes. updateRecord or addRecord writes it.
				this.currentData = this.currentData.substring(0, fieldOffset + fieldOffsetIgnore.count) +
					fieldValue +
					this.currentData.substring(fieldOffset + fieldOffsetIgnore.count + fieldLength.count, this.currentData.length());
				break;
			}
			case 3:
			{
				// For a type-3 field the child's current record buffer is replaced.
				this.children.get(currentFieldName).setRecordBuffer(controller, fieldValue);
				break;
			}
		}

		return true;
	}

	public boolean setRecordBuffer(ClientSession controller, String recordData)
	{
		// The buffer holds dataLength + 1 characters: the status character, then the data. Only
		// memory changes.
		if (recordData.length() > this.structure.recordLength + 1)
		{
			controller.addError(LanguageManager.getString(0, "NewRecordTooLong"));
			return false;
		}
		else if (recordData.length() < this.structure.recordLength + 1)
		{
			this.currentData = StringUtils.padRightSpaces(recordData, this.structure.recordLength + 1);
		}
		else
		{
			this.currentData = recordData;
		}

		return true;
	}

	public boolean setKeyFields(ClientSession controller, String[] fieldSpecs)
	{
		// keyLength is the total key width in characters. With no specs there is no key, and
		// sortRecords does nothing.
		this.keyLength = 0;
		this.keyByteIndexes = null;
		if (fieldSpecs == null || fieldSpecs.length < 1)
			return true;

		int fieldCount = 0;
		IntBox fieldIndex = new IntBox();
		IntBox fieldLength = new IntBox();
		IntBox fieldOffset = new IntBox();
		IntBox fieldType = new IntBox();
		this.fieldIndexes = new int[fieldSpecs.length];
		for (int q = 0; q < fieldSpecs.length; q++)
		{
			String fieldName = fieldSpecs[q];
			// Empty names are skipped, so unused entries stay at the end of fieldIndexes.
			if (StringUtils.isEmpty(fieldName)) continue;

			if (!this.structure.lookupField(
				fieldName,
				fieldIndex,
				fieldType,
				fieldOffset,
				fieldLength))
			{
				controller.addError(StringUtils.formatWithString(LanguageManager.getString(0, "CantFindField"), fieldName));
				this.fieldIndexes = null;
				return false;
			}

			this.keyLength += fieldLength.count;
			this.fieldIndexes[fieldCount] = fieldIndex.count;
			fieldCount++;
		}

		// fieldNames keeps the empty entries, and initKeyIndexes skips them the same way.
		this.fieldNames = new String[fieldSpecs.length];
		StringUtils.copyStrings(fieldSpecs, this.fieldNames);
		return true;
	}

	public boolean setStatusPrefix(ClientSession controller, String statusChar)
	{
		// This replaces the status character. The record keeps its length only when statusChar is one
		// character.
		this.currentData = statusChar + this.currentData.substring(1, this.currentData.length());
		return true;
	}

	public ResultCode sortRecords(ClientSession controller)
	{
		// With no key fields the order is left as it is. A single record needs no sorting, and
		// only the sorted count in the header changes.
		if (this.keyLength == 0)
		{
			return ResultCode.complete;
		}
		else if (this.recordCount == 0)
		{
			return ResultCode.complete;
		}
		else if (this.recordCount == 1)
		{
			sortedCount = recordCount;
			if (!writeHeader(controller))
			{
				controller.addError(LanguageManager.getString(0, "SortingRecords"));
				return ResultCode.fileError;
			}

			return ResultCode.complete;
		}

		long left;
		long right;
		long mid;
		long loBound;
		long upBound;
		byte[] leftRec;
		byte[] rightRec;
		byte[] dataRec;
		int compareResult1;
		int compareResult2;

		// dataRec holds the pivot record used for the partitioning

		leftRec = new byte[recordLength];
		rightRec = new byte[recordLength];
		dataRec = new byte[recordLength];

		if (this.keyByteIndexes == null)
		{
			initKeyIndexes();
		}

		// When every record is counted as sorted, first check whether the file really
		// is in order.  If so, there is nothing to do; otherwise a full sort follows.

		if (sortedCount == recordCount)
		{
			// Prime the search by reading in the first record.

			try
			{
				// readBytes advances the position, so the loop below reads records 1, 2, ... in
				// order without seeking.
				file.seek(dataOffset, 0);
				file.readBytes(leftRec, 0, recordLength);
			}
			catch (Exception e)
			{
				controller.addError(e.getMessage());
				controller.addError(LanguageManager.getString(0, "SortingRecords"));

				ServiceRegistry.logger.logError(1, "error in recordsetAccess.openRecordSet", e);

				return ResultCode.fileError;
			}

			// Step through the subsequent records and compare to the previous record.
			// Fail and end this pass as soon as a single pair of comparisons fails.

			left = 1;
			// Equal neighbours are allowed. Only a pair where the earlier key is greater stops
			// this check and starts the full sort.
			while (left < recordCount)
			{
				try
				{
					file.readBytes(rightRec, 0, recordLength);
				}
				catch (Exception e)
				{
					controller.addError(e.getMessage());
					controller.addError(LanguageManager.getString(0, "SortingRecords"));

					ServiceRegistry.logger.logError(1, "error in recordsetAccess.openRecordSet", e);

					return ResultCode.fileError;
				}

				int fieldResult = compareKeyBytes(leftRec, rightRec, this.keyByteCount);
				if (fieldResult == 1)  // compare to the right
				{
					break;
				}

				StringUtils.copyBytes(rightRec, leftRec);

				left++;
			}

			if (left == recordCount)
			{
				// It did not fail for any of the records, so we can leave the sort loop
				return ResultCode.complete;
			}
		}

		// The two stacks hold the matching low and high record numbers of ranges still to sort, in
		// place of recursion. They are always pushed and popped together.
		Stack<Long> lower = new Stack<Long>();
		Stack<Long> upper = new Stack<Long>();

		lower.push(0L);
		upper.push(this.recordCount - 1);

		while (lower.size() > 0)
		{
			left  = lower.pop();
			right = upper.pop();

			// If the range to sort is zero, just skip it.

			if (right - left == 0)
				continue;

			if (right - left == 1)
			{
				// If there are only two records, just read them in and
				// switch them if required

				try
				{
					file.seek(dataOffset + recordLength*left, 0);
					file.readBytes(leftRec, 0, recordLength);
					file.seek(dataOffset + recordLength*right, 0);
					file.readBytes(rightRec, 0, recordLength);
				}
				catch (Exception e)
				{
					controller.addError(e.getMessage());
					controller.addError(LanguageManager.getString(0, "SortingRecords"));

					ServiceRegistry.logger.logError(1, "error in recordsetAccess.openRecordSet", e);

					return ResultCode.fileError;
				}

				if (compareKeyBytes(leftRec, rightRec, this.keyByteCount) == 1)
				{
					try
					{
						file.seek(dataOffset + recordLength*left, 0);
						file.writeBytes(rightRec, 0, recordLength);
						file.seek(dataOffset + recordLength*right, 0);
						file.writeBytes(leftRec, 0, recordLength);
					}
					catch (Exception e)
					{
						controller.addError(e.getMessage());
						controller.addError(LanguageManager.getString(0, "SortingRecords"));

						ServiceRegistry.logger.logError(1, "error in recordsetAccess.openRecordSet", e);

						return ResultCode.fileError;
					}

					// currentRecord follows the swapped record so the cursor still refers to the
					// same data. currentData is not touched.
					if (this.currentRecord == left)
						this.currentRecord = right;
					else if (this.currentRecord == right)
						this.currentRecord = left;
				}

				continue;
			}

			loBound = left;
			upBound = right;
			mid = (right + left) / 2;

			// Read in a single record for comparison with

			try
			{
				// The pivot is copied into dataRec, so swaps that move the mid record do not
				// change the value compared against.
				file.seek(dataOffset + (mid * recordLength), 0);
				file.readBytes(dataRec, 0, recordLength);
			}
			catch (Exception e)
			{
				controller.addError(e.getMessage());
				controller.addError(LanguageManager.getString(0, "SeekingToRec"));

				ServiceRegistry.logger.logError(1, "error in recordsetAccess.openRecordSet", e);

			}

			// Do the hoare partitioning algorithm, similar to that found in qsort

			while (left < right)
			{
				// Seek to the left position and read in the record for comparison

				try
				{
					file.seek(dataOffset + (left * recordLength), 0);
					file.readBytes(leftRec, 0, recordLength);
				}
				catch (Exception e)
				{
					controller.addError(e.getMessage());
					controller.addError(LanguageManager.getString(0, "SortingRecords"));

					ServiceRegistry.logger.logError(1, "error in recordsetAccess.openRecordSet", e);

					return ResultCode.fileError;
				}

				// Compare the left to the mid point.  Stop advancing
				// if you reach the mid point or if you get a higher value
				compareResult1 = compareKeyBytes(leftRec, dataRec, this.keyByteCount);

				while (compareResult1 == -1  &&  left < right)  // compare to the left
				{
					left++;

					try
					{
						file.seek(dataOffset + (left * recordLength), 0);
						file.readBytes(leftRec, 0, recordLength);
					}
					catch (Exception e)
					{
						controller.addError(e.getMessage());
						controller.addError(LanguageManager.getString(0, "SortingRecords"));

						ServiceRegistry.logger.logError(1, "error in recordsetAccess.openRecordSet", e);

						return ResultCode.fileError;
					}

					compareResult1 = compareKeyBytes(leftRec, dataRec, this.keyByteCount);
				}

				// Seek to the right position and read in the record for comparison

				try
				{
					file.seek(dataOffset + (right * recordLength), 0);
					file.readBytes(rightRec, 0, recordLength);
				}
				catch (Exception e)
				{
					controller.addError(e.getMessage());
					controller.addError(LanguageManager.getString(0, "SortingRecords"));

					ServiceRegistry.logger.logError(1, "error in recordsetAccess.openRecordSet", e);

					return ResultCode.fileError;
				}

				compareResult2 = compareKeyBytes(rightRec, dataRec, this.keyByteCount);
				while (compareResult2 == 1  &&  right > left)  // compare to the right
				{
					right--;

					try
					{
						file.seek(dataOffset + (right * recordLength), 0);
						file.readBytes(rightRec, 0, recordLength);
					}
					catch (Exception e)
					{
						controller.addError(e.getMessage());
						controller.addError(LanguageManager.getString(0, "SortingRecords"));

						ServiceRegistry.logger.logError(1, "error in recordsetAccess.openRecordSet", e);

						return ResultCode.fileError;
					}

					compareResult2 = compareKeyBytes(rightRec, dataRec, this.keyByteCount);
				}

				if (left < right)
				{
					// When both records equal the pivot they stay in place, and both pointers
					// still move inward.
					if (compareResult1 != 0 || compareResult2 != 0)
					{
						// Switch the left and right values

						try
						{
							file.seek(dataOffset + (left * recordLength), 0);
							file.writeBytes(rightRec, 0, recordLength);
							file.seek(dataOffset + (right * recordLength), 0);
							file.writeBytes(leftRec, 0, recordLength);
						}
						catch (Exception e)
						{
							controller.addError(e.getMessage());
							controller.addError(LanguageManager.getString(0, "SortingRecords"));

							ServiceRegistry.logger.logError(1, "error in recordsetAccess.openRecordSet", e);

							return ResultCode.fileError;
						}

						if (this.currentRecord == left)
							this.currentRecord = right;
						else if (this.currentRecord == right)
							this.currentRecord = left;
					}

					// If they were equal, switching them would have a very little impact.

					// Advance the left and right pointers

					left++;
					if (right > left)  // check if the one != other, to avoid them both getting bumped in to each other
						right--;
					
					// Find the correct left value for this recursive step

					if (left == right)
					{
						try
						{
							file.seek(dataOffset + (left * recordLength), 0);
							file.readBytes(leftRec, 0, recordLength);
						}
						catch (Exception e)
						{
							controller.addError(e.getMessage());
							controller.addError(LanguageManager.getString(0, "SortingRecords"));

							ServiceRegistry.logger.logError(1, "error in recordsetAccess.openRecordSet", e);

							return ResultCode.fileError;
						}

						// When the pointers meet, the record there is compared afresh so the split
						// below knows which side it belongs to.
						compareResult1 = compareKeyBytes(leftRec, dataRec, this.keyByteCount);
					}
				}

				if (left == right)
				{
					// The pointers met; queue the remaining sections

					if (compareResult1 == -1)  // the left was lower
					{
						// The meeting record is lower than the pivot, so it stays in the lower
						// range.
						lower.push(loBound);
						upper.push(left);

						// See if the upper section after that is worth checking

						if (right < upBound)
						{
							lower.push(right + 1);
							upper.push(upBound);
						}
					}
					else if (compareResult1 == 0)  // they're both the same
					{
						// need to sort the top and bottom portions.

						if (left > loBound)
						{
							// A meeting record equal to the pivot is left out of both ranges.
							lower.push(loBound);
							upper.push(left - 1);
						}

						if (right < upBound)
						{
							lower.push(right + 1);
							upper.push(upBound);
						}
					}
					else // compareResult1 == 1
					{
						if (left > loBound)
						{
							lower.push(loBound);
							upper.push(left - 1);
						}

						// A meeting record greater than the pivot starts the upper range.
						lower.push(right);
						upper.push(upBound);
					}
				}
			}
		}

		// Every record now counts as sorted, so findRecord searches the whole file.
		this.sortedCount = recordCount;
		if (!writeHeader(controller))
		{
			controller.addError(LanguageManager.getString(0, "SortingRecords"));
			return ResultCode.fileError;
		}

		return ResultCode.complete;
	}

	public boolean updateRecord(ClientSession controller)
	{
		try
		{
			// This overwrites slot currentRecord in memory. Nothing reaches disk until
			// flushRecordSet or close.
			file.seek(dataOffset + (currentRecord * recordLength), 0);
			file.writeString(this.currentData);
			file.writeString("\r\n");
		}
		catch (Exception e)
		{
			controller.addError(e.getMessage());
			controller.addError(LanguageManager.getString(0, "UpdatingRec"));

			ServiceRegistry.logger.logError(1, "error in recordsetAccess.openRecordSet", e);

			return false;
		}

		dirty = true;

		// Now handle the sorted portion

		if (this.currentRecord < this.sortedCount)
		{
			byte[] dataRec;

			// this is a slow algorithm because it might need to compare this record to the
			// nearby ones.

			dataRec = new byte[recordLength];
			byte[] newRec = StringUtils.toUtf16leBytes(this.currentData);

			// Perform a sort operation at the new record position
			if (keyByteIndexes == null)
				initKeyIndexes();

			// If the updated record now breaks order with a neighbour, sortedCount is cut back so
			// only the still-ordered prefix is searched. sortRecords then does a full sort because
			// sortedCount no longer equals recordCount. Example: record 3 now lower than record 2
			// gives sortedCount 3.
			long pos = currentRecord;
			if (pos > 0)
			{
				// Read in the previous record, if there was one

				try
				{
					file.seek(dataOffset + (pos - 1)*recordLength, 0);
					file.readBytes(dataRec, 0, recordLength);
				}
				catch (Exception e)
				{
					controller.addError(e.getMessage());
					controller.addError(LanguageManager.getString(0, "UpdatingRec"));

					ServiceRegistry.logger.logError(1, "error in recordsetAccess.openRecordSet", e);

					return false;
				}

				// Compare the previous record, if there was one

				if (compareKeyBytes(newRec, dataRec, this.keyByteCount) == -1)
				{
					this.sortedCount = pos;
					if (!writeHeader(controller))
					{
						controller.addError(LanguageManager.getString(0, "UpdatingRec"));
						return false;
					}
				}
			}

			// Read in the next record, if there was one

			if (pos < this.sortedCount-1)
			{
				try
				{
					file.seek(dataOffset + (pos + 1)*recordLength, 0);
					file.readBytes(dataRec, 0, recordLength);
				}
				catch (Exception e)
				{
					controller.addError(e.getMessage());
					controller.addError(LanguageManager.getString(0, "UpdatingRec"));

					ServiceRegistry.logger.logError(1, "error in recordsetAccess.openRecordSet", e);

					return false;
				}

				// Compare the next record, if there was one

				if (compareKeyBytes(newRec, dataRec, this.keyByteCount) == 1)
				{
					// Records up to and including pos stay in the sorted prefix. If the previous
					// check already cut sortedCount to pos, this check is not reached, because pos
					// < pos - 1 is false.
					this.sortedCount = pos + 1;
					if (!writeHeader(controller))
					{
						controller.addError(LanguageManager.getString(0, "UpdatingRec"));
						return false;
					}
				}
			}
		}

		return true;
	}

	public boolean writeHeader(ClientSession controller)
	{
		String header = buildHeader();

		try
		{
			// buffer is exactly dataOffset long, so the new header must be as long in bytes as the
			// one measured in openFile. The version must not change while the file is open.
			// Afterwards the file position is at dataOffset.
			StringUtils.copyBytes(this.headerBytes, this.buffer);
			StringUtils.copyBytesAt(StringUtils.toUtf16leBytes(header), this.buffer, this.headerBytes.length);
			file.seek(0, 0);
			file.writeBytes(buffer, 0, dataOffset);
		}
		catch (Exception e)
		{
			controller.addError(e.getMessage());
			controller.addError(LanguageManager.getString(0, "WritingHeader"));

			ServiceRegistry.logger.logError(1, "error in recordsetAccess.openRecordSet", e);

			return false;
		}

		dirty = false;
		return true;
	}

	public boolean addRecord(ClientSession controller, String record)
	{
		if (record.length() > this.structure.recordLength + 1)
		{
			controller.addError(LanguageManager.getString(0, "NewRecTooLong"));
			controller.addError(LanguageManager.getString(0, "AddingNewRec"));
			return false;
		}
		else if (record.length() < this.structure.recordLength + 1)
		{
			record = StringUtils.padRightSpaces(record, this.structure.recordLength + 1);
		}

		// '*' is reported because findNext and countRecords treat it as any status. The record is
		// still appended.
		if (record.charAt(0) == '*')
		{
			controller.addError(LanguageManager.getString(0, "CannotUseAllStatus"));
			controller.addError(LanguageManager.getString(0, "AddingNewRec"));
		}

		try
		{
			// The record goes at the end and sortedCount is unchanged, so it stays outside the
			// sorted part until the next sortRecords. The header count is written later, through
			// dirty, on flush or close.
			file.seek(0, 2);
			file.writeString(record);
			file.writeString("\r\n");
		}
		catch (Exception e)
		{
			controller.addError(e.getMessage());
			controller.addError(LanguageManager.getString(0, "AddingNewRec"));

			ServiceRegistry.logger.logError(1, "error in recordsetAccess.openRecordSet", e);

			return false;
		}

		dirty = true;

		this.recordCount += 1;
		// The first record added becomes the current one.
		if (this.recordCount == 1)
		{
			this.currentData = record;
			this.currentRecord = 0;
		}
		
		return true;
	}

	public ResultCode findRecord(ClientSession controller, String recordData, ArrayList<FieldSpec> filter, LongBox recordIndex)
	{
		// Binary-searches the sorted part of the file for a record matching the filter.
		// The position of a matching record is stored in the box, otherwise -1.

		MatchLevel matchLevel;
		char[] searchData;
		char[] compareData;
		long mid;
		long left;
		long right;
		int fieldResult;
		byte[] compareBytes;

		if (this.sortedCount == 0)
		{
			// Only the first sortedCount records are searched. Records appended since the last
			// sort are not found here.
			recordIndex.value = -1;
			return ResultCode.notFound;
		}
		else if (filter.size() == 0)
		{
			recordIndex.value = -1;
			return ResultCode.notFound;
		}

		left = 0;
		right = this.sortedCount-1;
		searchData = recordData.toCharArray();

		// compareBytes holds the record being compared

		compareBytes = new byte[recordLength];

		// The loop narrows to the first record for which compareRecordKeys is not +1. Example with
		// sortedCount 5 and that record at 3: [0,4] mid 2 gives +1, so left 2. Mid 3 gives 0 or
		// -1, so right 3. Mid 2 gives +1 with left == mid, so the loop ends at 3.
		while (right > left)
		{
			mid = (right + left) / 2;
			try
			{
				file.seek(dataOffset + (recordLength * mid), 0);
				file.readBytes(compareBytes, 0, recordLength);
				compareData = StringUtils.utf16leChars(compareBytes);
			}
			catch(Exception e)
			{
				controller.addError(e.getMessage());
				controller.addError(LanguageManager.getString(0, "SeekingRec"));

				ServiceRegistry.logger.logError(1, "error in recordsetAccess.openRecordSet", e);

				recordIndex.value = -1;
				return ResultCode.fileError;
			}

			fieldResult = compareRecordKeys(searchData, compareData, filter);
			if (fieldResult == 1)
			{
				if (left == mid)
				{
					// Without this, mid would equal left forever once right == left + 1.
					left = right;  // artificially break out of the loop
					continue;  // redundant, but more clear
				}

				left = mid;
			}
			else
			{
				right = mid;
			}
		}

		try
		{
			file.seek(dataOffset + right*recordLength, 0);
			file.readBytes(compareBytes, 0, recordLength);
			compareData = StringUtils.utf16leChars(compareBytes);
		}
		catch (Exception e)
		{
			controller.addError(e.getMessage());
			controller.addError(LanguageManager.getString(0, "SeekingRec"));

			ServiceRegistry.logger.logError(1, "error in recordsetAccess.openRecordSet", e);

			recordIndex.value = -1;
			return ResultCode.fileError;
		}

		// Check the record found by the search.  While the result is only "almost",
		// keep checking the following records.

		matchLevel = matchKeys(searchData, compareData, filter);
		// The forward walk is also limited to the sorted part.
		while (matchLevel == MatchLevel.almost  &&  right < this.sortedCount-1)
		{
			// The next record needs to be read in too, and its key needs to be compared

			right++;
			try
			{
				file.seek(dataOffset + (recordLength * right), 0);
				file.readBytes(compareBytes, 0, recordLength);
				compareData = StringUtils.utf16leChars(compareBytes);
			}
			catch (Exception e)
			{
				controller.addError(e.getMessage());
				controller.addError(LanguageManager.getString(0, "SeekingRec"));
				recordIndex.value = -1;

				ServiceRegistry.logger.logError(1, "error in recordsetAccess.openRecordSet", e);

				return ResultCode.fileError;
			}
			
			matchLevel = matchKeys(searchData, compareData, filter);
		}

		if (matchLevel == MatchLevel.yes)
		{
			// We are at a record that matches, so return its position

			recordIndex.value = right;
			return ResultCode.found;
		}

		// There is no matching record.

		recordIndex.value = -1;
		return ResultCode.notFound;
	}

	public boolean close(ClientSession controller)
	{
		// After closing, the set reports zero records. Children are closed whether or not this set
		// was open.
		if (file != null)
		{
			// Write a final time before closing, if it did something

			if (dirty)
			{
				if (!writeHeader(controller))
				{
					controller.addError(LanguageManager.getString(0, "ClosingRecSet"));
					return false;
				}
			}

			// Close the handle

			try { file.close(); } catch (Exception e) { ServiceRegistry.logger.logError(1, "error in recordsetAccess.openRecordSet", e); controller.addError(LanguageManager.getString(0, "ClosingRecSet")); return false; }
			file = null;

			// Clear the other variables

			recordCount = 0;
			sortedCount = 0;
			currentRecord = -1;
			currentData = StringUtils.padRightSpaces("", this.structure.recordLength + 1);
		}

		if (this.children != null)
		{
			return closeChildren(controller);
		}

		return true;
	}

	public long countRecords(char status, Formula filter)
	{
		long output = 0;
		// The cursor and current data are saved and restored, since readCurrent moves the file
		// position and replaces currentData.
		long currentRecord2 = currentRecord;
		String currentData2 = currentData;
		StringBox currentRowStripped = new StringBox();
		SessionHolder record = new SessionHolder();
		if (this.recordCount > 0)
		{
			try
			{
				seekRecord(AppMain.controller, 0);

				long outputPositive = 0;
				// output counts records visited. The matching count is kept in outputPositive and
				// replaces output at the end.
				while (output < this.recordCount)
				{
					ResultCode resultCode = readCurrent(AppMain.controller, currentRowStripped);
					if (resultCode == ResultCode.fileError)
					{
						AppMain.controller.addError(LanguageManager.getMainString("ReadingFromSource"));
						seekRecord(AppMain.controller, currentRecord2);
						setRecordBuffer(AppMain.controller, currentData2);
						return -1;
					}
					// The status is the first character of each record, and '*' accepts any
					// status.
					if (status == '*' || currentRowStripped.text.charAt(0) == status)
					{
						if (filter == null)
						{
							outputPositive++;
							output++;
							continue;
						}
						else
						{
							if (filter.evaluateWithResult(AppMain.controller, record) != 0)
							{
								AppMain.controller.addError(String.format(
									LanguageManager.getMainString("EvalFormulaErr"),
									LanguageManager.getMainString("FormulaFilter")));
								seekRecord(AppMain.controller, currentRecord2);
								setRecordBuffer(AppMain.controller, currentData2);
								return -1;
							}

							// A record counts when the filter gives a non-zero number.
							if (record.session.number != 0.0)
							{
								outputPositive++;
								output++;
								continue;
							}
						}
					}
	
					output++;
				}
	
				seekRecord(AppMain.controller, currentRecord2);
				setRecordBuffer(AppMain.controller, currentData2);
			
				output = outputPositive;
			}
			catch (Exception e)
			{
				AppMain.controller.addError(e.getMessage());
				AppMain.controller.addError(LanguageManager.getString(0, "CountingRecs"));
				output = -1;

				ServiceRegistry.logger.logError(1, "error in recordsetAccess.openRecordSet", e);
			}
		}

		return output;
	}

	public boolean emptyRecordSet(ClientSession controller)
	{
		// A set that is not open returns false, and its children are not emptied.
		if (file == null)
		{
			return false;
		}

		recordCount = 0;
		sortedCount = 0;
		// The header is written first with zero counts. setLength then cuts everything after it
		// and keeps the header.
		writeHeader(controller);
		currentRecord = -1;
		currentData = StringUtils.padRightSpaces("", this.structure.recordLength + 1);
		try
		{
			file.setLength(dataOffset);
		}
		catch (Exception e)
		{
			controller.addError(e.getMessage());
			controller.addError(LanguageManager.getString(0, "EmptyingDS"));
			ServiceRegistry.logger.logError(1, "error in recordsetAccess.openRecordSet", e);
			return false;
		}

		if (this.children != null)
		{
			return emptyChildren(controller);
		}

		return true;
	}

	public boolean flushRecordSet(ClientSession controller)
	{
		// A failed header or data write returns false; otherwise the result depends on the
		// children.
		if (file != null)
		{
			// Write the header first, if it did something

			if (dirty)
			{
				if (!writeHeader(controller))
				{
					controller.addError(LanguageManager.getString(0, "ClosingRecSet"));
					return false;
				}
			}

			// Write the data to the file

			try { file.flushToFile(); dirty = false; }
			catch (Exception e) { ServiceRegistry.logger.logError(1, "error in recordsetAccess.flushRecordSet", e); controller.addError(LanguageManager.getString(0, "ClosingRecSet")); return false; }
		}

		if (this.children != null)
		{
			return flushChildren(controller);
		}

		return true;
	}

	public boolean getFieldValue(ClientSession controller, String fieldName, StringBox output)
	{
		// Evaluate the given path to separate it on the periods.  If the entire path does not
		// exist, resolve the longest portion that does then try again with the rest of the
		// given one.  fieldOffset is meant to represent the true position of the last field
		// name resolved in the current structure.

		String currentFieldName = fieldName;
		int fieldOffset = 0;
		FieldLayout currentLayout = this.structure;
		ItemHolder hierarchyItem = new ItemHolder();
		int fieldNameOffset = currentFieldName.indexOf('.');
		while (fieldNameOffset > -1)
		{
			fieldName = currentFieldName.substring(0, fieldNameOffset);
			while (!currentLayout.resolveField(fieldName, hierarchyItem))
			{
				// If this name does not resolve in the current hierarchy level, extend the
				// name up to the next period until it resolves.  If there are no more
				// periods, fail.

				if (fieldNameOffset == -1)
				{
					output.text = "";
					return false;
				}

				fieldNameOffset = currentFieldName.indexOf('.', fieldNameOffset+1);
				if (fieldNameOffset == -1)
				{
					fieldName = currentFieldName;
				}
				else
				{
					fieldName = currentFieldName.substring(0, fieldNameOffset);
				}
			}

			if (fieldNameOffset == -1)
			{
				// This is the end of the field, so resolution is complete.

				break;
			}

			if (hierarchyItem.item.type == 3)
			{
				// The rest of the path names a field of the child record set.

				return this.children.get(fieldName).getFieldValue(
					controller, currentFieldName.substring(fieldNameOffset+1), output);
			}

			// If we get here, the name of the record has been resolved, and now the remainder
			// of the variable reference needs to be re-evaluated to break down the next
			// level(s) of named fields.

			currentFieldName = currentFieldName.substring(fieldNameOffset+1);
			fieldNameOffset = currentFieldName.indexOf('.');

			// The offset in the current field now needs to be set to the same relative position
			// in the final hierarchy level. Here, fieldOffset is being increased to the end of
			// the resolved field within this level.

			currentLayout = hierarchyItem.item.source;
			fieldOffset += hierarchyItem.item.length;
		}

		// If we get here, then the current hierarchy position is going to end on the field
		// name as a string of characters.  Subsequent fields can be lookup up in the normal
		// ways.

		IntBox fieldIndex = new IntBox();
		IntBox fieldOffsetIgnore = new IntBox();
		IntBox fieldLength = new IntBox();
		IntBox fieldType = new IntBox();
		output.text = "";
		// When the file is not open the text is empty and true is still returned.
		if (isOpen())
		{
			if (!currentLayout.lookupField(
				currentFieldName,
				fieldIndex,
				fieldType,
				fieldOffsetIgnore,
				fieldLength))
			{
				controller.addError(StringUtils.formatWithString(LanguageManager.getString(0, "CantFindField"), currentFieldName));
				return false;
			}

			switch (fieldType.count)
			{
				case 1:
				case 2:
				{
					output.text = StringUtils.substringLength(this.currentData, fieldOffset + fieldOffsetIgnore.count, fieldLength.count);
					break;
				}
				case 3:
				{
					// substring(1) drops the child's status character.
					output.text = this.children.get(currentFieldName).currentData.substring(1);
					break;
				}
			}
		}

		return true;
	}

	public FieldLayout getStructure()
	{
		return this.structure;
	}

	public String[] getKeyFieldNames()
	{
		return this.fieldNames;
	}

	public int[] getFieldIndexes()
	{
		return this.fieldIndexes;
	}

	public boolean isOpen()
	{
		return file != null;
	}

	public boolean openFile(ClientSession controller, RecordSet.StorageMode storageMode)
	{
		// An open set is not reloaded, and its children are not reopened.
		if (file != null)
			return true;

		boolean fileExists;
		String headerString = "";
		int countIndex;
		int newCountIndex;

		try
		{
			if (StringUtils.isEmpty(this.baseName))
			{
				controller.addError(StringUtils.formatWithString(
					LanguageManager.getMainString("ValidErr_NoFileNameDefined"),
					this.rootTable.getId()));
				return false;
			}
			else if (StringUtils.isEmpty(this.fileExt))
			{
				controller.addError(StringUtils.formatWithString(
					LanguageManager.getMainString("ValidErr_NoFileExtDefined"),
					this.rootTable.getId()));
				return false;
			}

			// Check the file's disk presence

			String filePath = StringUtils.joinPaths(controller.dataFolder, this.baseName + "." + this.fileExt);

			fileExists = FileStore.fileExists(filePath, StorageLocation.OTHER);

			// An existing file is deleted for memory storage, or when the create mode is Create

			if (storageMode == StorageMode.memory)
			{
				FileStore.deleteFile(filePath, StorageLocation.OTHER);
			}
			else
			{
				if (this.createMode == FileMode.Create)
				{
					FileStore.deleteFile(filePath, StorageLocation.OTHER);
				}
			}

			file = new RecordFile(controller, filePath);
		}
		catch (Exception e)
		{
			controller.addError(e.getMessage());

			ServiceRegistry.logger.logError(1, "error in recordsetAccess.openRecordSet", e);
			return false;
		}

		// If the file exists and has stuff in it, then check its version.

		String oldVersion;
		// fileExists was taken before any delete in the memory or Create path. A deleted file
		// loads with length 0, so this branch is skipped for it.
		if (fileExists  &&  file.length() > 0)
		{
			// Read the first line of the file

			headerString = file.readLine();
			file.seek(0, 0);

			// Check the version

			int verStart = headerString.indexOf("ver");
			if (verStart > -1)
			{
				// This skips "ver" and ':'. When verEnd < verStart + 1, either no ',' follows or
				// the version is empty, and the header is treated as wrong.
				verStart += 3 + 1;
				int verEnd = headerString.indexOf(',');
				if (verEnd < verStart + 1)
				{
					if (controller.confirm(StringUtils.formatWithString(LanguageManager.getMainString("TableContentWrong"), baseName) + "  " + LanguageManager.getMainString("TableReset")))
					{
						file.setLength(0);
					}
					else
					{
						controller.cancelled = true;
						// Declining leaves the file open with its contents unchanged and marks the
						// session cancelled. True is still returned.
						return true;
					}
				}
				else
				{
					oldVersion = headerString.substring(verStart, verEnd);
					if (!oldVersion.equals(this.version))
					{
						// setLength(0) empties the in-memory copy, so the length check below
						// treats the file as new and writes a fresh header. The old records are
						// dropped.
						file.setLength(0);
					}
				}
			}
		}

		headerString = buildHeader();
		try
		{
			this.headerBytes = FileOpener.byteOrderMark;
			// The header text is ASCII at two bytes per character. Because both counts are padded
			// to 10 characters, the header keeps this byte length on every rewrite and the records
			// never shift. With no version: "count:" plus 20 plus CRLF is 28 characters, so 56
			// bytes plus the byte-order mark.
			dataOffset = headerBytes.length + headerString.length()*2;
			buffer = new byte[dataOffset];

			// buffer holds the header bytes; recordBuffer holds one record and its line break.

			lineEndLength = 4;
			// A record is the status character plus dataLength characters at two bytes each, then
			// 4 bytes of CRLF. dataLength 9 gives 10 * 2 + 4 = 24 bytes. Record n starts at
			// dataOffset + n * recordLength.
			recordLength = currentData.length()*2 + lineEndLength;
			recordBuffer = new byte[recordLength];
		}
		catch (Exception e)
		{
			ServiceRegistry.logger.logError(1, "error in recordsetAccess.openRecordSet", e);
		}

		// If "count" is not at the expected position in the stored header, the header
		// has another format and the file is reset.

		countIndex = headerString.indexOf("count") + 5 + 1;
		if (!fileExists  ||  file.length() == 0)
		{
			recordCount = 0;
			sortedCount = 0;
			writeHeader(controller);
		}
		else
		{
			try
			{
				file.readBytes(this.buffer, 0, dataOffset);
				headerString = new String(this.buffer, this.headerBytes.length, dataOffset - this.headerBytes.length, "UTF-16LE");
			}
			catch (Exception e)
			{
				ServiceRegistry.logger.logError(1, "error in recordsetAccess.openRecordSet", e);
			}

			// The 5 + 1 skips "count" and ':'. The stored position equals the new one only when
			// the stored version part has the same length, so the fixed record offsets still
			// apply.
			newCountIndex = headerString.indexOf("count") + 5 + 1;
			if (newCountIndex != countIndex)
			{
				// reading from a different version
				file.setLength(0);
				this.recordCount = 0;
				this.sortedCount = 0;
				writeHeader(controller);
			}
			else
			{
				// Read the record counts from the header

				recordCount = Integer.parseInt(StringUtils.trimSpaces(headerString.substring(countIndex, countIndex + 10)));
				sortedCount = Integer.parseInt(StringUtils.trimSpaces(headerString.substring(countIndex + 10, countIndex + 10 + 10)));

				if (recordCount > 0)
				{
					// Read the first record into the buffer.  Then translate
					// it and seek back to the start of the file

					try
					{
						// Record 0 becomes current, but the file position goes back to 0, not to
						// record 0. Use seekRecord or findNext before readCurrent.
						file.readBytes(this.recordBuffer, 0, this.recordLength);
						this.currentData = StringUtils.utf16leStringRange(this.recordBuffer, 0, this.recordLength - this.lineEndLength);
						currentRecord = 0;
						file.seek(0, 0);
					}
					catch (Exception e)
					{
						controller.addError(e.getMessage());
						controller.addError(LanguageManager.getString(0, "ReadingNewRec"));
					}

					// The file must hold exactly the header plus recordCount whole records.
					// Example: dataOffset 58, recordLength 24 and 3 records need 130 bytes.
					if (this.recordCount*this.recordLength + dataOffset != file.length())
					{
						// The file size does not match the record count. Ask whether to reset it.

						if (controller.confirm(StringUtils.formatWithString(LanguageManager.getString(0, "TableContentWrong"), baseName) + "  " + LanguageManager.getString(0, "TableReset")))
						{
							file.setLength(0);
							recordCount = 0;
							sortedCount = 0;
							writeHeader(controller);
							currentRecord = -1;
							currentData = StringUtils.padRightSpaces("", this.structure.recordLength + 1);
						}
						else
						{
							controller.cancelled = true;
							return true;
						}
					}
				}
			}
		}

		dirty = false;

		if (this.children == null)
		{
			children = new TreeMap<String, RecordSet>(String.CASE_INSENSITIVE_ORDER);
		}

		return openChildren(controller, this.structure, storageMode);
	}

	public ResultCode findNext(ClientSession controller, int where, char findStatus)
	{
		long position = 0;

		ResultCode result = ResultCode.undefined;
		try
		{
			// where 0 starts at the first record; otherwise the search continues after the current one

			if (where == 0)
			{
				file.seek(dataOffset, 0);
				position = 0;
			}
			else
			{
				// Any where other than 0 continues after the current record. At the last record
				// nothing follows.
				if (currentRecord == recordCount-1)
				{
					return ResultCode.notFound;
				}

				position = currentRecord + 1;
				file.seek(dataOffset + (position * recordLength), 0);
			}

			while (result == ResultCode.undefined)
			{
				int readLength = file.readBytes(this.recordBuffer, 0, this.recordLength);
				// 0 bytes read means the end of the data.
				if (readLength <= 0)
				{
					return ResultCode.notFound;
				}

				if (readLength < this.recordLength)
				{
					controller.addError(LanguageManager.getString(0, "RecNotRead"));
					controller.addError(LanguageManager.getString(0, "ReadingNextRec"));
					return ResultCode.fileError;
				}

				// Strip off the newline sequence

				String rawText = StringUtils.utf16leStringRange(this.recordBuffer, 0, this.recordLength - this.lineEndLength);

				if (findStatus == '*'  ||  rawText.charAt(0) == findStatus)
				{
					result = ResultCode.found;
					currentRecord = position;
					currentData = rawText;
					break;
				}

				position++;
			}
		}
		catch (Exception e)
		{
			controller.addError(e.getMessage());
			controller.addError(LanguageManager.getString(0, "ReadingNextRec"));

			ServiceRegistry.logger.logError(1, "error in recordsetAccess.openRecordSet", e);

			result = ResultCode.fileError;
		}

		return result;
	}

	public ResultCode readCurrent(ClientSession controller, StringBox output)
	{
		int readLength;
		try
		{
			// This reads at the file's current position, not at currentRecord, and advances by one
			// record. currentRecord is not updated.
			readLength = file.readBytes(this.recordBuffer, 0, this.recordLength);
		}
		catch (Exception e)
		{
			controller.addError(e.getMessage());
			controller.addError(LanguageManager.getString(0, "ReadingRec"));

			output.text = "";

			ServiceRegistry.logger.logError(1, "error in recordsetAccess.openRecordSet", e);

			return ResultCode.fileError;
		}

		// A short read means the position was past the last whole record.
		if (readLength < this.recordLength)
		{
			controller.addError(LanguageManager.getString(0, "RecNotRead"));

			output.text = "";

			return ResultCode.notFound;
		}

		// Strip off the newline sequence

		try
		{
			output.text = StringUtils.utf16leStringRange(this.recordBuffer, 0, this.recordLength - this.lineEndLength);
		}
		catch (Exception e)
		{
			controller.addError(e.getMessage());
			controller.addError(LanguageManager.getString(0, "ReadingRec"));

			output.text = "";

			ServiceRegistry.logger.logError(1, "error in recordsetAccess.openRecordSet", e);

			return ResultCode.fileError;
		}

		this.currentData = output.text;

		return ResultCode.complete;
	}


}
