/*
 * Adapts openMapApp to a two-Double callback of latitude and longitude, bound to one context.
 */
package ir.quanevik.app.ui.screens

class OpenMapAction(private val context: android.content.Context) : Function2<Double, Double, Unit> {
    public override fun invoke(lat: Double, lng: Double) {
            openMapApp(context, lat, lng)
    }
}
