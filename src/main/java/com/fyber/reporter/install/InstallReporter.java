package com.fyber.reporter.install;

import com.fyber.Fyber;
import com.fyber.credentials.Credentials;
import com.fyber.exceptions.IdException;
import com.fyber.reporter.AppStartReporter;
import com.fyber.utils.UrlBuilder;

/**
 * Use this class to report an install.
 **/
public final class InstallReporter extends AppStartReporter {

	/**
	 * Use this static factory method to create instances of this class
	 *
	 * @param appId the app id for which to report the install
	 * @return a new instance of this class
	 * @throws IdException in case advertiser app id was given, which is not allowed
	 **/
	public static InstallReporter create(String appId) throws IdException {
		// Advertiser app ids are refused before any instance exists. The private constructor makes
		// this factory the only way to build one.
		if (Credentials.isAdvertiserAppId(appId)) {
			throw new IdException("Advertiser AppID cannot be used to report an appstart");
		} else {
			return new InstallReporter(appId);
		}
	}

	private InstallReporter(String appId) {

		super(appId);
	}

	/**
	 * @return the install endpoint path
	 **/
	@Override
	protected final String getEndpoint() {

		// The base class passes this path through UrlResolver.resolve.
		return "installs";
	}

	@Override
	protected final String getReporterName() {

		return "InstallReporter";
	}

	@Override
	protected final ReportCallback createCallback() {

		return new ReportCallback() {
			@Override
			protected final String getReporterName() {

				return InstallReporter.this.getReporterName();
			}

			@Override
			public final void onFinished() {

				//nothing to do
			}
		};
	}

	@Override
	protected final Credentials getCredentials() {

		// The global Fyber config's credentials where they are this reporter's app id's.
		Credentials credentials = Fyber.getConfigs().getCredentials();
		return credentials != null && appId.equals(credentials.getAppId()) ? credentials : new Credentials(appId, null, null);
	}

	@Override
	protected final UrlBuilder configureRequest(UrlBuilder request) {

		// Flags the request as an install report.
		return request.markAsInstall(true);
	}
}
