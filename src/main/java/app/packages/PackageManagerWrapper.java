package app.packages;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;

import platform.VersionChecks;

/**
 * Thin wrapper over the Context's PackageManager and permission checks.
 */
public class PackageManagerWrapper {

    private final Context context;

    public PackageManagerWrapper(Context context) {
        this.context = context;
    }

    /**
     * Use this method to determine if the calling process has been granted a permission.
     */
    public int checkPermission(String permission) {
        // Returns PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED.
        return context.checkCallingOrSelfPermission(permission);
    }

    /**
     * Return full info about a package.
     */
    public ApplicationInfo getAppInfo(String packageName, int flags) throws PackageManager.NameNotFoundException {
        PackageManager mgr = context.getPackageManager();

        return mgr.getApplicationInfo(packageName, flags);
    }

    /**
     * Return a package's application label.
     */
    public CharSequence getAppLabel(String packageName) throws PackageManager.NameNotFoundException {
        ApplicationInfo info;
        PackageManager mgr = context.getPackageManager();
        info = mgr.getApplicationInfo(packageName, 0);

        return mgr.getApplicationLabel(info);
    }

    /**
     * Return info about an installed package.
     */
    public PackageInfo getPackageInfo(String packageName, int flags) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(packageName, flags);
    }

    /**
     * Return the names of packages for the specified user id.
     */
    final public String[] getPackagesForUid(int uid) {
        return context.getPackageManager().getPackagesForUid(uid);
    }

    /**
     * Check if the incoming request is coming from an Instant mode app.
     *
     * @return true if the incoming request is from an Instant mode app. False otherwise or there is no trusted
     * calling package.
     */
    public boolean isCallerInstantApp() {
        int callerUid = Binder.getCallingUid();
        // A caller with our own uid is this app itself, so the local cached check applies.
        if (callerUid == android.os.Process.myUid()) {
            return InstantAppCheck.isInstantApp(context);
        } else {
            // Before Oreo, callers from other uids always yield false.
            if (VersionChecks.isAtLeastOreo()) {
                String instantAppPackageName = context.getPackageManager().getNameForUid(callerUid);
                if (instantAppPackageName != null) {
                    return context.getPackageManager().isInstantApp(instantAppPackageName);
                }
            }
        }
        return false;
    }

    /**
     * Return the package info including signatures; the flag arguments are ignored.
     */
    final public PackageInfo getSignedPackageInfo(String ownPackage, int getSigs, int filterSigs) throws PackageManager.NameNotFoundException {
        // Both int arguments are ignored; GET_SIGNATURES is always requested.
        return context.getPackageManager().getPackageInfo(ownPackage, PackageManager.GET_SIGNATURES);
    }

    /**
     * Determine whether the package belongs to the given user id.
     */
    @TargetApi(19)
    final public boolean isPackageOfUid(int uid, String packageName) {

        // On KitKat and later, ownership is confirmed when checkPackage does not throw. Older
        // versions search the uid's package list, and a null name or list gives false.
        if (VersionChecks.isAtLeastKitKat()) {
            try {
                // Will throw SecurityException if the package does not
                // belong to the given uid.
                ((AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE))
                        .checkPackage(uid, packageName);
            } catch (SecurityException ex) {
                return false;
            }
        } else {
            String[] packages = context.getPackageManager().getPackagesForUid(uid);

            if ((packageName != null) && (packages != null)) {
                for (int i = 0; i < packages.length; i++) {
                    if (packageName.equals(packages[i])) {
                        return true;
                    }
                }
            }

            return false;
        }

        return true;
    }

}
