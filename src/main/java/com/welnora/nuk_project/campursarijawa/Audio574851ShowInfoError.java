package com.welnora.nuk_project.campursarijawa;

import android.widget.Toast;

/**
 * Closes the progress dialog and reports that track info could not be fetched.
 */
final class Audio574851ShowInfoError implements Runnable
{
  final Audio574851 activity;
  
  Audio574851ShowInfoError(Audio574851 activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void run()
  {
    // removeDialog drops the progress dialog's saved instance as well as closing it.
    activity.removeDialog(Audio574851.DIALOG_GETTING_TRACK_INFO);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
