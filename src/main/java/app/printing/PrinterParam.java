/*
 * Lists printer settings with the short codes used in the settings string. toString returns the
 * code, and fromCode maps a code back to its constant.
 */
package app.printing;

import java.security.InvalidParameterException;

public enum PrinterParam {
    ImagePath("ip"),
    HorizontalDotWidth("dw"),
    PrinterLanguage("pl");

    private final String code;
    PrinterParam(String code){
        this.code = code;
    }

    /**
     * Only 'dw' and 'pl' are recognised. Every other code throws InvalidParameterException.
     */
    public static PrinterParam fromCode(String code){
        if ("dw".equals(code)) {
            return HorizontalDotWidth;
        }
        if (!"pl".equals(code)) {
            throw new InvalidParameterException("Invalid printer parameter " + code);
        }
        return PrinterLanguage;
    }

    @Override
    public String toString(){
        return code;
    }
}
