package com.welnora.nuk_project.campursarijawa;

/**
 * Callback that forwards track info results to the activity.
 */
final class Audio574851Closure16 implements TrackInfoTask.Callback
{
  final Audio574851 activity;
  final AudioItem item;
  
  Audio574851Closure16(Audio574851 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onSuccess(TrackInfoResult result)
  {
    Audio574851.access$3300(activity, this.item, result);
  }
  
  @Override
  public final void onError(String html, int code)
  {
    // Only error codes -3 and -1 keep the returned HTML on the activity; every other code is
    // ignored.
    if ((code == -3) || (code == -1)) {
    	activity.lastBadHtml = html;
    }
  }
}
