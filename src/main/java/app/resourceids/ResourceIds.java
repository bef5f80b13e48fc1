/*
 * Holds three consecutive integer constants, exposed as static final fields.
 */
package app.resourceids;

public final class ResourceIds {
	
	public static final int firstId= 2131165336;
	public static final int secondId= 2131165337;
	public static final int thirdId= 2131165338;

}
