package network;

import game.RemoteDevice;

/**********************************************************************************
 * Network Manager
 **********************************************************************************/
public class Connector
{
    /**
     * Base connector whose methods are no-op defaults for subclasses to override.
     */
    private final ControlHandler handler;
    public ControlHandler getHandler() { return handler; }

    /**
     * Package-private, so only subclasses inside this package can construct a connector.
     */
    Connector(ControlHandler main_control_handler)
	{
		handler = main_control_handler;
	}

	// Check if supported for network 
	public boolean adapterExists()
	{
		// Default means unsupported.
		return false;
	}

	// Attempt to build connection to specified remote object
	public void connectTo(RemoteDevice remote)
	{
	}

	public void onRemoteDeviceCreated(RemoteDevice remote)
	{
	}


	// get status information 
	public String getStatusInfo()
	{
		// Default is null, so callers must handle a missing status.
		return null;
	}

	// send message to remote
	public void sendRemoteMessage(RemoteDevice remote, String message)
	{
	}



	
}
