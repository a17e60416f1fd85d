package com.welnora.nuk_project.campursarijawa;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that track info could not be fetched.
 */
final class Audio574851Closure19 implements Runnable
{
  final Audio574851 activity;
  
  Audio574851Closure19(Audio574851 activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void run()
  {
    activity.removeDialog(3);
    // 1 is the value of Toast.LENGTH_LONG.
    Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
  }
}
