// Stand-in for the Fyber SDK's ReportCallback.
package com.fyber.reporter.install;

public abstract class ReportCallback {

    protected abstract String getReporterName();

    public abstract void onFinished();
}
