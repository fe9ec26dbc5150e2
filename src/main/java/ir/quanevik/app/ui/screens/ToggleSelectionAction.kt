/*
 * Flips whether message m's id is in the selection set.
 */
package ir.quanevik.app.ui.screens

class ToggleSelectionAction(private val m: ir.quanevik.app.data.ChatMessage, private val selection: androidx.compose.runtime.MutableState<Set<Int>?>) : Function0<Unit> {
    public override fun invoke() {
            // A null selection counts as empty. For example, toggling 5 on {3, 5} gives {3}, and
            // removing the last id leaves an empty set rather than null.
            val s = getSelection(selection) ?: emptySet()
        setSelection(selection, if (s.contains(m.id)) s - m.id else s + m.id)
    }
}
