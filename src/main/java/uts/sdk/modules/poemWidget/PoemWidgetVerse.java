/*
 * Validates poem text built from seven-character Han clauses and wraps it into display rows. parse
 * splits the text into lines and each line into clauses. It rejects the text if anything but
 * spaces lies between or after clauses, except an ellipsis-ended fragment on the last line. rows
 * then packs each line's clauses into rows using a width measure supplied by the caller.
 */
package uts.sdk.modules.poemWidget;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class PoemWidgetVerse {
  interface Measure {
    float width(String text);
  }

  /**
   * A Han character may carry combining marks, which count with it as one of the seven.
   */
  private static final String HAN = "(?:\\p{sc=Han}\\p{M}*)";
  // A clause is seven Han characters followed by punctuation or a space/line end.
  private static final Pattern CLAUSE = Pattern.compile(
    "\\h*(?:" + HAN + "){7}(?:\\h*[，。！？；、：,.!?;:…]+[”’」』）)]*|(?=\\h|$))");
  private static final Pattern WHITESPACE = Pattern.compile("\\h*");
  private static final Pattern LEADING_SPACE = Pattern.compile("^\\h+");
  private static final Pattern INCOMPLETE_TAIL = Pattern.compile("\\h*(?:" + HAN + "){0,6}…");

  private final List<List<String>> lines;

  private PoemWidgetVerse(List<List<String>> lines) {
    this.lines = lines;
  }

  static PoemWidgetVerse parse(String source) {
    // The limit of -1 keeps trailing empty strings, so a final line break yields an empty last
    // line, kept as an empty clause list.
    String[] rawLines = source.split("\\r\\n|[\\r\\n\\u0085\\u2028\\u2029]", -1);
    List<List<String>> parsed = new ArrayList<>();
    boolean parsedContent = false;
    for (int lineIndex = 0; lineIndex < rawLines.length; lineIndex += 1) {
      String rawLine = rawLines[lineIndex];
      List<String> clauses = new ArrayList<>();
      Matcher matcher = CLAUSE.matcher(rawLine);
      int end = 0;
      while (matcher.find()) {
        // A gap before a match means text that is not a clause, so the whole input is rejected.
        if (matcher.start() != end) return null;
        clauses.add(matcher.group());
        end = matcher.end();
      }
      String residual = rawLine.substring(end);
      // Only the last line may end in zero to six Han characters followed by an ellipsis, and only
      // after some clause was parsed. For example, a cut-off fragment passes after full clauses
      // but fails as the only content.
      boolean truncatedTail = lineIndex == rawLines.length - 1
        && (parsedContent || !clauses.isEmpty())
        && INCOMPLETE_TAIL.matcher(residual).matches();
      if (!WHITESPACE.matcher(residual).matches() && !truncatedTail) return null;
      if (!clauses.isEmpty()) parsedContent = true;
      // The tail fragment itself is never kept, and a line holding only that fragment adds no row.
      if (!truncatedTail || !clauses.isEmpty()) parsed.add(clauses);
    }
    // Returns null when no line held a clause.
    return parsedContent ? new PoemWidgetVerse(parsed) : null;
  }

  // Wraps clauses into rows no wider than maxWidth, stopping once `limit` rows are built.
  List<String> rows(float maxWidth, Measure measure, int limit) {
    List<String> visual = new ArrayList<>();
    for (List<String> logicalLine : lines) {
      String row = "";
      for (String clause : logicalLine) {
        String combined = row + clause;
        // A clause wider than maxWidth on its own still starts a row, so a row can exceed maxWidth
        // rather than split a clause.
        if (!row.isEmpty() && measure.width(combined) > maxWidth) {
          visual.add(row);
          if (visual.size() == limit) return visual;
          // Leading horizontal space is stripped from a clause that starts a new row.
          row = LEADING_SPACE.matcher(clause).replaceFirst("");
        } else {
          row = combined;
        }
      }
      // Every logical line closes a row, including empty lines, which give empty rows.
      visual.add(row);
      if (visual.size() == limit) return visual;
    }
    return visual;
  }
}
