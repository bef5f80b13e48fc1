/*
 * Drives a Zebra printer over Bluetooth at an address that must be set through setAddress or
 * useAddress before any other call. openConnection opens a connection and creates a printer
 * handle, and these are reused while the connection stays open. initPrinter switches the device to
 * ZPL and deletes stored PCX images and formats. storeImage uploads an image through the printer
 * handle, and printLabel writes the label repeatedly and closes the connection, so the next call
 * opens a new one. Failures are logged and rethrown.
 */
package app.printing;

import com.brinetia.mobileclient.appmain.AppMain;
import com.zebra.sdk.comm.BluetoothConnection;
import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.device.ZebraIllegalArgumentException;
import com.zebra.sdk.graphics.ZebraImageI;
import com.zebra.sdk.printer.PrinterLanguage;
import com.zebra.sdk.printer.ZebraPrinter;
import com.zebra.sdk.printer.ZebraPrinterFactory;

import java.nio.charset.Charset;

import app.cache.SessionTracer;
import util.ServiceRegistry;

public class PrinterConnection {
    private Connection connection;
    private ZebraPrinter printer;
    private String address;

    /**
     * Sends each message both to the session trace and to the service logger at level 2.
     */
    private void logMessage(String message){
        AppMain.controller.logger.trace(SessionTracer.TraceCategory.Operations, message);
        ServiceRegistry.logger.logError(2, message, null);
    }

    /**
     * A new connection and printer handle are made only when none exists or the old one is closed.
     * The handle is created for CPCL whatever language initPrinter later sets.
     */
    private void openConnection() throws ConnectionException {
        try {
            if (connection == null || !connection.isConnected()) {
                connection = new BluetoothConnection(address);
                connection.open();
                printer = ZebraPrinterFactory.getInstance(PrinterLanguage.CPCL, connection);
            }
        } catch (Exception e) {
            logMessage("Error in opening Connection to Printer "+e.getMessage());
            throw e;
        }
    }

    /**
     * The first write is a '! U1 setvar' command that switches the device language to ZPL. The
     * second sends ZPL ^ID formats that delete *.PCX and *.FMT objects on drive E:. On failure the
     * connection is closed but stays assigned, so the next openConnection opens a new one.
     */
    public void initPrinter() throws ConnectionException {
        try {
            openConnection();
            String printMode = "! U1 setvar \"device.languages\" \"zpl\" \r\n\r\n";
            logMessage("DevicePrinter: Setting Language to ZPL");
            connection.write(printMode.getBytes(Charset.forName("ASCII")));
            printMode = "^XA^IDE:*.PCX^XZ \r\n\r\n ^XA^IDE:*.FMT^XZ \r\n\r\n";
            logMessage("DevicePrinter: Clearing Images and Formats from E: ");
            connection.write(printMode.getBytes(Charset.forName("ASCII")));
        } catch (Exception e) {
            logMessage("Error in clearOldImages "+e.getMessage());
            connection.close();
            throw e;
        }
    }

    /**
     * Writes quantity copies over one connection; 0 or less writes nothing but still opens and
     * closes. Any failure is rethrown as a ConnectionException that carries only the message, and
     * the finally block closes the connection again.
     */
    public void printLabel(String label, int quantity) throws ConnectionException {
        logMessage("Printing Label " +label);
        try {
            openConnection();
            for (int count = 0; count < quantity; count++) {
                connection.write(label.getBytes(Charset.forName("ASCII")));
            }
            connection.close();
        } catch (Exception e) {
            throw new ConnectionException(e.getMessage());
        }finally {
            if(connection!=null){
                connection.close();
            }
        }
    }

    /**
     * Only delegates to setAddress.
     */
    public void useAddress(String address) {
        setAddress(address);
    }

    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * Opens first because the printer handle comes from openConnection. The connection stays open
     * afterwards for later calls. On failure it is closed and the exception rethrown.
     */
    public void storeImage(String imageFileName, ZebraImageI printimage, int horizontalDots, int verticalDots, PrinterLanguage printerLanguage) throws ConnectionException, ZebraIllegalArgumentException {
        try {
            openConnection();
            logMessage(String.format("Storing Image %s with width :%d and Height :%d",imageFileName,horizontalDots,verticalDots));
            printer.storeImage(imageFileName, printimage, horizontalDots, verticalDots);

        } catch (Exception ex) {
            AppMain.controller.logger.traceFormatted(SessionTracer.TraceCategory.Operations, "Exception %s in storing Image file :%s on printer ",ex.toString(),imageFileName);
            ServiceRegistry.logger.logError(1,"Exception in Storing Image File on Printer "+imageFileName,ex);
            connection.close();
            throw ex;
        }
    }

}
