/*
 * Exposes listStamp as a stateless (String?) -> String function object.
 */
package ir.quanevik.app.ui.screens

internal object ChatThreadListStamp : Function1<String?, String> {
    override fun invoke(stamp: String?): String = listStamp(stamp)
}
