/**
 * Calls Draw.tick about once a second while Draw.tickerRunning is true, ignoring any exception
 * from sleep.
 */
final class TickThread implements Runnable
{
    public final void run()
    {
        while(Draw.tickerRunning) 
        {
            Draw.tick();
            try
            {
                Thread.sleep(1000L);
            }
            catch(Exception _ex) { }
        }
    }
}
