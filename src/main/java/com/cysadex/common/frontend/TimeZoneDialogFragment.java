/*
 * Shows a dialog listing time zone IDs from TimeZoneUtil as single-choice items, with the default
 * zone preselected. newInstance stores the title and default zone ID as fragment arguments,
 * onAttach takes the host activity as the callback, and onCreateDialog reads the arguments to
 * build the list. Tapping an item passes the matching TimeZone to the callback, then dismisses the
 * dialog.
 */
package com.cysadex.common.frontend;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.log.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import us.zoom.androidlib.util.TimeZoneUtil;

/**
 * Custom timezone picker which lists the time zone IDs provided by TimeZoneUtil.
 */
public class TimeZoneDialogFragment extends MaxDialogFragment
{
  public interface TimeZoneDialogCallback
  {
    void onTimeZoneSelected(DialogInterface dialog, TimeZone timeZone);
  }

  private static final Logger log = new Logger(TimeZoneDialogFragment.class);

  /**
   * Argument keys written by newInstance and read back in onCreateDialog.
   */
  private static final String KEY_TITLE = "title";
  private static final String KEY_DEFAULT_ZONE_ID = "default_zone_id";

  private TimeZoneDialogCallback callback;

  public static TimeZoneDialogFragment newInstance(String dialogTitle, TimeZone defaultTimeZone)
  {
    TimeZoneDialogFragment timeZoneDialog = new TimeZoneDialogFragment();

    Bundle args = new Bundle();
    args.putString(KEY_TITLE, dialogTitle);
    // Only the ID string is stored, so defaultTimeZone must be non-null.
    args.putString(KEY_DEFAULT_ZONE_ID, defaultTimeZone.getID());
    timeZoneDialog.setArguments(args);
    return timeZoneDialog;
  }

  @Override
  public void onAttach(Activity parent)
  {
    super.onAttach(parent);
    try
    {
      // Uses the host activity as the listener for the chosen zone.
      callback = (TimeZoneDialogCallback)getActivity();
    }
    catch (ClassCastException e)
    {
      log.exception("Activity must implement TimeZoneDialogCallback", e);
    }
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    super.onCreateDialog(savedInstanceState);

    Bundle args = getArguments();
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
          R.style.dialogRadioButtons);
    builder.setTitle(args.getString(KEY_TITLE));

    // Get the list of time zones from TimeZoneUtil
    List<HashMap<String, Object>> displayedZones = TimeZoneUtil.getZones(getActivity());

    // Set up an array of IDs
    List<String> zoneIds = new ArrayList<>(displayedZones.size());
    for (HashMap<String, Object> zone : displayedZones)
    {
      // Each zone map's "id" entry is cast to String; list order is kept, so a clicked position
      // indexes zoneIds directly.
      zoneIds.add((String)zone.get("id"));
    }

    // indexOf gives -1 when the default ID is not listed, and AlertDialog then checks no item.
    int checkedItem = zoneIds.indexOf(args.getString(KEY_DEFAULT_ZONE_ID));
    String[] displayArray = zoneIds.toArray(new String[zoneIds.size()]);

    // Display the time zone IDs
    builder.setSingleChoiceItems(displayArray, checkedItem, (dialog, which) ->
    {
      // TimeZone.getTimeZone falls back to GMT for an ID it does not recognise.
      callback.onTimeZoneSelected(dialog, TimeZone.getTimeZone(zoneIds.get(which)));
      dismiss();
    });
    builder.setNegativeButton(R.string.global_Cancel, (dialog, which) -> dismiss());

    return builder.create();
  }
}
