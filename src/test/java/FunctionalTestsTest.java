/*
 * Runs FunctionalTests.main with console input replaced by scripted answers and its output
 * captured, then checks the printed text for the key-naming check and for the validation of three
 * stored functions.
 */
import static org.junit.Assert.assertTrue;

import com.vmware.dbcc.StandIn;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * The second program, answered as a user answers its prompts.
 */
public class FunctionalTestsTest {

   @Test
   public void checksKeysAndValidatesEveryStoredFunction() throws Exception {
      InputStream in = System.in;
      PrintStream out = System.out;
      ByteArrayOutputStream printed = new ByteArrayOutputStream();
      try {
         // The first four answers match the type, host, port and user in StandIn.args; the last is
         // the password StandIn.password reads.
         System.setIn(new ByteArrayInputStream(
            ("postgresql\n127.0.0.1\n5432\nvc\n" + StandIn.password() + "\n").getBytes()));
         System.setOut(new PrintStream(printed, true));
         FunctionalTests.main(new String[0]);
      } finally {
         // Restored in finally, so later tests get the real console even if main throws.
         System.setIn(in);
         System.setOut(out);
      }
      String text = printed.toString();
      // The whole captured output is the failure message, so a failing test shows what was
      // printed.
      assertTrue(text, text.contains("Key Naming Constraint Checking done"));
      assertTrue(text, text.contains("Validating : vpx_event_count_since,'"));
      assertTrue(text, text.contains("Validating : vpx_host_id_by_name,'"));
      assertTrue(text, text.contains("Validating : vpx_vm_count_between,"));
   }
}
