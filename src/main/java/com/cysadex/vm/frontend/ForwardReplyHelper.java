package com.cysadex.vm.frontend;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.analytics.AnalyticsParams;
import com.cysadex.common.frontend.ApplicationChoosingHelper;
import com.cysadex.common.frontend.NumbersAdapter;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.log.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * ForwardReplyHelper deals with the UI of forwarding or replying to messages.
 * The UI is arranged into two parts:
 * 1) choose the app (email or SMS)
 * 2) if needed, choose the email address or number
 */
public class ForwardReplyHelper extends ApplicationChoosingHelper {
    private static final Logger log = new Logger(ForwardReplyHelper.class);
    private final Intent mEmailIntent;
    private final List<ResolveInfo> mEmailAppsList;
    private final HashMap<String, String> mEmailAddresses;
    private final Intent mSmsIntent;
    private final HashMap<String, String> mNumbers;
    private final AnalyticsParams mParams;
    private final String mAnalyticsEvent;

    private static List<ResolveInfo> mergeApps(List<ResolveInfo> emailList, List<ResolveInfo> smsList) {
        List<ResolveInfo> mergedList = new ArrayList<>();
        if (emailList != null)
            mergedList.addAll(emailList);
        if (smsList != null)
            mergedList.addAll(smsList);
        return mergedList;
    }

    public ForwardReplyHelper(Context context, String title,
                              Intent emailIntent, List<ResolveInfo> emailAppsList, HashMap<String, String> emailAddresses,
                              Intent smsIntent, List<ResolveInfo> smsAppsList, HashMap<String, String> numbers, AnalyticsParams params, String analyticsEvent) {
        super(context, title, mergeApps(emailAppsList, smsAppsList), true);
        mEmailIntent = emailIntent;
        mEmailAppsList = emailAppsList;
        mEmailAddresses = emailAddresses;
        mSmsIntent = smsIntent;
        mNumbers = numbers;
        mParams = params;
        mAnalyticsEvent = analyticsEvent;
    }

    /**
     * Decide whether to pick the email or sms intent to use and do we need to
     * show a dialog offering email addresses or numbers.
     *
     * @param ri the application chosen by the user.
     * @return an addressing dialog or null if we started the intent.
     */
    @Override
    protected Dialog pickAndStartActivity(final ResolveInfo ri) {
        boolean emailChosen = mEmailAppsList != null && mEmailAppsList.contains(ri);
        log.d("email application chosen: ", emailChosen);
        final Intent intent = (emailChosen ? mEmailIntent : mSmsIntent);

        if (emailChosen && mEmailAddresses != null && mEmailAddresses.size() > 1) {
            // If we're sending to an email and there's more than one email to
            // offer, then offer some.
            final String[] recipients = mEmailAddresses.keySet().toArray
                    (new String[mEmailAddresses.size()]);
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(R.string.details_popup_menu_send_to);
            builder.setItems(recipients, (dialog, which) -> {
                // Put the selected address in the intent and start it.
                String address = mEmailAddresses.get(recipients[which]);
                log.user("Selected e-mail: ", address);
                intent.putExtra(Intent.EXTRA_EMAIL, new String[] {address});
                startActivity(ri, intent);
                
                if ("VM forward".equals(mAnalyticsEvent) || "VM replied".equals(mAnalyticsEvent)) {
                    mParams.put("Reply or forward with", "Email");
                }

                AnalyticsAgent.logEvent(mAnalyticsEvent, mParams);
            });
            return builder.create();
        }

        if (!emailChosen && mNumbers != null && mNumbers.size() > 1) {
            // If we're sending to a sms and there's more than one number
            // to offer, then offer some.
            final String[] numbers = mNumbers.keySet().toArray
                    (new String[mNumbers.size()]);
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(R.string.details_popup_menu_send_to);
            builder.setAdapter(new NumbersAdapter(getContext(), numbers),
                    (dialog, which) -> {
                        // Put the selected number in the intent and start it.
                        String number = mNumbers.get(numbers[which]);
                        log.user("Selected number: ", number);
                        intent.setData(Uri.parse("sms:" + number));
                        startActivity(ri, intent);
                        
                        if ("VM forward".equals(mAnalyticsEvent) || "VM replied".equals(mAnalyticsEvent)) {
                            mParams.put("Reply or forward with",
                                    "SMS");
                        }
                        
                        AnalyticsAgent.logEvent(mAnalyticsEvent, mParams);
                    });
            return builder.create();
        }

        // Otherwise start the intent immediately.
        startActivity(ri, intent);
        return null;
    }
}
