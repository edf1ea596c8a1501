/*
 * Small helpers shared by the screens and presenters: one-button alerts, the permission check,
 * the password hash, distances between two points, text clean-up, sharing and rounding. Every
 * member is @JvmStatic so Java code calls them as Utils.x(...) as well.
 */
package com.mimevio.wigo.Utilerias

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.util.Log
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment
import com.mimevio.wigo.R
import java.io.ByteArrayOutputStream
import java.io.ObjectOutputStream
import java.io.Serializable
import java.math.BigDecimal
import java.math.RoundingMode
import java.security.MessageDigest
import java.text.Normalizer

object Utils {

    /**
     * Mean Earth radius in metres, used by distance.
     */
    private const val EARTH_RADIUS = 6371000.0

    @JvmStatic
    fun showAlertOnlyOk(context: Context?, @StringRes title: Int, @StringRes message: Int, @StringRes button: Int) {
        if (context == null) return
        showAlertOnlyOk(context, title, context.getString(message), button)
    }

    /**
     * Shows a dialog with a title, the message and a single button that closes it. Nothing is
     * shown without a context or when the activity is finishing.
     */
    @JvmStatic
    fun showAlertOnlyOk(context: Context?, @StringRes title: Int, message: String?, @StringRes button: Int) {
        showAlert(context, title, message, button, true)
    }

    /**
     * The alert for a push message: the same one-button dialog, which only its button closes.
     */
    @JvmStatic
    fun showAlertPushNotification(context: Context?, @StringRes title: Int, message: String?, @StringRes button: Int) {
        showAlert(context, title, message, button, false)
    }

    private fun showAlert(context: Context?, title: Int, message: String?, button: Int, cancelable: Boolean) {
        if (context == null || (context is Activity && (context.isFinishing || context.isDestroyed))) return
        try {
            AlertDialog.Builder(context, R.style.Theme_Alert_Default)
                .setTitle(title)
                .setMessage(message ?: "")
                .setCancelable(cancelable)
                .setPositiveButton(button) { dialog, _ -> dialog.dismiss() }
                .show()
        } catch (e: Exception) {
            Log.e("Utils", "Error en showAlert: ${e.message}")
        }
    }

    /**
     * True when every permission is granted; false without a context.
     */
    @JvmStatic
    fun hasPermissions(context: Context?, vararg permissions: String): Boolean {
        if (context == null) return false
        return permissions.all {
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }
    }

    /**
     * The same check for callers that pass the array itself instead of spreading it.
     */
    @JvmStatic
    @JvmName("hasPermissionsArray")
    fun hasPermissions(context: Context?, permissions: Array<String>): Boolean =
        hasPermissions(context, *permissions)

    /**
     * SHA-256 of the UTF-8 text as 64 lowercase hex digits. Sign-up, login and password change
     * all send this value, so the back end stores and compares the hash, never the password.
     */
    @JvmStatic
    fun convertHashPassword(password: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(password.toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { "%02x".format(it) }
    }

    /**
     * Great-circle (haversine) distance in metres between two points given in degrees.
     */
    @JvmStatic
    fun distance(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLng = Math.toRadians(lng2 - lng1)
        val a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
                Math.sin(dLng / 2) * Math.sin(dLng / 2)
        return 2 * EARTH_RADIUS * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a))
    }

    /**
     * Distance in metres as Android's Location computes it (on the ellipsoid).
     */
    @JvmStatic
    fun distance2(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val results = FloatArray(1)
        Location.distanceBetween(lat1, lng1, lat2, lng2, results)
        return results[0].toDouble()
    }

    /**
     * The list written with Java serialisation, used to measure it before it goes into a Bundle;
     * null when it can't be written.
     */
    @JvmStatic
    fun getBytes(list: List<*>?): ByteArray? {
        if (list == null) return null
        return try {
            val bytes = ByteArrayOutputStream()
            ObjectOutputStream(bytes).use { it.writeObject(list as? Serializable ?: ArrayList(list)) }
            bytes.toByteArray()
        } catch (e: Exception) {
            Log.e("Utils", "Error en getBytes: ${e.message}")
            null
        }
    }

    /**
     * The text without accents or other combining marks ("Peñón" gives "Penon"); "" for null.
     */
    @JvmStatic
    fun stripAccents(text: String?): String {
        if (text == null) return ""
        return Normalizer.normalize(text, Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "")
    }

    /**
     * Opens the system share chooser for the text, started for a result on the fragment so its
     * onActivityResult sees requestCode when the user comes back.
     */
    @JvmStatic
    fun shareText(fragment: Fragment, requestCode: Int, text: String) {
        val send = Intent(Intent.ACTION_SEND)
        send.type = "text/plain"
        send.putExtra(Intent.EXTRA_TEXT, text)
        @Suppress("DEPRECATION")
        fragment.startActivityForResult(Intent.createChooser(send, null), requestCode)
    }

    /**
     * value rounded half up to the given number of decimal places: round(81.45, 1) gives 81.5.
     */
    @JvmStatic
    fun round(value: Double, places: Int): Double {
        return BigDecimal.valueOf(value).setScale(places, RoundingMode.HALF_UP).toDouble()
    }

    /**
     * Cleans a message from the server before it is shown: HTML entities and markup such as
     * "&aacute;", "&#241;" or "<br>" become plain characters, and surrounding spaces are trimmed.
     */
    @JvmStatic
    fun changeCharts(text: String): String {
        return HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY).toString().trim()
    }
}
