import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Runs as a single static main: it reads the whole input file into one string, collects regex
 * patterns and an optional replacement from the command line or from a pattern file, narrows a
 * search window with each pattern in turn, and replaces the final match.
 */
public class JScan {
  
  /**
   * Printed only after the help text, on a help invocation.
   */
  private final static String copyright = "Licensed Materials - Property of Northwind. \n" +
                                          "Copyright Northwind Corporation 2007. All rights reserved. \n" +
                                          "US Government Users Restricted Rights - Use, duplication or \n" +
    	                                  "disclosure restricted by GSA ADP Schedule Contract with Northwind Corp.\n";
  
  /**
   * Printed one entry per line when the only argument is "help" in any letter case.
   */
  private final static String helpText[] = {
    " JScan - a Scan/Replace tool.",
    " Calling Format:",
    " JScan <if> <regex-1> <regex-2> ... <regex-n> <rep> <o>",
    " where ",
    "    <if) is the name of the input file that is treated ",
    "               as a contiguous stream of characters. ",
    "    <regex-1> is a quoted regex description of what to ",
    "               find first to make locate a section of the ",
    "               input stream that is to be considered a ",
    "               candidate for change. This can also be",
    "               a file name in parens (filename). In this",
    "               case the regex strings are loaded from the",
    "               file rather from the command line and ",
    "               therefore do not need to be heavily escaped ",
    "               to avoid reinterpretation in the command line.",
    "               The (regexfile) read in may use any line ",
    "               beginning with a \"# \" (pound-space) as ",
    "               a comment line. None of the pattern and replace",
    "               string data need be quoted. This is therefor ",
    "               the preferred input method.",
    "    <regex-n> is the last candidate that must be found in ",
    "               the input stream within a subsection defined ",
    "               as beginning at the first character of the ",
    "               last <regex-#> matched, and ending at the ",
    "               last character of the last <regex-#> matched. ",
    "               This LAST REGEX pattern is also the \"next to ",
    "               last\" quoted string on the command line, and ",
    "               defines the subsection of the stream that ",
    "               will be replaced by <rep>. ",
    "    <rep> is the last quoted text string and will be used ",
    "               to replace the <regex-n> string. ",
    "    <o> is the output file path/name (optional). ",
    "    ",
    "    If <o> is omitted, output is to stdout. ",
    "    ",    
    "    The Test program RegexTest may be used to test regex strings. "    
  };

  /**
   * Raw pattern text used in messages; from the command line the entries still carry their
   * surrounding quotes, while from a pattern file they are trimmed lines.
   */
  private static String[]     tgtPattern      = null;
  /**
   * Stays null when no replacement is given, which turns the run into a report of matches only.
   */
  private static String       replString      = null;
  /**
   * Starts true and is cleared when the last argument ends in a double quote or ")", so an
   * unquoted last argument is taken as the output path.
   */
  private static boolean      out2File        = true;
  private static FileReader   ipFile          = null;
  private static FileWriter   opFile          = null;
  private static String       ipString        = null;
  /**
   * Set only when the last pattern matched and the replacement is non-empty; it is the whole input
   * with that match swapped out.
   */
  private static String       opString        = null;
  
  
  /**
   * <pre>
  the args:
  0: <if> input File name to scan
  1: <regex-1>
  2: <regex-2>
  n: <regex-n>
  n+1: <rep>
  n+2: <o>  ( optional output file name )
   * </pre>
   */ 
  
  public static void main(String[] args) {
    int       argCount = args.length;
    
    if ( args.length > 1 ) {      
      if (args[argCount - 1].endsWith ("\"") || args[argCount - 1].endsWith (")")) { 
        // last argument is a quoted string or a (regexfile), so no output file is given
        out2File = false;
      }
      // The first argument must be the input file, so a quoted first argument together with a
      // quoted last one ends the run with status 1.
      if ((args[argCount - 1].startsWith ("\"") || args[argCount - 1].endsWith ("\"")) && (args[0].startsWith ("\"") || args[0].endsWith ("\""))){
        // first and last ARG have quotes
        System.err.println ("The ARG[0] parameter should not be quoted!!");
        System.err.println ("The ARG[0] parameter should be a file name.");
        System.exit (1);
      }
    } else {
      // check for a "HELP" invocation
      if ( args.length > 0 && 0 == args[0].compareToIgnoreCase ("help")) {
        for (int i = 0; i < helpText.length; i++) {
          System.out.println (helpText[i]);
        }
        System.out.println (copyright);
        System.exit (0);
      }
      System.err.println ("the minimum parms: ipfile and 1 regex string.");
      System.exit (1);
    }
    
//  arg(0) should be the input file name
    try {      
      // The file length only sizes the buffer's initial capacity; the text itself is read below.
      int fLen = (int)(new File( args[0] )).length();
      StringBuffer ipBuffer = new StringBuffer( fLen );
      
      ipFile  = new FileReader (args[0]);        
      // Characters are appended one at a time until the reader no longer reports ready.
      while (ipFile.ready()) {
        ipBuffer.append( (char)ipFile.read() );
      }
      ipFile.close();
      ipString = ipBuffer.toString();
      if (ipString.length() == 0) {
        // Thrown so that an empty file is reported and exits through the same catch as a read
        // failure.
        throw new Exception("Empty Input File!!");
      }
    } catch ( Exception rex) {
      System.err.println ("Unable to access data in \"" 
          + args[0] 
          + "\" for input:");
      System.err.println (rex.getMessage());
      rex.printStackTrace();
      System.exit (1);
    }
    // patternEndIdx ends as the count of pattern arguments, for example, in.txt "a" "b" "rep"
    // out.txt has length 5, so 4 drops to 3 for the output path, "rep" is quoted so it becomes the
    // replacement and the count is 2.
    int     patternEndIdx   = args.length - 1;
    boolean getPatsFromFile = false;
    String  patternFileName = null;
    /*
   arg(1) 
   is either the match pattern
   or
   arg[1] is enclosed in parens and names a file containing the 
          match patterns, optionally followed by the replace
          string.   
     */
    if ( out2File ) {
      patternEndIdx--;
    }    
    // The replacement is taken only if at least one pattern argument would remain before it; with
    // in.txt "a" the single quoted argument stays a pattern.
    if ( patternEndIdx > 1 && args[patternEndIdx].startsWith("\"") && args[patternEndIdx].endsWith("\"") ) {
      replString = args[patternEndIdx].substring(1, (args[patternEndIdx].length() - 1));
      patternEndIdx--;
    }
    
    // Pattern-file mode needs exactly one argument between the input file and the replacement or
    // output, as in in.txt (pats.txt) out.txt.
    if ( 1 == patternEndIdx  && args[1].startsWith("(") && args[1].endsWith(")") ) {
      // in this case the regex strings are read from the regexfile, and do not need quoteing.
      patternFileName = args[1].substring(1, args[1].length() - 1);
      getPatsFromFile = true;
    }

    
    Pattern[]   targetPatterns = null;
    FileReader  patFile        = null;
    String      line           = null;
    String      replLine       = null;
    
    if (getPatsFromFile) {
      
      // need to count the patterns in the file            
      int patCount = 0;
      int idx      = 0;
      try {
        FileReader  countPatsFileRdr    = new FileReader(patternFileName);
        BufferedReader  countPatsInputRdr  = new BufferedReader (countPatsFileRdr);
        // Each outer pass reads past "# " lines and counts the line it stops on as one pattern
        // line, unless it is a "# " line that ends the file.
        while (countPatsInputRdr.ready()) {
          while (countPatsInputRdr.ready()) {
            line = countPatsInputRdr.readLine().trim();
            if (!line.startsWith ("# ")) {
              // skip comment lines that start with the pound (#) character
              break;
            }
          }
          if (null != line && !line.startsWith ("# ")) {
            patCount++;  
          }
        }
        countPatsFileRdr.close();
        patFile     = new FileReader(patternFileName);
        BufferedReader patInputRdr = new BufferedReader(patFile);
        // With no command-line replacement, the last counted line is held back as the replacement
        // unless it is the only one, so three non-comment lines give two patterns and a
        // replacement line.
        if ( null == replString && patCount > 1 ) {
          patCount--;
        }
        tgtPattern        = new String[patCount];
        targetPatterns    = new Pattern[tgtPattern.length];
        // The second pass skips "# " lines again; idx counts every line read, for error messages.
        for (int i = 0; i < tgtPattern.length; i++) {
          while (patInputRdr.ready()) {
            line = patInputRdr.readLine().trim();
            idx++;
            if (!line.startsWith ("# ")) {
              // skip comment lines that start with the pound (#) character
              break;
            }
          }
          tgtPattern[i] = line;
          targetPatterns[i] = Pattern.compile (line);
        } // for loop
        // Runs only when no command-line replacement exists, and stops at the first non-comment
        // line after the patterns; a leading quote or apostrophe removes one character from each
        // end first.
        while (null == replString && patInputRdr.ready()) {
          replLine = patInputRdr.readLine().trim();
          if (
              replLine.startsWith("\"") || 
                replLine.startsWith("'")
             ) {
              replLine = replLine.substring(1, replLine.length() - 1);
          }
          if (!replLine.startsWith ("# ")) {
            // skip comment lines that start with the pound (#) character
            replString = replLine;
          }          
        }
        patFile.close();
      } catch (PatternSyntaxException px) {
        // idx counts the lines read, comment lines too, so it is the file's own line number.
        System.err.println ("Invalid RegEx Expression: (in line "
                           + idx 
                           + " of \"" 
                           + patternFileName  
                           + "\")." );
        System.err.println (px.getMessage());
        px.printStackTrace();
        System.exit (1);
      } catch (Exception ex) {
        System.err.println ("Unable to access regex data in \"" 
            + patternFileName  
            + "\" for input:");
      System.err.println (ex.getMessage());
      ex.printStackTrace();
      System.exit (1);
    }
    } else {
    // Patterns are args[1] through args[patternEndIdx], each of which must be wrapped in double
    // quotes that are stripped before compiling.
    tgtPattern        = new String[patternEndIdx];
    System.arraycopy(args, 1, tgtPattern, 0, patternEndIdx );
    targetPatterns    = new Pattern[tgtPattern.length];
    
    for (int i = 0; i < tgtPattern.length; i++) {
      try {
        String arg = tgtPattern[i];
        if (
            !arg.startsWith("\"") || 
              !arg.endsWith("\"") || 
               2 > arg.length()
           ) {
          // Thrown here so the quote check is reported by the same handler as a bad regex,
          // numbered as parameter i+1.
          throw new PatternSyntaxException ("Missing or unballanced quotes on RegEx String.",
              arg,
              0 );
        }
        targetPatterns[i] = Pattern.compile (arg.substring(1, (arg.length() -1)));
      } catch (PatternSyntaxException px) {
        System.err.println ("Invalid RegEx Expression: (Parm "
                           + (i+1) 
                           + ")." );
        System.err.println (px.getMessage());
        px.printStackTrace();
        System.exit (1);
      }
    }
    }
    // Matching still runs and reports each match, but no output text is built.
    if (null == replString) {
      System.out.println ( "No Replace String Given." );
      System.out.println ( "No changes will be made." );    
    }    
    
    Matcher       matcher = null;
    boolean       success = true;
    String        tgtString = null;
    int beginOffset = 0;
    // The window [beginOffset, endOffset) starts as the whole input, and each match shrinks it to
    // that match.
    int endOffset   = ipString.length();
    for (int i = 0; i < tgtPattern.length; i++) {
      tgtString = ipString.substring(beginOffset,endOffset);
      matcher = targetPatterns[i].matcher(tgtString);
      if (matcher.find()) {
        // endOffset must be computed before beginOffset moves, because both match positions are
        // relative to the old window start; for "xxabcyy", "abc" gives 2 to 5, then "b" in "abc"
        // gives 3 to 4.
        endOffset = (beginOffset + matcher.end());
        beginOffset += matcher.start();
        System.out.println ( "The pattern " 
            + tgtPattern[i] 
            + " matched \"" + matcher.group() + "\" starting at offset " 
            + beginOffset + ", and ending at offset " 
            + endOffset + " in file \"" 
            + args[0] + "\"." );
        // Only the last pattern's match is replaced, and an empty replacement string counts as no
        // replacement.
        if ((i == tgtPattern.length - 1) && (null != replString  && ( !replString.equals(""))) ) {
          opString = ipString.substring(0, beginOffset)
                   + replString
                   + ipString.substring(endOffset);
          System.out.println ( "The last text matched was replaced by \"" 
              + replString + "\"." );           
        }
      } else {
        success = false;
        // The index in this message counts from 0, unlike the parameter numbers above.
        System.err.println ( "Failed Regex match in pattern " 
+ i + " (\"" + tgtPattern[i] + "\")." );
          
        System.err.println( "No Updates occurred." );
        System.exit (1);
        break;
      }
    } // for loop
    // A file is written only when an output path was given, every pattern matched and a
    // replacement produced text; with no output path that text goes to stdout.
    if ( out2File && success 
        && replString != null && !replString.equals("")        
        && opString != null && !opString.equals("") ) {
      try {
        // The output path is always the last argument, and false opens the file for overwrite
        // rather than append.
        opFile = new FileWriter( args[args.length - 1] , false );
        opFile.write( opString, 0 , opString.length() );
        opFile.close();        
      } catch ( Exception wex ) {
        System.err.println ( "Unable to write data into \"" 
              + args[(  args.length - 1 )]
              + "\":" );
        // Some exceptions carry no message, so their string form is printed instead.
        if ( null != wex.getMessage() ) {
          System.err.println ( wex.getMessage() );
        } else {
           System.err.println ( wex.toString() );
 
        }
        wex.printStackTrace();       
        System.exit (1);
      }
    } else if ( !out2File && null != opString ) {
      // print adds no newline, so stdout receives exactly the replaced text.
      System.out.print ( opString );
    } else {
      // Reached when an output path was given but no replacement was made, or when stdout mode
      // produced no text.
      System.out.println ( "No Output written." );
    }
  }
}
