/*
 * Turns a permission criteria string into a PermissionCriteria, the reverse of
 * PermissionCriteria.build(). The constructor does all the parsing. It walks a character array
 * with a single cursor, and start() sends each position either to route-wildcard handling or to
 * step and attribute handling. A bracketed sub-expression that begins with a wildcard or a step is
 * cut out as text and parsed by a new parser that shares the realm, and its result is added as an
 * extension. Call getResult() only after construction. A null or empty string yields an empty
 * criteria.
 */
package com.veldetia.cose.security;

import com.veldetia.cose.configuration.COSERealm;
import com.veldetia.cose.exceptions.PermissionParsingException;
import com.veldetia.cose.exceptions.PermissionSyntaxException;
import com.veldetia.cose.model.DomainObject;
import com.veldetia.cose.utils.COSEURLEncoder;

import java.text.MessageFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PermissionCriteriaParser {

  private static final Logger LOGGER =
      LoggerFactory.getLogger(PermissionCriteriaParser.class);

  /**
   * Filled in as parsing goes on; nested parsers add their own results here as extensions.
   */
  private PermissionCriteria result;

  /**
   * Stays null for null or empty input; in that case no method that reads characters is ever
   * called.
   */
  private final char[] permissionArray;

  private int next;

  /**
   * Holds the character at the cursor; it becomes stale once finished is set.
   */
  private char nextChar;

  /**
   * Counts how many brackets deep the cursor is. Any value above zero means a wildcard or step
   * must be parsed as an extension rather than as a top-level part.
   */
  private int bracketCount;

  /**
   * Set when the cursor moves past the end, or when the outermost ')' closes. It ends the start()
   * loop, and from then on getChar() and next() throw.
   */
  private boolean finished;

  private final COSERealm realm;

  public PermissionCriteriaParser(String permissionString,
      COSERealm realm) {
    this.realm = realm;
    result = new PermissionCriteria();
    // An empty string is treated like null, because reading permissionArray[0] would fail.
    if ((permissionString == null) || permissionString.isEmpty()) {
      permissionArray = null;
    } else {
      permissionArray = permissionString.toCharArray();
      next = 0;
      bracketCount = 0;
      this.nextChar = permissionArray[next];
      LOGGER.trace("Parsing: {}", permissionString);
      start();
    }
  }

  private void start() {
    while (!finished) {
      if ((getChar() == PermissionRouteType.FIRST.getSymbol())
          || (getChar() == PermissionRouteType.ALL.getSymbol())
          || (getChar() == PermissionRouteType.ANY.getSymbol())) {
        processWildCard();
      } else {
        processValueOrStep();
      }
    }
    LOGGER.trace("Parsing complete");
  }

  private void processWildCard() {
    LOGGER.trace("Wildcard found: {}",
        Character.valueOf(getChar()));
    PermissionRouteType wildcard =
        PermissionRouteType.convertSymbol(getChar());
    LOGGER.trace("Wildcard converted to: {}", wildcard);
    // Inside brackets, the wildcard starts a sub-expression. For example, in "(*.x.a=1&b=2)" the
    // text "*.x.a=1" becomes its own criteria.
    if (needExtension("" + wildcard.getSymbol())) {
      processExtension(0, null);
    } else {
      result.setRouteType(wildcard);
      nextOrError();
      if (getChar() != PermissionCriteria.PART_SEPERATOR) {
        throw new PermissionSyntaxException(
            "Invalid permission criteria syntax. Expectected '.' after wildcard");
      }
      nextOrError();
      // After "?." or a similar prefix, '[' starts a class name such as "[name]." and anything
      // else is read as a step.
      if (getChar() == PermissionCriteria.CLASSNAME_BEGIN_INDICATOR) {
        nextOrError();
        processClass();
      } else {
        processStep();
      }
    }
  }

  /**
   * Returns false only when it steps past the last character. It throws if it is called again
   * after that.
   */
  private boolean next() {
    if (finished) {
      throw new PermissionParsingException("");
    }
    next++;
    if (next >= permissionArray.length) {
      finished = true;
      return false;
    } else {
      this.nextChar = permissionArray[next];
      return true;
    }
  }

  private void processClass() {
    LOGGER.trace("Expecting class name");
    StringBuilder sb = new StringBuilder();
    while (getChar() != PermissionCriteria.CLASSNAME_END_INDICATOR) {
      sb.append(getChar());
      nextOrError();
    }
    final String className = sb.toString();
    LOGGER.trace("Class name found: {}", className);
    // The text between the brackets is used exactly as a key in the realm model's class map. Both
    // an unknown key and a class that is not a DomainObject are rejected.
    Class<?> clazz = realm.getModel().getAllClasses().get(className);
    LOGGER.trace("Class name {} maps to {} in COSEModel", className,
        clazz == null ? null : clazz.getCanonicalName());
    if ((clazz == null) || !DomainObject.class.isAssignableFrom(clazz)) {
      throw new PermissionParsingException(
          MessageFormat.format(
              "Could not locate class with name {0} in the Model for Realm: {1} ",
              className, realm.getName()));
    }
    result.addClassStep((Class<? extends DomainObject>) clazz);
    nextOrError();
    if (getChar() != PermissionCriteria.PART_SEPERATOR) {
      throw new PermissionSyntaxException(
          "Missing '.' character in permission criteria following classname: "
              + className);
    }
    // Using nextOrError here means the class step must be followed by more characters.
    nextOrError();
  }

  private void processStep() {
    LOGGER.trace("Expecting relationship step");
    StringBuilder sb = new StringBuilder();
    // Reads up to the next '.', then moves past it; a string that ends right after the '.' throws.
    while (getChar() != PermissionCriteria.PART_SEPERATOR) {
      sb.append(getChar());
      nextOrError();
    }
    String step = sb.toString();
    LOGGER.trace("Adding relationship step: {}", step);
    result.step(step);
    nextOrError();
  }

  private void processValueOrStep() {
    String nameOrStep = "";
    do {
      if (getChar() == PermissionCriteria.GROUPING_BEGIN_INDICATOR) {
        // Only the first '(' opens the top-level group. A '(' at a deeper level is handed to
        // processExtension with a starting depth of 1.
        if (bracketCount > 0) {
          processExtension(1, null);
        } else {
          bracketCount++;
          LOGGER.trace("Bracket level increased to: {}",
              Integer.valueOf(bracketCount));
          nextOrError();
        }
        return;
      } else if (getChar() == PermissionCriteria.GROUPING_END_INDICATOR) {
        bracketCount--;
        LOGGER.trace("Bracket level decreased to: {}",
            Integer.valueOf(bracketCount));
        // The outermost group has closed, so parsing stops here. Any characters after this ')' are
        // never read.
        if (bracketCount == 0) {
          if (!nameOrStep.isEmpty()) {
            throw new PermissionSyntaxException(
                "Unexpected character found in permission criteria: '"
                    + PermissionCriteria.GROUPING_END_INDICATOR
                    + "' at position "
                    + next
                    + ". Expected name-value pair or step, but found: "
                    + nameOrStep + PermissionCriteria.GROUPING_END_INDICATOR);
          }
          finished = true;
        } else {
          nextOrError();
        }
        return;
      } else if (getChar() == PermissionCriteria.CRITERIA_SEPERATOR) {
        // A '&' directly after text with no '=' means an attribute had no comparator.
        if (!nameOrStep.isEmpty()) {
          throw new PermissionSyntaxException(
              "Unexpected character found in permission criteria: '"
                  + PermissionCriteria.CRITERIA_SEPERATOR
                  + "' at position "
                  + next
                  + ". Expected name-value pair or step, but found: "
                  + nameOrStep);
        }
        nextOrError();
        return;
      } else {
        nameOrStep += getChar();
        nextOrError();
        // The name is checked for a comparator after each character is added. So in "ab!=c", the
        // name becomes "ab" and the value is then read from 'c'.
        if (getChar() == PermissionCriteria.EQUALITY_OPERATOR) {
          LOGGER.trace("Attribute found using '=' comparator: {}", nameOrStep);
          nextOrError();
          processValue(nameOrStep, PermissionComparisonType.EQUALS);
          return;
        } else if (getChar() == PermissionCriteria.NON_EQUALITY_OPERATOR) {
          nextOrError();
          if (getChar() != PermissionCriteria.EQUALITY_OPERATOR) {
            throw new PermissionSyntaxException(
                "Unexpected character found in permission criteria: '"
                    + getChar()
                    + "' at position "
                    + next
                    + ". Expected '"
                    + PermissionCriteria.EQUALITY_OPERATOR
                    + "' to complete a NOT_EQUALS comparator");
          }
          LOGGER.trace("Attribute found using '!=' comparator: {}", nameOrStep);
          nextOrError();
          processValue(nameOrStep, PermissionComparisonType.NOT_EQUALS);
          return;
        }
      }
    } while (getChar() != PermissionCriteria.PART_SEPERATOR);
    // only get here if no errors found and we do have a relationship
    // step
    LOGGER.trace("Relationship step found: {}", nameOrStep);
    if (needExtension(nameOrStep)) {
      // Inside brackets, the step text goes in front of the extension string, and scanning
      // continues from the current '.'.
      processExtension(0, nameOrStep);
    } else {
      LOGGER.trace("Adding relationship step: {}", nameOrStep);
      result.step(nameOrStep);
      // Plain next() is used so that a step at the very end just ends the parse.
      next();
    }
  }

  private boolean needExtension(String possibleStep) {
    if (bracketCount > 0) {
      return true;
    } else {
      // At top level, a wildcard or step is only allowed before any attribute or extension has
      // been read, so "a=1&x.b=2" with no brackets throws.
      errorIfExtensionRequired(possibleStep);
      return false;
    }
  }

  private void errorIfExtensionRequired(String possibleStep) {
    if (!result.getAttributeValues().isEmpty()
        || !result.getExtensionCriteria().isEmpty()) {
      throw new PermissionSyntaxException(
          "Unexpected extension found in permission criteria: "
              + possibleStep
              + " ending at position "
              + next
              + ". Multiple attribute and extensions must be enclosed in brackets");
    }
  }

  private void processValue(String name, PermissionComparisonType comparator) {
    StringBuilder sb = new StringBuilder();
    do {
      // A ')' or '&' ends the value and is moved past. The ')' does not lower bracketCount, so the
      // closing bracket of a final value such as "(a=1&b=2)" finishes the parse by reaching the
      // end of the string.
      if ((getChar() == PermissionCriteria.GROUPING_END_INDICATOR)
          || (getChar() == PermissionCriteria.CRITERIA_SEPERATOR)) {
        next();
        break;
      }
      sb.append(getChar());
    } while (next());
    final String value = sb.toString();
    String attributeName = COSEURLEncoder.decodeURLValue(name);
    // Both name and value are URL-decoded, so the value is always stored as a String, whatever
    // type was given to build().
    String decodedValue = COSEURLEncoder.decodeURLValue(value);
    LOGGER.trace("Attribute found: (Attribute={}, Value={})", attributeName,
        decodedValue);
    result.addAttributeValue(attributeName, decodedValue, comparator);
  }

  private void processExtension(int bracketCount, String criteriaStart) {
    LOGGER.trace("Searching for extension string");
    int extensionBracketCount = bracketCount;
    StringBuilder sb =
        new StringBuilder(criteriaStart == null ? "" : criteriaStart);
    // Scanning stops at a '&' only at depth zero, so any '&' inside nested brackets stays in the
    // extension text.
    while ((getChar() != PermissionCriteria.CRITERIA_SEPERATOR)
        || (extensionBracketCount != 0)) {
      if (getChar() == PermissionCriteria.GROUPING_BEGIN_INDICATOR) {
        extensionBracketCount++;
        LOGGER.trace("Extension bracket level increased to: {}",
            Integer.valueOf(extensionBracketCount));
      } else if (getChar() == PermissionCriteria.GROUPING_END_INDICATOR) {
        extensionBracketCount--;
        LOGGER.trace("Extension bracket level decreased to: {}",
            Integer.valueOf(extensionBracketCount));
        // The ')' that balances the brackets is kept in the extension text. A ')' that would drop
        // the depth below zero belongs to the enclosing group, so it is left out.
        if (extensionBracketCount == 0) {
          // criteria has ended with ")" at end
          sb.append(getChar());
          break;
        } else if (extensionBracketCount < 0) {
          // criteria has ended with ")" external to extensionCriteria
          break;
        }
        // else this is a bracket inside the extension criteria, so continue
        // parsing
      }
      sb.append(getChar());
      nextOrError();
    }
    String extensionString = sb.toString();
    LOGGER.trace("Extension found: {}", extensionString);
    PermissionCriteriaParser extensionParser =
        new PermissionCriteriaParser(extensionString, realm);
    result.addExtensionCriteria(extensionParser.getResult());
    // Moves past the '&' or ')' where the scan stopped; this may finish the parse.
    next();
  }

  private void nextOrError() {
    if (!next()) {
      throw new PermissionParsingException(
          "Expected next character when parsing permission criteria, but none found");
    }
  }

  private char getChar() {
    if (finished) {
      throw new PermissionParsingException(
          "Cannot access next character when parsing complete");
    }
    return nextChar;
  }

  public PermissionCriteria getResult() {
    return result;
  }
}
