/*
 * Client-side control handler that keeps this device's PlayerInfo, fills it from received packets
 * and sends controller input to the game host stored as playerInfo's remote. The rx methods update
 * score, health, collisions and player state. rxPlayerState also sets the game type and the host
 * remote. Iterate is the periodic driver: it disconnects from a dead host, sends buttons while the
 * game runs and pings when nothing was sent for a while. gameDisconnect is the shared teardown
 * used by the DISCONNECTED state, the timeout and disconnectPlayer. playerInfo starts null and the
 * constructor leaves it so, so setPlayerInfo must be called before any rx, tx or Iterate call.
 */
package network;

import android.media.ToneGenerator;
import android.widget.EditText;

import app.CoreApplication;
import app.NeonControlActivity;
import app.NeonControlApplication;

import game.CoreGame;
import game.PlayerInfo;
import game.RemoteDevice;

import java.util.Locale;

import org.json.JSONObject;

public class ControlClientHandler extends ControlHandler
{
	private PlayerInfo playerInfo = null;

	/**
	 * Set by txControllerButtons through updateTxMotionTimestamp; Iterate schedules sends from the
	 * remote's own tx timestamp instead.
	 */
	private long txMotionTimestamp = 0;

	// vibrate on collision message
	private int collideVibInterval = 0;

	public PlayerInfo getPlayerInfo() { return playerInfo; }
	public void setPlayerInfo(PlayerInfo playerInfo) { this.playerInfo = playerInfo; }
	public long getTxMotionTimestamp() { return txMotionTimestamp; }
	public void updateTxMotionTimestamp() { txMotionTimestamp = System.currentTimeMillis(); }

	//------------------------------------------------------------------------------------------------------------------------
	//------------------------------------------------------------------------------------------------------------------------
	public ControlClientHandler(NeonControlApplication app)
	{
	}

	//------------------------------------------------------------------------------------------------------------------------
	//------------------------------------------------------------------------------------------------------------------------
	@Override
	public void rxPlayerInfo(RemoteDevice from, JSONObject packet)
	{
		// Counts how far parsing got, for the error log: step=3 means score and player number were
		// applied and the color read failed.
		int step=1;

		try
		{
			// Fields are applied one by one, so when a later key is missing the earlier values
			// stay updated; JSONObject.getInt throws on a missing key, landing in the catch.
			playerInfo.setScore(packet.getInt("score"));
			step++;
			playerInfo.playerNumber = packet.getInt("no");
			step++;
			playerInfo.setPlayerColor(packet.getInt("color"));
			step++;
			playerInfo.setLives(packet.getInt("lives"));

			step++;
			playerInfo.setWobbly(packet.getInt("wobbly"));
			step++;
			playerInfo.setPlayerSize((float)packet.getDouble("size"));

			step++;
			setLogColor();
		}
		catch(Exception ex)
		{
			CoreApplication.logMsg(String.format(Locale.ENGLISH, "ControlClientHandler.rxPlayerInfo() err=%d error='%s' json='%s'",step, ex.getMessage(), packet.toString()),true);
		}

	}

	/**
	 * Recolours the application log view with the player's colour, but only when a log view exists
	 * and the player is game-ready; otherwise the view is left as it was.
	 */
	private void setLogColor()
	{
		EditText textView = CoreApplication.getApplicationLogList();
		if (textView != null)
		{
			if (playerInfo.isGameReady())
			{
				int c = CoreGame.helper().getPacmanColor(playerInfo.getPlayerColor(), 1, 0.0f);
				// A colour of 0 is replaced by opaque light grey so the text stays visible on the
				// fixed dark background.
				if (c==0) c = 0xFFC0C0C0;
				textView.setTextColor(c);
				textView.setBackgroundColor(0xff000040);
				textView.invalidate();
			}
		}
	}


	//------------------------------------------------------------------------------------------------------------------------
	//------------------------------------------------------------------------------------------------------------------------
	@Override
	public void rxCollision(RemoteDevice from, int other_player_number)
	{
		// Vibrates on a collision and then skips a random 0 to 2 following collisions: if
		// nextInt(3) returns 2, the next two collisions only decrement and the third vibrates.
		if (collideVibInterval == 0)
		{
			// int pause,  int vibrate, int pause, int vibrate, ...
			long[] pattern = {0, 7}; // OFF/ON/OFF/ON...
			// The pattern means no delay, then a 7 ms pulse; a repeat index of -1 plays it once.
			CoreApplication.instance().getVibrator().vibrate(pattern, -1);

			collideVibInterval = CoreApplication.rand.nextInt(3);
		}
		else
		{
			collideVibInterval--;
		}
	}

	public boolean remoteDeviceDead()
	{
		// With no host recorded this reports not-dead, so Iterate never times out before a host is
		// known.
		if (playerInfo.getRemote() == null) return false;
		return playerInfo.getRemote().isDead();
	}

	//------------------------------------------------------------------------------------------------------------------------
	//------------------------------------------------------------------------------------------------------------------------
	@Override
	public void txControllerButtons()
	{
		// Without a control view nothing is sent and the motion timestamp is left unchanged.
		if (NeonControlApplication.getControlView() == null) return;

		updateTxMotionTimestamp();

		int c = playerInfo.getController().getBits();

		// The changed flag is cleared before sending; all button states go out as one integer of
		// bits.
		playerInfo.getController().setChanged(false);
		sendMessage(playerInfo.getRemote(), Command.CONTROLLER_BUTTONS, c);
	}

	public void txLeftBar(int v)
	{
		sendMessage(playerInfo.getRemote(), Command.LEFTBAR, v);
	}

	public void txRightBar(int v)
	{
		sendMessage(playerInfo.getRemote(), Command.RIGHTBAR, v);
	}

	//------------------------------------------------------------------------------------------------------------------------
	//------------------------------------------------------------------------------------------------------------------------
	@Override
	public void rxPlayerHealth(RemoteDevice from, String health)
	{
		float v = Float.parseFloat(health);
		playerInfo.setHealth(v);
	}


	//------------------------------------------------------------------------------------------------------------------------
	//------------------------------------------------------------------------------------------------------------------------
	@Override
	public void rxPlayerState(RemoteDevice master, PlayerState state)
	{
		CoreApplication.logMsg(String.format("rxPlayerState() state=%s from=%s [%s]", state.toString(), master.getIdString(), master.getReadableDeviceId()));

		// DISCONNECTED clears the game type and then runs the shared teardown, which closes the
		// host connection.
		if (state == PlayerState.DISCONNECTED)
		{
			CoreGame.setGameType(game.GameState.GameType.NONE);
			gameDisconnect(master);
		}
		else
		if (state == PlayerState.READY)
		{
			// The old state is read before it is overwritten, so the greeting prints only on a
			// transition into READY, not on repeated READY packets.
			PlayerState prev_state = playerInfo.getState();

			playerInfo.setState(PlayerState.READY);
			playerInfo.setRemote(master);

			CoreApplication.logMsg(String.format(Locale.ENGLISH, "rxPlayerState(): Game connected [%s]",master.getReadableDeviceId()),true);

			NeonControlApplication.playTone(ToneGenerator.TONE_CDMA_ABBR_INTERCEPT,333);

			if (NeonControlApplication.getControlView() != null)
			{
				NeonControlApplication.getControlView().setLastNeonServer(master.getIdString());

				// if previous state was not ready, then print greeting
				if (prev_state != PlayerState.READY)
				{
					// Assumes the current game activity is a NeonControlActivity; each project
					// check is independent, so several greetings can print.
					if (playerInfo.isNeon()) ((NeonControlActivity)CoreGame.activity()).printHelloPacman();
					if (playerInfo.isSeattle()) ((NeonControlActivity)CoreGame.activity()).printHelloAlien();
					if (playerInfo.isBerlin()) ((NeonControlActivity)CoreGame.activity()).printHelloBerlin();
				}
			}

			// set game type by info from remote
			if (master.isNeonProject()) CoreGame.setGameType(game.GameState.GameType.NEON);
			// The checks run in order, so if several project flags are true, BERLIN wins.
			if (master.isSeattleProject()) CoreGame.setGameType(game.GameState.GameType.SEATTLE);
			if (master.isBerlinProject()) CoreGame.setGameType(game.GameState.GameType.BERLIN);
		}
		else
		if (state == PlayerState.PLAYING)
		{
			playerInfo.setState(PlayerState.PLAYING);
			CoreApplication.logMsg(String.format(Locale.ENGLISH, "rxPlayerState(): Game started [%s]",master.getReadableDeviceId()),true);
			playerInfo.setRemote(master);

			NeonControlApplication.playTone(ToneGenerator.TONE_CDMA_ALERT_NETWORK_LITE,333);

			// set game type by info from remote
			if (master.isNeonProject()) CoreGame.setGameType(game.GameState.GameType.NEON);
			if (master.isSeattleProject()) CoreGame.setGameType(game.GameState.GameType.SEATTLE);
			if (master.isBerlinProject()) CoreGame.setGameType(game.GameState.GameType.BERLIN);
		}
		else
		if (state == PlayerState.GAMEOVER)
		{
			playerInfo.setState(PlayerState.GAMEOVER);
			playerInfo.setRemote(master);

			CoreApplication.logMsg(String.format(Locale.ENGLISH, "rxPlayerState(): Game over [%s]",master.getReadableDeviceId()),true);
		}
		else
		if (state == PlayerState.PAUSED)
		{
			playerInfo.setState(PlayerState.PAUSED);
			playerInfo.setRemote(master);

			CoreApplication.logMsg(String.format(Locale.ENGLISH, "rxPlayerState(): Paused [%s]",master.getReadableDeviceId()),true);
		}
		else
		if (state == PlayerState.REJECTED)
		{
			// A rejection marks the player disconnected and tells the host device, but does not
			// close its connection or clear the stored remote, unlike gameDisconnect.
			playerInfo.setState(PlayerState.DISCONNECTED);
			CoreGame.setGameType(game.GameState.GameType.NONE);
			master.connectionRejected();

			CoreApplication.logMsg(String.format(Locale.ENGLISH, "rxPlayerState(): Connection rejected [%s]",master.getReadableDeviceId()),true);
		}

		// update view UI
		CoreGame.activityUpdateUI();
	}


	//------------------------------------------------------------------------------------------------------------------------
	//------------------------------------------------------------------------------------------------------------------------
	@Override
	public void rxCloseTcp(RemoteDevice from)
	{
		// Any close request resets the shared Wi-Fi connector's threads, whichever device sent it.
		CoreApplication.getWifiConnector().resetConnectionThreads();
	}




	//------------------------------------------------------------------------------------------------------------------------
	//------------------------------------------------------------------------------------------------------------------------
	public void Iterate()
	{
		// connection can be lost at any time
		if (getPlayerInfo().isGameConnected())
		{
			// The dead check applies only while a game is connected.
			if (remoteDeviceDead())
			{
				CoreApplication.logMsg("ControlClientHandler: Game timeout; Disconnected",true);
				gameDisconnect(playerInfo.getRemote());
			}
		}

		// Re-read after a possible disconnect, which clears the remote, so nothing is sent to a
		// host that was just dropped.
		RemoteDevice remote = getPlayerInfo().getRemote();

		if (remote != null)
		{
			// send controller buttons periodically while the game is running
			if (System.currentTimeMillis() - remote.getTxTimestamp() > WifiConnector.MIN_CONTROLLER_TX_INTERVAL)
			{
				// Buttons go out only while the game is running; in other connected states only
				// pings keep the link alive.
				if (getPlayerInfo().isGameRunning())
				{
					txControllerButtons();
				}
			}

			// send ping if nothing was sent for a while
			if (System.currentTimeMillis() - remote.getTxTimestamp() > WifiConnector.MAX_PING_TIMESTAMP)
			{
				// For example, if the host's tx timestamp is older than MAX_PING_TIMESTAMP, a ping
				// is sent even while buttons are also due.
				txPing(remote);
			}

		}


	}

	//------------------------------------------------------------------------------------------------------------------------
	// Client disconnect
	//------------------------------------------------------------------------------------------------------------------------
	@Override
	public void disconnectPlayer(RemoteDevice from)
	{
		// Ignores disconnect requests when no game is connected, so the teardown does not run
		// twice.
		if (playerInfo.isGameConnected())
		{
			gameDisconnect(from);
		}
	}

	//------------------------------------------------------------------------------------------------------------------------
	//------------------------------------------------------------------------------------------------------------------------
	public void gameDisconnect(RemoteDevice from)
	{
		// The state guard makes the log, colour reset and tone happen once; closing the connection
		// and clearing the remote run on every call.
		if (playerInfo.getState() != PlayerState.DISCONNECTED)
		{
			// from must be non-null, because it is dereferenced both here and when the connection
			// is closed below.
			CoreApplication.logMsg("gameDisconnect(): Disconnected from " + from.getIdString(),true);
			playerInfo.setState(PlayerState.DISCONNECTED);
			playerInfo.setPlayerColor(0);
			setLogColor();

			NeonControlApplication.playTone(ToneGenerator.TONE_CDMA_SOFT_ERROR_LITE,333);
		}

		// close connection
		from.closeConnection();
		// Clearing the remote makes remoteDeviceDead report false and stops Iterate from sending
		// anything until a new host is set.
		playerInfo.setRemote(null);
	}




}
