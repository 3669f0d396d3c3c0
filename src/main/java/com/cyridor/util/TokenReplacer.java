/*
 * Replaces bracketed tokens in text, e.g. [name], with the values that a subclass's get returns. A
 * token written as function(arg) first looks up arg through get, then passes that value to the
 * TokenFunction registered under that name on this instance. The functions shown format
 * thousandths as an amount, or hand a number to a TimeFormatter for a given zone.
 */
package com.cyridor.util;

import com.cyridor.util.format.TimeFormatter;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class TokenReplacer {

  public static abstract class TokenFunction {
    public abstract String getFunctionName();

    public abstract String apply(String param);

    /**
     * Group 1 is the function name and group 2 the argument, each free of whitespace; "fx.amount(
     * total )" gives fx.amount and total.
     */
    static Pattern funcPattern = Pattern.compile("(\\S+)\\s*\\(\\s*(\\S+)\\s*\\)");
  }

  public static class FxAmount extends TokenFunction {
    static String name = "fx.amount";
    static DecimalFormat priceFormat = new DecimalFormat("#.00");

    @Override
    public String getFunctionName() {
      return name;
    }

    @Override
    public String apply(String amount) {
      try {
        long amountL = Long.parseLong(amount);
        // Divides by a thousand and keeps two decimals; 12500 gives 12.50, and 500 gives .50
        // because the integer part is optional.
        return priceFormat.format(amountL / 1000.0);
      } catch (NumberFormatException ex) {
      }
      // A value that is not a whole number, null included, gives an empty string.
      return "";
    }
  }

  public static class DateDefault extends TokenFunction {
    String             name = "date.default";
    final TimeFormatter timeFormatter;

    public DateDefault(TimeZone timeZone) {
      timeFormatter = new TimeFormatter(timeZone);
    }

    @Override
    public String getFunctionName() {
      return name;
    }

    @Override
    public String apply(String param) {
      try {
        long value = Long.parseLong(param);
        return timeFormatter.formatDate(value);
      } catch (NumberFormatException ex) {
      }
      return "";
    }
  }
  
  public static class DateTimeDefault extends TokenFunction {
    String             name = "datetime.default";
    final TimeFormatter timeFormatter;

    public DateTimeDefault(TimeZone timeZone) {
      timeFormatter = new TimeFormatter(timeZone);
    }

    @Override
    public String getFunctionName() {
      return name;
    }

    @Override
    public String apply(String param) {
      try {
        long value = Long.parseLong(param);
        // Date and time of day are joined with one space.
        return timeFormatter.formatDate(value)+" "+timeFormatter.formatTimeOfDay(value);
      } catch (NumberFormatException ex) {
      }
      return "";
    }
  }

  HashMap<String, TokenFunction> tokenFunctions = new HashMap<String, TokenFunction>();

  public void registerFunction(TokenFunction func) {
    // Keyed by function name, so registering a second function with the same name replaces the
    // first.
    tokenFunctions.put(func.getFunctionName(), func);
  }

  public abstract String get(String token);

  public String replaceAll(String text) {
    return replaceTokens(text, this);
  }

  private String getReplacement(String token) {
    // With no functions registered, every token goes straight to get, parentheses included.
    if (!tokenFunctions.isEmpty()) {
      Matcher matcher = TokenFunction.funcPattern.matcher(token);
      if (matcher.find() && matcher.groupCount() > 1) {
        TokenFunction function = tokenFunctions.get(matcher.group(1));
        if (function != null) {
          // The argument is resolved through get rather than used literally.
          String value = get(matcher.group(2));
          return function.apply(value);
        }
      }
    }
    // A token whose function name is not registered is also passed whole to get.
    return get(token);
  }

  /**
   * Matches tokens in square brackets, e.g. [name]
   */
  static Pattern sPattern = Pattern.compile("\\[(.+?)\\]");

  public static String replaceTokens(String text, TokenReplacer replacements) {
    Matcher matcher = sPattern.matcher(text);

    StringBuffer buffer = new StringBuffer();

    // The non-greedy pattern stops at the first ], so [a][b] yields two tokens, and an empty [] is
    // not a token.
    while (matcher.find()) {
      String replacement = replacements.getReplacement(matcher.group(1));
      if (replacement != null) {
        // matcher.group(1) will return contents of
        // capturing group 1, which is the regex in parentheses
        matcher.appendReplacement(buffer, "");
        // appendReplacement with an empty string copies the text before the match and drops the
        // match. Appending the value afterwards keeps any $ or \ in it from being read as a group
        // reference.
        buffer.append(replacement);
      }
    }
    // When get returns null for a token, that token stays in the output, brackets and all, because
    // it is copied here or at the next match.
    matcher.appendTail(buffer);

    return buffer.toString();
  }

}
