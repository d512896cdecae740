/*
 * Animates a magenta spinner on the console in its own thread; startProcess starts it and
 * stopProcess clears the volatile flag the loop polls, so it stops within about one 150 ms cycle.
 */
package com.vmware.dbcc.cli;

import org.fusesource.jansi.Ansi;

//wait class will show running symbol while performing any operation
public class ProgressBar extends Thread
{

   volatile boolean       showProgress = true;
   String                 displayText  = "Processing : ";

   public ProgressBar ()
   {
      super();
   }

   @Override
   public void run() {
      String anim = "|/-\\"; // progress bar symbol
      int x = 0;
      System.out.print(Ansi.ansi().fg(Ansi.Color.MAGENTA).a("\r"+ displayText ).reset());
         while (showProgress)
         {
            // x++ modulo 4 cycles through the symbols; the backspace after 50 ms moves the cursor
            // back so the next symbol overwrites this one.
            System.out.print(Ansi.ansi().fg(Ansi.Color.MAGENTA).a(anim.charAt(x++ % anim.length()) ).reset());
            try
            {
               Thread.sleep(50);
               System.out.print("\b");
               Thread.sleep(100);
            }
            catch (Exception e)
            {
               e.printStackTrace();
            }
         }
   }

   /**
    * Start the thread
    */
   public void startProcess()
   {
      start();
   }

   /**
    * Stop the thread
    */
   public void stopProcess ()
   {
      showProgress = false;
   }

}
