package com.vmware.dbcc.exception;

/**
 * Class to represent exception in encryption and decryption.
 * 
 */
public class EncryptException extends Exception
{
   /**
    * Instantiates a new Encryption an decrytpion exception.
    * @param message
    */
   public EncryptException(String message)
   {
      // This delegates with a null cause, so getCause() returns null.
      this(message, null);
   }

   /**
    * Constructs the encryption exception.
    */
   public EncryptException(String message, Exception cause)
   {
      super(message, cause);
   }

}
