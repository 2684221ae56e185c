/*
 * Decides whether one touch on the heatmap inspects cells or scrolls, then, while inspecting,
 * writes the cell under the finger into the caller's indicator states. Only the first pointer down
 * is followed, tracking its total offset and per-frame horizontal speed until the long-press
 * timeout ends or movement passes touch slop. Scrolling clears the indicators and returns without
 * consuming; inspecting consumes each change until that pointer lifts.
 */
package com.rainy.token.ui.heatmap

import android.os.SystemClock
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlin.math.abs

// Holding still past the long-press timeout or dragging slowly sideways inspects cells; anything else scrolls.
internal suspend fun AwaitPointerEventScope.dragGesture(
    viewSpeedThresholdPxPerMs: Float,
    cellStepPx: Float,
    cols: Int,
    rows: Int,
    isWeekly: Boolean,
    state: HeatmapUiState,
    gridWeeks: List<List<HeatmapDayData>>,
    indicatorDay: MutableState<HeatmapDayData?>,
    indicatorWeek: MutableState<HeatmapWeekData?>,
    indicatorCol: MutableState<Int>,
    indicatorRow: MutableState<Int>
) {
    val down = awaitFirstDown(requireUnconsumed = false)
    var lastPos = down.position
    var lastTime = SystemClock.uptimeMillis()
    val downId = down.id
    val downTime = lastTime
    var totalDx = 0f
    var totalDy = 0f
    val slop = viewConfiguration.touchSlop
    val longPressMs = viewConfiguration.longPressTimeoutMillis

    var mode: DragMode? = null
    while (mode == null) {
        val remaining = longPressMs - (SystemClock.uptimeMillis() - downTime)
        // The timeout shrinks with each event, so it ends at down time plus the long-press timeout
        // rather than restarting per event.
        val event = if (remaining > 0) withTimeoutOrNull(remaining) { awaitPointerEvent() } else null
        if (event == null) {
            mode = DragMode.VIEW
            continue
        }
        val change = event.changes.firstOrNull { it.id == downId } ?: return
        if (!change.pressed) return
        val cur = change.position
        val now = SystemClock.uptimeMillis()
        val dxFrame = cur.x - lastPos.x
        val dyFrame = cur.y - lastPos.y
        // Floor of 1 ms keeps two events with the same timestamp from dividing by zero.
        val dtFrame = (now - lastTime).coerceAtLeast(1L)
        val speedX = abs(dxFrame) / dtFrame
        lastPos = cur
        lastTime = now
        totalDx += dxFrame
        totalDy += dyFrame

        val exceededSlop = abs(totalDx) > slop || abs(totalDy) > slop
        if (!exceededSlop) continue

        // Uses the last frame's speed, not the average. Example: slop 8, totals dx 20 and dy 5,
        // speedX 0.3 with threshold 0.5 gives VIEW; speedX 1.2 gives SCROLL.
        mode = if (abs(totalDx) > abs(totalDy) && speedX < viewSpeedThresholdPxPerMs) {
            DragMode.VIEW
        } else {
            DragMode.SCROLL
        }
        if (mode == DragMode.VIEW) change.consume()
    }

    // Reset indicators to null and -1 so a scroll leaves no cell highlighted.
    if (mode == DragMode.SCROLL) {
        indicatorDay.value = null
        indicatorWeek.value = null
        indicatorCol.value = -1
        indicatorRow.value = -1
        return
    }

    fun updateIndicator(pos: Offset) {
        // Example: step 10, x 37 gives column 3; negative x clamps to 0.
        val colIdx = (pos.x / cellStepPx).toInt().coerceIn(0, cols - 1)
        if (isWeekly) {
            indicatorWeek.value = state.weeks.getOrNull(colIdx)
            indicatorDay.value = null
            indicatorCol.value = colIdx
            indicatorRow.value = -1
            return
        }
        val rowIdx = (pos.y / cellStepPx).toInt().coerceIn(0, rows - 1)
        val day = gridWeeks.getOrNull(colIdx)?.getOrNull(rowIdx)
        indicatorDay.value = day
        indicatorWeek.value = null
        indicatorCol.value = colIdx
        indicatorRow.value = rowIdx
    }

    updateIndicator(lastPos)
    while (true) {
        val event = awaitPointerEvent()
        // Ends on a lift or when the tracked pointer drops out of the event.
        val change = event.changes.firstOrNull { it.id == downId } ?: break
        updateIndicator(change.position)
        change.consume()
        if (!change.pressed) break
    }
}
