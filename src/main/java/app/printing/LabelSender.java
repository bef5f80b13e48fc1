/*
 * Builds a ZPL label file from a template stored under the root path, then hands it to an external
 * print app through a share intent. sendLabel calls writeLabelFile, which reads the template,
 * fills its $Key$ tokens from the field map and repeats the result quantity times into a fixed
 * file in the repository directory. For the serverHost address, writeLabelFile uses buildLabel
 * instead, which lays out one block per product and pushes every later section down. sendLabel
 * then checks that the file exists, wraps it in a FileProvider URI and starts the send activity.
 */
package app.printing;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.brinetia.mobileclient.appmain.AppMain;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Map;

import app.drawing.FileStore;
import app.cache.SessionTracer;
import app.cache.StorageLocation;
import session.ErrorCode;
import util.ServiceRegistry;
import util.StringUtils;

public class LabelSender {

	private String fileName = "PrintingData.zpl";
	private static String serverHost = "labelhost.example";
	/**
	 * Shown when a product entry does not split into exactly three parts.
	 */
	private static String missingFieldMessage = "Product Code, Description and Quatity must be defined or you have define extra field.Check the Product Info Field";

	private String content;
	/**
	 * Fixed at construction. writeLabelFile deletes and rewrites this file, and sendLabel treats
	 * its existence as the sign that a label was produced.
	 */
	private String filePath;
	private Context context;

	public LabelSender(Context context) {
		this.filePath = FileStore.joinPath(
				FileStore.getDirectoryFor(StorageLocation.REPOSITORY, AppMain.controller),
				fileName);
		this.context = context;
	}

	/**
	 * $ProductInfo$ holds entries separated by '~', each 'code;description;quantity'. Each entry
	 * adds three ZPL fields at the current Y values and moves those Ys down 130 dots. From the
	 * second entry on, every lower section moves down 130 as well, so with two entries the
	 * asterisk line goes from 1480 to 1610.
	 */
	private String buildLabel(String template, Map<String, String> fieldMap, int quantity) {
		// The map must hold $ProductInfo$; a blank value gives no product lines and keeps the base
		// Y values.
		String productInfo = fieldMap.get("$ProductInfo$");

		String[] productInfoList = new String[]{};
		if (!StringUtils.isEmpty(productInfo.trim())) {
			productInfoList = productInfo.split("~");
		}

		int couYProdCode = 1370;
		int couYProdDesc = 1370;
		int couYProdQty = 1400;
		int couYEsteric = 1480;
		int couYFdDeclare = 1530;
		int couYTAndC = 1705;
		int couYFdVatStatus = 1730;
		int couYCompNo = 1755;
		int couYQrBarcode = 1760;
		int couYCeIMg = 1850;
		int couYDelDate = 1870;
		int couYDelTime = 1900;
		int couYCusName = 1930;
		int couYCusSign = 1960;

		String prodLabel = "";

		for (int i = 0; i < productInfoList.length; i++) {
			String[] sublist = productInfoList[i].split(";");
			// One bad entry aborts the whole label and returns "", which writeLabelFile treats as
			// nothing to write. String.split drops trailing empty parts, so an entry such as
			// 'A;B;' yields two parts and also fails.
			if (sublist.length != 3) {
				ServiceRegistry.applicationLoader.showProgressBar(missingFieldMessage);
				return "";
			} else {
				prodLabel = prodLabel +
						"^FO50," + couYProdCode +
						"^FD" + sublist[0].trim() + "^FS" +
						"^FO220," + couYProdDesc + "^FB 400,5,^FD" + sublist[1].trim() + "^FS" +
						"^FO700," + couYProdQty + "^FD" + sublist[2].trim() + "^FS";
				couYProdCode = couYProdCode + 130;
				couYProdDesc = couYProdDesc + 130;
				couYProdQty = couYProdQty + 130;

				if (i >= 1) {
					couYEsteric = couYEsteric + 130;
					couYFdDeclare = couYFdDeclare + 130;
					couYTAndC = couYTAndC + 130;
					couYFdVatStatus = couYFdVatStatus + 130;
					couYCompNo = couYCompNo + 130;
					couYQrBarcode = couYQrBarcode + 130;
					couYCeIMg = couYCeIMg + 130;
					couYDelDate = couYDelDate + 130;
					couYDelTime = couYDelTime + 130;
					couYCusName = couYCusName + 130;
					couYCusSign = couYCusSign + 130;
				}
			}
		}
		// The product token is skipped here because replacing it would break the exact
		// '^FO50,1370^FD$ProductInfo$^FS' pattern that is swapped for the product block below.
		for (Map.Entry<String, String> item : fieldMap.entrySet()) {
			//product info is laid out line by line above
			if (!item.getKey().equals("$ProductInfo$")) {
				template = template.replace(item.getKey(), item.getValue());
			}
		}
		// This matches only if the template holds exactly this field at Y 1370. Otherwise no
		// product block is inserted, and stripUnusedFields later blanks the bare token.
		template = template.replace("^FO50,1370^FD$ProductInfo$^FS", prodLabel);
		template = template.replace("$Esterics$", Integer.toString(couYEsteric));
		template = template.replace("$ForDeclaration$", Integer.toString(couYFdDeclare));
		template = template.replace("$TermsConditions$", Integer.toString(couYTAndC));
		template = template.replace("$FdVat$", Integer.toString(couYFdVatStatus));
		template = template.replace("$CompanyNo$", Integer.toString(couYCompNo));
		template = template.replace("$QrBarcode$", Integer.toString(couYQrBarcode));
		template = template.replace("$CeImage$", Integer.toString(couYCeIMg));
		template = template.replace("$DeliveryDateY$", Integer.toString(couYDelDate));
		template = template.replace("$DeliveryTimeY$", Integer.toString(couYDelTime));
		template = template.replace("$CustomerNameY$", Integer.toString(couYCusName));
		template = template.replace("$CustomerSignatureY$", Integer.toString(couYCusSign));
		// The label length sits 50 dots below the signature line, for example 1960 + 50 = 2010
		// with a single product.
		template = template.replace("$LabelLength$", Integer.toString(couYCusSign + 50));
		template = this.stripUnusedFields(template);
		template = this.repeat(template, quantity);
		return template;
	}

	/**
	 * Joins quantity copies end to end. A quantity of 1, 0 or below still returns one copy.
	 */
	private String repeat(String template, int quantity) {
		String res = template;
		for (int i = 1; i < quantity; i++) {
			res = res.concat(template);
		}
		return res;
	}

	/**
	 * Replaces each key literally, in map iteration order. A value that contains a later key is
	 * replaced again.
	 */
	private String replaceFields(Map<String, String> fields, String template) {
		String res = template;
		for (Map.Entry<String, String> item : fields.entrySet()) {
			res = res.replace(item.getKey(), item.getValue());
		}
		return res;
	}

	/**
	 * Blanks a fixed list of tokens the map did not supply; any other $...$ token stays in the
	 * output.
	 */
	private String stripUnusedFields(String template) {
		String res = template;
		res = res.replace("$DespatchNumber$", "").
				replace("$LoadNumber$", "").
				replace("$DespatchingFactory$", "").
				replace("$Contact$", "").
				replace("$CallOffNumber$", "").
				replace("$OurReferenceNumber$", "").
				replace("$DeliveryCollected$", "").
				replace("$Hauiler$", "").
				replace("$VehicleRegistration$", "").
				replace("$DeliverTo$", "").
				replace("$DeliveryInstructions$", "").
				replace("$CustomerName$", "").
				replace("$PoNumber$", "").
				replace("$ProductInfo$", "").
				replace("$BarCode$", "").
				replace("$DeliveryDate$", "").
				replace("$DeliveryTime$", "").
				replace("$CustomerSignature$", "");
		return res;
	}

	/**
	 * labelTemplate is a file name under the root path. Returns 2 when it is blank or no label
	 * file was written, otherwise 0 once the intent is started. writeLabelFile reports its own
	 * errors.
	 */
	public int sendLabel(String labelTemplate, Map<String, String> fieldMap, int quantity, String address) {
		// A blank name is stored as an error in app state and traced before returning, and the
		// label file is left untouched.
		if (StringUtils.isEmpty(labelTemplate.trim())) {
			AppMain.controller.appState.setError(ErrorCode.PrintingError, "MobiPrintIssue: Zpl String is Empty or null");
			AppMain.controller.logger.trace(SessionTracer.TraceCategory.Operations, "MobiPrintIssue: Zpl String is Empty or null");
			return 2;
		}
		writeLabelFile(labelTemplate, fieldMap, quantity, address);

		// writeLabelFile deletes the old file first, so a file here was written by this call. An
		// aborted or failed write leaves no file.
		File file = new File(filePath);
		if (!file.exists()) {
			return 2;
		}
		// The authority must match the FileProvider declared for the app, otherwise getUriForFile
		// throws IllegalArgumentException.
		Uri uri = FileProvider.getUriForFile(context,
				"com.brinetia.mobileclient.fileprovider",
				file);

		Intent share = new Intent(Intent.ACTION_SEND);
		// Names the print app's send activity directly. If that app is missing, startActivity
		// throws ActivityNotFoundException to the caller.
		share.setClassName("com.mobiprintpro.retail.android", "com.mobiprintpro.retail.android.ActivitySend");
		share.putExtra(Intent.EXTRA_STREAM, uri);
		share.putExtra("fileUri", uri.toString());
		share.setType("application/octet-stream");
		share.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		context.startActivity(share);
		return 0;
	}

	/**
	 * Any address other than serverHost gets plain substitution and repetition. When buildLabel
	 * returns "", nothing is written and any earlier file is removed.
	 */
	public void writeLabelFile(String labelTemplate, Map<String, String> fieldMap, int quantity, String address) {
		// The template is read from the root path, while the output goes to the repository
		// directory set in filePath.
		String templatePath = FileStore.joinPath(FileStore.getRootPath(AppMain.controller), labelTemplate);
		File ff = new File(templatePath);
		BufferedReader inb = null;
		Writer output = null;

		try {
			// Deleting first means an early return or any failure below leaves no stale label for
			// sendLabel to find.
			new File(filePath).delete();
			inb = new BufferedReader(new FileReader(ff));
			content = "";
			String line = inb.readLine();

			while (line != null) {
				// Each line, the last included, ends with the platform separator, so the
				// template's own line endings are replaced.
				content = content + line + System.lineSeparator();
				line = inb.readLine();
			}
			String templateReplaced;
			File file;
			// An exact, case-sensitive match selects the per-product layout.
			if (!address.equals(serverHost)) {
				content = this.replaceFields(fieldMap, content);
				templateReplaced = this.repeat(content, quantity);
				file = new File(filePath);
				file.createNewFile();
				output = new FileWriter(file);
				output.write(templateReplaced);

			} else {
				// this host gets a label laid out product by product
				templateReplaced = this.buildLabel(content, fieldMap, quantity);
				if (StringUtils.isEmpty(templateReplaced)) {
					return;
				}
				file = new File(filePath);
				file.createNewFile();
				output = new FileWriter(file);
				output.write(templateReplaced);
			}

		} catch (Exception ex) {
			// Any failure, such as a missing template or a missing map entry, removes a partly
			// written file. The message is stored as an error, traced and passed to
			// showProgressBar.
			new File(filePath).delete();
			AppMain.controller.appState.setError(ErrorCode.PrintingError, ex.getMessage());
			AppMain.controller.logger.trace(SessionTracer.TraceCategory.Operations, ex.getMessage());
			ServiceRegistry.applicationLoader.showProgressBar(ex.getMessage());
		} finally {
			// The nested finally closes the reader even when closing the writer throws. It also
			// runs after the early return, with output still null. Close failures are reported but
			// not rethrown.
			try {
				try {
					if (output != null) {
						output.close();
					}
				} finally {
					if (inb != null) {
						inb.close();
					}
				}
			} catch (IOException e) {
				AppMain.controller.appState.setError(ErrorCode.PrintingError, "MobiPrint Read and Write File Error :" + e.getMessage());
				AppMain.controller.logger.trace(SessionTracer.TraceCategory.Operations, "MobiPrint Read and Write File Error :" + e.getMessage());
				ServiceRegistry.applicationLoader.showProgressBar(e.getMessage());
			}
		}
	}
}
