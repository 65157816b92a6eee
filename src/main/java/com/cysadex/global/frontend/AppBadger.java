/*
 * Keeps the launcher icon's number in step with the app's per-tab counters. AppBadgeNumberChanger
 * computes the total from every enabled tab, and setBadgeCount writes a given total to the
 * launcher through ShortcutBadger.
 */
package com.cysadex.global.frontend;

import android.content.Context;

import com.cysadex.common.MailboxId;
import com.cysadex.engine.AccountManagementInterface;
import com.cysadex.engine.MessageListInterface;
import com.cysadex.global.App;
import com.cysadex.log.Logger;
import com.cysadex.vm.exceptions.AccountException;

import me.leolin.shortcutbadger.ShortcutBadgeException;
import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * The AppBadger is responsible for ensuring that the launcher icon message number is set correctly
 */
public class AppBadger extends Badger {
  private static final Logger log = new Logger(AppBadger.class);
  private final Context context;

  public AppBadger(Context context) {
    super(new AppBadgeNumberChanger(context), "AppBadge");
    this.context = context;
  }

  @Override
  protected void setBadgeCount(int newCount) {
    try {
      // Launchers without badge support are skipped silently, and a failing write is logged
      // instead of thrown.
      if (ShortcutBadger.isBadgeCounterSupported(context)) {
        ShortcutBadger.applyCountOrThrow(context, newCount);
      }
    } catch (ShortcutBadgeException e) {
      log.exception("Failed to set badge count to: " + newCount, e);
    }
  }

  private static class AppBadgeNumberChanger implements BadgeNumberChanger {
    private final Context context;

    AppBadgeNumberChanger(Context context) {
      this.context = context;
    }

    @Override
    public int getBadgeCount() {
      int newCount = 0;

      AccountManagementInterface accountInterface = App.getAccountInterface();
      MessageListInterface messageListInterface =
          App.getMessageListInterface();

      // Without both interfaces and a logged-in mailbox, the count stays 0.
      if (accountInterface != null &&
          messageListInterface != null &&
          MailboxId.loggedIn()) {

        // Count up badge numbers. Only enabled tabs contribute to the total
        for (TabEnum tabEnum : TabEnum.values()) {
          try {
            // For example, enabled tabs with counts 2 and 3 and a disabled tab with 5 give a total
            // of 5.
            if (tabEnum.isEnabled(accountInterface)) {
              newCount += tabEnum.getBadgeNumberChanger(context, messageListInterface).getBadgeCount();
            }
          } catch (AccountException e) {
            // A tab whose state can't be determined doesn't contribute to the count.
          }
        }
        log.i("Got badge count: ", newCount);
      }

      return newCount;
    }
  }
}
