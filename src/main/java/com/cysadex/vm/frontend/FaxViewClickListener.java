/*
 * Passes clicks on a fax view to its adapter, along with the message id, tag and list flag
 * captured when the listener was built.
 */
package com.cysadex.vm.frontend;

import android.view.View;

public final class FaxViewClickListener implements View.OnClickListener
{
  private final MessageCursorAdapter.Tag tag;
  private final boolean inList;
  private final long deviceMessageId;
  private final MessageCursorAdapter adapter;

  /**
   * Construct the click listener for a fax view.
   */
  public FaxViewClickListener(MessageCursorAdapter adapter,
                              long deviceMessageId,
                              MessageCursorAdapter.Tag tag,
                              boolean inList)
  {
    this.adapter = adapter;
    this.deviceMessageId = deviceMessageId;
    this.tag = tag;
    this.inList = inList;
  }

  /**
   * Handles the View onClick events.
   */
  @Override
  public final void onClick(View view)
  {
    // The clicked view is passed after the three stored values, so each listener reports the
    // values it was constructed with.
    adapter._lambda$setupFaxView$16$MessageCursorAdapter(deviceMessageId, tag, inList, view);
  }
}
