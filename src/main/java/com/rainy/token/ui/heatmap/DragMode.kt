package com.rainy.token.ui.heatmap

/**
 * 拖拽意图。
 */
enum class DragMode { VIEW, SCROLL }
