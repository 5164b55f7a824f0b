/*
 * Client-side WifiConnector that sets its own ping and broadcast intervals. While connected,
 * connectionPing sends an identify request to each remote whose device id and model are both still
 * empty, at most once per broadcast interval.
 */
package network;

public class ClientWifiConnector extends WifiConnector
{
	/**
	 * Starting at 0 lets the first connected ping pass the throttle at once.
	 */
	private long broadcastDeviceTxTimestamp = 0;

	public ClientWifiConnector(ControlHandler main_control_handler)
	{
		super(main_control_handler);

		// parameters for client
		MAX_PING_TIMESTAMP = 666;
		MAX_BROADCAST_TIMESTAMP = 4444;
	}

	@Override
	public ControlClientHandler getHandler()
	{
		return (ControlClientHandler)super.getHandler();
	}

	@Override
	public void connectionPing()
	{
		if (!isConnected()) return;

		// With the client value of 4444 ms, a ping 3000 ms after the last pass returns early.
		if (!(System.currentTimeMillis() - broadcastDeviceTxTimestamp > MAX_BROADCAST_TIMESTAMP)) return;

		for (RemoteWifiDevice remote : getRemoteDevices().values())
		{
			// resolve their device info
			if (remote.getDeviceId().isEmpty() && remote.getDeviceModel().isEmpty())
			{
				getHandler().txGameIdentify(remote);
			}
		}


		// Stamped even when no remote needed identifying, so the check is throttled as well.
		broadcastDeviceTxTimestamp = System.currentTimeMillis();
	}

}
