/*
 * Holds an ordered table of 48 error message keys, which can be looked up by index.
 */
package formula;

public interface FormulaErrorMessages
{
    /**
     * Index 0 is "none" and the valid indices run from 0 to 47; for example, index 36 is
     * "divideByZero" and index 47 is "invalidCultureSpecification".
     */
    public static final String[] messages = { "none", "noFormula", "unallowedOperation", "unrecognizedItem", "invalidRecordSet", "recordSetNotOpen", "recordSetAccess", "unrecognizedSysvar", "unrecognizedFunction", "unrecognizedEscape", "unrecognizedOperator", "unrecognizedProperty", "controlWithoutProperty", "unrecognizedControlProperty", "inaccessibleControlProperty", "formWithoutProperty", "unrecognizedFormProperty", "inaccessibleFormProperty", "parameterCountWrong", "parameterTypeWrong", "parameterTypeMismatch", "commaNotInFunction", "unclosedQuotes", "invalidFormatMask", "dateFmtStrMismatch", "unableToParseDate", "stringWrongLength", "illegalSpaces", "mismatchedParenthesis", "missingOperator", "multipleOperators", "missingParameter", "misplacedSysvar", "misplacedProperty", "misplacedDecimal", "multipleDecimals", "divideByZero", "modulusByZero", "invalidNumericCharacter", "incompleteNumber", "valueOutOfRange", "nonIntegerValue", "nonNumericString", "fieldNameDoesNotApply", "formulaException", "invalidFileName", "sysvarWithoutProperty", "invalidCultureSpecification" };
}
