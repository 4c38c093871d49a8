/*
 * Checks the BuildConfig class: its fixed build facts, how its constructor routes through an
 * installed $change patch, and how access$super maps method signature strings onto Object's own
 * methods. patch() installs a recording patch. It logs every dispatched method name in calls and
 * every init$body instance in bodies, and it answers init$args from a queue of constructor names.
 * unpatch() runs after each test to clear the static $change so no patch leaks into the next test.
 */
package cu.edu.uo.cees.eveacees;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.android.tools.fd.runtime.InstantReloadException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Test;

public class BuildConfigTest {
  /**
   * These are the exact dispatch names the tests expect for the constructor's two phases.
   */
  private static final String ARGS = "init$args.([Ljava/lang/Object;)Ljava/lang/Object;";
  private static final String BODY = "init$body.(Lcu/edu/uo/cees/eveacees/BuildConfig;)V";

  private final List<String> calls = new ArrayList<>();
  private final List<Object> bodies = new ArrayList<>();

  // Installs a patch that answers each init$args with the next of these constructor names.
  private void patch(String... constructorNames) {
    // Copied because Arrays.asList is fixed-size, and remove(0) on it would throw
    // UnsupportedOperationException.
    List<String> names = new ArrayList<>(Arrays.asList(constructorNames));
    BuildConfig.$change = (method, args) -> {
      calls.add(method);
      if (method.equals(BODY)) {
        // Records the instance under construction so tests can compare it with the object that new
        // returned.
        bodies.add(args[0]);
        return null;
      }
      // Each init$args call takes one queued name. One call more than the names given throws
      // IndexOutOfBoundsException.
      return new Object[] {names.remove(0)};
    };
  }

  @After
  public void unpatch() {
    BuildConfig.$change = null;
  }

  @Test
  public void buildFacts() {
    assertEquals(Arrays.asList("cu.edu.uo.cees.eveacees", "debug", "", 1, "1.0", true),
        Arrays.asList(BuildConfig.APPLICATION_ID, BuildConfig.BUILD_TYPE, BuildConfig.FLAVOR,
            BuildConfig.VERSION_CODE, BuildConfig.VERSION_NAME, BuildConfig.DEBUG));
  }

  @Test
  public void constructionGoesThroughThePatch() {
    // With $change null, construction makes no dispatch calls at all.
    new BuildConfig();
    assertEquals(0, calls.size());

    patch("java/lang/Object.()V");
    BuildConfig config = new BuildConfig();
    assertEquals(Arrays.asList(ARGS, BODY), calls);
    assertEquals(Arrays.asList(config), bodies);
  }

  @Test
  public void ownConstructorNameRunsInitAgain() {
    // The first answer names BuildConfig's own constructor, so init$args is asked again. The
    // second names Object's and ends the chain. The body then runs once per step, giving ARGS,
    // ARGS, BODY, BODY.
    patch("cu/edu/uo/cees/eveacees/BuildConfig.()V", "java/lang/Object.()V");
    BuildConfig config = new BuildConfig();
    assertEquals(Arrays.asList(ARGS, ARGS, BODY, BODY), calls);
    assertEquals(Arrays.asList(config, config), bodies);
  }

  @Test
  public void superCallsRunObjectsMethodsOnTheInstance() throws Exception {
    BuildConfig config = new BuildConfig();
    // This is Object.toString's format, the class name, "@", then the hex identity hash.
    assertEquals(BuildConfig.class.getName() + "@" + Integer.toHexString(System.identityHashCode(config)),
        BuildConfig.access$super(config, "toString.()Ljava/lang/String;"));
    assertEquals(System.identityHashCode(config), BuildConfig.access$super(config, "hashCode.()I"));
    assertEquals(BuildConfig.class, BuildConfig.access$super(config, "getClass.()Ljava/lang/Class;"));
    assertEquals(true, BuildConfig.access$super(config, "equals.(Ljava/lang/Object;)Z", config));
    assertEquals(false, BuildConfig.access$super(config, "equals.(Ljava/lang/Object;)Z", new BuildConfig()));
    // notify and wait require holding config's monitor, otherwise IllegalMonitorStateException.
    // wait(1L) returns after its one-millisecond timeout.
    synchronized (config) {
      assertNull(BuildConfig.access$super(config, "notify.()V"));
      assertNull(BuildConfig.access$super(config, "notifyAll.()V"));
      assertNull(BuildConfig.access$super(config, "wait.(J)V", 1L));
      assertNull(BuildConfig.access$super(config, "wait.(JI)V", 1L, 1));
    }
    assertNull(BuildConfig.access$super(config, "finalize.()V"));
    // Object.clone throws this because BuildConfig does not implement Cloneable.
    assertThrows(CloneNotSupportedException.class,
        () -> BuildConfig.access$super(config, "clone.()Ljava/lang/Object;"));
  }

  @Test
  public void unknownNamesThrowInstantReloadException() {
    String signature = "size.()I";
    InstantReloadException e = assertThrows(InstantReloadException.class,
        () -> BuildConfig.access$super(new BuildConfig(), signature));
    // The message quotes the unknown signature together with its String.hashCode.
    assertTrue(e.getMessage().contains("'" + signature + "' with hashcode " + signature.hashCode()));

    // A constructor name belonging to neither BuildConfig nor Object fails during construction
    // itself.
    patch("java/lang/String.()V");
    e = assertThrows(InstantReloadException.class, BuildConfig::new);
    assertTrue(e.getMessage().contains("'java/lang/String.()V' with hashcode " + "java/lang/String.()V".hashCode()));
  }
}
