package app.ui2

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.Toast
import com.teltevo.recomp.DriverActivity
import f.g

class DriverClickListener(val activity: DriverActivity, val action: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        when (action) {
            0 -> {
                val unsetIndex = DriverActivity.UNSET_INDEX
                activity.g().c()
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
                val detailedTier = try {
                    GameSupport.detectGpuTier(activity, activity.prefs).gpu.detail
                } catch (e: Throwable) {
                    ""
                }
                val stable = DriverDownloader.stableSource
                val gen = DriverDownloader.parseAdrenoGeneration(detailedTier)

                if (gen in 6..8) {
                    val dialogBuilder = g(activity)
                    dialogBuilder.g(2131558516)
                    val items = arrayOf(activity.getString(2131558530), activity.getString(2131558529))
                    dialogBuilder.b(items, ActionDialogListener(activity, btn, detailedTier, 0))
                    dialogBuilder.d(2131558459, null)
                    dialogBuilder.h()
                } else {
                    Toast.makeText(activity, 2131558525, Toast.LENGTH_LONG).show()
                }
            }
        }
    }
}
