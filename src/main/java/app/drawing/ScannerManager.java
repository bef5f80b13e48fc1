/*
 * Picks one barcode-scanner implementation for the device and forwards the BarcodeScanner calls to
 * it. detectScannerType checks in a fixed order: a Honeywell build with the reader class present,
 * then DataWedge, then ZXing, falling back to a NoScanner that ignores calls. The two-argument
 * constructor detects the type and creates the delegate; the no-argument one only detects it, so
 * the delegate stays null. The Honeywell reader is loaded by reflection and built with the current
 * activity.
 */
package app.drawing;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.widget.Toast;

import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.appmain.MCActivity;
import com.brinetia.mobileclient.screens.ClientAppScreenImpl;

import app.core2.FormObject;

import java.lang.reflect.Constructor;

import app.language.LanguageManager;

import util.ServiceRegistry;

public class ScannerManager implements BarcodeScanner
{


    enum ScannerType
    {
        HONEYWELL,
        DATAWEDGE,
        ZXING,
        SCANNER_NOT_AVAILABLE
    }

    /**
     * Delegate that every forwarding call uses; it is null after clear, after a failed Honeywell
     * creation, or when the no-argument constructor was used, and the forwarding methods then
     * throw NullPointerException.
     */
    BarcodeScanner scanner ;
    private BroadcastReceiver receiver=null;
    private ClientAppScreenImpl screen ;
    private ScannerType scannerType ;

    /**
     * The screen and receiver must be assigned before initScanner, because the DataWedge and ZXing
     * delegates are built from them.
     */
    public ScannerManager(ClientAppScreenImpl screen, BroadcastReceiver receiver) {
        this.screen = screen;
        scannerType = detectScannerType();
        this.receiver = receiver;
        initScanner();
    }

    public ScannerManager() {
        scannerType = detectScannerType();
    }


    /**
     * Loads the Honeywell reader class by name and calls its constructor that takes an MCActivity,
     * passing the current activity; any failure is logged at level 1 and null is returned.
     */
    private BarcodeScanner createHoneywellScanner()
    {
        BarcodeScanner scanner = null ;
        try {
            Class<?> honewellReader = Class.forName("main.honeywell.HoneywellBarcodeReader");
            Constructor ctor = honewellReader.getConstructor(MCActivity.class);
            scanner = (BarcodeScanner)ctor.newInstance(AppMain.currentActivity);
        } catch (Exception ex){
            ServiceRegistry.logger.logError(1, "Exception initializing Honeywell Scanner ", ex);
        }
       return scanner;
    }

    private void initScanner()
    {


        switch (scannerType)
        {
            case HONEYWELL:
                scanner = createHoneywellScanner();
                break;
            case DATAWEDGE:

                scanner = new DataWedgeScanner(screen, receiver);

                break;
            case ZXING:

                scanner = new FormObject(screen);

                break;
            case SCANNER_NOT_AVAILABLE:
                scanner = new NoScanner();

                break;
        }
    }

    /**
     * Sets the scannerType field as well as returning it; the first matching check wins.
     */
    private ScannerType detectScannerType()
    {
        if (ServiceRegistry.logger.isHoneywellBuild() && isHoneywellAvailable())
        {
            scannerType = ScannerType.HONEYWELL;
        }
        else if (ServiceRegistry.logger.isDataWedgeInstalled())
        {

            scannerType = ScannerType.DATAWEDGE;
        }
        else if (ServiceRegistry.logger.isZxingScannerInstalled())
        {

            scannerType = ScannerType.ZXING;
        }
        else
        {
            scannerType = ScannerType.SCANNER_NOT_AVAILABLE;
        }

        return scannerType;
    }

    /**
     * Only checks that the reader class can be loaded; a missing class is logged at level 3 and
     * gives false.
     */
    public static boolean isHoneywellAvailable()
    {

        boolean available = false;
        try
        {
            Class.forName("main.honeywell.HoneywellBarcodeReader");
            available = true;
        }
        catch (ClassNotFoundException e)
        {
            ServiceRegistry.logger.logError(3, "HoneywellBarcodeReader Not Available ", e);
            available = false;
        }

        return available;
    }

    @Override
    public void refresh()
    {
        // A Honeywell delegate is rebuilt rather than refreshed, which also restores it after
        // clear; other delegates are refreshed only when present.
        if(scannerType == ScannerType.HONEYWELL)
            scanner = createHoneywellScanner();
        else if(scanner != null)
            scanner.refresh();
    }

    @Override
    public void start()
    {
        scanner.start();
    }

    @Override
    public void stop()
    {

        scanner.stop();
    }

    @Override
    public void release()
    {
        scanner.release();
    }

    /**
     * Drops the delegate without releasing it; forwarding calls fail until a Honeywell refresh
     * recreates one.
     */
    @Override
    public void clear()
    {
        scanner = null;
    }

    @Override
    public void resume()
    {
        scanner.resume();
    }

    @Override
    public String readBarcode(Intent intent)
    {
        return scanner.readBarcode(intent);

    }

    @Override
    public void setEnabled(boolean enabled) {
        scanner.setEnabled(enabled);
    }

    /**
     * Fallback used when no scanner is detected: every call does nothing, and readBarcode returns
     * null.
     */
    private class NoScanner implements BarcodeScanner
    {

        public void refresh()
        {
        }

        public void start()
        {
        }

        public void stop()
        {
        }

        /**
         * Shows a short localized toast on the screen, the only visible sign that no scanner is
         * installed.
         */
        public void release()
        {

            Toast.makeText(screen, LanguageManager.getMainString("ZXingNotInstall"), Toast.LENGTH_SHORT).show();
        }

        public void clear()
        {
        }

        public void resume()
        {
        }

        public String readBarcode(Intent intent)
        {
            return null ;
        }

        @Override
        public void setEnabled(boolean enabled) {

        }

    }
}
