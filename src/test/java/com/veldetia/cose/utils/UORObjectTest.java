package com.veldetia.cose.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.veldetia.cose.exceptions.InvalidUORException;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * The rules a UOR string rests on: values URL-encoded by {@link COSEURLEncoder} decode back to what was encoded,
 * parameters may come in any order and name related objects with dotted keys, and malformed UORs are refused.
 */
public class UORObjectTest {

  private static final String CLASS_PART = "cose://com.veldetia.cose.example.Customer?";

  @Test
  public void encodedValuesDecodeToTheOriginal() throws Exception {
    // Each value holds characters URL encoding must escape (&, =, ?, /, #, %, +, space, period,
    // non-ASCII), and each is tried with and without period encoding.
    for (String value : new String[] { "plain", "Smith & Sons", "a=b", "100% ?/#", "1+1 . 2", "é€$中" }) {
      for (boolean encodePeriod : new boolean[] { false, true }) {
        String encoded = COSEURLEncoder.encodeURLValue(value, encodePeriod);
        UORObject uor = new UORObject(CLASS_PART + "name=" + encoded, false);
        assertEquals(encoded, value, uor.getParameterMap().get("name"));
      }
    }
    // With encodePeriod set the period itself is escaped, so "a.b" becomes "a%2Eb".
    assertEquals("a%2Eb", COSEURLEncoder.encodeURLValue("a.b", true));
  }

  @Test
  public void parametersInAnyOrderWithDottedKeys() throws Exception {
    UORObject uor = new UORObject(CLASS_PART + "purchase.name=p1&name=c1&purchase.class=com.x.Purchase", false);
    UORObject reordered = new UORObject(CLASS_PART + "name=c1&purchase.class=com.x.Purchase&purchase.name=p1", false);
    assertEquals(uor, reordered);
    assertEquals(uor.hashCode(), reordered.hashCode());
    // The arranged form sorts the parameters by key: "name", then "purchase.class", then
    // "purchase.name".
    assertEquals(CLASS_PART + "name=c1&purchase.class=com.x.Purchase&purchase.name=p1", uor.getUorArranged());
    assertEquals("com.veldetia.cose.example.Customer", uor.getClassName());

    // a dotted key names a parameter of a related object; the class parameters are left out on request
    Map<String, String> expected = new HashMap<String, String>();
    expected.put("name", "c1");
    // In the parameter map the period of a dotted key is replaced by "$".
    expected.put("purchase$name", "p1");
    assertEquals(expected, uor.getParameterMap(false));
    expected.put("purchase$class", "com.x.Purchase");
    assertEquals(expected, uor.getParameterMap());
    // the last part of a dotted key may be one letter
    assertEquals("p1", new UORObject(CLASS_PART + "purchase.n=p1", false).getParameterMap().get("purchase$n"));
  }

  @Test
  public void malformedUorsAreRefused() throws Exception {
    // These cover the wrong scheme, no query, an empty query, a missing or empty value, an extra
    // '=' or '?', and an empty parameter between two '&'.
    for (String malformed : new String[] { "http://com.x.C?name=a", "cose://com.x.C", "cose://com.x.C?",
        "cose://com.x.C?name", "cose://com.x.C?name=", "cose://com.x.C?name=a=b", "cose://com.x.C?name=a?b",
        "cose://com.x.C?name=a&&b=c" }) {
      assertThrows(malformed, InvalidUORException.class, () -> new UORObject(malformed, false));
    }
  }

}
