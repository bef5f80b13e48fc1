/*
 * Loads the cached Config.dat through AbstractFileCache, decrypts its lines with EncryptionHelper,
 * and splits each line into entries and fields. The first field of a line picks its use: DT sets
 * the cached data, MENU feeds ReportStyle, and any other line is read as SSD/SFD directory
 * settings for the session.
 */
package app.cache;

import app.core2.EncryptionHelper;
import app.license.RequestCode;

import session.ClientSession;

import util.StringUtils;

/**
 * Reads config lines into arrays of arrays: entries are delimited by 0x1D, fields by 0x1F (or ':').
 */
public class ConfigLoader extends AbstractFileCache {
    /**
     * Created only by resetState, and MENU lines load into it, so parsing relies on resetState
     * having run first.
     */
    private ReportStyle reportStyle;

    public ConfigLoader(ClientSession sessionIn) {
        super("Config.dat", RequestCode.GetConfigFileDateTime, false, RequestCode.GetConfigFile, false, sessionIn);
    }

    /**
     * Later entries with the same key overwrite earlier ones; entries with fewer than two fields
     * or a key other than SSD or SFD are skipped.
     */
    private void applySettingsPairs(String[][] settingsPairs, ClientSession host) {
        for(int i = 0; i < settingsPairs.length; ++i) {
            if(settingsPairs[i].length > 1) {
                if(settingsPairs[i][0] != null) {
                    if("SSD".equals(settingsPairs[i][0])) {
                        host.sharedSettingsDir = settingsPairs[i][1];
                    } else if("SFD".equals(settingsPairs[i][0])) {
                        host.sharedFileDir = settingsPairs[i][1];
                    }
                }
            }
        }
    }

    private void parseLines2(String[] lines) {
        for(int i = 0; i < lines.length; ++i) {
            String[][] objectLevel1 = new String[lines[i].split("\u001d").length][];
            for(int j = 0; j < objectLevel1.length; ++j) {
                objectLevel1[j] = lines[i].split("\u001d")[j].split("\u001f");
                // Example: "SSD:/a" has no 0x1F, so it stays one field and the ':' split gives
                // {"SSD", "/a"}; a value holding ':' is cut at that colon.
                if(objectLevel1[j].length == 1)
                    objectLevel1[j] = lines[i].split("\u001d")[j].split(":");
            }
            // Only the first field of the first entry decides the line type; a MENU line passes
            // all its entries to ReportStyle.
            if((objectLevel1.length > 0) && (objectLevel1[0].length > 0)) {
                if("DT".equals(objectLevel1[0][0])) {
                    if(objectLevel1[0].length > 1)
                        setData(objectLevel1[0][1]);
                } else if("MENU".equals(objectLevel1[0][0])) {
                    reportStyle.load(objectLevel1, getContext());
                } else {
                    applySettingsPairs(objectLevel1, getContext());
                }
            }
        }
    }

    @Override
    protected void resetState() {
        reportStyle = new ReportStyle();
    }

    @Override
    protected void parseLines(String[] lines) {
        String key = EncryptionHelper.buildStaticKey();
        String[] vals = new String[lines.length];
        for(int i = 0; i < lines.length; ++i)
            vals[i] = EncryptionHelper.decryptAes(lines[i], key);
        parseLines2(vals);
        // If the decrypted lines give no DT value, the raw lines are parsed again, so lines stored
        // without encryption are still read.
        if(StringUtils.isEmpty(getData()))
            parseLines2(lines);
    }

    public ReportStyle getMenuParser() { return reportStyle; }
}
