package com.vmware.dbcc.exception;

/**
 * Class to represent exception in parsing the DBCC inputs.
 * 
 */
public class ParsingException extends DBCCException
{
   private static final long serialVersionUID = 1L;

}
