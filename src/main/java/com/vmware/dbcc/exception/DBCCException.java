package com.vmware.dbcc.exception;

/**
 * Parent class for all DBCC related exceptions.
 * 
 */
public class DBCCException extends Exception
{
   /**
    * The serial version stays 1 for serialized compatibility.
    */
   private static final long serialVersionUID = 1L;
   
   /**
    * Instantiates a new DBCCException.
    */
   public DBCCException()
   {
      super();
   }

   /**
    * Instantiates a new dbcc exception with the failure {@code message}
    * 
    * @param message
    */
   public DBCCException(String message)
   {
      super(message);
   }

   /**
    * Instantiates a new dbcc exception with the failure {@code message} and {@code cause}
    * @see DBCCException#DBCCException(String)
    * @param message
    * @param cause
    */
   public DBCCException(String message, Throwable cause)
   {
      super(message, cause);
   }
   
   /**
    * Instantiates a new dbcc exception with the failure {@code cause}
    * @see DBCCException#DBCCException(String, Throwable)
    * @param cause
    */
   public DBCCException(Throwable cause)
   {
      // Per Throwable(Throwable), the message defaults to cause.toString(), or null if there is no
      // cause.
      super(cause);
   }
   
}
