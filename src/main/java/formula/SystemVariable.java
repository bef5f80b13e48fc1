/*
 * Resolves a system-variable name such as "@_Location.Latitude" into a kind and, for Event,
 * IsCapable, Location and User, a sub-field, then reads the matching live value from a
 * ClientSession. parse must run first: it sets kind, the sub-field and the inherited resultType.
 * Until then kind is undefined, so evaluate yields an empty Value. evaluate writes into
 * answer.session, and evaluateCoerced only forwards to it. toString rebuilds the name from the
 * kind label and the sub-field.
 */
package formula;

import app.definition.AppInfo;
import java.util.Date;
import session.ClientSession;
import util.DateUtils;
import util.MathUtils;
import util.SessionHolder;

public class SystemVariable extends FormulaEvaluator {
	/**
	 * Public so callers can see what parse recognised; undefined marks both an unparsed object and
	 * a rejected name.
	 */
	public VariableKind kind = VariableKind.undefined;
	/**
	 * Each sub-field is read only when kind matches it (Event, IsCapable, Location or User, in
	 * that order); otherwise it keeps undefined.
	 */
	private EventField eventField = EventField.undefined;
	private ActionType capabilityField = ActionType.undefined;
	private LocationField locationField = LocationField.undefined;
	private UserField userField = UserField.undefined;
	
	public SystemVariable() {
		precedence = 6;
	}
	
	/**
	 * The result is written to answer.session, never returned; the return value is always 0.
	 * Every value is read at call time, so two evaluations can differ.
	 */
	@Override
    public int evaluate(ClientSession clientSession, SessionHolder answer) {				
		switch (kind) {
		case Count:
			answer.session = new Value(clientSession.getCursorRow());
			break;
		// Any kind with no case of its own also lands here, giving a Value of type 0 whose text is
		// null.
		case undefined:
		default:
			answer.session = new Value();
		    break;
		// All event fields come from appState.currentField. A bare "@_Event" was given EventName
		// by parse, so it yields getDescription().
		case Event:
			switch (eventField) {
			case Alt:
				answer.session = new Value(clientSession.appState.currentField.alt);
				break;
			case Ctrl:
				answer.session = new Value(clientSession.appState.currentField.ctrl);
				break;
			case EventName:
				answer.session = new Value(clientSession.appState.currentField.getDescription());
				break;
			case Height:
				answer.session = new Value(clientSession.appState.currentField.height);
				break;
			case Key:
				answer.session = new Value(clientSession.appState.currentField.key);
				break;
			case KeyCode:
				answer.session = new Value(clientSession.appState.currentField.keyCode);
				break;
			case MouseX:
				answer.session = new Value(clientSession.appState.currentField.mouseX);
				break;
			case MouseY:
				answer.session = new Value(clientSession.appState.currentField.mouseY);
				break;
			case SenderID:
				answer.session = new Value(clientSession.appState.currentField.getFieldName());
				break;
			case Shift:
				answer.session = new Value(clientSession.appState.currentField.shift);
				break;
			case Width:
				answer.session = new Value(clientSession.appState.currentField.width);
				break;
			case ColumnIndex:
				answer.session = new Value(clientSession.appState.currentField.getFieldId());
				break;
			case NewValue:
				answer.session = new Value(clientSession.appState.currentField.getLabel());
				break;
			case OldValue:
				answer.session = new Value(clientSession.appState.currentField.getText());
				break;
			case undefined:
			default:
				answer.session = new Value();
			}
			break;
		// Each flag is wrapped as a Value; a boolean flag becomes the number 1 or 0, which is why
		// parse gives IsCapable resultType 2.
		case IsCapable:
			switch (capabilityField) {
			case CallForm:
				answer.session = new Value(clientSession.callFormCapable);
				break;
			case CaptureImage:
				answer.session = new Value(clientSession.captureImageCapable);
				break;
			case CustomAPI:
				answer.session = new Value(clientSession.customApiCapable);
				break;
			case Database:
				answer.session = new Value(clientSession.databaseCapable);
				break;
			case DevicePrinting:
				answer.session = new Value(clientSession.devicePrintingCapable);
				break;
			case FileSystem:
				answer.session = new Value(clientSession.fileSystemCapable);
				break;
			case Location:
				answer.session = new Value(clientSession.locationCapable);
				break;
			case Repository:
				answer.session = new Value(clientSession.repositoryCapable);
				break;
			case RFID:
				answer.session = new Value(clientSession.rfidCapable);
				break;
			case ShellCommand:
				answer.session = new Value(clientSession.shellCommandCapable);
				break;
			case SignatureCapture:
				answer.session = new Value(clientSession.signatureCaptureCapable);
				break;
			case Voice:
				answer.session = new Value(clientSession.voiceCapable);
				break;
			case Scan:
				answer.session = new Value(clientSession.scanCapable);
				break;
			case undefined:
			default:
				answer.session = new Value();
				break;
			}
			break;
		case Scan:
			answer.session = new Value(clientSession.scanData);
			break;
		// Values come from clientSession.location. parse took the result type from LocationField:
		// 2 for Latitude and Longitude, 1 for the other fields.
		case Location:
			switch (locationField) {
			case Accuracy:
				answer.session = new Value(clientSession.location.accuracy);
				break;
			case Elevation:
				answer.session = new Value(clientSession.location.elevation);
				break;
			case Latitude:
				answer.session = new Value(clientSession.location.latitude);
				break;
			case Longitude:
				answer.session = new Value(clientSession.location.longitude);
				break;
			case SystemTime:
				answer.session = new Value(clientSession.location.systemTime);
				break;
			case TimeStamp:
				answer.session = new Value(clientSession.location.timeStamp);
				break;
			case undefined:
			default:
				answer.session = new Value();
				break;
			}
			break;
		case LocalFilePath:
			String fp = new String();
			fp = clientSession.deviceHandler.getLocalFilePath();
			answer.session = new Value(fp);
			break;
		case LocalRepositoryPath:
			String rp = new String();
			rp = clientSession.deviceHandler.getRepositoryPath();
			answer.session = new Value(rp);
			break;
		// Each App* case looks the app up again by appName, promo and env, and turns a null id,
		// description or version into an empty string.
		case AppID:
			AppInfo appAppID = clientSession.getOutputHandler().findApp(clientSession.appName,clientSession.promo,clientSession.env);
			String appIDStr = new String();
			appIDStr = (null != appAppID.getAppId()) ? appAppID.getAppId() : "";
			answer.session = new Value(appIDStr);
			break;
		case AppDescription:
			AppInfo appDesc = clientSession.getOutputHandler().findApp(clientSession.appName,clientSession.promo,clientSession.env);
			String appDescStr = new String();
			appDescStr = (null != appDesc.getDescription()) ? appDesc.getDescription() : "";
			answer.session = new Value(appDescStr);
			break;
		case AppVersion:
			AppInfo appVersion = clientSession.getOutputHandler().findApp(clientSession.appName,clientSession.promo,clientSession.env);
			String appVersionStr = new String();
			appVersionStr = (null != appVersion.getVersion()) ? appVersion.getVersion() : "";
			answer.session = new Value(appVersionStr);
			break;
		case CommState:
			// isEnabled() is wrapped directly; VariableKind gives CommState category 2.
			answer.session = new Value(clientSession.deviceHandler.isEnabled());
			break;
		case DeviceGroup:
			answer.session = new Value(clientSession.deviceGroup);
			break;
		// Adds progressValue to the elapsed seconds from the options, then hands the sum to
		// MathUtils.round with 2 before wrapping it.
		case Elapsed:
			double elapsedsec = clientSession.appState.options.elapsedSeconds();
			elapsedsec = elapsedsec + clientSession.appState.progressValue;
			elapsedsec = MathUtils.round(elapsedsec, 2);
			answer.session = new Value(elapsedsec);
			break;
		case LastErrorCode:
			answer.session = new Value(clientSession.appState.getErrorCode());
			break;
		case LastErrorMessage:
			answer.session = new Value(clientSession.appState.getErrorMessage());
			break;
		case LanguageID:
			answer.session = new Value(clientSession.getCurrentUser().getLanguage());
			break;
		case Device:		
			answer.session = new Value(clientSession.deviceHandler.getDeviceName());
			break;
		// Built as a DATE Value, then retyped as STRING with text formatted by the yyyyMMdd
		// pattern. The date stays in date, but toString and valuesEqual read only the text, which
		// matches category 1 in VariableKind.
		case Date:
			answer.session = new Value(new Date());
			answer.session.text = DateUtils.formatDate(answer.session.date, "yyyyMMdd");
			answer.session.type = Value.STRING;
			break;
		// Same retyping as Date but with the HHmmss pattern, so a time of 14:15:00 reads as
		// "141500".
		case Time:
			answer.session = new Value(new Date());
			answer.session.text = DateUtils.formatDate(answer.session.date, "HHmmss");
			answer.session.type = Value.STRING;
			break;
		case Env:
			answer.session = new Value(clientSession.env);
			break;
		case Promo:
			answer.session = new Value(clientSession.promo);
			break;
		case ScreenColumns:
			answer.session = new Value(clientSession.getColumnCount());
			break;
		case ScreenHeight:
			answer.session = new Value(clientSession.screenHeight);
			break;
		case ScreenRows:
			answer.session = new Value(clientSession.getRowCount());
			break;
		case ScreenWidth:
			answer.session = new Value(clientSession.screenWidth);
			break;
		// LoginID reads getLoginName and UserID reads getUserName, so "@_User.UserID" and the
		// top-level "@_UserID" below give different fields.
		case User:
			switch (userField) {
			case LoginID:
				answer.session = new Value(clientSession.getCurrentUser().getLoginName());
				break;
			case UserID:
				answer.session = new Value(clientSession.getCurrentUser().getUserName());
				break;
			case undefined:
			default:
				answer.session = new Value();
			}
			break;
		// These hand the getter's result to Value with no null replacement, unlike the name, email
		// and phone cases below.
		case UserData1:
			answer.session = new Value(clientSession.getCurrentUser().getUserData1());
			break;
		case UserData2:
			answer.session = new Value(clientSession.getCurrentUser().getUserData2());
			break;
		case UserData3:
			answer.session = new Value(clientSession.getCurrentUser().getUserData3());
			break;
		case UserData4:
			answer.session = new Value(clientSession.getCurrentUser().getUserData4());
			break;
		case UserData5:
			answer.session = new Value(clientSession.getCurrentUser().getUserData5());
			break;
		case UserID:
			answer.session = new Value(clientSession.getCurrentUser().getLoginName());
			break;
		// First name, last name, company, email and phone each swap null for "", which keeps the
		// Value text non-null.
		case UserFirstName:
			String FirstName = (clientSession.getCurrentUser().getFirstName() != null) ? clientSession.getCurrentUser().getFirstName() : "";
			answer.session = new Value(FirstName);
			break;
		case UserLastName:
			String LastName = (clientSession.getCurrentUser().getLastName() != null) ? clientSession.getCurrentUser().getLastName() : "";
			answer.session = new Value(LastName);
			break;
		case UserCompanyName:
			String CompanyName = (clientSession.getCurrentUser().getCompany() != null) ? clientSession.getCurrentUser().getCompany() : "";
			answer.session = new Value(CompanyName);
			break;
		case UserEmailAddress:
			String Email = (clientSession.getCurrentUser().getEmail() != null) ? clientSession.getCurrentUser().getEmail() : "";
			answer.session = new Value(Email);
			break;
		case UserPhoneNumber:
			String Phone = (clientSession.getCurrentUser().getPhone() != null) ? clientSession.getCurrentUser().getPhone() : "";
			answer.session = new Value(Phone);
			break;
		// Like the user strings, the transaction GUID and both server directories fall back to ""
		// when the session field is null.
		case TransactionGUID:
			String transactionGUID = clientSession.transactionGuid;
			transactionGUID = (transactionGUID != null) ? transactionGUID : "";
			answer.session = new Value(transactionGUID);
			break;
		case ServerSigDir:
			String signatureDir = clientSession.serverSigDir;
			signatureDir = (signatureDir != null) ? signatureDir : "";
			answer.session = new Value(signatureDir);
			break;
		case ServerFileDropDir:
			String serverFileDropDir = clientSession.serverFileDropDir;
			serverFileDropDir = (serverFileDropDir != null) ? serverFileDropDir : "";
			answer.session = new Value(serverFileDropDir);
			break;
		// Same formatting as Date and Time, but the instant comes from DateUtils.today() rather
		// than new Date().
		case UtcDate:
			answer.session = new Value(DateUtils.today());
			answer.session.text = DateUtils.formatDate(answer.session.date, "yyyyMMdd");
			answer.session.type = Value.STRING;
			break;
		case UtcTime:
			answer.session = new Value(DateUtils.today());
			answer.session.text = DateUtils.formatDate(answer.session.date, "HHmmss");
			answer.session.type = Value.STRING;
			break;
		case OrgUnit:
			answer.session = new Value(clientSession.getCurrentUser().getDefaultUnit());
			break;
		case RuntimeData:
			answer.session = new Value(clientSession.runtimeData);
			break;
		case ScanCount:
			answer.session = new Value(0.0);
			break;
		case NotificationId:
			String notificationsId = clientSession.notificationId;
			answer.session = new Value(notificationsId);
			break;
		}
		return 0;
	}

	@Override
    public int evaluateCoerced(ClientSession clientSession, SessionHolder answer, boolean indirect) {
		return evaluate(clientSession, answer);
	}

	/**
	 * Parses a system variable name to determine what it is
	 * @param s
	 */
	public void parse(String s) {
		// Only the first dot splits the name: in "@_User.a.b" the suffix is "a.b", which matches
		// no UserField label, so kind ends undefined.
		int pos = s.indexOf(String.valueOf('.'));	
			
		String kindStr = (pos == -1) ? s : s.substring(0, pos);		
		// Catches a trailing dot such as "@_Location." and also the empty string, where pos and
		// length - 1 are both -1. parse then returns before kind or resultType change, so both
		// keep their earlier values.
		if (pos == s.length() - 1) {
			return;
		}
		
		// Label matching ignores case, so "@_env" finds Env. resultType starts at the kind's
		// category and is replaced below for kinds that take a sub-field.
		kind = VariableKind.fromLabel(kindStr);
		resultType = kind.getCategory();
			
		if (kind == VariableKind.undefined) {
			return;
		}
			
		if (kind == VariableKind.Event) {
			// A bare "@_Event" means the event name, a string, hence resultType 1.
			if (pos == -1) {
				eventField = EventField.EventName;
				resultType = 1;					
			}
			else {
				// With a suffix, EventField.fromName chooses the field and its value type. An
				// unknown suffix resets only kind, leaving resultType as that lookup set it.
				eventField = EventField.fromName(s.substring(pos + 1));
				resultType = eventField.getValueType();
				if (eventField == EventField.undefined) {
					kind = VariableKind.undefined;
				}
			}
		}
		else if (kind == VariableKind.IsCapable) {
			// IsCapable needs a suffix; a bare "@_IsCapable" becomes undefined with resultType 0
			// from its category.
			if (pos == -1) {
				kind = VariableKind.undefined;
				return;
			}
			else {
				capabilityField = ActionType.fromLabel(s.substring(pos + 1));
				// This is set before the check below, so an unknown capability ends with kind
				// undefined but resultType 2.
				resultType = 2;
				if (capabilityField == ActionType.undefined) {
					kind = VariableKind.undefined;
				}
			}
				
		}	
		else if (kind == VariableKind.Location) {
			// Worked case "@_Location.latitude": pos is 10, kindStr is "@_Location", and
			// "latitude" matches Latitude ignoring case, so resultType becomes 2.
			if (pos == -1) {
				kind = VariableKind.undefined;					
				return;
			} 
			else {
				locationField = LocationField.fromLabel(s.substring(pos + 1));
				resultType = locationField.getCategory();
				if (locationField == LocationField.undefined) {
					kind = VariableKind.undefined;
				}
			}
		} 
		else if (kind == VariableKind.User) {
			// A bare "@_User" becomes undefined yet keeps resultType 1 from User's category,
			// because only kind is reset here.
			if (pos == -1) {
				kind = VariableKind.undefined;
				return;
			}
			userField = UserField.fromLabel(s.substring(pos + 1));
			resultType = userField.getCategory();
			if (userField == UserField.undefined) {
				kind = VariableKind.undefined;
			}
		}
		else {
			// Field-less kinds reject any dotted suffix: "@_Date.x" becomes undefined with
			// resultType 0.
			if (pos != -1) {
				kind = VariableKind.undefined;
				resultType = 0;
			}
		}
	}

	/**
	 * Returns the string representation of the variable
	 */
	@Override
    public String toString() {
		// Only Event, IsCapable, Location and User get a ".field" suffix. A bare "@_Event" prints with
		// its implied EventName field.
		String val = kind.getLabel();
		// Labels are the canonical ones, so a name parsed as "@_env" prints as "@_ENV", and an
		// undefined kind prints as the empty string.
		if (kind == VariableKind.Event) {
			val = val + String.valueOf('.') + eventField.getName();
		} 
		else if (kind == VariableKind.IsCapable) {
			val = val + String.valueOf('.') + capabilityField.getLabel();
		}
		else if (kind == VariableKind.Location) {
			val = val + "." + locationField.getLabel();
		}
		else if (kind == VariableKind.User) {
			val = val + "." + userField.getLabel();
		}
		return val;			
	}
	
}
