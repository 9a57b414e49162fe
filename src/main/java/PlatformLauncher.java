/**
 * Polls two static fields on its own thread, started by the constructor, every half second; once
 * launchRequested is set it clears it, lets the main screen repaint, waits, passes launchUrl to
 * the platform and then destroys the MIDlet.
 */
public final class PlatformLauncher implements Runnable
{
    public static volatile boolean  launchRequested;
    public static volatile String   launchUrl;
    
    
    public PlatformLauncher()
    {
        new Thread( this ).start();
    }
    
    
    public final void run()
    {
        while ( true )
        {
            try
            {
                if ( launchRequested )
                {
                	try
                	{
                		// The flag is cleared before the request, so a request that throws is not
                		// retried on the next poll.
                		launchRequested = false;
                    	GloftDCDL.mainScreen.serviceRepaints();
                    	Thread.yield();
                    	Thread.sleep( 500 );
                		GloftDCDL.midlet.platformRequest( launchUrl );
                    	GloftDCDL.midlet.destroyApp( true );
                	}
                	catch ( Exception e )
                	{
                	}
                }
        		Thread.sleep( 500 );
            }
            catch ( Exception e )
            {
            }
        }
    }
}
