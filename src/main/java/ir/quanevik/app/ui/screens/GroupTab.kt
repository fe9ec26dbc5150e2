/*
 * Picks a group screen tab; media tabs also carry their GroupMediaKind.
 */
package ir.quanevik.app.ui.screens

internal sealed interface GroupTab {
    data object Log : GroupTab
    data object Members : GroupTab
    data class Media(val kind: GroupMediaKind) : GroupTab
}
