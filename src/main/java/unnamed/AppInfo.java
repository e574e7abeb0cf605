package unnamed;

/**
 * What the start-up, banner and redirect replies carry. Empty action fields mean the banner has
 * nothing to open or call.
 */
final class AppInfo {
	String banner;
	String urlText;
	String callWarning;
	/**
	 * Start empty, so until a value is set the banner has nothing to open or call.
	 */
	String actionUrl = "";
	String actionPhone = "";
	String callCounter;
	int bannerTimeout;
	int userInactive;
	String currentVersion;
	String minVersion;
	String appData;
	String changelog;
	long mapsUpdated;
	String uuid;
	int newsId;
	String newsUrl;
	String newsText;
}
