package notification.topbar

import androidx.compose.ui.graphics.Color

/**
 * The notification history's warning colour: its top bar and the cancel text of the delete dialog.
 */
object ErrorColors {
    val background = Color(0xFFC62828)
}
