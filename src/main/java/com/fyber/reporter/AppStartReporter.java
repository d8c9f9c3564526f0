package com.fyber.reporter;

import android.content.Context;
import android.util.Log;

import com.fyber.credentials.Credentials;
import com.fyber.reporter.install.ReportCallback;
import com.fyber.requests.ReportTask;
import com.fyber.utils.DeviceUtils;
import com.fyber.utils.FyberLogger;
import com.fyber.utils.StringUtils;
import com.fyber.utils.UrlBuilder;
import com.fyber.utils.UrlResolver;

import java.util.Map;

/**
 * Base class for reporting app starts
 **/
public abstract class AppStartReporter {

	/**
	 * App ID for this install
	 **/
	protected final String appId;

	/**
	 * Custom params added to the request
	 **/
	protected Map<String, String> customParams;

	/**
	 * Start reporting the app start.
	 *
	 * @return true if started reporting, false if not reporting
	 **/
	public boolean startReporting(Context context) {
		// Below API level 14 nothing is sent and false is returned. The notice goes to FyberLogger
		// when it is logging, otherwise straight to Logcat, so it is never silent.
		if (!DeviceUtils.isApiLevel14OrAbove()) {
			if (FyberLogger.isLogging()) {
				FyberLogger.info(getReporterName(), "Only devices running Android API level 14 and above are able to report");
			} else {
				Log.i(getReporterName(), "Only devices running Android API level 14 and above are able to report");
			}

			return false;
		}

		// Runs before the request is built and before the report thread starts.
		DeviceUtils.init(context);

		//add credentials
		Credentials credentials = getCredentials();
		//build request data
		UrlBuilder requestData =
			//add endpoint and credentials to request data
			configureRequest(UrlBuilder.newBuilder(UrlResolver.resolve(getEndpoint()), credentials)
				//add params and build
				.addKeyValues(customParams).build());

		//run
		Runnable reportInstall =
			new ReportTask(requestData, createCallback());
		// The report runs on a new thread, so true means only that sending started, not that it
		// succeeded. Each call starts another thread and sends another report.
		Thread installReporterThread = new Thread(reportInstall);
		installReporterThread.start();
		return true;
	}

	/**
	 * Build with app id provided
	 **/
	protected AppStartReporter(String appId) {

		// Null and empty ids fail here, so subclasses can rely on appId being non-empty.
		if (StringUtils.isNullOrEmpty(appId)) {
			throw new IllegalArgumentException("App id cannot be null nor empty.");
		}
		this.appId = appId;
	}

	/**
	 * @return the request to send, adjusted by this reporter
	 **/
	protected abstract UrlBuilder configureRequest(UrlBuilder request);

	/**
	 * @return the credentials used for the report
	 **/
	protected abstract Credentials getCredentials();

	/**
	 * @return the API endpoint
	 **/
	protected abstract String getEndpoint();

	/**
	 * @return name of reporter, for logging purposes
	 **/
	protected abstract String getReporterName();

	/**
	 * @return our callback
	 **/
	protected abstract ReportCallback createCallback();

}
