/*
 * Wraps one location string as the whole body of a LogLocationData request, closed by the 0x1E
 * record separator and sent without asking for an acknowledgement.
 */
package app.license;

public final class LocationMessage extends Message2 {

    public LocationMessage(CommService commService, String data) {
        super(RequestCode.LogLocationData, commService, false);
        locationData = data;
    }

    protected String buildBody() {
        StringBuffer buffer = new StringBuffer();

        try {
            buffer.append(locationData);
            buffer.append('\u001e');
            System.out.println("Prepared data  = " + buffer);
            return buffer.toString();
        } catch (Exception e) {
            return null;
        }
    }

    public String locationData;

}
