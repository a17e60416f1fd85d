/*
 * Fills the activity's track info fields from tags read for an item, falling back to the item
 * where tags are missing, then shows the track info dialog.
 */
package com.welnora.nuk_project.campursarijawa;

final class Audio574851TagsCallback implements TrackTagsCallback
{
  final Audio574851 activity;
  final AudioItem item;
  
  Audio574851TagsCallback(Audio574851 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onTagsRead(AudioItem tags)
  {
	// The progress dialog is closed before the track info dialog is shown with the tag data.
	activity.removeDialog(Audio574851.DIALOG_GETTING_TRACK_INFO);
	activity.pendingTask = null;
	// The tag title is used only when non-empty; a null or "" title falls back to the item's
	// title.
	activity.trackInfoTitle = tags != null && tags.title != null && tags.title.length() > 0 ? tags.title : this.item.title;
    if (tags != null)
    {
    	activity.trackInfoArtist = tags.artist;
    	activity.trackInfoAlbum = tags.album;
    	activity.trackInfoYear = tags.year;
    }
    else
    {
    	activity.trackInfoArtist = "";
    	activity.trackInfoAlbum = "";
    	activity.trackInfoYear = "";
    }
    // The stream field is always blanked, and the description always comes from the item.
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = this.item.description;
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.pendingItem = null;
    activity.showDialog(Audio574851.DIALOG_TRACK_INFO);
  }
}
