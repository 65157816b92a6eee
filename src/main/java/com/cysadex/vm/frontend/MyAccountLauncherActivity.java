package com.cysadex.vm.frontend;

import android.content.Intent;
import android.net.Uri;

import java.util.regex.Matcher;

import com.cysadex.common.BrandingUtils;
import com.cysadex.launcher.frontend.LauncherActivity;
import com.cysadex.pps.SipStore;

import org.koin.java.KoinJavaComponent;

/**
 * This activity is called to access the MyAccount page of the
 * online portal.
 */
public class MyAccountLauncherActivity extends LauncherActivity
{

  public MyAccountLauncherActivity()
  {
  }

  /*
   * Obtain the intent to start the appropriate MyAccount url, filling
   * in the username ($1) and password ($2) placeholders if present.
   */
  @Override
  public Intent getStartingIntent()
  {
    BrandingUtils brandingUtils =
      KoinJavaComponent.<BrandingUtils>get(BrandingUtils.class);
    String url = brandingUtils.getMyAccountUrl();

    Intent intent = null;

    if (url != null)
    {
      SipStore sipStore = KoinJavaComponent.<SipStore>get(SipStore.class);

      if (url.indexOf("$1") != -1)
      {
        url = url.replaceFirst("\\$1",
          Matcher.quoteReplacement(Uri.encode(sipStore.getCPUsername())));
      }

      if (url.indexOf("$2") != -1)
      {
        url = url.replaceFirst("\\$2",
          Matcher.quoteReplacement(Uri.encode(sipStore.getCPPassword())));
      }

      intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    return intent;
  }
}
