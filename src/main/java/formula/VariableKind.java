/*
 * Maps each "@_" system-variable name to a kind and a category that SystemVariable.parse copies
 * into resultType: 1 for string results, 2 for numeric ones, and 0 for Event, IsCapable and
 * Location, whose type comes from the sub-field. parse matches labels, not constant names, and
 * some differ, such as Env with "@_ENV" or UserCompanyName with "@_UserCompany".
 */
package formula;

public enum VariableKind {
	undefined("", 0),
	CommState("@_CommState", 2),
	Count("@_Count", 2),
	/**
	 * Category 1 although the value is a date, because SystemVariable.evaluate returns it as
	 * yyyyMMdd text.
	 */
	Date("@_Date", 1),
	Device("@_Device", 1),
	DeviceGroup("@_DeviceGroup", 1),
	Elapsed("@_Elapsed", 2),
	Env("@_ENV", 1),
	Event("@_Event", 0),
	LanguageID("@_LanguageID", 1),
	LastErrorCode("@_LastErrorCode", 2),
	LastErrorMessage("@_LastErrorMessage", 1),	
	Promo("@_Promo", 1),
	ScreenColumns("@_ScreenColumns", 2),
	ScreenHeight("@_ScreenHeight", 2),
	ScreenRows("@_ScreenRows", 2),
	ScreenWidth("@_ScreenWidth", 2),
	Time("@_Time", 1),	
	UserData1("@_UserData1", 1),
	UserData2("@_UserData2", 1),
	UserData3("@_UserData3", 1),
	UserData4("@_UserData4", 1),
	UserData5("@_UserData5", 1),
	UserID("@_UserID", 1),
	/**
	 * Category 1 here, but parse replaces it with the chosen UserField's category whenever a
	 * suffix is given.
	 */
	User("@_User", 1),
	UserFirstName("@_UserFirstName", 1),
	UserLastName("@_UserLastName", 1),
	UserCompanyName("@_UserCompany", 1),
	UserEmailAddress("@_UserEmail", 1),
	UserPhoneNumber("@_UserPhone", 1),
	AppID("@_AppID", 1),
	AppDescription("@_AppDesc", 1),
	AppVersion("@_AppVersion", 1),
	TransactionGUID("@_TransactionGUID", 1),
	ServerSigDir("@_ServerSigDir", 1),
	ServerFileDropDir("@_ServerFileDropDir", 1),
	UtcDate("@_UtcDate", 1),
	UtcTime("@_UtcTime", 1),
	IsCapable("@_IsCapable", 0),
	LocalFilePath("@_LocalFilePath", 1),
	LocalRepositoryPath("@_LocalRepositoryPath", 1),
	OrgUnit("@_OrgUnit", 1),
	Scan("@_Scan", 1),
	Location("@_Location", 0),
	RuntimeData("@_RuntimeData", 1),
	ScanCount("@_ScanCount", 2),
	NotificationId("@_NotificationId",1);
	

	private String label;
	private int category;
	
	private VariableKind(String s, int c) {
		label = s;
		category = c;
	}

	public int getCategory() {
		return category;
	}
	
	public String getLabel() {
		return label;
	}
	
	public static VariableKind fromLabel(String label) {
		// Compares labels ignoring case; null or unmatched text returns undefined.
		VariableKind result = VariableKind.undefined;
		for (VariableKind kind : values()) {
			if (kind.getLabel().equalsIgnoreCase(label)) {
				result = kind;
				break;
			}				
		}
		return result;
	}
}
