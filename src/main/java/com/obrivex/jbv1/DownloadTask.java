package com.obrivex.jbv1;

/**
 * A download in progress. JBV1App.currentDownload holds the current one, or null when none runs.
 */
public class DownloadTask {
}
