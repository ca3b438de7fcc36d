package com.cn21.calendar.ui.view;

/** The day cell's name for LunarProvider. */
class LunarHelper extends LunarProvider {
}
