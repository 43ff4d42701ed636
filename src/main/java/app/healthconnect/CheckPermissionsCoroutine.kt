package app.healthconnect

import G2.m_2
import R.F0_2
import R.g0
import android.util.Log
import com.obledex.app.MainActivity

suspend fun checkPermissions(
    activity: MainActivity,
    result: m_2
) {
    try {
        val client = B.b_2.a(B.c_2.a_3, activity.applicationContext)
        // Permissions currently granted to the app
        val granted = client.d().b()
        // Read permission strings for the two record types
        val readWeight = z1.b_2.k(F0_2::class)
        val readNutrition = z1.b_2.k(g0::class)
        result.b(
            when {
                // Both permissions give "granted", neither gives "notRequested", and exactly one
                // gives "partial".
                readWeight in granted && readNutrition in granted -> "granted"
                readWeight !in granted && readNutrition !in granted -> "notRequested"
                else -> "partial"
            }
        )
    } catch (error: Exception) {
        // Any failure is reported as "error" through the result instead of being thrown.
        Log.w(activity.activityTag, "Failed to read Health Connect permissions", error)
        result.b("error")
    }
}
