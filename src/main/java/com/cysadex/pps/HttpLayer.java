package com.cysadex.pps;

import android.accounts.Account;
import android.accounts.AccountManager;

import com.cysadex.common.BrandingUtils;
import com.cysadex.common.Constants;
import com.cysadex.common.Utils;
import com.cysadex.engine.AuthenticationUtils;
import com.cysadex.engine.EngineContextInterface;
import com.cysadex.log.Logger;
import com.cysadex.pjsip.PPSData;
import com.cysadex.util.Strings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.HttpResponseException;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.koin.java.KoinJavaComponent;

/**
 * This class is a wrapper which handles all the HTTP comms between the client and the provisioning server
 */
public class HttpLayer
{
	final static private Logger log = new Logger(HttpLayer.class);

	private final BrandingUtils mBrandingUtils = KoinJavaComponent.get(BrandingUtils.class);

	public static final int READ_TIMEOUT = 60000;
	public static final int CONNECT_TIMEOUT = 60000;

	private final EngineContextInterface context;

	private final String mUserName; // Must be passed to constructor.

	/**
	 * Construct an HttpLayer for the given username.
	 */
	public HttpLayer(EngineContextInterface context, String userName)
	{
		this.context = context;
		mUserName = userName;
	}

	/** Call this to set up a newly opened HttpURLConnection */
	private void setupConnection(HttpURLConnection connection)
	{
		connection.setConnectTimeout(CONNECT_TIMEOUT);
		connection.setReadTimeout(READ_TIMEOUT);
		connection.setRequestProperty("accept", "text/xml");
	}

	/**
	 * This function is used to fetch PPSData for the CP provisioning method. If an explicit
	 * password is passed in we use that, otherwise we use PAT as the password.
	 * @param handler        Handler to use to parse the HTTP response
	 * @param userPassword   Password to supply (or null to use PAT as the password)
	 * @return               PPSData
	 * @throws IOException
	 * @throws PPSRetrievalException
	 */
	public PPSData getPPSData(final PPSHandler handler,
	                           String userPassword)
	throws IOException, PPSRetrievalException
	{
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>(8);
		params.add(new BasicNameValuePair("DirectoryNumber", mUserName));
		AuthenticationUtils.addBasicParams(context, params);

		/* Make a version of the parameters for logging with the [redacted] password */
		List<BasicNameValuePair> nopassparams = (ArrayList<BasicNameValuePair>)((ArrayList<BasicNameValuePair>)params).clone();

		if (!Strings.isEmpty(userPassword))
		{
			log.d("Got a password, use it");
			params.add(new BasicNameValuePair("Password", userPassword));
			nopassparams.add(new BasicNameValuePair("Password", "**removed**"));
		}
		else
		{
			log.d("No password, so use PAT");
			AccountManager accountManager = AccountManager.get(context);
			Account account = new Account(mUserName, Constants.ACCOUNT_TYPE);

			String newAuthToken = accountManager.peekAuthToken(account, Constants.ACCOUNT_TYPE);
			params.add(new BasicNameValuePair("Encrypted", newAuthToken));
			nopassparams.add(new BasicNameValuePair("Password",
			                                        newAuthToken != null && newAuthToken.length() == 0 ? newAuthToken : "**removed**"));
		}

		log.i("Request: ", nopassparams);

		return new Poster<PPSData>(urlFromParams(params), urlFromParams(nopassparams))
		{
			@Override
			protected PPSData handleResult(Reader r) throws PPSRetrievalException, IOException
			{
				log.i("Got PPSData from the server");
				return handler.handle(context, new BufferedReader(r), new PPSConfigType.SipPs());
			}
		}.doXMLGET();
	}

	/** Convert a list of BasicNameValuePair to a URL */
	private URL urlFromParams(List<BasicNameValuePair> params)
	throws MalformedURLException, PPSRetrievalException
	{
		String urlStr = mBrandingUtils.getProvisioningServerUrl() + "?" + URLEncodedUtils.format(params, "UTF-8");
		URL url = new URL(urlStr);
		return url;
	}

	/**
	 * This class is used to fetch responses from the provisioning
	 * server. It adds a level of indirection to allow the callee to
	 * specify what to do with the response.
	 */
	class Poster<T> {
		/** The URL to GET from. */
		private URL mUrl;

		/** As mUrl, but with passwords removed for logging purposes. */
		private final URL mLogUrl;

		/**
		 * Constructor.
		 * @param sourceUrl
		 *     The URL to poll, with username and password as params, and
		 *     all other HTTP conversation params set.
		 * @param sourceUrlWithoutPassword
		 *     The URL to poll, with username and password as params,
		 *     except with the password replaced by the string
		 *     "**removed**".  Suitable for logging.
		 */
		Poster(final URL sourceUrl, final URL sourceUrlWithoutPassword)
		{
			mUrl = sourceUrl;
			mLogUrl = sourceUrlWithoutPassword;
		}

		/**
		 * Process the result of an HTTP GET. Overridden by
		 * subclasses to handle the response in differing ways.
		 * @param ir A Reader, wrapping the retrieved entity
		 * @return Some value of type T, representing the HTTP result
		 * @throws PPSRetrievalException
		 * @throws IOException
		 */
		protected T handleResult(final Reader ir) throws PPSRetrievalException, IOException
		{
			return null;
		}

		/** Perform an XML HttpGet. */
		public T doXMLGET() throws IOException, PPSRetrievalException
		{
			HttpURLConnection connection = null;

			try
			{
				connection = (HttpURLConnection)mUrl.openConnection();
				setupConnection(connection);
				connection.setRequestMethod("GET");
				connection.setRequestProperty("User-Agent", Utils.getUAString());

				int statusCode = connection.getResponseCode();
				if ((statusCode == HttpURLConnection.HTTP_MOVED_PERM) ||
				    (statusCode == HttpURLConnection.HTTP_MOVED_TEMP))
				{
					log.d("Received a redirect");
					URL redirectUrl = new URL(connection.getHeaderField("Location"));
					if ("https".equalsIgnoreCase(mUrl.getProtocol()) &&
					    !"https".equalsIgnoreCase(redirectUrl.getProtocol()))
					{
						throw new IOException("Refusing redirect from HTTPS to " + redirectUrl.getProtocol());
					}
					mUrl = redirectUrl;
					return doXMLGET();
				}

				if (statusCode != HttpURLConnection.HTTP_OK)
				{
					throw new HttpResponseException(statusCode, connection.getResponseMessage());
				}

				try
				{
					return handleResult(new InputStreamReader(connection.getInputStream(), "UTF-8"));
				}
				catch (UnsupportedEncodingException e)
				{
					// Every Android device supports UTF-8, so this can't happen in practice; return null.
				}
			}
			catch (MalformedURLException ex)
			{
				log.exception("Passed bad URL to redirect to", ex);
				throw new IOException(ex);
			}
			catch (IOException ex)
			{
				log.exception("Failed to GET " + mLogUrl, ex);
				throw ex;
			}
			finally
			{
				if (connection != null)
				{
					connection.disconnect();
				}
			}

			return null;
		}
	}
}
