// Stands in for the Instant Run host (the IDE pushing a patch to the app's on-device server, which sets
// BuildConfig.$change): installs a patch of its own, then makes superclass calls as a patched method would.
import com.android.tools.fd.runtime.IncrementalChange;
import cu.edu.uo.cees.eveacees.BuildConfig;

public class InstantRunExample {
  public static void main(String[] signatures) {
    // Prints the build facts before any patch is installed.
    System.out.println(BuildConfig.APPLICATION_ID + " " + BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE
        + "), build type " + BuildConfig.BUILD_TYPE + ", flavor '" + BuildConfig.FLAVOR + "', debug " + BuildConfig.DEBUG);
    // The patch prints every dispatched name. It answers init$args with Object's no-argument
    // constructor, so the construction below completes, and it returns null for everything else.
    BuildConfig.$change = new IncrementalChange() {
      public Object access$dispatch(String method, Object... args) {
        System.out.println("patch got " + method);
        return method.startsWith("init$args.") ? new Object[] {"java/lang/Object.()V"} : null;
      }
    };
    BuildConfig config = new BuildConfig();
    // Each argument is a method signature such as "hashCode.()I". A failing one, for example an
    // unknown name, is printed and the loop goes on.
    for (String signature : signatures) {
      try {
        // Runs Object's own implementation on config, as a patched method's super call would.
        System.out.println(signature + " -> " + BuildConfig.access$super(config, signature));
      } catch (Exception e) {
        System.out.println(signature + " -> " + e);
      }
    }
  }
}
