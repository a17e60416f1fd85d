package com.welnora.nuk_project.campursarijawa;

/**
 * Callback that forwards track info results to the activity.
 */
final class Audio574851StreamInfoCallback implements TrackInfoTask.Callback
{
  final Audio574851 activity;
  final AudioItem item;
  
  Audio574851StreamInfoCallback(Audio574851 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onSuccess(StreamMetadata result)
  {
    // The result takes the same path as a failure below, but with real metadata.
    Audio574851.showTrackInfo(activity, this.item, result);
  }
  
  @Override
  public final void onError(String location, int code)
  {
    // Codes -3 and -1 (the server answered without stream metadata) mark the location as bad. Every
    // failure closes the progress dialog and shows the track info without stream info.
    if ((code == -3) || (code == -1)) {
    	activity.lastBadHtml = location;
    }
    // Every error code, including the two kept above, still ends in the track info dialog.
    Audio574851.showTrackInfo(activity, this.item, StreamMetadata.empty());
  }
}
