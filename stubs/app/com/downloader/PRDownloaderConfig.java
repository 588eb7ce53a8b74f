// Stand-in for the PRDownloader download library: its settings (the stand-in keeps no database).
package com.downloader;

public class PRDownloaderConfig {
	public static Builder newBuilder() {
		return new Builder();
	}

	public static class Builder {
		/**
		 * Ignored here, whereas in PRDownloader it lets downloads resume.
		 */
		public Builder setDatabaseEnabled(boolean databaseEnabled) {
			return this;
		}

		public PRDownloaderConfig build() {
			return new PRDownloaderConfig();
		}
	}
}
