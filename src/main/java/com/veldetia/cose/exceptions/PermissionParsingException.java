/*
 * Unchecked COSERuntimeException subtype for permission parsing failures. Its no-argument,
 * message, cause and message-with-cause constructors each pass straight to the base class.
 */
package com.veldetia.cose.exceptions;

public class PermissionParsingException extends COSERuntimeException
{

  private static final long serialVersionUID = 1L;

  public PermissionParsingException()
  {
    super();
}

  public PermissionParsingException(String message)
  {
    super(message);
}

  /**
   * Constructs a <code>PermissionParsingException</code> with the specified cause
   * 
   * @param cause the cause
   */
  public PermissionParsingException(Throwable cause)
  {
    super(cause);
}

  public PermissionParsingException(String message, Throwable cause)
  {
    super(message, cause);
}

}
