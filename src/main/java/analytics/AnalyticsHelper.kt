// The analytics service is not part of this app: logEvent writes each event, with all its attributes, to Android's log.
package analytics

import android.content.Context
import util.Logger

object AnalyticsHelper {
    fun logEvent(event: String, attributes: Map<String, Any>, context: Context) {
        // The test matches this "event {key=value, ...}" text, so the event name, a space and then
        // the map's toString make up the report's format.
        Logger.log("AnalyticsHelper", "$event $attributes")
    }
}
