/*
 * Mutable height and width pair; the constructor takes height first.
 */
package app.core2;

class Size 
{
	public int height;
	public int width;
	public Size(int h, int w)
	{
		height = h;
		width = w;	
	}
}
