/*
 * Finds paired Bluetooth imaging devices, lets the user pick one, and prints Zebra labels.
 * getBondedPrinters collects the candidates, and showPrinterChooser hands the picked device's
 * address to a thread waiting on a SynchronousQueue. printLabel opens a PrinterConnection to a
 * given address, uploads any images referenced in the data map through sendImages, then fills and
 * prints the label template. Every step is logged through logOperation.
 */
package app.printing;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;

import com.brinetia.mobileclient.appmain.AppMain;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.device.ZebraIllegalArgumentException;
import com.zebra.sdk.graphics.ZebraImageFactory;
import com.zebra.sdk.graphics.ZebraImageI;
import com.zebra.sdk.printer.PrinterLanguage;
import com.zebra.sdk.printer.ZebraPrinterLanguageUnknownException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.SynchronousQueue;

import app.language.LanguageManager;
import util.IntBox;
import util.ServiceRegistry;
import util.StringUtils;

import app.cache.SessionTracer;

public class BluetoothPrinterHelper {

    /**
     * Returns only bonded devices whose major class is IMAGING, in the order the adapter's set
     * yields them. If none match, the result is an empty vector.
     */
    @SuppressLint("MissingPermission")
    public static Vector<BluetoothDevice> getBondedPrinters() {

        Vector<BluetoothDevice> foundDevices = new Vector<BluetoothDevice>();

        BluetoothAdapter myBluetooth = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> deviceList = myBluetooth.getBondedDevices();

        if (deviceList.size() > 0) {
            for (BluetoothDevice d : deviceList) {
                BluetoothClass deviceClass = d.getBluetoothClass();

                if (deviceClass.getMajorDeviceClass() == BluetoothClass.Device.Major.IMAGING) {
                    foundDevices.add(d);
                }
            }
        }

        return foundDevices;
    }

    @SuppressLint("MissingPermission")
    private static CharSequence[] getDeviceNames(Vector<BluetoothDevice> devices) {

        // Names line up with devices index for index, so the dialog's "which" index maps straight
        // back to a device.
        CharSequence[] names = new CharSequence[devices.size()];

        for (int i = 0; i < devices.size(); i++) {
            names[i] = devices.elementAt(i).getName();
        }

        return names;

    }


    /**
     * Each message goes to both the session tracer and the registry logger.
     */
    private static void logOperation(String operation) {
        AppMain.controller.logger.trace(SessionTracer.TraceCategory.Operations, operation);
        ServiceRegistry.logger.logError(0x02, operation, null);

    }

    /**
     * The address is taken from printerSerialNumber. labelSize is an out-parameter that receives
     * the character length of the filled template. It is left untouched when no template path is
     * given.
     */
    public static void printLabel(Map<String, String> data, String baseDirectory, String labelTemplatePath, String printerSerialNumber, int labelsCount, IntBox labelSize) throws ConnectionException, ZebraIllegalArgumentException, ZebraPrinterLanguageUnknownException, IOException {

        PrinterConnection pcon = new PrinterConnection();
        pcon.useAddress(printerSerialNumber);
        List<String> imagePrintingValues = TemplateUtils.getImageValues(data);
        // The printer is initialised only when at least one image value exists. A template-only
        // print skips straight to printLabel.
        if (imagePrintingValues.size() > 0) {
            pcon.initPrinter();
            logOperation("Sending images to Printer ");
            sendImages(pcon, imagePrintingValues, baseDirectory);
        }

        if (!StringUtils.isEmpty(labelTemplatePath)) {
            String label = TemplateUtils.loadTemplate(labelTemplatePath, data);
            labelSize.count = label.length();
            pcon.printLabel(label, labelsCount);
        }

    }


    /**
     * Each image value is parsed into a PrinterConfig. The file path is resolved against the base
     * directory. A missing file stops the whole loop with FileNotFoundException, so images already
     * stored stay on the printer.
     */
    private static void sendImages(PrinterConnection conn, List<String> printingImageValues, String baseDiretory) throws ConnectionException, ZebraIllegalArgumentException, ZebraPrinterLanguageUnknownException, IOException {
        for (String d : printingImageValues) {
            PrinterConfig cfg = new PrinterConfig(d);
            String imagePath = (String) cfg.getParam(PrinterParam.ImagePath);
            Integer horizontalDotWidth = (Integer) cfg.getParam(PrinterParam.HorizontalDotWidth);

            PrinterLanguage imageFileLanguage = (PrinterLanguage) cfg.getParam(PrinterParam.PrinterLanguage);
            if (imageFileLanguage == null)
                imageFileLanguage = PrinterLanguage.CPCL; //Default Language  for sending images is of CPCL ie., CPCL , ZPL or Line_Print
            File imageFile = new File(StringUtils.joinPaths(baseDiretory, imagePath));

            if (!imageFile.exists()) {

                logOperation(String.format("Image file %s for printing  not found ", imageFile.getAbsolutePath()));
                throw new FileNotFoundException("Image file not found " + imageFile.getName());
            }

            ZebraImageI zimage;
            try {
                logOperation("Decoding Image File " + imageFile.getAbsolutePath());
                zimage = ZebraImageFactory.getImage(BitmapFactory.decodeFile(imageFile.getAbsolutePath()));
            } catch (Exception e) {
                logOperation("Error decoding image file" + imageFile.getAbsolutePath());
                throw new IOException(String.format("Image format %s cannot be decoded ", imageFile.getAbsolutePath()));
            }

            // The image is scaled so its width matches horizontalDotWidth, and the height keeps
            // the same ratio. For example, 400 dots on a 200-pixel-wide image gives a zoom of 2.0,
            // so a 200x100 image is stored at 400x200. Casting to int truncates fractional dots.
            // With no width given, the original size is kept.
            double zoomFactor = 1.0;
            if (horizontalDotWidth != null)
                zoomFactor = ((double) horizontalDotWidth / (double) zimage.getWidth());
            // The printer-side name is the file name up to its first dot, so "logo.small.png" is
            // stored as "logo". A name without a dot is used whole.
            String imageStoreLocaton = imageFile.getName().split("\\.")[0];

            logOperation("Sending  Image File to Printer" + imageFile.getAbsolutePath());
            conn.storeImage(imageStoreLocaton, zimage, (int) (zimage.getWidth() * zoomFactor), (int) (zimage.getHeight() * zoomFactor), imageFileLanguage);

        }

    }


    public static void showPrinterChooser(Context context, final Vector<BluetoothDevice> devices, final SynchronousQueue<String> queue) {
        CharSequence[] deviceNames = getDeviceNames(devices);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The dialog cannot be dismissed without a choice, because a picked item is its only exit.
        builder.setCancelable(false).setTitle(LanguageManager.getMainString("ChoosePrinterDailog"));
        // -1 starts the list with nothing selected.
        builder.setSingleChoiceItems(deviceNames, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // SynchronousQueue.offer succeeds only if another thread is already blocked
                // receiving. That thread must be waiting before the user taps, or the address is
                // not delivered.
                queue.offer(devices.get(which).getAddress());
                dialog.cancel();
            }
        });
        builder.create().show();
    }

}
