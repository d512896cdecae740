package com.vmware.dbcc.core;

import com.vmware.dbcc.exception.CommandException;
import com.vmware.dbcc.exception.DBCCException;
import com.vmware.dbcc.exception.DBException;

import java.io.IOException;
import java.util.Map;

import liquibase.command.CommandExecutionException;
import liquibase.exception.DatabaseException;

/**
 * This abstract class represents an operation in DBCC application
 *
 */
public abstract class DatabaseOperations {

   /**
    * Template method which is common to all operations and it shouldn't be overrode by the child.
    *
    * @return Map<String, Object>
    * @throws DBException
    * @throws CommandException
    * @throws DBCCException
    * @throws IOException 
    */
   public final Map<String, Object>  execute () throws DBException, CommandException, DBCCException, IOException {
      // The steps run in a fixed order: postProcessing's result is returned only if preProcessing
      // and run both complete.
      try {
         preProcessing ();
         run ();
         return postProcessing ();
      } catch (DatabaseException e) {
         throw new DBException ( "Database Exception occurred", e );
      } catch( CommandExecutionException e ) {
         throw new CommandException ( e );
      } catch( IOException e ) {
         // The original IOException becomes the cause, which adds one level to the cause chain.
         throw new IOException ( e );
      } catch( DBCCException e ) {
         throw new DBCCException ( e );
      } catch ( Exception e ) {
         throw new DBCCException ( "Unknown exception occurred", e );
      }
   }

   /**
    * Run method to execute operation
    *
    * @throws Exception
    */
   protected abstract void run ()  throws Exception;

   /**
    * Perform any task before running the operation
    *
    * @throws Exception
    */
   protected abstract void preProcessing () throws Exception;

   /**
    * Perform any task after running the operation
    * @return Result of executed operation
    * @throws Exception
    */
   protected abstract Map<String, Object> postProcessing () throws Exception;
}
