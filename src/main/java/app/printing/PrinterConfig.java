/*
 * Parses a settings string of '|'-separated parts. The first part is taken as the image path, and
 * each later part is a 'code^value' pair. getParam converts the stored text to a typed value when
 * asked.
 */
package app.printing;

import com.zebra.sdk.printer.PrinterLanguage;
import com.zebra.sdk.printer.ZebraPrinterLanguageUnknownException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import util.StringUtils;

public class PrinterConfig {

    private Map<PrinterParam, String> params = new HashMap<>();

    public PrinterConfig(String params) {
        parseParams(params);
    }

    /**
     * For example, 'img.pcx|dw^576|pl^zpl' stores ImagePath, HorizontalDotWidth and
     * PrinterLanguage. An option with no '^' throws ArrayIndexOutOfBoundsException, an unknown
     * code throws from fromCode, and an empty string stores nothing.
     */
    private void parseParams(String params){
        if(StringUtils.isEmpty(params)) return;
        String[] spList = params.split("\\|");
        this.params.put(PrinterParam.ImagePath, spList[0]);
        if(spList.length < 2) return;
        String[] opt = Arrays.copyOfRange(spList, 1, spList.length);
        for(String option : opt ){
            String[] kValue = option.split("\\^");
            PrinterParam ps = PrinterParam.fromCode(kValue[0]);
            this.params.put(ps, kValue[1]);
        }
    }

    /**
     * The caller's T must suit the key: String, Integer or PrinterLanguage. A mismatch surfaces as
     * ClassCastException where the result is used. Absent keys give null, and a width that is not
     * numeric throws NumberFormatException.
     */
    public <T> T getParam(PrinterParam key) throws ZebraPrinterLanguageUnknownException {
        if(!params.containsKey(key)) return null;
        switch (key){
            case ImagePath:
                return (T) params.get(PrinterParam.ImagePath);
            case HorizontalDotWidth:
                return (T) Integer.valueOf(params.get(PrinterParam.HorizontalDotWidth));
            case PrinterLanguage:
                return (T) PrinterLanguage.getLanguage(params.get(PrinterParam.PrinterLanguage).toUpperCase());
            default:return null;
        }
    }

}
