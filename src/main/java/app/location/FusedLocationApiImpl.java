/*
 * Empty implementation of p3.b_2 that declares no members of its own.
 */
package app.location;

public final class FusedLocationApiImpl implements p3.b_2
{
	
}
