/*
 * Maps every action or event kind to one EventCategory, fixed by the constructor, so
 * getCategoryName yields that category's short label. Element actions such as Download or SQL give
 * "El", UserLogon and the other system events give "S", LogMetric gives "C", and AppError,
 * CommError and ServerError give "Er".
 */
package app.core2;

public enum ActionType {

	AddToObject(EventCategory.ELEMENT),
	CustomAPI(EventCategory.ELEMENT),
	DevicePrinting(EventCategory.ELEMENT),
	Download(EventCategory.ELEMENT),
	ElectronicSignature(EventCategory.ELEMENT),
	FunctionCall(EventCategory.ELEMENT),
	GetFile(EventCategory.ELEMENT),
	GetRepositoryFile(EventCategory.ELEMENT),
	LocationCapture(EventCategory.ELEMENT),
	MoveFile(EventCategory.ELEMENT),
	ObjectToTable(EventCategory.ELEMENT),
	ObjectToString(EventCategory.ELEMENT),
	OpenFile(EventCategory.ELEMENT),
	Output(EventCategory.ELEMENT),
	QueueTransmit(EventCategory.ELEMENT),
	RecordCount(EventCategory.ELEMENT),
	RecardMark(EventCategory.ELEMENT),
	RecordNext(EventCategory.ELEMENT),
	RecordSeek(EventCategory.ELEMENT),
	RecordUpdate(EventCategory.ELEMENT),
	ReplicateLocalDB(EventCategory.ELEMENT),
	SendFile(EventCategory.ELEMENT),
	SendNotification(EventCategory.ELEMENT),
	SendSignature(EventCategory.ELEMENT),
	SQL(EventCategory.ELEMENT),
	TableBuild(EventCategory.ELEMENT),
	TableFromList(EventCategory.ELEMENT),
	TableRecordAdd(EventCategory.ELEMENT),
	TableSort(EventCategory.ELEMENT),
	UpdateServerTable(EventCategory.ELEMENT),
	WriteSignatureFile(EventCategory.ELEMENT),
	ShowHelpURL(EventCategory.ELEMENT),
	
	UserLogon(EventCategory.SYSTEM),
	AppRetrieval(EventCategory.SYSTEM),
	DataReplication(EventCategory.SYSTEM),
	Other(EventCategory.SYSTEM),
	AppActivityTime(EventCategory.SYSTEM),
	
	LogMetric(EventCategory.CUSTOM),
	
	AppError(EventCategory.ERROR),
	CommError(EventCategory.ERROR),
	ServerError(EventCategory.ERROR);
		
	private EventCategory category;
	
	ActionType(EventCategory category) {
		this.category = category;
	}
	
	/**
	 * Delegates to EventCategory.toString, which returns the label rather than the constant name,
	 * so TableSort reports "El", not "ELEMENT".
	 */
	public String getCategoryName() {
		return this.category.toString();
	}
}
