package com.veldetia.cose.security;

import com.veldetia.cose.exceptions.PermissionParsingException;

/**
 * Different route types that can be used in a permission
 * criteria.
 * 
 * @see PermissionCriteria
 */
public enum PermissionRouteType {

  /**
   * Route type with the symbol '?'.
   */
  FIRST('?'),
  /**
   * Route type with the symbol '*'.
   */
  ANY('*'),
  /**
   * Route type with the symbol '+'.
   */
  ALL('+');

  private final char symbol;

  private PermissionRouteType(char symbol) {
    this.symbol = symbol;
  }

  /**
   * @return the symbol for the PermissionRouteType
   */
  public char getSymbol() {
    return symbol;
  }

  /**
   * Converts a Character into its corresponding PermissionRouteType.
   * 
   * @param symbol
   *          the symbol to interrogate
   * @return the PermissionRouteType with that symbol
   */
  public static PermissionRouteType convertSymbol(char symbol) {
    // Must stay in step with the symbols given to the constants; any other character throws
    // PermissionParsingException. The parser only calls this after matching a symbol.
    switch (symbol) {
    case '*':
      return ANY;
    case '+':
      return ALL;
    case '?':
      return FIRST;
    default:
      throw new PermissionParsingException("Invalid PermissionRouteType: "
          + symbol);
    }
  }
}
