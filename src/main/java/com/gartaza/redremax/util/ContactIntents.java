/*
 * Launches the phone dialer or a mail app for a contact, using the context it was given. Each
 * action catches a failed launch and shows a toast instead. dial also gives up silently when no
 * SIM card is ready, and sendEmail fills the subject from the "user" preferences.
 */
package com.gartaza.redremax.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.widget.Toast;

public class ContactIntents {

    private Context context;

    public ContactIntents(Context ctx) {
        this.context = ctx;
    }

    public void dial(String number) {

        if (!hasSim()) return;

        Intent dialIntent = new Intent(Intent.ACTION_DIAL);
        // Uri.encode escapes spaces and symbols so they stay in the number, for example "11
        // 4555-1234" becomes "tel:11%204555-1234".
        dialIntent.setData(Uri.parse("tel:" + Uri.encode(number)));

        try {
            context.startActivity(dialIntent);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, "Su dispositivo no puede realizar llamadas", Toast.LENGTH_SHORT).show();
        }
    }

    boolean hasSim() {

        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        // Only SIM_STATE_READY counts. Absent, locked or unknown states make dial return with no
        // message.
        return telephonyManager != null && telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY;

    }

    public void sendEmail(String email) {

        try {

            SharedPreferences prefs = context.getSharedPreferences("user", Context.MODE_PRIVATE);
            // The subject is the stored last name and name in upper case. It adds " Tel :" and the
            // stored phone when that is not zero; a missing phone reads as zero and is left out.
            String name = prefs.getString("last", "").toUpperCase() + " " + prefs.getString("name", "").toUpperCase();

            if (prefs.getLong("phone", 0) != 0) {
                name += " Tel :" + prefs.getLong("phone", 0);
            }

            // SENDTO with a mailto: URI limits the handlers to mail apps. A device with no mail
            // app ends up in the catch, which tells the user.
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("mailto:" + email));
            intent.putExtra(Intent.EXTRA_SUBJECT, name);
            intent.putExtra(Intent.EXTRA_TEXT, "Mi consulta es:\n");
            context.startActivity(intent);

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, "Su dispositivo no puede enviar correos", Toast.LENGTH_SHORT).show();
        }
    }

}
