/*
 * Lists the built-in formula functions, each carrying the label text for that function, which
 * getLabel returns unchanged.
 */
package formula;

public enum BuiltinFunction { 
	/**
	 * The first two constants both carry an empty label, so only the constant itself tells them
	 * apart.
	 */
	undefined(""),
	data(""),
	Calc("Calc"),
	Char("Char"),
	DateDiff("DateDiff"),
	DayOfWeek("DayOfWeek"),
	FmtTable("FmtTable"),
	Format("Format"),
	GetKeyedValue("GetKeyedValue"),
	GetConfigValue("GetConfigValue"),
	IsAlpha("IsAlpha"),
	IsDate("IsDate"),
	IsDigit("IsDigit"),
	IfElse("IfElse"),
	IsNumber("IsNumber"),
	IsUserInRole("IsUserInRole"),
	LastPositionOf("LastPositionOf"),
	Length("Length"),
	PositionOf("PositionOf"),
	RepositoryFile("RepositoryFile"),
	Replace("Replace"),
	StrToDate("StrToDate"),
	SubStr("SubStr"),
	Text("Text"),
	ToLower("ToLower"),
	ToUpper("ToUpper"),
	Trim("Trim"),
	TrimLeft("TrimLeft"),
	TrimRight("TrimRight"),
	Val("Val"),
	FileExists("FileExists"),
	IsUserInOrgUnit("IsUserInOrgUnit"),
	FormatDateStr("FormatDateStr"),
	GenerateGUID("GenerateGUID"),
	EncodeXML("EncodeXML"),
	DecodeBase64("DecodeBase64"),
	EncodeBase64("EncodeBase64"),
	/**
	 * This is the only label whose case differs from its constant name, which matters to any
	 * case-sensitive comparison of labels.
	 */
	EscapeChar("ESCAPECHAR");
	
	private String label;
	
	private BuiltinFunction(String s) {
		label = s;
	}
	
	public String getLabel() {
		return label;
	}
	
}
