/*
 * Looks up an alignment name in a fixed list of six names and returns its position, with 0 for no
 * match.
 */
package app.flow;

public class Alignment
{
	public static String[] alignments =
	{
	        "center", "fill", "topleft", "topright", "bottomleft", "bottomright"
	};

	public static int indexOfAlignment(String alignment, boolean caseInsensitive)
	{
		int k = 0;
		for (; k < alignments.length; k++)
		{
			if (caseInsensitive)
			{
				if (alignment.equalsIgnoreCase(alignments[k]))
				{
					break;
				}
			}
			else
			{
				if (alignment.equals(alignments[k]))
				{
					break;
				}
			}
		}
		// No match falls back to 0, the index of "center".
		if (k == alignments.length)
		{
			return 0;
		}
		return k;
	}

}
