/*
 * Logs and shows a long toast with the ICY title from the service's metadata broadcast. If that
 * extra is missing, the text reads "null".
 */
package com.app.smallfm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.Toast

class MetadataReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        val metadata = intent?.getStringExtra("icy_title")
        Log.d("MetadataReceiver", "Manifest Received meta: $metadata")
        Toast.makeText(context, "Now playing: $metadata", Toast.LENGTH_LONG).show()
    }
}
