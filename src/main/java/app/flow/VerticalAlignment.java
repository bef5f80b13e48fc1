package app.flow;

/**
 * The VerticalAlignment class defines possible values for the vertical alignment code.
 */
public class VerticalAlignment {

    /**
     * Valid values for vertical alignment.
     */
    public static String[] positions = {"top", "bottom", "middle"};

    /**
     * Retrieves the index of the specified vertical alignment.
     *
     * @param vposValue The value of the vertical alignment code.
     * @param ignoreCase True if case is ignored; otherwise false.
     * @return The index of the specified vertical alignment, or 0 if not found.
     */
    public static int findIndex(String vposValue, boolean ignoreCase) {
        // defaults to the first alignment when not found
        int result = 0;

        // loop through the valid field values
        for (int i = 0; i < positions.length; i++) {
            // if a match found based on case rules
            if (ignoreCase ? vposValue.equalsIgnoreCase(positions[i]) : vposValue.equals(positions[i])) {
                // set the result and break out of loop
                result = i;
                // Stops at the first match. An unknown value returns 0, the same as "top", so a
                // miss cannot be told apart from a match. A null value throws
                // NullPointerException. Reordering positions changes the returned indices.
                break;
            }
        }

        // return the result
        return result;
    }
}
