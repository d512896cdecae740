package com.vmware.dbcc.exception;

import liquibase.command.CommandExecutionException;

/**
 * This is exception provided by liquibase, so we are extending it.
 * 
 */
public class CommandException extends CommandExecutionException
{
   private static final long serialVersionUID = 1L;

   /**
    * Instantiates a new command exception with the failure {@code cause}
    * @param cause
    */
   public CommandException(Throwable cause)
   {
      // Extending liquibase's type lets callers catch this as CommandExecutionException too.
      super(cause);
   }

}
