package com.cysadex.pps;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.common.Constants;
import com.cysadex.common.MailboxId;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.engine.AppService;
import com.cysadex.engine.EngineContextInterface;
import com.cysadex.im.frontend.IMHelper;
import com.cysadex.log.Logger;
import com.cysadex.network.NetworkRepository;
import com.cysadex.pjsip.PPSData;
import com.cysadex.util.CloseableUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Calendar;

import org.apache.http.client.HttpResponseException;
import org.koin.java.KoinJavaComponent;

public abstract class PPSManager
{
	final static private Logger log = new Logger(PPSManager.class);

	/* PPS data is considered stale after the refresh period, or 2 days by default. */
	protected final long ppsStalePeriodInMs;
	private static final long PPS_DEFAULT_STALE_PERIOD_IN_MS = 2L * 24L * 3600L * 1000L;
	private static final long PPS_CONFIG_RETRY_IN_MS = 5L * 60L * 1000L;
	protected final EngineContextInterface context;
	protected final NetworkRepository networkRepository;
	private final int ppsRefreshPeriodInMs;
	private boolean ppsRefreshTimeInitialized;

	private final Object ppsDataLock = new Object();
	private PPSData futurePPSData;
	private PPSConfigThread ppsConfigThread;
	protected final SipStore mStore = KoinJavaComponent.get(SipStore.class);

	/** Utility class for applying fetched PPSData */
	private final class PPSConfigThread extends Thread
	{
		private PPSConfigThread()
		{
			super("PPSConfig");
			log.i("Created PPS Config Thread ", this);
		}

		public void run()
		{
			// Don't apply new data while in a call,
			// because we might end up disconnecting the call
			// if the new settings were different enough
			while (isActiveCall())
			{
				log.i("Delay applying updated PPS data while call in progress");
				try
				{
					sleep(60000);
				}
				catch (InterruptedException e)
				{}
			}

			log.i("Applying updated PPS data now");
			synchronized (ppsDataLock)
			{
				mStore.setPPSData(futurePPSData);
				onPPSDataApplied();
				ppsConfigThread = null;
			}
		}
	}

	/** To be overridden to apply the fetched configuration */
	public abstract void onPPSDataApplied();

	/** To be defined in concrete subclasses to provide logic for stopping configuration being applied */
	public abstract boolean isActiveCall();

	protected PPSManager(EngineContextInterface context)
	{
		this.context = context;
		networkRepository = KoinJavaComponent.get(NetworkRepository.class);

		ppsRefreshPeriodInMs = 0;
		ppsStalePeriodInMs = ppsRefreshPeriodInMs == 0 ? PPS_DEFAULT_STALE_PERIOD_IN_MS : ppsRefreshPeriodInMs;
	}

	/**
	 * Let the PPS manager know we've been given credentials so that
	 * it can start using them
	 * @param intent  Intent with the following extras:
	 *    -uri
	 *    -user_name
	 *    -password
	 *    -auth_user_name
	 */
	public void onCommPortalLogin(Intent intent)
	{
		String provServerUrl = intent.getStringExtra("uri");
		String userName = intent.getStringExtra("user_name");
		String password = intent.getStringExtra("password");
		String signalUserName = intent.getStringExtra("auth_user_name");

		log.i("onCommPortalLogin ", userName);

		mStore.setCPCredentials(provServerUrl, userName, password, signalUserName);

		getPPSConfig(password);
	}

	/**
	 * Called on the GET_PPS_CONFIG intent.
	 *
	 * Check whether we should try to register, and if so fetch the config, using a PAT.
	 */
	public void onGetPPSConfig()
	{
		log.i("onGetPPSConfig");

		// shouldRegister() checks that we have a username stored, which could be
		// either a SIP username in the SIP provisioning case, or a username stored
		// from a previous CP login in the CP provisioning case
		if (mStore.shouldRegister())
		{
			// We have a username but no password. Try and authenticate using a PAT.
			getPPSConfig(null);
		}
	}

	/** Fetch PPSData, using the supplied password, and schedule a future refresh of PPS data */
	protected void getPPSConfig(String userPassword)
	{
		PPSData ppsData;

		log.i("getPPSConfig");

		cancelScheduledPPSConfigRetry();

		ppsData = getPPSDataFromServer(userPassword);

		if (ppsData == null)
		{
			return;
		}

		synchronized (ppsDataLock)
		{
			futurePPSData = ppsData;

			if (ppsConfigThread == null)
			{
				ppsConfigThread = new PPSConfigThread();
				ppsConfigThread.start();
			}
		}
		schedulePPSRefresh(ppsData);

		boolean cpProvisioning = IMHelper.isCommPortalProvisioningMethod(ppsData);
		boolean storedPasswordAvailable = !Constants.getString("im_password", "").isEmpty();

		// Store the CP password if we haven't stored a SIP password
		if (cpProvisioning && !storedPasswordAvailable)
		{
			log.i("CP provisioning method so storing CP password in PREF_IM_PASSWORD");
			Constants.putString("im_password", userPassword);
		}

		IMHelper.maybeStartIMService(context);

		LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.cysadex.cp.Cable_Bahamas_Ltd_5126.call.action.PPS_CONFIG_GOT"));
		AnalyticsAgent.logServiceEvent("SYS EAS PPS got data");
	}

	/**
	 * Load PPSData from the "ppsdata.xml" asset
	 * @return PPSData from the asset, or null if it could not be read
	 */
	private PPSData getPPSDataFromFile()
	{
		PPSData ppsData = null;
		InputStreamReader ppsInputStream = null;

		log.i("Get PPS data from file");

		try
		{
			ppsInputStream = new InputStreamReader(context.getAssets().open("ppsdata.xml"));
			PPSHandler ppsHandler = new PPSHandler();
			try
			{
				ppsData = ppsHandler.handle(context,
				                            new BufferedReader(ppsInputStream), new PPSConfigType.StaticFile(mStore));
			}
			catch (PPSRetrievalException e)
			{
				log.exception("Problem with PPSData fetched from assets", e);
			}
		}
		catch (IOException e)
		{
			// There wasn't a pps xml file to read from
			log.e("Could not read PPSData from assets ", e);
		}

		CloseableUtils.safeClose(ppsInputStream);

		return ppsData;
	}

	/**
	 * Perform a request to the configured PPS server.
	 * If the HTTP request fails, also handle failure / schedule a retry.
	 * @param cpPass        (CP provisioning only) password to use, or null for PAT.
	 * @return The PPS data obtained from the server, or null if the
	 * request fails - in the latter case, a future retry may have
	 * been scheduled.
	 */
	private PPSData getPPSDataFromServer(String cpPass)
	{
		PPSData result = null;
		log.i("Get PPS data from server");

		if (networkRepository.isNotConnected())
		{
			log.w("No network on getPPSConfig attempt");
			final PPSData oldData = mStore.getPPSData();
			if (oldData != null)
			{
				schedulePPSRefresh(oldData);
			}
			logPPSFailureError(R.string.ERROR_SERVER_UNAVAILABLE_ERROR, "No network");
			return null;
		}

		try
		{
			String cpUsername = mStore.getCPUsername();
			HttpLayer layer = context.newHttpLayer(cpUsername);

			result = layer.getPPSData(new PPSHandler(), cpPass);
			log.i("PPS Data retrieved from server: ", result);
		}
		catch (PPSRetrievalException ex)
		{
			log.w("Error getting PPS data");
			if (mStore.getPPSData() != null)
			{
				log.i("Already got some PPS data");
				// We already have some pps data, so is this a fatal error or can the
				// existing PPS data be used?
				if (!ex.handleInternal(MailboxId.get(), mStore.getCPUsername()))
				{
					// The error is non-fatal so just use what we already have in the PPSData
					log.w("Non fatal error");
					schedulePPSConfigRetry();
				}
			}
			logPPSFailureError(ex.getErrorString(), ex.getAnalyticReason());
		}
		catch (IOException ex)
		{
			log.i("IOException retrieving PPS data");
			if (mStore.getPPSData() != null)
			{
				log.w("IOException when got some data so just retry");
				schedulePPSConfigRetry();
			}

			logPPSFailureError(ex instanceof HttpResponseException ?
			                   R.string.ERROR_COULD_NOT_RETRIEVE_CONFIG :
			                   R.string.ERROR_SERVER_UNAVAILABLE_ERROR,
			                   "No network");
		}

		return result;
	}

	private void logPPSFailureError(final int errorStrId, final String analyticReason)
	{
		logPPSFailureError(context.getString(errorStrId),
		                         analyticReason);
	}

	private void logPPSFailureError(final String errorStr, final String analyticReason)
	{
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
		Intent i = new Intent("com.cysadex.cp.Cable_Bahamas_Ltd_5126.call.action.PPS_CONFIG_GOT");
		i.putExtra("error_message_id", errorStr);
		lbm.sendBroadcast(i);
		AnalyticsAgent.logServiceEvent("SYS EAS PPS retrieve failed",
		                                          "Reason", analyticReason);
	}

	/**
	 * Schedule the time to next refresh PPS data.
	 *
	 * @param ppsData    The PPS data that was just fetched.
	 */
	protected void schedulePPSRefresh(PPSData ppsData)
	{
		long refreshTime = 0;

		if (ppsRefreshPeriodInMs == 0)
		{
			Calendar refreshCal = Calendar.getInstance();
			int refreshTimeFromPPS = ppsData.ppsRefreshTime;
			refreshCal.set(Calendar.HOUR_OF_DAY,
			               refreshTimeFromPPS / 3600);
			refreshCal.set(Calendar.MINUTE,
			               (refreshTimeFromPPS % 3600) / 60);
			refreshCal.set(Calendar.SECOND,
			               (refreshTimeFromPPS % 3600) % 60);

			log.d("Refresh time today is ", refreshCal.getTime());
			if (refreshCal.before(Calendar.getInstance()))
			{
				// Refresh time has passed already so arrange to get it tomorrow
				refreshCal.add(Calendar.DAY_OF_YEAR, 1);
			}

			log.i("Next PPS refresh time (from PPS data) is ", refreshCal.getTime());
			refreshTime = refreshCal.getTimeInMillis();
		}
		else
		{
			long now = System.currentTimeMillis();

			if (ppsRefreshTimeInitialized)
			{
				refreshTime = now + ppsRefreshPeriodInMs;
			}
			else
			{
				ppsRefreshTimeInitialized = true;
				// Add a random delay on the first PPS Config after fetching it so that not every client using the feature thinks it needs to refresh at exactly the same time
				refreshTime = (long)(now + (ppsRefreshPeriodInMs * Math.random() + 1000.0));
			}

			log.i("Next PPS refresh time (from branding) is ", refreshTime);
		}

		schedulePPSConfigRetry(refreshTime);
	}

	private PendingIntent getPPSConfigRetryOperation()
	{
		Intent i = new Intent(context, AppService.class)
		           .setAction("com.cysadex.cp.Cable_Bahamas_Ltd_5126.call.action.GET_PPS_CONFIG");
		return PendingIntent.getService(context, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);
	}

	/**
	 * Schedule an attempt to get the next configuration, using the default configuration
	 * retry timeout.
	 */
	private void schedulePPSConfigRetry()
	{
		AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

		alarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
		             SystemClock.elapsedRealtime() + PPS_CONFIG_RETRY_IN_MS,
		             getPPSConfigRetryOperation());
	}

	/**
	 * Schedule an attempt to get the next configuration, at a particular time in wall-clock
	 * time.
	 * @param time_ms
	 *     The time in milliseconds since the epoch (see
	 *     System.currentTimeMillis()), at which to try getting the
	 *     configuration again.
	 */
	private void schedulePPSConfigRetry(final long time_ms)
	{
		((AlarmManager)context.getSystemService(Context.ALARM_SERVICE))
				.set(AlarmManager.RTC, time_ms, getPPSConfigRetryOperation());
	}

	/**
	 * Cancel a previous call to schedulePPSConfigRetry.
	 */
	protected void cancelScheduledPPSConfigRetry()
	{
		AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		alarmMgr.cancel(getPPSConfigRetryOperation());
	}
}
