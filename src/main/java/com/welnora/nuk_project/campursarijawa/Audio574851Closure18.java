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
	Audio574851.access$5300(activity);
	Audio574851.access$5500(activity);
	activity.trackInfoTitle = this.item.title;
	// The other fields are cleared so that values from an earlier track are not shown.
	activity.trackInfoArtist = "";
	activity.trackInfoAlbum = "";
	activity.trackInfoYear = "";
	activity.trackInfoShoutcast = "";
	activity.trackInfoDescription = this.item.description;
	Audio574851.access$5100(activity);
	activity.showingTrackInfo = true;
	activity.showDialog(2);
  }
}
