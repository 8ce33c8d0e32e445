/*
 * Runs the JScan command line end to end. Each test writes its input and pattern files into the
 * temporary folder, calls run with the arguments a user would type, then checks the exit code, the
 * captured stdout and stderr, and which files exist afterwards. run stores its results in the
 * exit, out and err fields, so a test that calls run several times checks each result before the
 * next call overwrites it. Quoted arguments carry literal double quotes, since no shell strips
 * them on the way to JScan.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs JScan as a user does: a separate java process on the compiled classes, in a temporary
 * folder, since main ends with System.exit.
 */
public class JScanTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder ();

  private int    exit;
  private String out;
  private String err;

  /**
   * Builds the command java -cp <location> JScan followed by the arguments, so the four fixed
   * slots come first and the user arguments are copied in from index 4.
   */
  private void run (String... args) throws Exception {
    String[] cmd = new String[args.length + 4];
    cmd[0] = System.getProperty ("java.home") + File.separator + "bin" + File.separator + "java";
    cmd[1] = "-cp";
    // Converting the code source URL through its URI turns escapes such as %20 back into the path
    // characters they stand for.
    cmd[2] = new File (JScan.class.getProtectionDomain ().getCodeSource ().getLocation ().toURI ()).getPath ();
    cmd[3] = "JScan";
    System.arraycopy (args, 0, cmd, 4, args.length);
    Path o = tmp.newFile ().toPath ();
    Path e = tmp.newFile ().toPath ();
    // Output goes to files rather than pipes, so waitFor cannot block on a full pipe buffer. The
    // working directory is the temporary root, so relative names like in.txt resolve to files made
    // by write.
    Process p = new ProcessBuilder (cmd).directory (tmp.getRoot ())
        .redirectOutput (o.toFile ()).redirectError (e.toFile ()).start ();
    exit = p.waitFor ();
    out = Files.readString (o);
    err = Files.readString (e);
  }

  private void write (String name, String text) throws Exception {
    Files.write (tmp.getRoot ().toPath ().resolve (name), text.getBytes (StandardCharsets.UTF_8));
  }

  private String read (String name) throws Exception {
    return Files.readString (tmp.getRoot ().toPath ().resolve (name));
  }

  private boolean exists (String name) {
    return new File (tmp.getRoot (), name).exists ();
  }

  @Test
  public void helpAndTooFewArguments () throws Exception {
    run ("help");
    assertEquals (0, exit);
    assertTrue (out.contains ("JScan - a Scan/Replace tool."));
    assertTrue (out.contains ("If <o> is omitted, output is to stdout."));
    assertTrue (out.contains ("Copyright Northwind Corporation 2007."));
    run ("in.txt");
    assertEquals (1, exit);
    assertTrue (err.contains ("the minimum parms: ipfile and 1 regex string."));
  }

  @Test
  public void commandLinePatternsReplaceIntoOutputFile () throws Exception {
    write ("in.txt", "abcXYZdef");
    write ("out.txt", "old content that is overwritten");
    // "c.*e" selects the span cXYZde, and inside it Y becomes QQ, which gives abcXQQZdef. The
    // existing out.txt is replaced entirely.
    run ("in.txt", "\"c.*e\"", "\"Y\"", "\"QQ\"", "out.txt");
    assertEquals (err, 0, exit);
    assertEquals ("abcXQQZdef", read ("out.txt"));
  }

  @Test
  public void commandLineErrorPaths () throws Exception {
    write ("in.txt", "abcXYZdef");
    write ("empty.txt", "");
    run ("\"in.txt\"", "\"c\"", "\"rep\"");
    assertEquals (1, exit);
    assertTrue (err.contains ("The ARG[0] parameter should not be quoted!!"));
    run ("empty.txt", "\"c\"", "\"rep\"", "out.txt");
    assertEquals (1, exit);
    assertTrue (err.contains ("Empty Input File!!"));
    run ("in.txt", "\"c\"", "Y", "\"rep\"", "out.txt");
    assertEquals (1, exit);
    assertTrue (err.contains ("(Parm 2)"));
    run ("in.txt", "\"c\"", "\"[bad\"", "\"rep\"", "out.txt");
    assertEquals (1, exit);
    assertTrue (err.contains ("(Parm 2)"));
    // Q never occurs in the span cXYZde, so nothing is replaced, JScan exits with 1, and no output
    // file is created.
    run ("in.txt", "\"c.*e\"", "\"Q\"", "\"rep\"", "out.txt");
    assertEquals (1, exit);
    assertTrue (err.contains ("No Updates occurred."));
    assertFalse (exists ("out.txt"));
  }

  @Test
  public void regexFileWithComments () throws Exception {
    write ("input.txt", "name = old value;");
    // Lines starting with # are skipped. The rest are read in order as the span regex, the inner
    // regex and the quoted replacement.
    write ("pats.txt", "# find the assignment, then the value\n= .*;\nold\n\"new\"\n# end\n");
    run ("input.txt", "(pats.txt)", "out.txt");
    assertEquals (err, 0, exit);
    assertEquals ("name = new value;", read ("out.txt"));
    write ("pats.txt", "# c1\n= .*;\nold\n# end\n");
    // With only two patterns in the file, the replacement comes from the command line.
    run ("input.txt", "(pats.txt)", "\"NEW\"", "out.txt");
    assertEquals (err, 0, exit);
    assertEquals ("name = NEW value;", read ("out.txt"));
    write ("bad.txt", "# c1\n# c2\n[bad\n");
    run ("input.txt", "(bad.txt)", "\"NEW\"", "out2.txt");
    assertEquals (1, exit);
    assertTrue (err, err.contains ("(in line 3 of \"bad.txt\")"));
    assertFalse (exists ("out2.txt"));
  }

  @Test
  public void noOutputFileGoesToStdout () throws Exception {
    write ("input.txt", "alpha beta gamma");
    // The Java literal passes "b\w+" to JScan, and with no output file named, the report and then
    // the result go to stdout.
    run ("input.txt", "\"b\\w+\"", "\"BETA\"");
    assertEquals (err, 0, exit);
    assertTrue (out.endsWith ("replaced by \"BETA\".\nalpha BETA gamma"));
    run ("input.txt", "\"g\\w+\"");
    assertEquals (err, 0, exit);
    assertTrue (out.contains ("No Replace String Given."));
    assertTrue (out.endsWith ("No Output written.\n"));
  }
}
