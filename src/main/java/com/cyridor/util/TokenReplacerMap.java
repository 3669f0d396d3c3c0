/*
 * Hands a dotted token to a nested TokenReplacer chosen by the text before the first dot;
 * user.name asks the replacer stored under user for name.
 */
package com.cyridor.util;

import java.util.HashMap;

public class TokenReplacerMap extends TokenReplacer {
  HashMap<String, TokenReplacer> map = new HashMap<String, TokenReplacer>();

  @Override
  public String get(String token) {
    int dotIndex = token.indexOf(".");
    if (dotIndex > 0) {
      String key = token.substring(0, dotIndex);
      TokenReplacer replacer = map.get(key);
      if (replacer != null) {
        String remainingToken = token.substring(dotIndex + 1);
        return replacer.get(remainingToken);
      }
    }
    // No dot, a leading dot, or an unknown prefix gives an empty string.
    return "";
  }

  public void put(String key, TokenReplacer replacer) {
    map.put(key, replacer);
  }
}
