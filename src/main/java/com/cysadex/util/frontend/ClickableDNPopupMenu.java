/*
 * Builds the menu from the clickable_dn resource, retitles its first item with the number, and
 * sends every item click to the static handleMenuClick. That method matches the item id. The call
 * and SMS actions fetch a helper from Koin with the context as a parameter, while copy puts the
 * number on the clipboard.
 */
package com.cysadex.util.frontend;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;

import com.cysadex.call.frontend.CallHelper;
import com.cysadex.common.frontend.SMSHelper;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.log.Logger;

import org.koin.core.parameter.DefinitionParametersKt;
import org.koin.java.KoinJavaComponent;

/**
 * Popup menu which appears when the user clicks on a phone number in one
 * of our textviews, offering to call, copy or SMS the number.
 */
public class ClickableDNPopupMenu extends PopupMenu {

    private static final Logger log = new Logger(ClickableDNPopupMenu.class);

    public ClickableDNPopupMenu(final Context context, View v, final String number) {
        super(context, v);

        log.d("Create ClickableDNPopupMenu");

        Menu menu = getMenu();
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.clickable_dn, menu);

        // The call entry is found by position, so it must stay first in the menu resource for this
        // title to land on it.
        MenuItem call = menu.getItem(0);
        call.setTitle(context.getString(R.string.call_phone_number, number));

        OnMenuItemClickListener menu_listener = new OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return handleMenuClick(context, item.getItemId(), number);
            }};

        setOnMenuItemClickListener(menu_listener);
    }

    /**
     * Returns true when the id matches one of the three actions, so the menu treats the click as
     * consumed; any other id returns false.
     */
    static boolean handleMenuClick(Context context, int id, final String number) {
        if (id == R.id.call_dn) {
            log.user("Selected call");
            // The helper is resolved on each click, with the context passed as the Koin definition
            // parameter.
            KoinJavaComponent.<CallHelper>get(CallHelper.class,null,()-> DefinitionParametersKt.parametersOf(context)).startCall(
                                number, null, "Calling number linked DN", true);
            return true;
        }

        if (id == R.id.copy_dn) {
            log.i("Selected copy");
            ClipboardManager cbManager = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
            cbManager.setPrimaryClip(ClipData.newPlainText(null, number));
            return true;
        }
        if (id == R.id.sms_dn) {
            log.i("Selected SMS");

            KoinJavaComponent.<SMSHelper>get(SMSHelper.class,null,()-> DefinitionParametersKt.parametersOf(context)).sendSms(0L, number);

            return true;
        }

        return false;
    }
}
