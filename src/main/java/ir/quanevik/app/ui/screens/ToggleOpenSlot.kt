package ir.quanevik.app.ui.screens

import androidx.compose.runtime.MutableIntState

import ir.quanevik.app.data.TourSlot

/** Opens the given slot, or closes it (0) when it is already open. */
internal fun toggleOpenSlot(slot: TourSlot, openSlot: MutableIntState): () -> Unit = { openSlot.intValue = if (openSlot.intValue == slot.id) 0 else slot.id }
