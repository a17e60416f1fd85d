/*
 * Closes the progress dialog, clears the activity's pending task and item, and opens the track
 * info dialog using only the item's title and description.
 */
package com.welnora.nuk_project.campursarijawa;

/**
 * Fallback that shows the track info dialog with only the item's title and description.
 */
final class Audio574851ShowItemInfo implements Runnable
{
  final Audio574851 activity;
  final AudioItem item;
  
  Audio574851ShowItemInfo(Audio574851 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
	activity.removeDialog(Audio574851.DIALOG_GETTING_TRACK_INFO);
	activity.pendingTask = null;
	activity.pendingItem = null;
	activity.trackInfoTitle = this.item.title;
	// Fields with no source here are blanked, so values from an earlier track do not show.
	activity.trackInfoArtist = "";
	activity.trackInfoAlbum = "";
	activity.trackInfoYear = "";
	activity.trackInfoShoutcast = "";
	activity.trackInfoDescription = this.item.description;
	activity.trackInfoScrollY = 0;
	activity.showingTrackInfo = true;
	activity.showDialog(Audio574851.DIALOG_TRACK_INFO);
  }
}
