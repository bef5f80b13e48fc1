package formula;

import android.util.Base64;

import com.brinetia.mobileclient.appmain.AppMain;

import app.cache.RepositoryFile;
import app.cache.SessionTracer;
import app.cache.StorageLocation;
import app.config.AppConfigDataSource;
import flow.UserAction;
import app.drawing.FileStore;
import app.flow.RecordSet;
import app.language.LanguageManager;
import app.license.Protocol;
import util.CharCodeHolder;
import util.DateUtils;
import util.HandleHolder;
import util.IntBox;
import util.MathUtils;
import util.NumberUtils;
import util.ServiceRegistry;
import util.SessionHolder;
import util.StringBox;
import util.StringBoxHolder;
import util.StringUtils;
import session.ClientSession;
import session.UserRole;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Stack;
import java.util.UUID;
import java.util.regex.Pattern;

public final class Formula2 extends FormulaEvaluator
{

private static String notFoundMessage = "String not found in {0} collection: [{1}]";

private static Locale usLocale = Locale.US;

public BuiltinFunction type = BuiltinFunction.undefined;
public boolean parenthesized;
public boolean dynamic;
public ArrayList<FormulaEvaluator> parts;
public Formula2 parent;
public boolean lenient;
boolean strict;
private AppConfigDataSource configCache = null;

public Formula2()
{
precedence = 7;
type = BuiltinFunction.data;
parts = new ArrayList<FormulaEvaluator>();
dynamic = false;
parenthesized = false;
strict = false;
lenient = false;
}

private int formatFields(ClientSession session, RecordSet records, String prefix,
	ArrayList<app.flow.TypedValue2> fields, StringBox result) throws Exception
{
StringBox bufferHolder = new StringBox();
StringBuffer tempBuffer = new StringBuffer();
result.text = "";
String fName;
String data;
for (int i = 0; i < fields.size(); i += 1)
	{
	if (i > 0)
		tempBuffer.append(Protocol.delimiterChar());
	
	if(StringUtils.isEmpty(prefix))
		fName = fields.get(i).text;
	else
		fName = prefix + String.valueOf('.') + fields.get(i).text;
	
	switch (fields.get(i).type)
		{
		case 1:
			records.getFieldValue(session, fName, bufferHolder);
			data = bufferHolder.text;
			tempBuffer.append(data.trim());
			break;
		case 2:
			int rc = formatFields(session, records, fName, fields.get(i).source.fields, bufferHolder);
			if(rc != 0)
				return rc;
			tempBuffer.append('\u0002');
			tempBuffer.append(bufferHolder.text);
			tempBuffer.append('\u0003');
			break;
		case 3:
			rc = formatRecords(session, records.children.get(fName), bufferHolder);
			if(rc != 0)
				return rc;
			tempBuffer.append(bufferHolder.text);
			break;
		default:
			throw new Exception(StringUtils.formatPlaceholders("Field {0} has invalid type {1}.",
			 	new String[] { fields.get(i).text, String.valueOf(fields.get(i).type) }));
		}
	}
result.text = tempBuffer.toString();
return 0;
}

private int formatRecords(ClientSession session, RecordSet records, StringBox result)
	throws Exception
{
if(!records.isOpen())
	{
	result.text = "";
	return 5;
	}
long savePos = records.currentRecord;
String rec = records.currentData;
ArrayList<app.flow.TypedValue2> columns = records.structure.fields;
StringBox bufferHolder = new StringBox();
StringBox recordHolder = new StringBox();
StringBuffer resultBuffer = new StringBuffer();
resultBuffer.append('\u0002');
if(records.recordCount == 0)
	{
	result.text = "";
	return 0;
	}
records.seekRecord(session, 0L);

for (long i = 0; i < records.recordCount; i += 1)
	{
	if(records.readCurrent(session, recordHolder) != RecordSet.ResultCode.complete)
		{
		session.reportError(LanguageManager.getString(0, "ReadingRecFromSet"));
		result.text = "";
		return 6;
		}
	if(i > 0)
		resultBuffer.append('\u0001');
	int rc = formatFields(session, records, null, columns, bufferHolder);
	if(rc != 0)
		{
		result.text = "";
		return rc;
		}
	resultBuffer.append(bufferHolder.text);
	}
result.text = resultBuffer.append('\u0003').toString();
records.seekRecord(session, savePos);
records.setRecordBuffer(session, rec);
return 0;
}

protected static Formula2 parseType(String typeName)
{
Formula2 newType = new Formula2();
newType.type = BuiltinFunction.undefined;
newType.resultType = 0;
String key = typeName.toUpperCase(Locale.US);

for (BuiltinFunction model : BuiltinFunction.values())
	{
	if(key.equalsIgnoreCase(model.getLabel()))
		{
		newType.type = model;
		break;
		}
	}

return newType;
}

private int parseFormatSpec(String formatString, IntBox width,
	CharCodeHolder alignment, StringBox fill)
{
width.count = 0;
alignment.code = ' ';
fill.text = "";
formatString = formatString.trim();
char[] formatChars = formatString.toCharArray();
char type = formatChars[0];
if(type == '!')
	{
	for (int i = 1; i < formatString.length(); i += 1)
		{
		char nxt = formatChars[i];
		if(nxt != '!' && nxt != '@')
			return 23;
		}
	alignment.code = 'L';
	width.count = formatString.length() - 1;
	fill.text = " ";
	return 0;
	}
if(type == '@')
	{
	for (int i = 1; i < formatString.length(); i += 1)
		{
		char nxt = formatChars[i];
		if(nxt != '@')
			return 23;
		}
	alignment.code = 'R';
	width.count = formatString.length();
	fill.text = " ";
	return 0;
	}
if(!Character.isDigit(type))
	return 23;
for (int i = 1; i < formatString.length(); i += 1)
	{
	if(Character.isDigit(formatChars[i]))
		continue;
	type = formatChars[i];
	if(type != 'L' && type != 'l' && type != 'C' && type != 'c' && type != 'R' && type != 'r')
		return 23;
	width.count = Integer.parseInt(formatString.substring(0, i));
	if(width.count < 0)
		return 23;
	alignment.code = formatChars[i];
	if(formatString.length() == i + 1)
		fill.text = " ";
	else
		fill.text = formatString.substring(i + 1);
	break;
	}
return 0;
}

protected static int foldOperators(HandleHolder formula) throws Exception
{
TypedValue2 left, right;
FormulaEvaluator part;
Stack<TypedValue2> scope;
FormulaEvaluator formulaPart = formula.handle.parts.get(0);
if(formula.handle.parts.size() == 1)								// Single operand
	{
	formula.handle.resultType = formulaPart.resultType;
	return 0;
	}
																										// At least two operands
switch (formulaPart.resultType)
	{
	case 1:
		left = new TypedValue2("", formulaPart.flags, formulaPart.depth);
		break;
	case 2:
		left = new TypedValue2(0.0, formulaPart.flags, formulaPart.depth);
		break;
	case 3:
		left = new TypedValue2(new Date(), formulaPart.flags, formulaPart.depth);
		break;
	default:
		throw new Exception("Part type not defined.");
	}
if(formula.handle.parts.size() > 1)
	{
	scope = new Stack<TypedValue2>();
	part = formula.handle.parts.get(1);
	switch (part.resultType)
		{
		case 1:
			right = new TypedValue2("", part.flags, part.depth);
			break;
		case 2:
			right = new TypedValue2(0.0, part.flags, part.depth);
			break;
		case 3:
			right = new TypedValue2(new Date(), part.flags, part.depth);
			break;
		default:
			throw new Exception("Part type not defined.");
		}
	}
else
	{
	right = new TypedValue2();
	scope = null;
	}
int i = 1;
while (i < formula.handle.parts.size())
	{
	while (right.width > left.width)
		{
		scope.push(left);
		left = right;
		i += 1;
		part = formula.handle.parts.get(i);
		switch (part.resultType)
			{
			case 1:
				right = new TypedValue2("", part.flags, part.depth);
				break;
			case 2:
				right = new TypedValue2(0.0, part.flags, part.depth);
				break;
			case 3:
				right = new TypedValue2(new Date(), part.flags, part.depth);
				break;
			default:
				break;
			}
		}

	switch (left.type)
		{
		case 1:
			switch (right.position)
				{
				case 1:
					if(right.type == 2 || right.type == 3)
						return 20;
					break;
				case 2:
					if(right.type == 1 || right.type == 2 || right.type == 3)
						return 2;
					break;
				case 3:
				case 4:
				case 5:
					return 2;
				case 6:
				case 7:
				case 8:
				case 9:
				case 10:
				case 11:
					if(right.type == 1)
						left.type = 2;
					else if(right.type == 2 || right.type == 3)
						return 20;
					break;
				case 12:
				case 13:
					return 2;
				default:
					break;
				}
			break;
		case 2:
			switch (right.position)
				{
				case 1:
					if(right.type == 1)
						return 20;
					if(right.type == 2)
						left.number += right.number;
					else if(right.type == 3)
						left.type = 3;
					break;
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
				case 8:
				case 9:
				case 10:
				case 11:
					if(right.type == 1 || right.type == 3)
						return 20;
					break;
				case 12:
				case 13:
					if(right.type == 1 || right.type == 3)
						return 2;
					break;
				default:
					break;
				}
			break;
		case 3:
			switch (right.position)
				{
				case 1:
					if(right.type == 1 || right.type == 3)
						return 20;
					break;
				case 2:
					if(right.type == 1)
						return 20;
					if(right.type == 3)
						left.type = 2;
					break;
				case 3:
				case 4:
				case 5:
					return 2;
				case 6:
				case 7:
				case 8:
				case 9:
				case 10:
				case 11:
					if(right.type == 1 || right.type == 2)
						return 20;
					if(right.type == 3)
						left.type = 2;
					break;
				case 12:
				case 13:
					return 2;
				default:
					break;
				}
			break;
		default:
			break;
		}

	if(scope.size() > 0)
		{
		TypedValue2 val = scope.peek();
		if(val.width >= right.width)
			{
			val = scope.pop();
			left.width = right.width;
			right = left;							// Left side becomes right side
			left = val;
			continue;
			}
		}
	left.width = right.width;
	i += 1;
	if(i < formula.handle.parts.size())
		{
		part = formula.handle.parts.get(i);
		switch (part.resultType)
			{
			case 1:
				right = new TypedValue2("", part.flags, part.depth);
				break;
			case 2:
				right = new TypedValue2(0.0, part.flags, part.depth);
				break;
			case 3:
				right = new TypedValue2(new Date(), part.flags, part.depth);
				break;
			default:
				break;
			}
		}
	}
formula.handle.resultType = left.type;
return 0;
}

@Override
public int evaluate(ClientSession session, SessionHolder answer)
	throws Exception
{
SessionHolder leftSide = new SessionHolder();
SessionHolder rightSide = new SessionHolder();
answer.session = new Value();

FormulaEvaluator part, nitem;
part = null;
if(parts.size() > 0)
	part = parts.get(0);
int rc;
switch (type)
	{
	case data:
		{
		Value arguments[] = new Value[parts.size()];
		int p = 0;
		for(int i = 0; i < parts.size(); i += 1)
			{
			nitem = parts.get(i);
			SessionHolder operand = new SessionHolder();
			rc = nitem.evaluateCoerced(session, operand, strict);
			arguments[p] = operand.session;
			if(rc != 0)
				{
				return rc;
				}
			p += 1;
			}
		Value target = arguments[0];
		TypedValue2 result, right;
		switch (target.type)
			{
			case 1:
				result = new TypedValue2(target.text, part.flags, part.depth);
				break;
			case 2:
				result = new TypedValue2(target.number, part.flags, part.depth);
				break;
			case 3:
				result = new TypedValue2(target.date, part.flags, part.depth);
				break;
			default:
				throw new Exception("Part type not defined.");
			}

		Stack<TypedValue2> scope;

		if(parts.size() > 1)
			{
			scope = new Stack<TypedValue2>();
			nitem = parts.get(1);
			switch (nitem.resultType)
				{
				case 1:
					right = new TypedValue2(arguments[1].text, nitem.flags, nitem.depth);
					break;
				case 2:
					right = new TypedValue2(arguments[1].number, nitem.flags, nitem.depth);
					break;
				case 3:
					right = new TypedValue2(arguments[1].date, nitem.flags, nitem.depth);
					break;
				default:
					throw new Exception("Part type not defined.");
				}
			}
		else
			{
			right = new TypedValue2();
			scope = null;
			}

		int i = 1;
		while (i < parts.size())
			{
			while (right.width > result.width)
				{
				result.position = right.position;
				scope.push(result);
				i += 1;
				nitem = parts.get(i);
				TypedValue2 next;
				switch (nitem.resultType)
					{
					case 1:
						next = new TypedValue2(arguments[i].text, nitem.flags, nitem.depth);
						break;
					case 2:
						next = new TypedValue2(arguments[i].number, nitem.flags, nitem.depth);
						break;
					case 3:
						next = new TypedValue2(arguments[i].date, nitem.flags, nitem.depth);
						break;
					default:
						next = right;
						break;
					}
				result = right;
				right = next;
				}
			switch (result.type)
				{
				case 1:
					switch (right.position)
						{
						case 1:
							if(right.type == 2 || right.type == 3)
								return 20;
							if(right.type == 1)
								result.text = result.text + right.text;
							break;
						case 2:
							if(right.type == 1 || right.type == 2 || right.type == 3)
								return 2;
							break;
						case 3:
						case 4:
						case 5:
							return 2;
						case 6:
							if(right.type == 2 || right.type == 3)
								return 20;
							if(right.type == 1)
								{
								if(result.text.equals(right.text))
									result.number = 1.0;
								else
									result.number = 0.0;
								result.type = 2;
								}
							break;
						case 7:
							if(right.type == 2 || right.type == 3)
								return 20;
							if(right.type == 1)
								{
								if(result.text.equals(right.text))
									result.number = 0.0;
								else
									result.number = 1.0;
								result.type = 2;
								}
							break;
						case 8:
							if(right.type == 2 || right.type == 3)
								return 20;
							if(right.type == 1)
								{
								if(result.text.compareTo(right.text) < 0)
									result.number = 1.0;
								else
									result.number = 0.0;
								result.type = 2;
								}
							break;
						case 9:
							if(right.type == 2 || right.type == 3)
								return 20;
							if(right.type == 1)
								{
								if(result.text.compareTo(right.text) > 0)
									result.number = 1.0;
								else
									result.number = 0.0;
								result.type = 2;
								}
							break;
						case 10:
							if(right.type == 2 || right.type == 3)
								return 20;
							if(right.type == 1)
								{
								if(result.text.compareTo(right.text) <= 0)
									result.number = 1.0;
								else
									result.number = 0.0;
								result.type = 2;
								}
							break;
						case 11:
							if(right.type == 2 || right.type == 3)
								return 20;
							if(right.type == 1)
								{
								if(result.text.compareTo(right.text) >= 0)
									result.number = 1.0;
								else
									result.number = 0.0;
								result.type = 2;
								}
							break;
						case 12:
						case 13:
							return 2;
						default:
							break;
						}
					break;
				case 2:
					switch (right.position)
						{
						case 1:
							if(right.type == 1)
								return 20;
							if(right.type == 2)
								result.number += right.number;
							else if(right.type == 3)
								{
								result.date = DateUtils.addDays(right.date, (int)result.number);
								result.type = 3;
								}
							break;
						case 2:
							if(right.type == 1 || right.type == 3)
								return 20;
							if(right.type == 2)
								result.number -= right.number;
							break;
						case 3:
							if(right.type == 1 || right.type == 3)
								return 20;
							if(right.type == 2)
								result.number = MathUtils.round(result.number * right.number, 5);
							break;
						case 4:
							if(right.type == 1 || right.type == 3)
								return 20;
							if(right.type == 2)
								{
								if(right.number == 0.0)
									return 36;
								result.number /= right.number;
								}
							break;
						case 5:
							if(right.type == 1 || right.type == 3)
								return 20;
							if(right.type == 2)
								{
								if(right.number == 0.0)
									return 37;
								result.number %= right.number;
								}
							break;
						case 6:
							if(right.type == 1 || right.type == 3)
								return 20;
							if(right.type == 2)
								{
								if(result.number == right.number)
									result.number = 1.0;
								else
									result.number = 0.0;
								}
							break;
						case 7:
							if(right.type == 1 || right.type == 3)
								return 20;
							if(right.type == 2)
								{
								if(result.number != right.number)
									result.number = 1.0;
								else
									result.number = 0.0;
								}
							break;
						case 8:
							if(right.type == 1 || right.type == 3)
								return 20;
							if(right.type == 2)
								{
								if(result.number < right.number)
									result.number = 1.0;
								else
									result.number = 0.0;
								}
							break;
						case 9:
							if(right.type == 1 || right.type == 3)
								return 20;
							if(right.type == 2)
								{
								if(result.number > right.number)
									result.number = 1.0;
								else
									result.number = 0.0;
								}
							break;
						case 10:
							if(right.type == 1 || right.type == 3)
								return 20;
							if(right.type == 2)
								{
								if(result.number <= right.number)
									result.number = 1.0;
								else
									result.number = 0.0;
								}
							break;
						case 11:
							if(right.type == 1 || right.type == 3)
								return 20;
							if(right.type == 2)
								{
								if(result.number >= right.number)
									result.number = 1.0;
								else
									result.number = 0.0;
								}
							break;
						case 12:
							if(right.type == 1 || right.type == 3)
								return 2;
							if(right.type == 2)
								{
								if(result.number != 0.0 && right.number != 0.0)
									result.number = 1.0;
								else
									result.number = 0.0;
								}
							break;
						case 13:
							if(right.type == 1 || right.type == 3)
								return 2;
							if(right.type == 2)
								{
								if(result.number == 0.0 && right.number == 0.0)
									result.number = 0.0;
								else
									result.number = 1.0;
								}
							break;
						default:
							break;
						}
					break;
				case 3:
					switch (right.position)
						{
						case 1:
							if(right.type == 1 || right.type == 3)
								return 20;
							if(right.type == 2)
								result.date = DateUtils.addDays(result.date, (int)right.number);
							break;
						case 2:
							if(right.type == 1)
								return 20;
							if(right.type == 2)
								result.date = DateUtils.addDays(result.date, 0 - (int)right.number);
							else if(right.type == 3)
								{
								result.number = DateUtils.daysBetweenDates(result.date, right.date);
								result.type = 2;
								}
							break;
						case 3:
						case 4:
						case 5:
							return 2;
						case 6:
							if(right.type == 1 || right.type == 2)
								return 20;
							if(right.type == 3)
								{
								if(DateUtils.compareDates(result.date, right.date) == 0)
									result.number = 1.0;
								else
									result.number = 0.0;
								result.type = 2;
								}
							break;
						case 7:
							if(right.type == 1 || right.type == 2)
								return 20;
							if(right.type == 3)
								{
								if(DateUtils.compareDates(result.date, right.date) != 0)
									result.number = 1.0;
								else
									result.number = 0.0;
								result.type = 2;
								}
							break;
						case 8:
							if(right.type == 1 || right.type == 2)
								return 20;
							if(right.type == 3)
								{
								if(DateUtils.compareDates(result.date, right.date) < 0)
									result.number = 1.0;
								else
									result.number = 0.0;
								result.type = 2;
								}
							break;
						case 9:
							if(right.type == 1 || right.type == 2)
								return 20;
							if(right.type == 3)
								{
								if(DateUtils.compareDates(result.date, right.date) > 0)
									result.number = 1.0;
								else
									result.number = 0.0;
								result.type = 2;
								}
							break;
						case 10:
							if(right.type == 1 || right.type == 2)
								return 20;
							if(right.type == 3)
								{
								if(DateUtils.compareDates(result.date, right.date) <= 0)
									result.number = 1.0;
								else
									result.number = 0.0;
								result.type = 2;
								}
							break;
						case 11:
							if(right.type == 1 || right.type == 2)
								return 20;
							if(right.type == 3)
								{
								if(DateUtils.compareDates(result.date, right.date) >= 0)
									result.number = 1.0;
								else
									result.number = 0.0;
								result.type = 2;
								}
							break;
						case 12:
						case 13:
							return 2;
						default:
							break;
						}
					break;
				default:
					break;
				}
			if(scope.size() > 0)
				{
				TypedValue2 val = scope.peek();
				if(val.width >= right.width)
					{
					val = scope.pop();
					result.position = val.position;
					result.width = right.width;
					right = result;
					result = val;
					continue;
					}
				}
			result.width = right.width;
			i += 1;
			if(i >= parts.size())
				continue;
			nitem = parts.get(i);
			switch (nitem.resultType)
				{
				case 1:
					right = new TypedValue2(arguments[i].text, nitem.flags, nitem.depth);
					break;
				case 2:
					right = new TypedValue2(arguments[i].number, nitem.flags, nitem.depth);
					break;
				case 3:
					right = new TypedValue2(arguments[i].date, nitem.flags, nitem.depth);
					break;
				default:
					break;
				}
			}

		switch (result.type)
			{
			case 1:
				answer.session = new Value(result.text);
				break;
			case 2:
				answer.session = new Value(MathUtils.round(result.number, 20));
				break;
			case 3:
				answer.session = new Value(result.date);
				break;
			default:
				break;
			}
		
		if(resultType == 0)
			resultType = result.type;
		break;
		}

	case Calc:
		{
		rc = parts.get(1).evaluateCoerced(session, rightSide, strict);
		if(rc != 0)
			{
			return rc;
			}
		if(rightSide.session.text.length() != 1)
			{
			return 10;
			}
		char op = rightSide.session.text.charAt(0);
		
		switch (op)
			{
			case '+':
				op = 1;
				break;
			case '-':
				op = 2;
				break;
			case '*':
				op = 3;
				break;
			case '/':
				op = 4;
				break;
			case '%':
				op = 5;
				break;
			default:
				return 10;
			}
		Formula2 tempFormula = new Formula2();
		tempFormula.parts.add(parts.get(0));
		tempFormula.parts.add(parts.get(2));
		tempFormula.parts.get(1).flags = op;
		rc = tempFormula.evaluateCoerced(session, answer, strict);
		if(rc != 0)
			{
			return rc;
			}
		break;
		}

	case Char:
		rc = part.evaluateCoerced(session, leftSide, strict);
		if(rc != 0)
			{
			return rc;
			}
		if(leftSide.session.number < 0 || leftSide.session.number > 65535)
			{
			return 40;
			}
		if(leftSide.session.number != (int)leftSide.session.number)
			{
			return 41;
			}
		answer.session = new Value(String.valueOf((char)(int)leftSide.session.number));
		break;

	case DateDiff:
		{
		rc = part.evaluateCoerced(session, leftSide, strict);
		if(rc != 0)
			{
			return rc;
			}
		nitem = parts.get(1);
		rc = nitem.evaluateCoerced(session, rightSide, strict);
		if(rc != 0)
			{
			return rc;
			}
		int diff = DateUtils.compareDates(leftSide.session.date, rightSide.session.date);
		if(diff == 0)
			answer.session = new Value(0.0);
		
		else if(diff < 0)
			{
			diff = DateUtils.daysBetweenDates(rightSide.session.date, leftSide.session.date);
			answer.session = new Value(diff);
			}
		else
			{
			diff = DateUtils.daysBetweenDates(leftSide.session.date, rightSide.session.date);
			answer.session = new Value(diff);
			}
		break;
		}

	case DayOfWeek:
		rc = part.evaluateCoerced(session, leftSide, strict);
		if(rc != 0)
			{
			return rc;
			}
		answer.session = new Value(DateUtils.getDayOfWeek(leftSide.session.date));
		break;
	case FileExists:
		{
		rc = part.evaluateCoerced(session, leftSide, strict);
		if(rc != 0)
			{
			return rc;
			}
		leftSide.session.text = leftSide.session.text.trim();
		double flag = 0;
		if(leftSide.session.text.length() == 0)
			{
			answer.session = new Value(0.0);
			}
		else
			{
			String path = StringUtils.replaceAll2(leftSide.session.text, "\\", "/");
			if(path.startsWith(session.deviceHandler.getRepositoryPath()))
				flag = FileStore.fileExists(path.substring(session.deviceHandler.getRepositoryPath().length()),
					StorageLocation.REPOSITORY) ? 1.0 : 0.0;
			else
				{
				if(path.startsWith(session.deviceHandler.getLocalFilePath()))
					path = path.substring(session.deviceHandler.getLocalFilePath().length());
				flag = FileStore.fileExists(path,StorageLocation.LOCAL) ? 1.0 : 0.0;
				}
			answer.session = new Value(flag);
			}
		break;
		}
	case FmtTable:
		{
		if(part.precedence != 5)
			{
			return 19;
			}
		StringBox fieldName = new StringBox();
		StringBox formulaResult = new StringBox();
		StringBoxHolder coll = new StringBoxHolder();
		FormulaPartItem item = (FormulaPartItem)part;
		String itemName = item.itemName;
		// FmtTable does not work in an Add, so must reference full table name.
		if(!StringUtils.isEmpty(item.itemPath))
			{
			itemName += String.valueOf('.') + item.itemPath;
			}
		RecordSet records = RecordSet.resolvePath(session, itemName, coll, fieldName);
		if(records == null)
			return 4;
		if(!StringUtils.isEmpty(fieldName.text))
			return 4;
		else
			{
			if(records.isOpen())
				{
				rc = formatRecords(session, records, formulaResult);
				if(rc != 0)
					{
					return rc;
					}
				answer.session = new Value(formulaResult.text);
				}
			else
				answer.session = new Value("");
			}
		break;
		}

	case Format:
		{
		rc = part.evaluateCoerced(session, leftSide, strict);
		if(rc != 0)
			{
			return rc;
			}
		IntBox align = new IntBox(0);
		CharCodeHolder alignCode = new CharCodeHolder('L');
		StringBox fill = new StringBox();
		int dispType = leftSide.session.type;
		switch (dispType)
			{
			case 2:
				{
				Locale locale = Locale.US;
				if(parts.size() == 3)
					{
					nitem = parts.get(2);
					SessionHolder langItem = new SessionHolder();
					rc = nitem.evaluateCoerced(session, langItem, strict);
					if(rc != 0)
						{
						return rc;
						}
					if(langItem.session.text.equalsIgnoreCase("I"))
						locale = usLocale;
					else
						{
						if(langItem.session.text.equalsIgnoreCase("L"))
							locale = Locale.getDefault();
						else
							{
							return 47;
							}
						}
					}
				rc = parts.get(0).evaluateCoerced(session, leftSide, strict);
				if(rc != 0)
					{
					return rc;
					}
				if(parts.size() == 1)
					{
					answer.session = new Value(NumberUtils.formatPlain(leftSide.session.number, locale));
					if(answer.session.text.indexOf(ServiceRegistry.separators.decimalSeparator()) > -1)
						{
						answer.session.text = StringUtils.trimTrailingChar(answer.session.text, '0');
						answer.session.text = StringUtils.trimTrailingChar(answer.session.text, ServiceRegistry.separators.decimalSeparator());
						}
					break;
					}
				nitem = parts.get(1);
				rc = nitem.evaluateCoerced(session, rightSide, strict);
				if(rc != 0)
					{
					return rc;
					}
				switch (rightSide.session.text.length())
					{
					case 3:
						if(rightSide.session.text.equalsIgnoreCase("HMS"))
							{
							int hours = (int)Math.floor(leftSide.session.number / 3600);
							int minutes = (int)Math.floor((leftSide.session.number % 3600) / 60);
							double seconds = leftSide.session.number % 60;

							String mStr = NumberUtils.formatPlain(minutes, locale);
							if(mStr.length() < 2)
								mStr = StringUtils.padLeft(mStr, 2, '0');

							answer.session = new Value(NumberUtils.formatPlain(hours, locale) + ":" + mStr + ":");
							if(seconds < 10)
								answer.session.text += "0";
							answer.session.text += NumberUtils.formatPlain(seconds, locale);
							return 0;
							}
						break;
					case 2:
						if(rightSide.session.text.equalsIgnoreCase("HM"))
							{
							int hours = (int)Math.floor(leftSide.session.number / 3600);
							double minutes = (leftSide.session.number % 3600) / 60;
							answer.session = new Value(NumberUtils.formatPlain(hours, locale)
								+ ":");
							if(minutes < 10)
								answer.session.text += "0";
							answer.session.text += NumberUtils.formatPlain(minutes, locale);
							return 0;
							}
						else if(rightSide.session.text.equalsIgnoreCase("MS"))
							{
							int minutes = (int)Math.floor(leftSide.session.number / 60);
							double seconds = leftSide.session.number % 60;
							String mStr = NumberUtils.formatPlain(minutes, locale);
							if(mStr.length() < 2)
								mStr = StringUtils.padLeft(mStr, 2, '0');
							answer.session = new Value(mStr + ":");
							if(seconds < 10)
								answer.session.text += "0";
							answer.session.text += NumberUtils.formatPlain(seconds, locale);
							return 0;
							}
						break;
					case 1:
						if(rightSide.session.text.equalsIgnoreCase("H"))
							{
							answer.session = new Value(NumberUtils.formatPlain(leftSide.session.number / 3600, locale));
							return 0;
							}
						else if(rightSide.session.text.equalsIgnoreCase("M"))
							{
							answer.session = new Value(NumberUtils.formatPlain(leftSide.session.number / 60, locale));
							return 0;
							}
						break;
					}
				try
					{
					answer.session = new Value(NumberUtils.formatValue(leftSide.session.number,
							rightSide.session.text, locale));
					}
				catch (Exception e)
					{
					return 23;
					}
				break;
				}
			case 3:
				{
				rc = parts.get(0).evaluateCoerced(session, leftSide, strict);
				if(rc != 0)
					{
					return rc;
					}
				if(parts.size() == 1)						// Format(dateField)
					{
					answer.session = new Value(ServiceRegistry.dateFormatter.formatWithPattern(leftSide.session.date, "yyyyMMdd"));
					return 0;
					}
				rc = parts.get(1).evaluateCoerced(session, rightSide, strict);
				if(rc != 0)
					{
					return rc;
					}
				int length = rightSide.session.text.length();
				StringBuffer result = new StringBuffer();
				char[] fmt = rightSide.session.text.toCharArray();
				align.count = 0;
				if (fmt == null || fmt.length == 0)		// Empty display format: return the encoded date.
					{
					answer.session = new Value(ServiceRegistry.dateFormatter.formatWithPattern(leftSide.session.date, "yyyyMMdd"));
					return 0;
					}
				if(fmt[0] == '#')
					{
					try
						{
						answer.session = new Value(DateUtils.formatDate(leftSide.session.date, rightSide.session.text.substring(1)));
						}
					catch (Exception e)
						{
						return 23;
						}
					break;
					}
				for (int i = 0; i < length; i += 1)
					{
					char c = fmt[i];
					if(c == 'Y')
						{
						String num;
						if(i == length - 1)
							num = DateUtils.getYearText(leftSide.session.date);
						else
							{
							int next = i + 1;
							if(Character.isDigit(fmt[next]))
								{
								String fmt2 = "D" + fmt[next];
								num = NumberUtils.formatIntUs(DateUtils.getYear(leftSide.session.date), fmt2);
								int digits = fmt[next] - '0';
								if(num.length() > digits)
									num = num.substring(num.length() - digits);
								if(num.length() == 4 && num.charAt(0) == '0' && num.charAt(1) == '0')
									num = expandYear(num);
								i = next;
								}
							else
								{
								align.count = 0;
								for (; i < length && fmt[i] == c; i += 1)
									align.count += 1;
								i -= 1;
								if(align.count == 1)
									align.count = 4;
								String fmt2 = "D" + String.valueOf(align.count);
								int modulus = (int)MathUtils.power(10.0, align.count);
								num = NumberUtils.formatIntUs(DateUtils.getYear(leftSide.session.date) % modulus, fmt2);
								if(num.length() == 4 && num.charAt(0) == '0' && num.charAt(1) == '0')
									num = expandYear(num);
								}
							}
						result.append(num);
						}
					else if(c == 'M')
						{
						if(i == length - 1)
							result.append(NumberUtils.formatIntUs(DateUtils.getMonth(leftSide.session.date), "D2"));
						else
							{
							align.count = 0;
							for (; i < length && fmt[i] == c; i += 1)
								align.count += 1;
							i -= 1;
							String fmt2 = "D" + String.valueOf(align.count);
							result.append(NumberUtils.formatIntUs(DateUtils.getMonth(leftSide.session.date), fmt2));
							}
						}
					else if(c == 'D')
						{
						if(i == length - 1)
							result.append(NumberUtils.formatIntUs(DateUtils.getDayOfMonth(leftSide.session.date), "D2"));
						else
							{
							align.count = 0;
							for (; i < length && fmt[i] == c; i += 1)
								align.count += 1;
							i -= 1;
							String fmt2 = "D" + String.valueOf(align.count);
							result.append(NumberUtils.formatIntUs(DateUtils.getDayOfMonth(leftSide.session.date), fmt2));
							}
						}
					else if(c == 'J')
						{
						if(i == length - 1)
							{
							result.append(String.valueOf(DateUtils.getYear(leftSide.session.date) - 1900));
							String num = String.valueOf(DateUtils.getDayOfYear(leftSide.session.date));
							if(num.length() < 3)
								num = StringUtils.padLeft(num, 3, '0');
							result.append(num);
							}
						else
							{
							align.count = 0;
							for (; i < length && fmt[i] == c; i += 1)
								align.count += 1;
							i -= 1;
							String fmt2 = "D" + String.valueOf(align.count);
							result.append(NumberUtils.formatIntUs((DateUtils.getYear(leftSide.session.date) - 1900)
								* 1000 + DateUtils.getDayOfYear(leftSide.session.date), fmt2));
							}
						}
					else
						result.append(c);
					}
				answer.session = new Value(result.toString());
				break;
				}
			case 1:
				{
				rc = parts.get(1).evaluateCoerced(session, rightSide, strict);
				if(rc != 0)
					{
					return rc;
					}
				if(rightSide.session.text.length() == 0)
					{
					return 23;
					}
				rc = parseFormatSpec(rightSide.session.text, align, alignCode, fill);
				if(rc != 0)
					{
					return rc;
					}
				if(align.count > leftSide.session.text.length())
					{
					int leftPadCount;
					int rightPadCount;
					switch (alignCode.code)
						{
						case 'C':
						case 'c':
							leftPadCount = (align.count - leftSide.session.text.length()) / 2;
							rightPadCount = align.count - leftSide.session.text.length()
								- leftPadCount;
							break;
						case 'L':
						case 'l':
							rightPadCount = align.count - leftSide.session.text.length();
							leftPadCount = 0;
							break;
						case 'R':
						case 'r':
							leftPadCount = align.count - leftSide.session.text.length();
							rightPadCount = 0;
							break;
						default:
							leftPadCount = 0;
							rightPadCount = 0;
							break;
						}
					if(fill.text.length() == 1)
						{
						answer.session = new Value(leftSide.session.text);
						if(leftPadCount > 0)
							answer.session.text = StringUtils.padLeft(answer.session.text,
								align.count - rightPadCount, fill.text.charAt(0));
						if(rightPadCount > 0)
							answer.session.text = StringUtils.padRight(answer.session.text,
									align.count, fill.text.charAt(0));
						break;
						}
					StringBuffer result = new StringBuffer(align.count
						+ fill.text.length());
					int atl;
					if(leftPadCount > 0)
						{
						atl = leftPadCount / fill.text.length();
						int pad = leftPadCount - fill.text.length() * atl;
						for (int i = 0; i < atl; i += 1)
							result.append(fill.text);
						if(pad > 0)
							result.append(fill.text.substring(0, pad));
						}
					result.append(leftSide.session.text);
					if(rightPadCount > 0)
						{
						atl = rightPadCount / fill.text.length();
						int pad = rightPadCount - fill.text.length() * atl;
						for (int i = 0; i < atl; i += 1)
							result.append(fill.text);
						if(pad > 0)
							result.append(fill.text.substring(0, pad));
						}
					answer.session = new Value(result.toString());
					}
				else
					{
					answer.session = new Value(leftSide.session.text.substring(0, align.count));
					}
				break;
				}
			default:
				return 19;
			}
		break;
		}

	case FormatDateStr:
		{
		FormulaEvaluator fallback;
		if(parts.size() == 4)
			fallback = parts.get(3);
		else
			fallback = parts.get(2);
		rc = part.evaluateCoerced(session, leftSide, strict);
		if(rc != 0)
			{
			return rc;
			}
		if(leftSide.session.text.length() == 0)
			{
			rc = fallback.evaluateCoerced(session, rightSide, strict);
			if(rc == 0)
				answer.session = new Value(rightSide.session.text);
			return rc;
			}
		nitem = parts.get(1);
		rc = nitem.evaluateCoerced(session, rightSide, strict);
		if(rc != 0)
			{
			return rc;
			}
		if(rightSide.session.text.length() == 0)
			{
			rc = fallback.evaluateCoerced(session, rightSide, strict);
			if(rc == 0)
				answer.session = new Value(rightSide.session.text);
			return rc;
			}
		String fmt = rightSide.session.text;
		if(nitem.precedence != 1)			// Need to convert date format.
			{
			fmt = fmt.replace('Y', 'y');
			fmt = fmt.replace('m', 'M');
			fmt = fmt.replace('D', 'd');
			fmt = StringUtils.replaceAll2(fmt, "y4", "yyyy");
			fmt = StringUtils.replaceAll2(fmt, "y2", "yy");
			}
		Date date;
		if(fmt.toUpperCase(Locale.US).equals("J"))
			{
			for (int i = 0; i < leftSide.session.text.length(); i += 1)
				if(!Character.isDigit(leftSide.session.text.charAt(i)))
					{
					rc = fallback.evaluateCoerced(session, rightSide, strict);
					if(rc == 0)
						answer.session = new Value(rightSide.session.text);
					return rc;
					}
			if(leftSide.session.text.length() != 5 && leftSide.session.text.length() != 6)
				{
				rc = fallback.evaluateCoerced(session, rightSide, strict);
				if(rc == 0)
					answer.session = new Value(rightSide.session.text);
				return rc;
				}
			try
				{
				Date dt = DateUtils.makeDate(1900, 1, 1);
				String text = leftSide.session.text;
				dt = DateUtils.addYears(dt, Integer.parseInt(text.substring(0, text.length() - 3)));
				int jday = Integer.parseInt(text.substring(text.length() - 3));
				if(jday < 1)
					{
					rc = fallback.evaluateCoerced(session, rightSide, strict);
					if(rc == 0)
						answer.session = new Value(rightSide.session.text);
					return rc;
					}
				if(jday > (DateUtils.isInLeapYear(dt) ? 366 : 365))
					{
					rc = fallback.evaluateCoerced(session, rightSide, strict);
					if(rc == 0)
						answer.session = new Value(rightSide.session.text);
					return rc;
					}
				date = DateUtils.addDays(dt, jday - 1);
				}
			catch (Exception e)
				{
				rc = fallback.evaluateCoerced(session, rightSide, strict);
				if(rc == 0)
					answer.session = new Value(rightSide.session.text);
				return rc;
				}
			}
		else
			{
			try
				{
				date = DateUtils.parseDate(leftSide.session.text, fmt);
				}
			catch (Exception e)
				{
				rc = fallback.evaluateCoerced(session, rightSide, strict);
				if(rc == 0)
					answer.session = new Value(rightSide.session.text);
				return rc;
				}
			if(date == null)
				{
				rc = fallback.evaluateCoerced(session, rightSide, strict);
				if(rc == 0)
					answer.session = new Value(rightSide.session.text);
				return rc;
				}
			}
		if(parts.size() == 3)
			{
			try
				{
				answer.session = new Value(ServiceRegistry.dateFormatter.formatWithPattern(date, "MM/dd/yyyy"));
				}
			catch (Exception e)
				{
				return 23;
				}
			break;
			}
		rc = parts.get(2).evaluateCoerced(session, rightSide, strict);
		if(rc != 0)
			{
			return rc;
			}
		if(rightSide.session.text.trim().length() == 0)
			{
			try
				{
				answer.session = new Value(ServiceRegistry.dateFormatter.formatWithPattern(date, "MM/dd/yyyy"));
				}
			catch (Exception e)
				{
				return 23;
				}
			break;
			}
		int length = rightSide.session.text.length();
		StringBuffer result = new StringBuffer();
		char[] outFmt = rightSide.session.text.toCharArray();
		IntBox count = new IntBox(0);
		count.count = 0;
		if(outFmt[0] == '#')
			{
			try
				{
				String javaFmt = rightSide.session.text.substring(1).replace('Y', 'y').replace('m', 'M');
				javaFmt = StringUtils.replaceAll2(javaFmt, "y4", "yyyy");
				javaFmt = StringUtils.replaceAll2(javaFmt, "y2", "yy");
				javaFmt = StringUtils.replaceAll2(javaFmt, "dddd", "EEEE");
				javaFmt = StringUtils.replaceAll2(javaFmt, "ddd", "EEE");
				answer.session = new Value(DateUtils.formatDate(date, javaFmt));
				}
			catch (Exception e)
				{
				return 23;
				}
			break;
			}
		for (int i = 0; i < length; i += 1)
			{
			char c = outFmt[i];
			if(c == 'Y' || c == 'y')
				{
				String num;
				if(i == length - 1)
					num = DateUtils.getYearText(date);
				else
					{
					int next = i + 1;
					if(Character.isDigit(outFmt[next]))
						{
						String fmt2 = "D" + outFmt[next];
						num = NumberUtils.formatIntUs(DateUtils.getYear(date), fmt2);
						int digits = outFmt[next] - '0';
						if(num.length() > digits)
							num = num.substring(num.length() - digits);
						if(num.length() == 4 && num.charAt(0) == '0' && num.charAt(1) == '0')
							num = expandYear(num);
						i = next;
						}
					else
						{
						count.count = 0;
						for (; i < length && outFmt[i] == c; i += 1)
							count.count += 1;
						i -= 1;
						if(count.count == 1)
							count.count = 4;
						String fmt2 = "D" + String.valueOf(count.count);
						int modulus = (int)MathUtils.power(10.0, count.count);
						num = NumberUtils.formatIntUs(DateUtils.getYear(date) % modulus, fmt2);
						if(num.length() == 4 && num.charAt(0) == '0' && num.charAt(1) == '0')
							num = expandYear(num);
						}
					}
				result.append(num);
				}
			else if(c == 'M')
				{
				if(i == length - 1)
					result.append(NumberUtils.formatIntUs(DateUtils.getMonth(date), "D2"));
				else
					{
					count.count = 0;
					for (; i < length && outFmt[i] == c; i += 1)
						count.count += 1;
					i -= 1;
					String fmt2 = "D" + String.valueOf(count.count);
					result.append(NumberUtils.formatIntUs(DateUtils.getMonth(date), fmt2));
					}
				}
			else if(c == 'D' || c == 'd')
				{
				if(i == length - 1)
					result.append(NumberUtils.formatIntUs(DateUtils.getDayOfMonth(date), "D2"));
				else
					{
					count.count = 0;
					for (; i < length && outFmt[i] == c; i += 1)
						count.count += 1;
					i -= 1;
					String fmt2 = "D" + String.valueOf(count.count);
					result.append(NumberUtils.formatIntUs(DateUtils.getDayOfMonth(date), fmt2));
					}
				}
			else if(c == 'J')
				{
				if(i == length - 1)
					{
					result.append(String.valueOf(DateUtils.getYear(date) - 1900));
					String num = String.valueOf(DateUtils.getDayOfYear(date));
					if(num.length() < 3)
						num = StringUtils.padLeft(num, 3, '0');
					result.append(num);
					}
				else
					{
					count.count = 0;
					for (; i < length && outFmt[i] == c; i += 1)
						count.count += 1;
					i -= 1;
					result.append(String.format(String.format("%%0%dd", Integer.valueOf(count.count)),
						Integer.valueOf((DateUtils.getYear(date) - 1900) * 1000 + DateUtils.getDayOfYear(date))));
					}
				}
			else
				result.append(c);
			}
		answer.session = new Value(result.toString());
		break;
		}

	case IfElse:
		part = parts.get(0);
		nitem = parts.get(1);
		rc = part.evaluateCoerced(session, leftSide, strict);
		if(rc != 0)
			{
			return rc;
			}
		if(leftSide.session.type != 2)
			{
			return 19;
			}
		if(leftSide.session.number == 0)
			nitem = parts.get(2);
		rc = nitem.evaluateCoerced(session, rightSide, strict);
		if(rc != 0)
			{
			return rc;
			}
		answer.session = rightSide.session;
		break;

	case IsAlpha:
		rc = part.evaluateCoerced(session, leftSide, strict);
		if(rc != 0)
			{
			return rc;
			}
		if(leftSide.session.type != 1)
			{
			return 19;
			}
		if(leftSide.session.text.length() < 1)
			{
			answer.session = new Value(0.0);
			break;
			}
		if(Character.isLetter(leftSide.session.text.charAt(0)))
			answer.session = new Value(1.0);
		else
			answer.session = new Value(0.0);
		break;

	case IsDate:
		{
		rc = part.evaluateCoerced(session, leftSide, strict);
		if(rc != 0)
			{
			return rc;
			}
		if(leftSide.session.text.length() == 0)
			{
			answer.session = new Value(0.0);
			return 0;
			}
		nitem = parts.get(1);
		rc = nitem.evaluateCoerced(session, rightSide, strict);
		if(rc != 0)
			{
			return rc;
			}
		if(rightSide.session.text.length() == 0)
			{
			answer.session = new Value(0.0);
			return 0;
			}
		String fmt = rightSide.session.text;
		if(nitem.precedence != 1)			// Need to convert date format.
			{
			fmt = fmt.replace('Y', 'y');
			fmt = fmt.replace('m', 'M');
			fmt = fmt.replace('D', 'd');
			fmt = StringUtils.replaceAll2(fmt, "y4", "yyyy");
			fmt = StringUtils.replaceAll2(fmt, "y2", "yy");
			}
		if(fmt.toUpperCase(Locale.US).equals("J"))
			{
			for (int i = 0; i < leftSide.session.text.length(); i += 1)
				if(!Character.isDigit(leftSide.session.text.charAt(i)))
					{
					answer.session = new Value(0.0);
					return 0;
					}
			if(leftSide.session.text.length() != 5 && leftSide.session.text.length() != 6)
				{
				answer.session = new Value(0.0);
				return 0;
				}
			try
				{
				Date dt = DateUtils.makeDate(1900, 1, 1);
				String text = leftSide.session.text;
				dt = DateUtils.addYears(dt, Integer.parseInt(text.substring(0, text.length() - 3)));
				int jday = Integer.parseInt(text.substring(text.length() - 3));
				if(jday < 1)
					{
					answer.session = new Value(0.0);
					return 0;
					}
				if(DateUtils.isInLeapYear(dt))
					{
					if(jday > 366)
						{
						answer.session = new Value(0.0);
						return 0;
						}
					}
				else if(jday > 365)
					{
					answer.session = new Value(0.0);
					return 0;
					}
				answer.session = new Value(1.0);
				Date julian = DateUtils.addDays(dt, jday - 1);
				if(julian == null)
					{
					answer.session = new Value(0.0);
					break;
					}
				answer.session.date = julian;
				}
			catch (Exception e2)
				{
				answer.session = new Value(0.0);
				}
			break;
			}
		try
			{
			if(!matchesDateFormat(leftSide.session.text, fmt))
				{
				answer.session = new Value(0.0);
				return 0;
				}
			if(DateUtils.parseDate(leftSide.session.text, fmt) != null)
				answer.session = new Value(1.0);
			else
				answer.session = new Value(0.0);
			}
		catch (Exception e)
			{
			answer.session = new Value(0.0);
			}
		break;
		}

	case IsDigit:
		rc = part.evaluateCoerced(session, leftSide, strict);
		if(rc != 0)
			{
			return rc;
			}
		if(leftSide.session.type != 1)
			{
			return 19;
			}
		if(leftSide.session.text.length() < 1)
			{
			answer.session = new Value(0.0);
			break;
			}
		if(Character.isDigit(leftSide.session.text.charAt(0)))
			answer.session = new Value(1.0);
		else
			answer.session = new Value(0.0);
		break;

	case IsNumber:
		rc = part.evaluateCoerced(session, leftSide, strict);
		if(rc != 0)
			{
			return rc;
			}
		if(leftSide.session.type != 1)
			{
			return 19;
			}
		leftSide.session.text = leftSide.session.text.trim();
		if (leftSide.session.text.length() < 1)
			{
			answer.session = new Value(0.0);
			break;
			}
		try
			{
			if(NumberUtils.parseUs(leftSide.session.text) != null)
				answer.session = new Value(1.0);
			else
				answer.session = new Value(0.0);
			}
		catch (Exception e)
			{
			answer.session = new Value(0.0);
			break;
			}
		break;

	case IsUserInOrgUnit:
		rc = part.evaluateCoerced(session, leftSide, strict);
		if(rc != 0)
			{
			return rc;
			}
		if(leftSide.session.type != 1)
			{
			return 19;
			}
		leftSide.session.text = leftSide.session.text.trim();
		try
			{
			boolean inOU = session.getCurrentUser().hasUnit(leftSide.session.text);
			answer.session = new Value(inOU ? 1.0 : 0.0);
			}
		catch (Exception e)
			{
			answer.session = new Value(0.0);
			break;
			}
		break;
	case IsUserInRole:
		rc = part.evaluateCoerced(session, leftSide, strict);
		if(rc != 0)
			{
			return rc;
			}
		if(leftSide.session.type != 1)
			{
			return 19;
			}
		leftSide.session.text = leftSide.session.text.trim();
		if(session.getCurrentUser() != null && (session.getCurrentUser().hasRole(UserRole.SystemAdministrator)
			|| session.getCurrentUser().hasRole(UserRole.MCAdministrator)
			|| session.getCurrentUser().hasRole(UserRole.InstanceAdministrator)
			|| session.getCurrentUser().hasRole(UserRole.MCApplicationAdministrator)))
			{
			answer.session = new Value(1.0);
			break;
			}

		answer.session = new Value(0.0);
		if(leftSide.session.text.length() > 0)
			{
			answer.session = new Value(0.0);
			if(session.getCurrentUser() != null)
				{
				UserRole ur = UserRole.fromDisplayName(leftSide.session.text);
				if(ur != null && session.getCurrentUser().hasRole(ur))
					answer.session = new Value(true);
				if(answer.session.number == 0.0 && session.getCurrentUser().hasCapability(leftSide.session.text))
					answer.session = new Value(true);
				}
			}
		break;

	case LastPositionOf:
		{
		rc = part.evaluateCoerced(session, leftSide, strict);
		if(rc != 0)
			{
			return rc;
			}
		if(leftSide.session.text.length() == 0)
			{
			answer.session = new Value(0.0);
			return 0;
			}
		nitem = parts.get(1);
		rc = nitem.evaluateCoerced(session, rightSide, strict);
		if(rc != 0)
			{
			return rc;
			}
		if(rightSide.session.text.length() == 0)
			{
			answer.session = new Value(0.0);
			return 0;
			}
		int pos = StringUtils.lastIndexOfSafe(leftSide.session.text, rightSide.session.text);
		answer.session = new Value(pos + 1);
		break;
		}

	case Length:
		rc = part.evaluateCoerced(session, leftSide, strict);
		if(rc != 0)
			{
			return rc;
			}
		if(leftSide.session.type != 1)
			{
			return 19;
			}
		answer.session = new Value(leftSide.session.text.length());
		break;

	case PositionOf:
		rc = part.evaluateCoerced(session, leftSide, strict);
		if(rc != 0)
			{
			return rc;
			}
		if(leftSide.session.text.length() == 0)
			{
			answer.session = new Value(0.0);
			return 0;
			}
		nitem = parts.get(1);
		rc = nitem.evaluateCoerced(session, rightSide, strict);
		if(rc != 0)
			{
			return rc;
			}
		if(rightSide.session.text.length() == 0)
			{
			answer.session = new Value(0.0);
			return 0;
			}
		answer.session = new Value(leftSide.session.text.indexOf(rightSide.session.text) + 1);
		break;

	case RepositoryFile:
		rc = part.evaluateCoerced(session, leftSide, strict);
		if(rc != 0)
			{
			return rc;
			}
		if(leftSide.session.type != 1)
			{
			return 19;
			}
		try
			{
			RepositoryFile rf = session.getRepositoryList().getFile(leftSide.session.text);
			answer.session = new Value(rf.getPath(session));
			}
		catch (Exception e)
			{
			answer.session = new Value(session.deviceHandler.getRepositoryPath() + leftSide.session.text);
			}
		break;
	case Replace:
		{
		rc = part.evaluateCoerced(session, leftSide, strict);
		if(rc != 0)
			{
			return rc;
			}
		if(leftSide.session.type != 1)
			{
			return 19;
			}
		nitem = parts.get(1);

		SessionHolder leftSideInner = new SessionHolder();
		rc = nitem.evaluateCoerced(session, leftSideInner, strict);
		if(rc != 0)
			{
			return rc;
			}
		if(leftSideInner.session.type != 1)
			{
			return 19;
			}
		else if (leftSideInner.session.text == null || leftSideInner.session.text.length() == 0 )
			return 26;
		
		SessionHolder rightSideInner = new SessionHolder();
		nitem = parts.get(2);
		rc = nitem.evaluateCoerced(session, rightSideInner, strict);
		if(rc != 0)
		{
			return rc;
		}
		if(rightSideInner.session.type != 1)
		{
			return 19;
		}
		try
		{
		String s = new String(leftSide.session.text).replace(leftSideInner.session.text, rightSideInner.session.text);
		answer.session = new Value(s);
		} catch (Exception e) {
			ServiceRegistry.logger.logError(1, "Exception in Replace Formula Function", e);
			answer.session = new Value(leftSide.session.text);
		}
		break;
		}
		
	case EscapeChar:
		rc = part.evaluateCoerced(session, leftSide, strict);
		if(rc != 0)
			{
			return rc;
			}
		answer.session = new Value(leftSide.session.text);
		break;

	case StrToDate:
		{
		rc = part.evaluateCoerced(session, leftSide, strict);
		if(rc != 0)
			{
			return rc;
			}
		if(leftSide.session.text.length() == 0)
			{
			return 25;
			}
		if(parts.size() == 1)
			{
			if(part.precedence == 6)
				{
				VariableKind kind = ((SystemVariable)part).kind;
				if(kind == VariableKind.Date)
					{
					answer.session = new Value(DateUtils.formatNow());
					return 0;
					}
				if(kind == VariableKind.UtcDate)
					{
					answer.session = new Value(DateUtils.startOfCurrentDay());
					return 0;
					}
				}
			return 18;
			}
		nitem = parts.get(1);
		rc = nitem.evaluateCoerced(session, rightSide, strict);
		if(rc != 0)
			{
			return rc;
			}
		if(rightSide.session.text.length() == 0)
			{
			return 24;
			}
		String fmt = rightSide.session.text;

		if(nitem.precedence != 1)			// Need to convert date format.
			{
			fmt = fmt.replace('Y', 'y');
			fmt = fmt.replace('m', 'M');
			fmt = fmt.replace('D', 'd');
			fmt = StringUtils.replaceAll2(fmt, "y4", "yyyy");
			fmt = StringUtils.replaceAll2(fmt, "y2", "yy");
			}
		if(fmt.toUpperCase(Locale.US).equals("J"))
			{
			for (int i = 0; i < leftSide.session.text.length(); i += 1)
				if(!Character.isDigit(leftSide.session.text.charAt(i)))
					{
					return 24;
					}

			if(leftSide.session.text.length() != 5 && leftSide.session.text.length() != 6)
				{
				return 24;
				}
			try
				{
				Date dt = DateUtils.makeDate(1900, 1, 1);
				dt = DateUtils.addYears(dt, Integer.parseInt(leftSide.session.text.substring(0, leftSide.session.text
					.length() - 3)));
				int jday = Integer
					.parseInt(leftSide.session.text.substring(leftSide.session.text.length() - 3));
				if(jday < 1)
					{
					return 25;
					}
				if(DateUtils.isInLeapYear(dt))
					{
					if(jday > 366)
						{
						return 25;
						}
					}
				else if(jday > 365)
					{
					return 25;
					}
				dt = DateUtils.addDays(dt, jday - 1);
				if(dt == null)
					{
					answer.session = null;
					break;
					}
				answer.session = new Value(dt);
				break;
				}
			catch (Exception e2)
				{
				return 25;
				}
			}
		try
			{
			Date dt = DateUtils.parseDate(leftSide.session.text, fmt);
			if(dt == null)
				{
				answer.session = null;
				return 25;
				}
			answer.session = new Value(dt);
			}
		catch (Exception e)
			{
			return 25;
			}
		break;
		}

	case SubStr:
		{
		rc = part.evaluateCoerced(session, leftSide, strict);
		if(rc != 0)
			{
			return rc;
			}
		nitem = parts.get(1);
		rc = nitem.evaluateCoerced(session, rightSide, strict);
		if(rc != 0)
			{
			return rc;
			}
		double startPos = rightSide.session.number;
		if(startPos < 1)
			{
			return 40;
			}
		if(startPos != (int)startPos)
			{
			return 41;
			}
		int sp = (int)startPos;
		if(parts.size() == 3)
			{
			nitem = parts.get(2);
			rc = nitem.evaluateCoerced(session, rightSide, strict);
			if(rc != 0)
				{
				return rc;
				}
			double leng = rightSide.session.number;
			if(leng < 0)
				{
				return 40;
				}
			if(leng == 0)
				{
				answer.session = new Value("");
				break;
				}
			if(leng != (int)leng)
				{
				return 41;
				}
			int len = (int)leng;
			if (sp > leftSide.session.text.length())
				answer.session = new Value(StringUtils.fillChars((char)32, len));
			else
				{
				sp -= 1;
				if (sp + len > leftSide.session.text.length())
					leftSide.session.text = StringUtils.padRightSpaces(leftSide.session.text, sp + len);
				answer.session = new Value(StringUtils.substringLength(leftSide.session.text, sp, len));
				}
			}
		else											// No length parm
			{
			if (sp > leftSide.session.text.length())
				answer.session = new Value("");
			else
				answer.session = new Value(leftSide.session.text.substring(sp - 1));
			}
		break;
		}

	case Text:
		{
		rc = part.evaluateCoerced(session, leftSide, strict);
		if(rc != 0)
			{
			return rc;
			}
		int textType = part.resultType;
		if(textType == 2)
			{
			double number = leftSide.session.number;
			if (number < 1)
				{
				return 40;
				}
			if (number != (int)number)
				{
				return 41;
				}
			String text = LanguageManager.getString(2, StringUtils.padLeft(String.valueOf((int)number), 5, '0'));
			if(text != null)
				answer.session = new Value(text);
			else
				answer.session = new Value(StringUtils.formatPlaceholders(notFoundMessage,
					new String[] { "user", String.valueOf((int)leftSide.session.number) }));
			}
		else if(textType == 1)
			{
			String text = LanguageManager.getString(0, leftSide.session.text);
			if(text != null)
				answer.session = new Value(text);
			else
				answer.session = new Value(StringUtils.formatPlaceholders(notFoundMessage,
					new String[] { "main", leftSide.session.text }));
			}
		break;
		}

	case ToLower:
		rc = part.evaluateCoerced(session, leftSide, strict);
		if(rc != 0)
			{
			return rc;
			}
		answer.session = new Value(leftSide.session.text.toLowerCase(Locale.US));
		break;

	case ToUpper:
		rc = part.evaluateCoerced(session, leftSide, strict);
		if(rc != 0)
			{
			return rc;
			}
		answer.session = new Value(leftSide.session.text.toUpperCase(Locale.US));
		break;

	case Trim:
	case TrimLeft:
	case TrimRight:
		{
		rc = part.evaluateCoerced(session, leftSide, strict);
		if(rc != 0)
			{
			return rc;
			}

		if(StringUtils.isEmpty(leftSide.session.text))
			{
			answer.session = new Value("");
			return 0;
			}
		char padchar = ' ';
		if(parts.size() > 1)
			{
			nitem = parts.get(1);
			rc = nitem.evaluateCoerced(session, rightSide, strict);
			if(rc != 0)
				{
				return rc;
				}
			if(rightSide.session.text.length() != 1)
				{
				return 26;
				}
			padchar = rightSide.session.text.charAt(0);
			}
		switch (type)
			{
			case Trim:
				answer.session = new Value(StringUtils.trimChar(leftSide.session.text, padchar));
				break;
			case TrimLeft:
				answer.session = new Value(StringUtils.trimLeadingChar(leftSide.session.text, padchar));
				break;
			case TrimRight:
				answer.session = new Value(StringUtils.trimTrailingChar(leftSide.session.text, padchar));
				break;
			default:
				break;
			}
		break;
		}

	case Val:
		{
		rc = part.evaluateCoerced(session, leftSide, strict);
		if(rc != 0)
			{
			return rc;
			}
		Locale locale = Locale.US;
		if(parts.size() == 2)
			{
			nitem = parts.get(1);
			SessionHolder langItem = new SessionHolder();
			rc = nitem.evaluateCoerced(session, langItem, strict);
			if(rc != 0)
				{
				return rc;
				}
			if(langItem.session.text.equalsIgnoreCase("I"))
				locale = usLocale;
			else
				{
				if(langItem.session.text.equalsIgnoreCase("L"))
					locale = Locale.getDefault();
				else
					{
					return 47;
					}
				}
			}
		try
			{
			NumberFormat instance = NumberFormat.getInstance(Locale.getDefault());
			String text = leftSide.session.text.replaceAll("\\s+", "");
			if(locale == usLocale)
				{
				double doubleValue = Double.valueOf(text);
				answer.session = new Value(doubleValue);
				}
			else
				{
				double doubleValue = instance.parse(text).doubleValue();
				answer.session = new Value(doubleValue);
				}
			}
		catch (Exception e)
			{
			if(!StringUtils.isEmpty(leftSide.session.text) && leftSide.session.text.trim().length() != 0)
				return 42;
			answer.session = new Value(0.0);
			}
		break;
		}
		
	case GenerateGUID:
		{
		UUID uuid = UUID.randomUUID();
		answer.session = new Value(uuid.toString().replaceAll("-", ""));
		break;
		}
	case EncodeXML:
		{
			rc = part.evaluateCoerced(session, leftSide, strict);
			if(rc != 0)
				{
				return rc;
				}
			String val = StringUtils.escapeXml(leftSide.session.text);
			answer.session = new Value(val);
			break;
		}
		case DecodeBase64:
		{
			rc = part.evaluateCoerced(session, leftSide, strict);
			if(rc != 0)
				{
				return rc;
				}
			String retVal = "";
			Pattern fileSafePattern =	Pattern
					.compile("^(?:[A-Za-z0-9+/_]{4})*(?:[A-Za-z0-9+/_]{2}==|[A-Za-z0-9+/_]{3}=)?$");

			if (fileSafePattern.matcher(leftSide.session.text).matches())
				{
				try
					{
					byte[] decodeByte = Base64.decode(leftSide.session.text, Base64.URL_SAFE | Base64.NO_WRAP);
					retVal = new String(decodeByte,"UTF-8");
					}
				catch (Exception e)
					{
					}
				}
			answer.session = new Value(retVal);
			break;
		}
		case EncodeBase64:
		{
			rc = part.evaluateCoerced(session, leftSide, strict);
			if(rc != 0)
				{
				return rc;
				}
			String retVal1 = "";
			try
				{
				byte[] encodedByte = Base64.encode(leftSide.session.text.getBytes("UTF-8"), Base64.URL_SAFE
						| Base64.NO_WRAP);
				retVal1 = new String(encodedByte, "UTF-8");
				}
			catch (Exception e)
				{
				}
			answer.session = new Value(retVal1);
			break;
		}
		case GetKeyedValue:
		case GetConfigValue:
		{
			SessionTracer tracer = AppMain.controller.logger;
			SessionTracer.TraceCategory category = SessionTracer.TraceCategory.Operations;
			tracer.traceFormatted(category,
					"Evaluating Formula GetConfigValue for: %s", part.toString());

			rc = part.evaluateCoerced(session, leftSide, strict);
			if (rc != 0)
			{
				return rc;
			}
			if(leftSide.session.type != 1)
				return 19;
			String rVal = null;
			if(session.getCurrentUser() != null)
				{
				rVal = session.getCurrentUser().getKeyValue(session.appKey, leftSide.session.text);
				if (rVal == null && !StringUtils.isEmpty(session.defaultValue))
					{
					if (configCache == null)
					{
						configCache = new AppConfigDataSource();
					}
					rVal = configCache.getConfigValue(session, 
								session.appFolder, session.appKey, leftSide.session.text,
								session.getCurrentUser().getDefaultUnit(),
								session.appGroup);
					}
				
				RepositoryFile rf = session.getRepositoryList().getFile(rVal);
				if(rf != null)
					rVal = rf.getPath(AppMain.controller);
				}
			if(rVal == null)
				{
				AppMain.controller.logger.traceFormatted(category,
						"ConfigValue for : %s came back as null . So taking second part of Formula : %s",
						part.toString(), parts.get(1).toString());

				rc = parts.get(1).evaluateCoerced(session, rightSide,strict);
				if(rc != 0)
				{
					return rc;
				}
				if(leftSide.session.type != 1)
					return 19;
				rVal = rightSide.session.text;
				}
			AppMain.controller.logger.traceFormatted(category,
					"Result for formula is :%s", rVal);
			
			answer.session = new Value(rVal);
			break;
		}
			
		default:
			break;
	}
return 0;
}

@Override
public int evaluateCoerced(ClientSession session, SessionHolder answer, boolean strict) throws Exception
{
this.strict = strict;
return evaluate(session, answer);
}

protected int addAndValidate(UserAction app, FormulaEvaluator part, String value, String scope)
{
FormulaEvaluator item = part;
try
	{
	switch (part.precedence)
		{
		case 6:									// System Variable
			SystemVariable sv = (SystemVariable)part;
			sv.parse(value);
			if(sv.kind == VariableKind.undefined)
				return 7;
			parts.add(sv);
			dynamic = true;
			break;

		case 1:								// Text constant
			LiteralFormulaPart lfp = (LiteralFormulaPart)part;
			lfp.stringValue = value;
			part.resultType = 1;
			parts.add(part);
			break;

		case 2:									// Numeric constant
			part.resultType = 2;
			lfp = (LiteralFormulaPart)part;
			lfp.numberValue = NumberUtils.parseUs(value);
			parts.add(part);
			break;

		case 4:								// named object
		case 5:								// Item reference with possible rec inx
			FormulaPartItem fpi = (FormulaPartItem)part;
			int rc = fpi.resolveFormulaPart(app, value, scope, lenient);
			if(rc != 0)
				{
				return rc;
				}
			parts.add(part);
			dynamic = true;
			break;

		case 7:								// Formula
			{
				new Formula2();
			Formula2 newFormula = (Formula2)part;
			switch (newFormula.type)
				{
				case data:
					{
					HandleHolder holder = new HandleHolder();
					holder.handle = newFormula;
					rc = foldOperators(holder);
					newFormula = holder.handle;
					if(rc != 0)
						return rc;
					break;
					}

				case Calc:
					if(newFormula.parts.size() != 3)
						return 18;
					newFormula.resultType = newFormula.parts.get(0).resultType;
					break;

				case Char:
					if(newFormula.parts.size() != 1)
						return 18;
					newFormula.resultType = 1;
					break;

				case DateDiff:
					if(newFormula.parts.size() != 2)
						return 18;
					newFormula.resultType = 2;
					break;

				case DayOfWeek:
				case FileExists:
					if(newFormula.parts.size() != 1)
						return 18;
					newFormula.resultType = 2;
					break;

				case FmtTable:
					if(newFormula.parts.size() != 1 && newFormula.parts.size() != 3)
						return 18;
					if(newFormula.parts.get(0).precedence != 5)
							return 19;
					newFormula.resultType = 1;
					break;

				case Format:
					if(newFormula.parts.size() == 1)
						{
						if(newFormula.parts.get(0).resultType == 1)
							return 18;
						}
					else
						{
						if(newFormula.parts.size() == 0 || newFormula.parts.size() > 3)
							return 18;
						}
					newFormula.resultType = 1;
					break;

				case FormatDateStr:
					if(newFormula.parts.size() != 3 && newFormula.parts.size() != 4)
						return 18;
					newFormula.resultType = 1;
					break;

				case GetKeyedValue:
				case GetConfigValue:
					if(newFormula.parts.size() != 2)
						return 18;
					newFormula.resultType = 1;
					break;

				case IfElse:
					if(newFormula.parts.size() != 3)
						return 18;
					newFormula.resultType = newFormula.parts.get(1).resultType;
					break;

				case IsAlpha:
				case IsDigit:
				case IsNumber:
				case IsUserInOrgUnit:
				case IsUserInRole:
				case Length:
					if(newFormula.parts.size() != 1)
						return 18;
					newFormula.resultType = 2;
					break;

				case IsDate:
				case LastPositionOf:
				case PositionOf:
					if(newFormula.parts.size() != 2)
						return 18;
					newFormula.resultType = 2;
					break;

				case RepositoryFile:
				case EscapeChar:
				case Text:
				case ToLower:
				case ToUpper:
					if(newFormula.parts.size() != 1)
						return 18;
					newFormula.resultType = 1;
					break;

				case Replace:
					if(newFormula.parts.size() != 3)
						return 18;
					newFormula.resultType = 1;
					break;

				case StrToDate:
					if(newFormula.parts.size() == 1)
						{
						FormulaEvaluator nitem = newFormula.parts.get(0);
						if(nitem.precedence != 6)
							return 18;
						VariableKind kind = ((SystemVariable)nitem).kind;
						if(kind != VariableKind.Date && kind != VariableKind.UtcDate)
							return 18;
						}
					else if (newFormula.parts.size() != 2)
							return 18;
						
					newFormula.resultType = 3;
					break;

				case SubStr:
					if(newFormula.parts.size() < 2)
						return 18;
					newFormula.resultType = 1;
					break;

				case Trim:
				case TrimLeft:
				case TrimRight:
					if(newFormula.parts.size() == 0)
						return 18;
					newFormula.resultType = 1;
					break;
				
				case Val:
					if(newFormula.parts.size() == 0 || newFormula.parts.size() > 2)
						return 18;
					newFormula.resultType = 2;
					break;

				case GenerateGUID:
					if(newFormula.parts.size() != 0)
						return 18;
					newFormula.resultType = 1;
					break;
					
				case EncodeXML:
				case DecodeBase64:
				case EncodeBase64:
					if(newFormula.parts.size() != 1)
						return 18;
					newFormula.resultType = 1;
					break;
				default:
					break;
				}
			if (newFormula.isDeterministic())
				{
				SessionHolder result = new SessionHolder();
				rc = newFormula.evaluate(null, result);
				if (rc != 0)
					{
					return rc;
					}
				LiteralFormulaPart literal = new LiteralFormulaPart();
				literal.resultType = newFormula.resultType;
				literal.flags = newFormula.flags;
				literal.endPosition = newFormula.endPosition;
				switch (literal.resultType)
					{
					case 1:
						literal.stringValue = result.session.text;
						literal.precedence = 1;
						break;
					case 2:
						literal.numberValue = result.session.number;
						literal.precedence = 2;
						break;
					case 3:
						literal.dateValue = result.session.date;
						literal.precedence = 3;
						break;
					default:
						break;
					}
				parts.add(literal);
				item = literal;
				}
			else
				{
				parts.add(newFormula);
				dynamic = true;
				}
			break;
			}
		default:
			break;
		}
	switch (type)
		{
		case data:
			if(parts.size() > 1)
				{
				switch (item.flags)
					{
					case 1:
					case 2:
						parts.get(parts.size() - 2).depth = 4;
						return 0;
					case 3:
					case 4:
					case 5:
						parts.get(parts.size() - 2).depth = 5;
						return 0;
					case 6:
					case 7:
						parts.get(parts.size() - 2).depth = 2;
						return 0;
					case 8:
					case 9:
					case 10:
					case 11:
						parts.get(parts.size() - 2).depth = 3;
						return 0;
					case 12:
						parts.get(parts.size() - 2).depth = 1;
						return 0;
					case 13:
						parts.get(parts.size() - 2).depth = 0;
						return 0;
					default:
						return 10;
					}
				}
			return 0;

		case Calc:
			switch (parts.size())
				{
				case 1:
					if(item.resultType == 1)
						return 19;
					return 0;
				case 2:
					if(item.resultType != 1)
						return 19;
					if(item.precedence == 1)
						{
						LiteralFormulaPart litem = (LiteralFormulaPart)item;
						if(litem.stringValue.length() != 1)
							return 26;
						char op = litem.stringValue.charAt(0);
						if(op != '+' && op != '-' && op != '*' && op != '/' && op != '%')
							return 10;
						if((parts.get(0).resultType == 3) && (op != '+' && op != '-'))
							return 2;
						}
					return 0;
				case 3:
					if(item.resultType != 2)
						return 19;
					return 0;
				default:
					return 18;
				}

		case Char:
			if(parts.size() != 1)
				return 18;
			if(item.resultType != 2)
				return 19;
			if(item.precedence == 2)
				{
				LiteralFormulaPart litem = (LiteralFormulaPart)item;
				if(litem.numberValue != (int)litem.numberValue)
					return 41;
				if(litem.numberValue < 0 || litem.numberValue > 65535)
					return 40;
				}
			resultType = 1;
			return 0;

		case DateDiff:
			switch (parts.size())
				{
				case 1:
				case 2:
					if(item.resultType != 3)
						{
						if(item.precedence != 6
							|| (((SystemVariable)item).kind != VariableKind.Date 
							&& ((SystemVariable)item).kind != VariableKind.UtcDate))
							return 19;
						}
					return 0;
				default:
					return 18;
				}

		case DayOfWeek:
			if(parts.size() != 1)
				return 18;
			if(item.resultType != 3)
				return 19;
			resultType = 2;
			return 0;

		case FileExists:
			if(parts.size() != 1)
				return 18;
			if(item.resultType != 1)
				return 19;
			if(item.precedence == 1)
				{
				LiteralFormulaPart lState = (LiteralFormulaPart)item;
				lState.stringValue = lState.stringValue.trim();
				}
			return 0;

		case FmtTable:
			switch (parts.size())
				{
				case 1:
					if(item.precedence != 5)
						return 19;
					return 0;
				case 2:
				case 3:
					if(item.resultType != 1)
						return 19;
					return 0;
				default:
					return 18;
				}

		case Format:
			switch (parts.size())
				{
				case 1:
					return 0;
				case 2:
				case 3:
					if(item.resultType != 1)
						return 19;
					return 0;
				default:
					return 18;
				}

		case FormatDateStr:
		case StrToDate:
			switch (parts.size())
				{
				case 1:
					if(item.resultType != 1)
						return 19;
					return 0;
				case 2:
					if(item.resultType != 1)
						return 19;
					if(item.precedence == 1)
						{
						LiteralFormulaPart lState = (LiteralFormulaPart)item;
						String val = lState.stringValue;
						val = val.replace('Y', 'y');
						val = val.replace('m', 'M');
						val = val.replace('D', 'd');
						val = StringUtils.replaceAll2(val, "y4", "yyyy");
						val = StringUtils.replaceAll2(val, "y2", "yy");
						lState.stringValue = val;
						if(parts.get(0).precedence == 1)
							{
							LiteralFormulaPart first = (LiteralFormulaPart)parts.get(0);
							if(val.toUpperCase(Locale.US).equals("J"))
								{
								for (int i = 0; i < first.stringValue.length(); i += 1)
									if(!Character.isDigit(first.stringValue.charAt(i)))
										{
										return 24;
										}
								if(first.stringValue.length() != 5 && first.stringValue.length() != 6)
									return 24;
								return 0;
								}
							if(val.indexOf("y") == -1)
								dynamic = true;
							}
						}
					return 0;
				case 3:
				case 4:
					if(type == BuiltinFunction.StrToDate)
						return 18;
					if(item.resultType != 1)
						return 19;
					return 0;
				default:
					return 18;
				}

		case GetKeyedValue:
		case GetConfigValue:
			if(parts.size() > 2)
				return 18;
			if(item.resultType != 1)
				return 19;
			return 0;

		case IfElse:
			switch (parts.size())
				{
				case 1:
					if(item.resultType != 2)
						return 19;
					return 0;
				case 2:
					if(item.resultType == 0)
						return 19;
					return 0;
				case 3:
					if(item.resultType != parts.get(1).resultType)
						return 19;
					return 0;
				default:
					return 18;
				}

		case IsAlpha:
		case IsDigit:
		case IsNumber:
		case IsUserInOrgUnit:
		case IsUserInRole:
		case Length:
		case RepositoryFile:
		case EscapeChar:
		case ToLower:
		case ToUpper:
		case EncodeXML:
		case DecodeBase64:
		case EncodeBase64:
			if(parts.size() != 1)
				return 18;
			if(item.resultType != 1)
				return 19;
			return 0;

		case IsDate:
			switch (parts.size())
				{
				case 1:
					if(item.resultType != 1)
						return 19;
					return 0;
				case 2:
					if(item.resultType != 1)
						return 19;
					if(item.precedence == 1)
						{
						LiteralFormulaPart lState = (LiteralFormulaPart)item;
						String val = lState.stringValue;
						val = val.replace('Y', 'y');
						val = val.replace('m', 'M');
						val = val.replace('D', 'd');
						val = StringUtils.replaceAll2(val, "y4", "yyyy");
						val = StringUtils.replaceAll2(val, "y2", "yy");
						lState.stringValue = val;
						}
					return 0;
				default:
					return 18;
				}

		case LastPositionOf:
		case PositionOf:
		case Val:
			switch (parts.size())
				{
				case 1:
				case 2:
					if(item.resultType != 1)
						return 19;
					return 0;
				default:
					return 18;
				}

		case Replace:
			switch (parts.size())
				{
				case 1:
				case 2:
				case 3:
					if(item.resultType != 1)
						return 19;
					return 0;
				default:
					return 18;
				}

		case SubStr:
			switch (parts.size())
				{
				case 1:
					if(item.resultType != 1)
						return 19;
					return 0;
				case 2:
				case 3:
					if(item.resultType != 2)
						return 19;
					if(item.precedence == 2)
						{
						LiteralFormulaPart lState = (LiteralFormulaPart)item;
						if(lState.numberValue < 1)
							return 40;
						if(lState.numberValue != (int)lState.numberValue)
							return 41;
						}
					return 0;
				default:
					return 18;
				}

		case Text:
			if(parts.size() != 1)
				return 18;
			if(item.resultType != 2 && item.resultType != 1)
				return 19;
			if(item.precedence == 2)
				{
				LiteralFormulaPart lState = (LiteralFormulaPart)item;
				if(lState.numberValue != (int)lState.numberValue)
					return 41;
				if(lState.numberValue < 1)
					return 40;
				}
			return 0;

		case Trim:
		case TrimLeft:
		case TrimRight:
			switch (parts.size())
				{
				case 1:
					if(item.resultType != 1)
						return 19;
					return 0;
				case 2:
					if(item.resultType != 1)
						return 19;
					if(item.precedence == 1 && ((LiteralFormulaPart)item).stringValue.length() != 1)
						return 26;
					return 0;
				default:
					return 18;
				}

		case GenerateGUID:
			return 18;

		default:
			return 0;
		}
	}
catch (Exception ide)
	{
	return 44;
	}
}

public boolean isDeterministic()
{
if(dynamic)
	return false;
if(type == BuiltinFunction.Text || type == BuiltinFunction.IsUserInRole
	|| type == BuiltinFunction.RepositoryFile || type == BuiltinFunction.IsUserInOrgUnit
	|| type == BuiltinFunction.GetKeyedValue || type == BuiltinFunction.GetConfigValue || type == BuiltinFunction.GenerateGUID || type == BuiltinFunction.FileExists)
	return false;
return true;
}

public String expandYear(String num) 
	{
	num.trim();
	int year;
	year = Integer.parseInt(num.substring(2, 4));
	if (year >= 50)
		{
		num = num.replaceFirst("0", "1");
		num = num.replaceFirst("0", "9");
		}
	else	num = num.replaceFirst("0", "2");
	return num;
	}

public boolean matchesDateFormat(String dateStr, String dateFormat) {
    DateFormat df = new SimpleDateFormat(dateFormat);
	df.setLenient(true);
    try {
        df.parse(dateStr);
        return true;
    } catch (ParseException pe) {
        return false;
    }
}

protected ArrayList<Formula2> splitOnComparisons(IntBox rule)
{
rule.count = 0;
ArrayList<Formula2> result = new ArrayList<Formula2>();
Formula2 subFormula = new Formula2();
subFormula.type = BuiltinFunction.data;
for(int i=0; i< parts.size(); i += 1)
	{
	FormulaEvaluator item = parts.get(i);
	switch(item.flags)
		{
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
			result.add(subFormula);
			subFormula = new Formula2();
			subFormula.type = BuiltinFunction.data;
			rule.count = item.flags;
			break;
		default:
    	break;
		}
	subFormula.parts.add(item);
	}
result.add(subFormula);
return result;
}

protected ArrayList<Formula2> splitByOperator(int op)
{
ArrayList<Formula2> result = new ArrayList<Formula2>();
Formula2 subFormula = new Formula2();
subFormula.type = BuiltinFunction.data;
for(int i=0; i< parts.size(); i += 1)
	{
	FormulaEvaluator item = parts.get(i);
	if(item.flags == op)
		{
		result.add(subFormula);
		subFormula = new Formula2();
		subFormula.type = BuiltinFunction.data;
		subFormula.flags = item.flags;
		}
	subFormula.parts.add(item);
	}
result.add(subFormula);
return result;
}

@Override
public String toString()
{
StringBuffer sb = new StringBuffer();
if(this.type == BuiltinFunction.data)			// This is a sequence of elements
	{
	if(parenthesized)
		sb.append("(");
	}
else
	{
	sb.append(this.type.getLabel() + "(");
	}
if(parts.size() > 0)
	sb.append(parts.get(0).toString());
for(int i = 1; i < parts.size(); i+=1)
	{
	if(this.type != BuiltinFunction.data)							// No implicit operator
		sb.append(",");
	else																							// Use implicit operator
		{
		switch(parts.get(i).flags)
			{
			case 1:
				sb.append("+");
				break;
			case 2:
				sb.append("-");
				break;
			case 3:
				sb.append("*");
				break;
			case 4:
				sb.append("/");
				break;
			case 5:
				sb.append("%");
				break;
			case 6:
				sb.append("=");
				break;
			case 7:
				sb.append("<>");
				break;
			case 8:
				sb.append("<");
				break;
			case 9:
				sb.append(">");
				break;
			case 10:
				sb.append("<=");
				break;
			case 11:
				sb.append(">=");
				break;
			case 12:
				sb.append(" and ");
				break;
			case 13:
				sb.append(" or ");
				break;
			}
		}
	sb.append(parts.get(i).toString());
	}

if(this.type == BuiltinFunction.data)
	{
	if(parenthesized)
		sb.append(")");
	}
else
	{
	sb.append(")");
	}
return sb.toString();
}
}
