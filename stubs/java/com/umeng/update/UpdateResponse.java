// Stand-in for Umeng's UpdateResponse: what a version check found (filled by UpdateVersionService).
package com.umeng.update;

public class UpdateResponse {
	/** A newer version than the installed one exists. */
	public boolean hasUpdate;
	/** Its version name. */
	public String version;
	/** What changed, shown in the update dialog. */
	public String updateLog;
	/** Where the new package can be downloaded. */
	public String path;
}
