/*
 * Routes clicks from the driver screen by the action code given at construction. Code 0 goes back,
 * code 1 opens a document picker whose result goes to the activity's pickDriverLauncher, and any
 * other code checks the detected GPU before offering a two-item choice dialog.
 */
package app.ui2

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.Toast
import com.teltevo.recomp.DriverActivity
import androidx.appcompat.app.AlertDialog

class DriverClickListener(val activity: DriverActivity, val action: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        when (action) {
            0 -> {
                val unsetIndex = DriverActivity.UNSET_INDEX
                activity.onBackPressedDispatcher.onBackPressed()
            }
            1 -> {
                val unsetIndex = DriverActivity.UNSET_INDEX
                val intent = Intent("android.intent.action.OPEN_DOCUMENT")
                intent.addCategory("android.intent.category.OPENABLE")
                intent.setType("*/*")
                intent.putExtra("android.intent.extra.MIME_TYPES", arrayOf("application/zip", "application/octet-stream", "*/*"))
                activity.pickDriverLauncher.launch(intent)
            }
            else -> {
                val unsetIndex = DriverActivity.UNSET_INDEX
                val btn = view as Button
                // If tier detection throws, the empty string parses to generation 0 and the user
                // gets the toast instead of the dialog.
                val detailedTier = try {
                    GameSupport.detectTier(activity, activity.prefs).specs.gpu
                } catch (e: Throwable) {
                    ""
                }
                val stable = DriverDownloader.stableSource
                val gen = DriverDownloader.parseAdrenoGeneration(detailedTier)

                // The range matches the one downloadDriver accepts. A renderer containing "adreno
                // 730" gives 7 and reaches the dialog, while 0 or 5 does not.
                if (gen in 6..8) {
                    val dialogBuilder = AlertDialog.Builder(activity)
                    dialogBuilder.setTitle(2131558516)
                    val items = arrayOf(activity.getString(2131558530), activity.getString(2131558529))
                    dialogBuilder.setItems(items, ActionDialogListener(activity, btn, detailedTier, 0))
                    dialogBuilder.setNegativeButton(2131558459, null)
                    dialogBuilder.show()
                } else {
                    Toast.makeText(activity, 2131558525, Toast.LENGTH_LONG).show()
                }
            }
        }
    }
}
