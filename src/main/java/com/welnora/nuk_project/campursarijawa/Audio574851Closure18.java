package com.welnora.nuk_project.campursarijawa;

/**
 * Fallback that shows dialog 2 with only the item's title and description.
 */
final class Audio574851Closure18 implements Runnable
{
  final Audio574851 activity;
  final AudioItem item;
  
  Audio574851Closure18(Audio574851 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
	activity.removeDialog(3);
	activity.pendingTask = null;
	activity.pendingItem = null;
	activity.trackInfoTitle = this.item.title;
	// The other fields are cleared so that values from an earlier track are not shown.
	activity.trackInfoArtist = "";
	activity.trackInfoAlbum = "";
	activity.trackInfoYear = "";
	activity.trackInfoShoutcast = "";
	activity.trackInfoDescription = this.item.description;
	activity.trackInfoScrollY = 0;
	activity.showingTrackInfo = true;
	activity.showDialog(2);
  }
}
