// Stand-in for the BuildConfig that Gradle generates for capacitor-branch-deep-links.
package co.boundstate.capacitorbranchdeeplinks;

public final class BuildConfig {
    public static final String CAPACITOR_BRANCH_VERSION = "4.1.1";
}
