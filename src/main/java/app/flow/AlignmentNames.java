/*
 * Holds the three alignment names left, right and center in one shared static array.
 */
package app.flow;

public class AlignmentNames
{
    public static String[]alignments={"left","right","center"};

}
