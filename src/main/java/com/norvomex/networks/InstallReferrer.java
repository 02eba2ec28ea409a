/*
 * Handles install referrer broadcasts. It saves the "referrer" extra with ReferrerStore, passes it
 * to the default Adjust instance, and then hands the same broadcast on to other receivers. Each
 * meta-data value on this receiver's manifest entry is read as a class name; that class is created
 * with its no-argument constructor and, if it is a BroadcastReceiver, its onReceive is called with
 * the same context and intent. Storing and forwarding catch their failures separately, and a
 * failure for one listed class does not stop the others.
 */
package com.norvomex.networks;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.norvomex.networks.c.ReferrerStore;
import com.galrero.adjust.sdk.Adjust;

public class InstallReferrer extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        try {

            String referrerStr = intent.getStringExtra("referrer");
            // With no referrer extra this returns from onReceive, so nothing is stored and the
            // broadcast is not forwarded either.
            if (referrerStr == null) {
                return;
            }
            // The referrer is saved before sendReferrer is called, so it stays stored even if
            // sending throws.
            ReferrerStore.save(context, referrerStr);

            Adjust.getDefaultInstance().sendReferrer(referrerStr, context);

        } catch (Exception error) {
            error.printStackTrace();
        }


        try {

            /*forward the broadcast to every receiver class named in this receiver's meta-data*/
            final PackageManager pm = context.getPackageManager();
            final ActivityInfo receiverInfo = pm.getReceiverInfo(
                    new ComponentName(
                            context,
                            InstallReferrer.class
                    ),
                    PackageManager.GET_META_DATA
            );
            final Bundle data = receiverInfo.metaData;

            // With no meta-data on the manifest entry there is nothing to forward to.
            if (data == null) {
                return;
            }

            for (final String key : data.keySet()) {

                try {

                    final String className = data.getString(key);
                    // getString returns null for a value that is not a string, so such entries are
                    // skipped.
                    if (className == null) {
                        continue;
                    }

                    /*allow all types of BroadcastReceivers*/
                    final Object instance =
                            Class.forName(className).newInstance();
                    // A created object that is not a receiver is ignored.
                    if (BroadcastReceiver.class.isInstance(instance)) {
                        ((BroadcastReceiver) instance).onReceive(context, intent);
                    }

                } catch (Exception error) {

                    error.printStackTrace();

                }
            }

        } catch (Exception error) {

            error.printStackTrace();


        }

    }


}
