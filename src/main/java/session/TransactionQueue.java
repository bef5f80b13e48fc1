package session;

import app.drawing.FileStore;
import app.language.LanguageManager;
import app.license.LogPaymentMessage;
import app.license.Protocol;
import app.license.ResultCode;
import app.license.StatusMessages;
import com.brinetia.mobileclient.appmain.AppMain;
import util.ByteArrayHolder;
import util.IntBox;
import util.NumberUtils;
import util.ServiceRegistry;
import util.StringBox;
import util.StringUtils;
import app.cache.SessionTracer;
import app.cache.StorageLocation;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Date;

/**
 * Stores outgoing records in queue files: index 0 is the main queue that sendRecords drains, and
 * 1..10 are holding queues. All operations share one RandomAccessFile, so each opens the file it
 * needs, closing any other, and closes it before returning.
 */
public final class TransactionQueue
{
    /**
     * Array position is the queue number, and position 0 must stay the main queue.
     */
    private static final String[] queueFileNames = {"main.out",
    	"queue1.out","queue2.out","queue3.out",
    	"queue4.out","queue5.out","queue6.out",
        "queue7.out","queue8.out","queue9.out","queue10.out"};
	
	private RandomAccessFile fileStream; // stream to notification/transaction queue file, main queue 
	private ResultCode lastStatus;		// result code from last message sent
	private long filePosition = 0; 		// byte offset within transaction file for start of record

	/**
	 * The record must split into at least 22 fields, which are passed on in order; fewer throws
	 * ArrayIndexOutOfBoundsException. The outcome is left in lastStatus for sendRecords.
	 */
	private void forwardRecord(String dataValue)
	{
		// parse the record data to build a payment log message
		String[] recordFields = StringUtils.split(dataValue, Protocol.delimiterChar());
		for(int i = 0; i < recordFields.length; i++)
		{
			System.out.println(recordFields[i]);
		}
		LogPaymentMessage.PaymentData paymentData = new LogPaymentMessage.PaymentData(
				recordFields[0],recordFields[1],recordFields[2],recordFields[3],
				recordFields[4],recordFields[5],recordFields[6],recordFields[7],
				recordFields[8],recordFields[9],recordFields[10], recordFields[11],
				recordFields[12],recordFields[13],recordFields[14],recordFields[15],
				recordFields[16],recordFields[17],recordFields[18],recordFields[19],
				recordFields[20],recordFields[21]);
		// send the payment log message
		StringBuilder errorMessage = new StringBuilder();
		ArrayList<String> messageRecords = new ArrayList<String>();
		lastStatus = AppMain.controller.commClient.logPayment(paymentData,errorMessage,messageRecords);
	}

	private void closeFile()
	{
		if(fileStream != null)
		{
			try
			{
				fileStream.close();
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
			finally
			{
				fileStream = null;
			}
		}
		filePosition = 0;
	}

	/**
	 * Builds "0HDRLEN:nnn|UTC:..|LOCTM:..|GUID:..|" followed by headerRecords. The leading '0' is
	 * the unsent status flag, and HDRLEN counts the UTF-16LE bytes after the prefix: a
	 * 150-character header is 300 bytes, written as "0HDRLEN:300|". Returns false with headerValue
	 * empty when headerRecords is empty. Returns false with the text still built when a non-empty
	 * pair lacks a name before its colon.
	 */
	private boolean buildHeader(String headerRecords, StringBox headerValue, String identityValue)
	{
        boolean valid = false;
    	headerValue.text = "";

    	if(!StringUtils.isEmpty(headerRecords))
    	{
    		// headerRecords is a list of 0 or more name value pairs where
    		// a colon (:) separates each name and each value.  The pairs
    		// are delimited by '|'
    		String[] headerPairs = StringUtils.split(headerRecords, '|');
    		valid = true;
    		for(int i = 0; i < headerPairs.length; i++)
    		{
    			// indexOf <= 0 rejects both a missing colon and an empty name such as ":x". Empty
    			// pieces, like the one after a trailing '|', are allowed.
    			if(headerPairs[i].indexOf(':') <= 0 && headerPairs[i].length() > 0)
    			{
    				valid = false;
    				break;
    			}
    		}

            Date nowTm = new Date();
            String utcDate = ServiceRegistry.dateFormatter.formatShort(nowTm);
            String localTime = ServiceRegistry.dateFormatter.formatIso(nowTm);
            String guid = identityValue;
            // Only null triggers a generated identity.
            if(guid == null)
            {
            	guid = ServiceRegistry.logger.newGuid("N");
            }
            
            StringBuffer s = new StringBuffer("UTC");
            s.append(':');
            s.append(utcDate);
            s.append('|');
            s.append("LOCTM");
            s.append(':');
            s.append(localTime);
            s.append('|');
            s.append("GUID");
            s.append(':');
            s.append(guid);
            s.append('|');
            s.append(headerRecords);
            
        	headerValue.text = s.toString();
            try
            {
                // prefix the header with its byte length in UTF-16LE
                int headerLength = headerValue.text.getBytes("UTF-16LE").length;
                // readRecord reads a fixed 12-character prefix, so the header after it must stay
                // under 1000 bytes to keep this field at three digits.
                if(headerLength >= 1000)
                {
                    valid = false;
                }
                String headerSize = NumberUtils.formatIntUs(headerLength, "000");
                s = new StringBuffer("HDRLEN");
                s.append(':');
                s.append(headerSize);
                s.append('|');
                s.append(headerValue.text);
                headerValue.text = "0" + s;
            }
            catch(Exception e)
            {
            }        	
        }
        return valid;
	}
	
	
	/**
	 * Returns the value of the first "name:value" entry named findName, or "" when none matches.
	 * The colon is part of the match, so a longer name starting with findName is not picked. Only
	 * the part up to the next colon is returned, so "TREF:a:b" gives "a".
	 */
	private String findField(ArrayList<String> header, String findName)
	{
		String fieldValue = "";
		
        String header2 = "";
        for(int c = 0; c < header.size(); c++)
        {
            if(header.get(c).startsWith(findName + ":"))
            {
                header2 = header.get(c);
                break;
            }
       }
       // header2 should be fieldname:fieldvalue
       if(!StringUtils.isEmpty(header2))
       {
    	   StringUtils.split(header2, ':');
    	   String[] headerParts = StringUtils.split(header2, ':');
    	   if(StringUtils.lastIndex(headerParts, 0) >= 1)
    	   {
    		   fieldValue=headerParts[1];
    	   }
       }
       return fieldValue;
	}

	/**
	 * Shows msg inline when uiMode is 3 and in a message box otherwise, then closes the queue file
	 * and clears status field 0. sendRecords returns right after calling this and relies on the
	 * close.
	 */
	private void reportError(ClientSession session, String msg)
	{
		if(session.uiMode == 3)
		{
			session.displayText(msg);
		}
		else
		{
			session.showMessageBox(msg,LanguageManager.getMainString("ProgramName"));    
		}	
		closeFile();
		session.showStatus(0, "");
	}

	/**
	 * Only the numbered queues 1..10 are accepted, so the main queue (0) is rejected here. Equal
	 * indexes return true before any check. A missing source file counts as success, since there
	 * is nothing to move.
	 */
	private boolean moveBetweenQueues(ClientSession session, byte queueFrom, byte queueTo)
	{
		boolean success = false;
		if(queueFrom == queueTo)
		{
			success = true;
			return true;
		}
		
		try
		{
			// validate queue index fromQueue
			byte fromQueue;
			if(queueFrom >= 1 && queueFrom <= 10)
			{
				fromQueue = queueFrom;
				success = true;
			}
			else
			{
				session.logger.traceFormatted(SessionTracer.TraceCategory.File,
						"MoveTransRecordsToTemp: invalid source index %d",(int)queueFrom);
				// These placeholder values only keep the locals assigned. success is false, so
				// they are never used.
				fromQueue = 1;
			}
			// validate queue index toQueue
			byte toQueue;
			if(success)
			{
				if(queueTo >= 1 && queueTo <= 10)
				{
					toQueue = queueTo;
					success = true;
				}
				else
				{
					session.logger.traceFormatted(SessionTracer.TraceCategory.File,
							"MoveTransRecordsToTemp: invalid dest index %d",(int)queueTo);
					toQueue = 1;
					success = false;
				}
			}
			else
			{
				toQueue = 1;				
			}
			if(success)
			{
				// queue index(es) valid.  verify source file exists.
				String sourceFile = queueFileNames[fromQueue];
				if(FileStore.fileExists(sourceFile, StorageLocation.OTHER) == false)
				{
					session.logger.traceFormatted(SessionTracer.TraceCategory.Application,
							"MoveTransRecordsToTemp: source file %s not found",sourceFile);
					return success;										
				}
			}
			// queue index(es) valid.  source file exists.  move records...
			if(success)
			{
				success = moveRecords(session,fromQueue,toQueue);
			}			
		}
		catch(Exception e)
		{
			session.logger.traceFormatted(SessionTracer.TraceCategory.Operations,
					"MoveTransRecordsToTemp Exception: %s",e.toString());
			success = false;
		}
		return success;
	}
	
	/**
	 * Opens queue file queueNumber (0 main, 1..10 numbered) read/write at offset 0, closing any
	 * file already open. "rw" mode creates a missing file. An index outside 0..10 throws in the
	 * array lookup and is logged. Whenever this returns false, fileStream is null.
	 */
	private boolean openQueueFile(int queueNumber)
	{
		// Assert: queueNumber 0 = main, other queues 1-10
		this.closeFile(); // close file if not already closed
		boolean fileOpen = false;
		try
		{
			String queueFile = TransactionQueue.queueFileNames[queueNumber];
			try
			{
				fileStream = new RandomAccessFile(FileStore.getFullPath(AppMain.controller, queueFile, StorageLocation.OTHER), "rw");
				fileOpen = true;
			}
			catch(FileNotFoundException e)
			{
			}
			if(fileOpen)
			{
				this.filePosition = 0;
			}
		}
		catch(Exception e)
		{
			AppMain.controller.logger.traceFormatted(SessionTracer.TraceCategory.Operations,
					"OpenTransFile Exception: %s",e.toString());
			if(fileStream != null)
			{
				try
				{
					fileStream.close();
				}
				catch(IOException ioe)
				{
					ioe.printStackTrace();
				}
				fileStream = null;
			}
		}		
		return fileOpen;
	}
	
	private boolean openAppendFile(int queueNumber)
	{
		boolean fileOpen = openQueueFile(queueNumber);		 
		if(fileOpen)
		{
			// move to EOF before append
			try
			{
				filePosition = fileStream.length();
				fileStream.seek(filePosition);
			}
			catch(IOException e)
			{
				AppMain.controller.logger.traceFormatted(SessionTracer.TraceCategory.Operations,
						"OpenTransFile Exception: %s",e.toString());
				closeFile();
				fileOpen = false;			
			}
		}
		return fileOpen;
	}
	
	/**
	 * Fills token from the header: delimiter from the first character of TYPE, key from SITM,
	 * value from GUID, hint from SENV, secondary from SVER and tertiary from SPRO. Returns null
	 * when all are present, otherwise the message for the first missing field in that order. GUID
	 * alone is optional and gets a generated identity. On failure token is left partly filled.
	 */
	private String validateHeader(ArrayList<String> transData, MessageToken token)
	{
		String failReason = null;
		String messageTypeString = findField(transData, "TYPE");
		if(StringUtils.isEmpty(messageTypeString))
		{
			failReason = LanguageManager.getMainString("RecInMainQWOType");
		}
		else
		{
			token.delimiter = messageTypeString.charAt(0);
			token.key = findField(transData, "SITM");
			if(StringUtils.isEmpty(token.key))
			{
				failReason = LanguageManager.getMainString("RecInMainQWOScrItem");
			}
			else
			{
				token.value = findField(transData, "GUID");
				if(StringUtils.isEmpty(token.value))
				{
					token.value = ServiceRegistry.logger.newGuid("N");
				}
	            token.hint = findField(transData, "SENV");
	            if(StringUtils.isEmpty(token.hint))
	            {
	            	failReason =  LanguageManager.getMainString("RecInMainQWOScrEnv");
	            }
	            else
	            {
	        		token.secondary = findField(transData, "SVER");
	        		if(StringUtils.isEmpty(token.secondary))
	        		{
	        			failReason = LanguageManager.getMainString("RecInMainQWOScrVer");
	        		}
	        		else
	        		{
	        			token.tertiary = findField(transData, "SPRO");
	        			if(StringUtils.isEmpty(token.tertiary))
	        			{
	        				failReason = LanguageManager.getMainString("RecInMainQWOPromoLevel");
	        			}
	        		}
	            }    			
			}
		}
		return failReason;
	}
	
	/* ReadTransRecord -- read the next record from the transaction file
	 * 
	 * A record is stored in UTF-16LE and consists of:
	 * "0HDRLEN:nnn|" -- record status flag followed by the header length in bytes
	 * header payload -- name:value pairs delimited by '|', including "DATALEN:n|"
	 * data payload (file payload, graphic, etc)
	 */
    private boolean readRecord(ClientSession session, ByteArrayHolder recBuf, ByteArrayHolder dataBuf)
    {
        byte[] key;			// the key string, for convenience
        int keyLength;
        String sKey;
        String dataHeader = "";

        // in case we fail, set the return value to null and
        // replace it in case of success
        recBuf.bytes = null;
        dataBuf.bytes = null;
        if(fileStream == null)
        {
        	session.logger.trace(SessionTracer.TraceCategory.File, "ReadTransRecord: fileStream == null");
            return false;
        }
		try
		{
			// Reaching the end exactly between records is the normal end. A partial record fails
			// on one of the reads below instead.
			if(fileStream.getFilePointer() == fileStream.length())
			{
				// end of file, return success with recBuf & dataBuf set to null
				return true;
			}

			// position within file for the entire record -- header & data
			filePosition = fileStream.getFilePointer();
			// read the header length field
            keyLength = StringUtils.byteLength("UTF-16LE",StringUtils.formatPlaceholders("0{0}{1}000{2}","HDRLEN",String.valueOf(':'),String.valueOf('|')));
            // The prefix template "0HDRLEN:000|" is 12 characters, so keyLength is 24 bytes.
            key = new byte[keyLength];
			if(fileStream.read(key, 0, keyLength) != keyLength)
			{
				session.logger.trace(SessionTracer.TraceCategory.File, "ReadTransRecord: header length read mismatch");
				return false;
			}
			sKey = "";
		}
		catch (IOException e)
		{
			return false;
		}

		try
		{
			sKey = new String(key, 0, keyLength,"UTF-16LE");
		}
		catch(Exception e)
		{
		}

		int hdrLen;
		byte[] hdrBytes;
		try
		{
			// find "HDRLEN" in the header length field
			int posResult = StringUtils.lastIndexOfSafe(sKey, "HDRLEN");
			// Position 0 is rejected because the status flag character must come before "HDRLEN".
			// In a valid prefix the match is at 1 and the digits start at 8.
			if(posResult <= 0)
			{
				session.logger.trace(SessionTracer.TraceCategory.File, "ReadTransRecord: header length value not found");
				return false;
			}
			// move position for the n length chars after 'HDRLEN:'
			// note:  "HDRLEN".length() == 6 chars plus delimiter
			posResult += 7;
			String hdrValue = sKey.substring(posResult);
			int numChars = 0;
			// This scan has no bound check and relies on the '|' that ends the fixed-size prefix.
			while(Character.isDigit(hdrValue.charAt(numChars)))
			{
				numChars++;
			}
			if(numChars <= 0)
			{
				session.logger.trace(SessionTracer.TraceCategory.File, "ReadTransRecord: zero header length chars found");
				return false;
			}
            hdrValue = StringUtils.substringLength(sKey, posResult, numChars);
            hdrLen = Integer.parseInt(hdrValue);
            // read the header value fields
            hdrBytes = new byte[hdrLen];
			if(fileStream.read(hdrBytes, 0, hdrLen) != hdrLen)
			{
				session.logger.trace(SessionTracer.TraceCategory.File, "ReadTransRecord: header length read mismatch");
				return false;
			}
		}
		catch (IOException e)
		{
			return false;
		}

		try
		{
			dataHeader = new String(hdrBytes, 0, hdrLen, "UTF-16LE");
		}
		catch (Exception e) 
		{
		}

		String record;
		try
		{
     	    // find "DATALEN" in the header record
			int posResult = StringUtils.lastIndexOfSafe(dataHeader, "DATALEN");
			// DATALEN is never at position 0 because buildHeader puts UTC first, so both 0 and -1
			// mean it is missing.
			if(posResult <= 0)
			{
				session.logger.trace(SessionTracer.TraceCategory.File, "ReadTransRecord: error locating datalength record value");
				return false;
			}
			// move position for the n length chars after 'DATALEN:'
			// note:  "DATALEN".length() == 7 chars plus delimiter
			posResult += 8;
			String lenValue = dataHeader.substring(posResult);
			int numChars = 0;
			// Unlike the HDRLEN scan, this one is bounded, because with empty data the header ends
			// in "DATALEN:0" with no trailing '|'.
			for(int p = 0; p < lenValue.length(); p++)
			{
				if(Character.isDigit(lenValue.charAt(p)))
				{
					numChars++;            								
				}
				else
				{
					break;
				}
			}
			if(numChars <= 0)
			{
				session.logger.trace(SessionTracer.TraceCategory.File, "ReadTransRecord: zero datalength chars found");
				return false;
			}
			int dataLen = Integer.parseInt(StringUtils.substringLength(dataHeader, posResult, numChars));
			// read the data payload
			dataBuf.bytes = new byte[dataLen];
			if(dataLen > 0 && fileStream.read(dataBuf.bytes, 0, dataLen) != dataLen)
			{
				session.logger.trace(SessionTracer.TraceCategory.File, "ReadTransRecord: dataLen mismatch with bytes read");
				return false;
			}
			// initialize the return buffer to contain all the header bytes read
			record = sKey + dataHeader;
			recBuf.bytes = new byte[StringUtils.byteLength("UTF-16LE",record)];
		}
		catch (IOException e)
		{
			return false;
		}

		try
		{
			// recBuf is rebuilt from the decoded prefix and header rather than kept as read.
			// sendRecords and moveRecords write it back to disk.
			recBuf.bytes = record.getBytes("UTF-16LE");
		}
		catch(Exception e)
		{
		}
		return true;
    }        
    
	
	/**
	 * Fields by position: 0 recipient, 1 from, 2 replyTo, 3 asHtml, 4 subject, 5 text, 6 compress,
	 * 7 ';'-separated attachment paths. Fewer than 8 fields throws. A flag is true for any
	 * non-empty value other than "false".
	 */
	private void uploadFileRecord(ClientSession sessions, String dataValue)
	{
		// parse the record data to build a file upload message
		String[] recordFields = StringUtils.split(dataValue, Protocol.delimiterChar());
		ArrayList<String> messageRecords = new ArrayList<String>();		
		String recipient = recordFields[0];
		String subject = recordFields[4];
		String text = recordFields[5];
		String from = recordFields[1];
		String replyTo = recordFields[2];
		boolean asHtml = (!StringUtils.isEmpty(recordFields[3]) && !(recordFields[3].equals("false")));
		boolean compress = (!StringUtils.isEmpty(recordFields[6]) && !(recordFields[6].equals("false")));
		String attachmentFiles = recordFields[7];		
		ArrayList<String> localFiles = new ArrayList<String>();
		if(!StringUtils.isEmpty(attachmentFiles))
		{
			String[] fileSpecs = StringUtils.split(attachmentFiles, ';');
			if(fileSpecs != null)
			{
				for(int i = 0; i < fileSpecs.length; i++)
				{
					localFiles.add(fileSpecs[i]);
				}
			}
		}
		
        // create the list of attached files
        ArrayList<String> fileList = new ArrayList<String>();
        if(sessions.uploadAttachments)
        {
            String ssfile, spath,sfname;

            if(sessions.capturePathEnabled)
            {
                StringUtils.isEmpty(sessions.deviceHandler.getLocalFilePath());
            }
            StringUtils.isEmpty(sessions.deviceHandler.getRepositoryPath());

            int ipos;
            for(int i=0; i<localFiles.size(); i++)
            {
                // Backslashes become '/' so the split below handles either separator.
                ssfile = StringUtils.replaceAll2(localFiles.get(i), "\\", "/");
                ipos = ssfile.lastIndexOf("/");
                if(ipos > -1)
                {
                    sfname = ssfile.substring(ipos + 1);
                    spath = ssfile.substring(0, ipos);
                }
                else
                {
                    spath = "";
                    sfname = ssfile;
                }
                // Files under the capture path are referenced by name without uploading. Other
                // files are uploaded and referenced by name on success, or by their full '/' path
                // if the upload fails.
                if(sessions.capturePathEnabled && (ssfile.startsWith(sessions.deviceHandler.getLocalFilePath())))
                {
                    fileList.add(sfname);
                }
                else
                {
                    // upload the local file; on success reference it by name only
                    if(sessions.commClient.uploadFile(sfname, spath, true, messageRecords, StorageLocation.LOCAL) == ResultCode.OK)
                    {
                        fileList.add(sfname);
                    }
                    else
                    {
                        fileList.add(ssfile);
                    }
                }
            }
        }
        else
        {
        	fileList = localFiles;
        }

		// send the file upload message
        StringBuilder errorMessage = new StringBuilder();
		lastStatus = sessions.commClient.sendEmail(recipient, subject, text, from, replyTo, asHtml, compress, fileList,errorMessage,messageRecords);
        if(lastStatus != ResultCode.OK)
        {
        	sessions.logger.traceFormatted(SessionTracer.TraceCategory.Comm, "UploadFile.SendRecords(): Email message status: %s, %s", StatusMessages.getStatusDetail(lastStatus),errorMessage.toString());
        }
	}


	/**
	 * PSN is required; a missing one reports the error, closing the file, and returns false, which
	 * ends sendRecords. Every other outcome returns true and leaves the decision to lastStatus.
	 * UTC, LOCTM and TREF may be empty.
	 */
	private boolean processRequestRecord(ClientSession session, MessageToken tokenValues, ArrayList<String> transData, String dataValue)
	{
		boolean success = true;
		// parse the record data as a function call
        StringBuilder errorString = new StringBuilder();
        ArrayList<String> errorList = new ArrayList<String>();
        String parentSiteName = findField(transData, "PSN");
        String timestampUtc = findField(transData, "UTC");
        String timestampLocal = findField(transData, "LOCTM");
        String fcallData = "";
        fcallData = findField(transData, "TREF");
        if(StringUtils.isEmpty(parentSiteName))
        {
            reportError(session,LanguageManager.getMainString("RecInMainQWOParentScr"));
            return false;
        }
        // send the message to the server
        lastStatus = session.commClient.sendCustomRequest(tokenValues.hint,parentSiteName,tokenValues.secondary,
        		tokenValues.tertiary,tokenValues.key,timestampUtc,timestampLocal,tokenValues.value,dataValue,errorString,errorList,fcallData);
        if(lastStatus == ResultCode.ErrorReply)
        {
            // On ErrorReply the server's error lines replace errorString, joined by carriage
            // returns.
            errorString.setLength(0);
            for(int q = 0; q <= errorList.size() - 1; q++)
            {
                if(q > 0)
                {
                    errorString.append("\r");
                }
                errorString.append(errorList.get(q));
            }
            session.showMessageBox(errorString.toString(), StringUtils.formatWithString(LanguageManager.getMainString("ItemError"), "FunctionCall"));
        }
		return success;
	}
	
	/**
	 * The first three fields are accountId, notificationId and token. An exception is shown only
	 * when it carries a message.
	 */
	private void markNotification(ClientSession session, String dataValue)
	{
		// parse the record data as a mark notification
        String[] contentParts = StringUtils.split(dataValue, Protocol.delimiterChar());
        String accountId = contentParts[0];        
        String notificationId = contentParts[1];
        String notificationToken = contentParts[2];
        // send the mark notification request
        ArrayList<String> markResult = new ArrayList<String>();
        try
        {
       		lastStatus = AppMain.controller.commClient.markNotification(accountId, notificationId, notificationToken,markResult);
            if(lastStatus == ResultCode.ErrorReply)
            {
                session.showMessageBox(markResult.size() > 0 ? markResult.get(0) : lastStatus.getDescription(),
                		StringUtils.formatWithString(LanguageManager.getMainString("ItemError"),"MarkNotification"));
            }
        }
        catch(Exception e)
        {
            if(StringUtils.isEmpty(e.getMessage()) == false)
            {
                session.displayError(e.getMessage());
            }
        }
		
	}

	/**
	 * Fields by position: 0 account, 1 user, 2 device, 3 broadcast flag (true for any non-empty
	 * value but "false"), 4 alert text, 5 custom data, 6 vibrate, 7 sound, 8 title.
	 */
	private void sendNotification(ClientSession session, String dataValue)
	{
		// parse the record data as a notification message
        String[] contentParts = StringUtils.split(dataValue, Protocol.delimiterChar());
        String accountId = contentParts[0];        
        String toUserId = contentParts[1];
        String toDevice = contentParts[2];
        boolean isBroadcast = (!StringUtils.isEmpty(contentParts[3]) && !(contentParts[3].equals("false")));
        String alertText = contentParts[4];
        String customData = contentParts[5];
        String vibrate = contentParts[6];
        String sound = contentParts[7];
        String title = contentParts[8];
        // send the notification message
        ArrayList<String> sendResult = new ArrayList<String>();
        try
        {        
           	lastStatus = AppMain.controller.commClient.sendNotification(accountId, toUserId, toDevice, isBroadcast, alertText, customData,vibrate,sound,title,sendResult);
            if(lastStatus == ResultCode.ErrorReply)
            {
                session.showMessageBox(sendResult.size() > 0 ? sendResult.get(0) : lastStatus.getDescription(),
                    		StringUtils.formatWithString(LanguageManager.getMainString("ItemError"),"SendNotification"));
            }
		}
		catch(Exception e)
		{
			if(StringUtils.isEmpty(e.getMessage()) == false)
			{
				session.displayError(e.getMessage());
			}
		}
		
	}

	
	/**
	 * HOST and SN are required; a missing one reports the error and returns false, ending
	 * sendRecords. A failed send is only traced here, and sendRecords acts on lastStatus.
	 */
	private boolean sendOutputRecord(ClientSession session, MessageToken tokenValues, ArrayList<String> transData, String dataValue)
	{
		boolean success = true;
        // parse the record data for an output message
        String hostName = findField(transData, "HOST");
        if(StringUtils.isEmpty(hostName))
        {
            reportError(session,LanguageManager.getMainString("RecInMainQWOHost"));
            return false;
        }
        String screenName = findField(transData, "SN");
        if(StringUtils.isEmpty(screenName))
        {
            reportError(session,LanguageManager.getMainString("RecInMainQWOScrName"));
            return false;
        }
        String fcallData = "";
        fcallData = findField(transData, "TREF");
        // send the message to the server
        lastStatus = session.commClient.sendNotificationRegistration(tokenValues.value,screenName, tokenValues.key,tokenValues.secondary,tokenValues.hint,hostName,String.valueOf(session.getSessionId()),dataValue, tokenValues.tertiary,fcallData);
        if(lastStatus != ResultCode.OK)
        {
        	session.logger.traceFormatted(SessionTracer.TraceCategory.Comm,"UploadFile.SendRecords(): Output message status: %s", StatusMessages.getStatusDetail(lastStatus));
        }
		return success;
	}

	
	//--- Public Methods ---------------------------------------------------------------------------------//
	
	/** AddTransRecordText -- add a record to the transaction file for a client session
	 * encodes the record data as UTF-16LE then adds the record to the transaction file.
	 */
	public boolean addRecordText(ClientSession session, int queueType, String headerData, String dataValue, String identity)
	{
		boolean success = false;
		try
		{
			// DATALEN counts these bytes, two per character, so "abc" is written as DATALEN:6.
			byte[] bytes = dataValue.getBytes("UTF-16LE");
			success = TransactionQueue.this.addRecord(session, queueType, headerData, bytes, identity);
		}
		catch(Exception e)
		{
			success = false;
		}
		return success;
	}
	
    /* AddTransRecord -- add a record to the transaction file for a client session
     * 
     * Parameters:
     * queueType -- queue index, 0 = main queue
     * headerValues -- header name:value pairs
     * dataValue -- byte array containing the content to be added
     * identity -- GUID identity of the sender, generated if null
     */	
    public boolean addRecord(ClientSession session, int queueType, String headerValues, byte[] dataValue, String identity)
    {
        boolean success = false;
        // the header string written in front of the data
        StringBox key = new StringBox();
        try
        {  
        	String hdrFields;
        	// A file left open by an earlier call is closed first, since the stream is shared.
        	if(fileStream != null)
        	{
        		session.logger.trace(SessionTracer.TraceCategory.File, "UpdateTransRecord: filestream != null");
        		closeFile();
        	}
            
            boolean fileOpened = openAppendFile(queueType);
            if(fileOpened == false || fileStream == null)
            {
        		session.logger.trace(SessionTracer.TraceCategory.File, "UpdateTransRecord: filestream == null");
            }
            else
            {
                // headerValues must be empty or end in '|', because DATALEN is appended straight
                // after it. The '|' after the length is left off for empty data, so the header
                // then ends in "DATALEN:0".
                hdrFields = StringUtils.formatPlaceholders("{0}{1}{2}{3}",headerValues,"DATALEN",String.valueOf(':'),String.valueOf(dataValue.length));
            	if(dataValue.length > 0)
            	{
                    hdrFields = hdrFields + '|';
            	}
                success = buildHeader(hdrFields,key,identity);                       	
                
                if(success)
                {
                	byte[] bytes = key.text.getBytes("UTF-16LE");
                    fileStream.write(bytes, 0, bytes.length);
                    // Header then data, in the order readRecord expects. The header carries the
                    // '0' flag, so the record counts as unsent.
                    fileStream.write(dataValue, 0, dataValue.length);
                }
            }
        }
		catch(Exception e)
		{
			session.logger.traceFormatted(SessionTracer.TraceCategory.Operations,
					           "AddTransRecord Exception: %s",e.toString());
			success = false;
		}
        finally
        {
            if(fileStream != null)
            {
            	closeFile();
            }
        }
		if(success)
		{
			// Only the main queue feeds pendingMessageCount. Records in numbered queues are
			// counted when they are moved to main.
			if(queueType == 0)
			{
	            session.queueCount++;
	    		session.showStatus(1, StringUtils.formatWithInt("{0:00000}", session.queueCount));		
	    		success = true;				
			}
		}
		return success;
    }
        
    /* CountTransRecords  -- count the transaction records by type
     * Return: True on success; count receives the number of records in the specified transaction file
     * whose first header character matches queueDiscriminator ('*' counts all records)
     */
    public boolean countRecords(ClientSession session, int queueNumber, char queueDiscriminator, IntBox count)
    {
    	boolean success = false;
    	count.count = 0;

        try
        {					
			if(fileStream != null)
			{
				session.logger.trace(SessionTracer.TraceCategory.File,"CountTransRecords: fileStream != null");
				closeFile();
			}
	    	boolean openResult = openQueueFile(queueNumber);
	    	if(openResult == false)
	    	{
	    		success = openResult;
	    	}
	    	else
	    	{
	    		// read loop
	    		ByteArrayHolder transBuf = new ByteArrayHolder();
	    		transBuf.bytes = null;
	    		ByteArrayHolder dataBuf = new ByteArrayHolder();
	    		dataBuf.bytes = null;
	    		
	    	    success = true;
	    	    while(true)
	    	    {
	    	    	success = this.readRecord(session,transBuf,dataBuf);
	    	    	if(!success)
                	{
	    	    		session.logger.trace(SessionTracer.TraceCategory.File,"CountTransRecords: ReadTransRecord returned false");
	    	    		break;
                	}
	    	    	byte[] transBytes = transBuf.bytes;
	    	    	// check for null record (EOF)
	    	    	if(transBytes == null)
	    	    	{
	    	    		// end of file
	    	    		break;
	    	    	}
	    	    	int transLength = transBytes.length;
					// '*' counts every record. Otherwise the status flag, the first character of
					// the stored prefix, must equal queueDiscriminator, for example '0' for
					// unsent.
					if(queueDiscriminator == '*')
					{
						count.count++;					
					}
					else
					{
						String headerString = new String(transBytes,0,transLength,"UTF-16LE"); 
						// the first character of the header record is the record status flag
						char chJ = headerString.charAt(0);
	        		    if(chJ == queueDiscriminator)
	        		    {
	        			    count.count++;
	        		    }
					}
	        	}				
	    	}
		}
		catch(Exception e)
		{
			session.logger.traceFormatted(SessionTracer.TraceCategory.Operations,
				           "CountTransRecords Exception: %s",e.toString());
			success = false;
		}
    	closeFile();
        return success;
    }
        
    /* DeleteTransFile -- delete the transaction file      
    */
    public boolean deleteQueue(ClientSession session, byte queueNumber)
    {
    	return deleteTransFile(session,queueNumber);
    }
    
    /* DeleteTransFile -- delete the transaction file      
    */
    public boolean deleteTransFile(ClientSession session, int queueNumber)
    {
        // Always returns true, and a failed delete is only traced.
        try
        {						
        	// make sure the file is closed before being deleted
    		if(fileStream != null)
    		{
    			fileStream.close();
    		}
    		FileStore.deleteFile(TransactionQueue.queueFileNames[queueNumber], StorageLocation.OTHER);    		    		    	                		
        }
		catch(Exception e)
		{
			session.logger.traceFormatted(SessionTracer.TraceCategory.Operations,
				"DeleteTransFile Exception: %s",e.toString());
		}
		// Deleting the main queue also resets the pending count and its status field.
		if(queueNumber == 0)
		{
			session.queueCount = 0;
			session.showStatus(1, StringUtils.formatWithInt("{0:00000}", 0));					
		}
        return true;
    }
    
    /* MoveRecords -- move records from one queue to another
     * Parameters:
     * queueFrom -- queue index, 0 = main
     * queueTo -- queue index, 0 = main
     * Returns:
     * True -- for success, false -- unable to move records
     */
    public boolean moveRecords(ClientSession session, int queueFrom, int queueTo)
    {
    	boolean success = false;
    	if(queueFrom == queueTo)
    	{
    		return true; // nothing to do
    	}
    	BufferedOutputStream out = null;
    	
    	// The source is read through the shared stream, while the destination gets its own stream.
    	// Records keep their status flag, so sent records stay marked sent.
    	boolean openResult = this.openQueueFile(queueFrom);    	
    	if(openResult == false)
    	{
    		success = openResult;
    	}
    	else
    	{    		
    		// read loop
    		ByteArrayHolder transBuf = null;
    		byte[] transBytes;
    	    try
    	    {
    	    	String dstFile = TransactionQueue.queueFileNames[queueTo];  
    	    	String path = FileStore.getFullPath(session,dstFile,StorageLocation.OTHER);
    	    	// Append mode keeps the records already in the destination, and creates the file
    	    	// if missing.
    	    	out = new BufferedOutputStream(new FileOutputStream(path,true)); 
        	    success = true;
        	    ByteArrayHolder dataBuf;
        	    while(true)
        	    {
        	    	transBuf = new ByteArrayHolder();
        	    	dataBuf = new ByteArrayHolder();
        	    	if(!this.readRecord(session,transBuf,dataBuf))
                	{
                		success = false;
                		break;
                	}
        	    	// check for null record (EOF)
        	    	transBytes = transBuf.bytes;
        	    	if(transBytes == null)
        	    	{
        	    		// end of records
        	    		break;
        	    	}
					out.write(transBytes,0,transBytes.length);
					transBytes = dataBuf.bytes;
					if(transBytes != null)
					{
						out.write(transBytes,0,transBytes.length);						
					}
        	    }
    	    }
    		catch(Exception e)
    		{
    			session.logger.traceFormatted(SessionTracer.TraceCategory.Operations, "MoveTransRecords Exception: %s",e.toString());
    			success = false;
    		}
    	}
    	closeFile();
		if(out != null)
		{
		    try
			{
				out.close();
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}		    
		}
    	// The source queue is deleted only after the copy succeeds; for queue 0 that also zeroes
    	// pendingMessageCount.
    	if(success)
    	{
    		this.deleteTransFile(session,queueFrom);
    	}
        return success;
    }

    /* MoveRecordsToMain -- move records from a queue to the main transaction record queue for processing
     * Parameters:
     * queueNumber -- 1 based index
     * Returns:
     * True -- for success, false -- unable to move records
     */
    public boolean moveRecordsToMain(ClientSession session, int queueNumber)
    {
    	boolean success = false;
    	IntBox queueCount = new IntBox();
    	try
    	{
    		// validate queue index
    		if(queueNumber >= 1 && queueNumber <= 10)
    		{
    			success = true;
    		}
    		else
    		{
    			session.logger.traceFormatted(SessionTracer.TraceCategory.File, "MoveTransRecordsToMain: invalid queue file index %d", queueNumber);
    			queueNumber = 1;    
    		}
    		if(success == true)
    		{
    			// queue index(es) valid.  verify source file exists.
    			String sourceFile = TransactionQueue.queueFileNames[queueNumber];
    			// A missing source file returns true with nothing moved.
    			if(FileStore.fileExists(sourceFile,StorageLocation.OTHER) == false)
    			{
    				session.logger.traceFormatted(SessionTracer.TraceCategory.Application, "MoveTransRecordsToMain: source file %s not found",sourceFile);
    				return success;										
    			}
    		}
    		if(success == true)
    		{
    			success = moveRecords(session,queueNumber, 0);
    		}
    		if(success == true)
    		{
    			// count the unsent message records in the main queue
    			success = (countRecords(session,0,'0',queueCount) == true);
    		}
    		if(success == true)
    		{
    			// The count is replaced rather than added to, because moved records may already be
    			// marked sent and only '0' records are pending.
    			session.queueCount = queueCount.count;
    		}
    	}
    	catch(Exception e)
    	{
    		session.logger.traceFormatted(SessionTracer.TraceCategory.Operations, 
    				"MoveTransRecordsToMain Exception: %s",e.toString());
    		success = false;
    	}
    	// The status field is refreshed on every path, including failure.
    	session.showStatus(1, StringUtils.formatWithInt("{0:00000}", session.queueCount));
    	return success;
    }

    /* MoveRecordsToTemp -- move records between the numbered queues
     * Parameters:
     * queueFrom -- 1 based index
     * queueTo -- 1 based index
     * Returns:
     * True -- for success, false -- unable to move records
     */
    public boolean moveRecordsToTemp(ClientSession session, int queueFrom, int queueTo)
    {
    	// The byte cast wraps values outside -128..127, so 257 arrives as 1 and passes the 1..10
    	// check.
    	return moveBetweenQueues(session,(byte)queueFrom,(byte)queueTo);
    }

    
    public boolean sendRecords(ClientSession session)
    {
		// read loop
		ByteArrayHolder transBuf= new ByteArrayHolder();
		ByteArrayHolder dataBuf = new ByteArrayHolder();
		MessageToken messageValues = new MessageToken();
		
		// Returning true while offline or with nothing pending leaves the queue untouched.
		if(session.deviceHandler.isEnabled() == false)
		{
			return true;
		}
		// Are there message records to send?
		if(session.queueCount == 0)
		{
			return true;
		}
		boolean success = true;
	    try
		{					
	    	boolean openResult = openQueueFile(0); // main queue file for outgoing messages
	    	if(openResult == false)
	    	{
	    		// failed to open transaction file
	    		reportError(session, LanguageManager.getMainString("OpenOutputFailure"));
	    		return false; 
	    	}
			// The flag's UTF-16LE size is 2 bytes, so headerString starts at "HDRLEN:". Its first
			// '|' piece is the length field, which findField never looks up.
			int numSent = 0;
			// byte length of the record status flag
    		int headerLength = StringUtils.byteLength("UTF-16LE",String.valueOf('0'));
    		session.showStatus(0, LanguageManager.getMainString("CommMsgOutput"));
    		// send all records in the transaction file
    		ArrayList<String> transData;
    		int totalRecords = session.queueCount;
    		double percentComplete;
            // pendingMessageCount drives this loop, not end of file. It is lowered only when a
            // record is marked sent.
            while(session.queueCount > 0)
			{		
        		// Computed before numSent is incremented, so with 4 pending records the reported
        		// values are 0, 25, 50 and 75. Skipped records also count toward numSent.
        		percentComplete = ((double)numSent/(double)totalRecords) * 100.0;
            	ServiceRegistry.applicationLoader.setProgress((int)percentComplete); // set percent of records sent
				numSent++;
                if(this.readRecord(session,transBuf,dataBuf) == false)
            	{
            		reportError(session,LanguageManager.getMainString("ProblemReadingMainQ"));
            		return false;
            	}
                byte[] transBytes = transBuf.bytes;
                // Check the 1st byte in the record to determine if we have already sent it
                byte test = transBytes[0];
                // 48 is '0' as an ASCII byte, the low byte of the UTF-16LE status flag. Any other
                // first byte, such as the '1' written below, means the record was already handled,
                // so it is skipped without lowering pendingMessageCount.
                if(test != 48)
                {
                	// We have already sent/processed this record so get the next one
                    continue;
                }
				 // assemble the header string for offline messages(message queue)                  
                String headerString = new String(transBytes,headerLength,transBytes.length - headerLength,"UTF-16LE"); 
                // data portion of the output message
                String dataString = new String(dataBuf.bytes,0,dataBuf.bytes.length,"UTF-16LE");
                // parse the transaction record header
               	transData = new ArrayList<String>();
                StringUtils.splitToList(headerString, '|', transData);
                String failReason = this.validateHeader(transData,messageValues);
                if(failReason != null)
                {
                	reportError(session,failReason);
               		return false;
                }
                // Only the first character of the TYPE value picks the handler. Any other
                // character, lower case included, is sent as an output record.
                switch(messageValues.delimiter)
                {
                	case 'E':
                		uploadFileRecord(session,dataString);
                		break;
                	case 'F':
                		if(processRequestRecord(session,messageValues,transData,dataString) == false)
                		{
                			return false;
                		}
                		break;
                	case 'M':
                		markNotification(session,dataString);
                		break;
                	case 'P':
                		forwardRecord(dataString);
                		break;
                	case 'S':
                		sendNotification(session,dataString);
                		break;
                	default:
                		if(sendOutputRecord(session,messageValues,transData,dataString) == false)
                		{
                			return false;
                		}
                		break;
                }
                // OK, ErrorReply and ServerError all mark the record sent so it is not retried.
                // Any other status stops the run with the record still flagged '0', so the next
                // sendRecords call starts with it again.
                switch(lastStatus)
                {
                case OK:
                case ErrorReply:
                case ServerError:
                    // set the "processed" flag byte of the record just read
                    // note: file pointer is set to start of next record
		    		String mark = "1";
		            // change stored status '0' (unsent) to '1' (sent) in stored header record
		            byte[] bytes = mark.getBytes("UTF-16LE");
		    		// readRecord leaves the file pointer at the next record, so stepping back by
		    		// both buffer lengths lands on this record's flag. This works only because
		    		// recBuf, re-encoded from the decoded strings, has the same byte count as what
		    		// was read.
		    		transBytes[0] = bytes[0];
		    		
		    		// reposition the file pointer to the start of the record and rewrite it;
		    		// on re-try the record is found with 1 at the beginning and skipped
	    		    fileStream.seek(fileStream.getFilePointer() - (transBuf.bytes.length + dataBuf.bytes.length));
		            fileStream.write(transBuf.bytes, 0, transBuf.bytes.length);
		            fileStream.write(dataBuf.bytes, 0, dataBuf.bytes.length);
		            session.queueCount--;
		    		session.showStatus(1, StringUtils.formatWithInt("{0:00000}", session.queueCount));
		    		session.updateProgress();
                	break;
                default:
               		session.reportErrors(null, lastStatus);
            		closeFile();
            		session.showStatus(0, "");
            		return false;
                }        	                    	
			}
    		session.showStatus(0, "");
		}
		catch(Exception e)
		{
			session.logger.traceFormatted(SessionTracer.TraceCategory.Comm, 
					"SendRecords: exception %s",e.toString());
			success = false;
		}
    	closeFile();
   		session.showStatus(1, StringUtils.formatWithInt("{0:00000}", session.queueCount));
        if(session.queueCount == 0)
        {
        	session.updateQueueIndicator(0);
        }
		return success;
   }
    
}
