package com.veldetia.cose.exceptions;

public class PermissionSyntaxException extends COSERuntimeException
{
  /**
   * Unchecked, so it is caught by handlers for COSERuntimeException and needs no throws clause.
   */
  private static final long serialVersionUID = 1L;

  public PermissionSyntaxException()
  {
    super();
}

  public PermissionSyntaxException(String message)
  {
    super(message);
}

  /**
   * Constructs a <code>PermissionSyntaxException</code> with the specified cause
   * 
   * @param cause the cause
   */
  public PermissionSyntaxException(Throwable cause)
  {
    super(cause);
}

  public PermissionSyntaxException(String message, Throwable cause)
  {
    super(message, cause);
}

}
