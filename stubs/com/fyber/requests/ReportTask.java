// Stand-in for the Fyber SDK's ReportTask: the report is logged, not sent, as no Fyber server is
// reached.
package com.fyber.requests;

import com.fyber.reporter.install.ReportCallback;
import com.fyber.utils.FyberLogger;
import com.fyber.utils.UrlBuilder;

public class ReportTask implements Runnable {
    private final UrlBuilder urlBuilder;
    private final ReportCallback callback;

    public ReportTask(UrlBuilder urlBuilder, ReportCallback callback) {
        this.urlBuilder = urlBuilder;
        this.callback = callback;
    }

    @Override
    public void run() {
        FyberLogger.info("ReportTask", "report: " + urlBuilder.buildUrl());
        callback.onFinished();
    }
}
