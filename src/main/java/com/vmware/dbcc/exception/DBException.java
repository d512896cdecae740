package com.vmware.dbcc.exception;

/**
 * Class to represent a failure of the VC database or of the catalog database.
 * 
 */
public class DBException extends DBCCException
{
   private static final long serialVersionUID = 1L;

   /**
    * Instantiates a new database exception with the failure {@code message} and {@code cause}
    * @param message
    * @param cause
    */
   public DBException(String message, Throwable cause)
   {
      super(message, cause);
   }

}
