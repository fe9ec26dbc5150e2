package ir.quanevik.app.ui.screens

import ir.quanevik.app.data.Api

/** Calendar body: runs the action of the pending Confirm dialog. */
internal suspend fun confirmCalDialogAction(dlg: CalDialog.Confirm): Api.Result = dlg.action()
