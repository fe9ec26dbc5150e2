/*
 * No-argument callback that passes the captured user id uid to setMemberProfile.
 */
package ir.quanevik.app.ui.screens

class MemberProfileAction(private val uid: Int, private val memberProfile: androidx.compose.runtime.MutableState<Int?>) : Function0<Unit> {
    public override fun invoke() {
            setMemberProfile(memberProfile, uid)
    }
}
