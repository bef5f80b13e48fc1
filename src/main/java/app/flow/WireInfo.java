/*
 * Holds a wire's prefix, timeout index and target, and builds its name from the prefix and the
 * controller's device name. For example, prefix "P" and device name "abc.device" give
 * "P+abc.wire".
 */
package app.flow;

import com.brinetia.mobileclient.appmain.AppMain;

public class WireInfo {
    private final String prefix;
    private int timeout = 4;
    private String target;
    
    public WireInfo(String wprefix, String wtimeout, String wtarget) {
        prefix = wprefix;
        // The default of 4 is always replaced here by the index Wire.mapCodeToIndex gives for the
        // timeout code.
        timeout = Wire.mapCodeToIndex(wtimeout);
        target = wtarget;
    }
    
    public String getPrefix() {
        return prefix;
    }
    
    public String getTarget() {
        return target;
    }
    
    public int getTimeout() {
        return timeout;
    }
    
    public String wireName() {
        StringBuilder name = new StringBuilder(prefix);
        String codename = AppMain.controller.deviceName;
        // The device name must contain ".device"; otherwise indexOf returns -1 and substring
        // throws StringIndexOutOfBoundsException.
        int i = codename.indexOf(".device");
        name.append('+')
            .append(codename.substring(0, i))
            .append(".wire");
        return name.toString();
    }
}
