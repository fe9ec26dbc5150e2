package ir.quanevik.app.ui.screens

/** Result of loading tour slots: the slots, or an error message. */
private data class SlotLoad(val slots: List<TourSlotUi>, val error: String?)
