/*
 * Callback that takes a path and passes it to openFile, together with the captured context and
 * error state.
 */
package ir.quanevik.app.ui.screens

class OpenFileAction(private val context: android.content.Context, private val error: androidx.compose.runtime.MutableState<String?>) : Function1<String, Unit> {
    public override fun invoke(path: String) {
            openFile(context, error, path)
    }
}
