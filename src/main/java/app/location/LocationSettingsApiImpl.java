/*
 * Empty implementation of p3.f_2 that declares no members of its own.
 */
package app.location;

public final class LocationSettingsApiImpl implements p3.f_2
{

}
