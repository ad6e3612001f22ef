/*
 * Draws the top bar of a notification screen. It has a back button that finishes the hosting
 * Activity, a bold title, and a delete button that opens a confirmation dialog. One remembered
 * boolean controls whether the dialog shows. The delete button sets it to true, and every exit
 * from the dialog clears it. Confirming calls the view model's syncNotifications and then shows a
 * short toast.
 */
package notification.topbar

import android.app.Activity
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.AlertDialog
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.IconButton
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.notifications.NotificationsViewModel

/**
 * Declared at file level so recompositions reuse one style object instead of building a new one
 * each time.
 */
private val topBarTextStyle = androidx.compose.ui.text.TextStyle(
    color = Color.White,
    fontSize = 18.sp,
    fontWeight = FontWeight.Bold
)

@Composable
fun NotificationManagerTopBarScreen(
    viewModel: NotificationsViewModel
) {
    val context = LocalContext.current
    // remember keeps the flag across recompositions, but not across configuration changes, so an
    // open dialog closes on rotation.
    val showDeleteDialog = remember { mutableStateOf(false) }

    // SpaceBetween with three children puts the back button at the left edge, the delete button at
    // the right edge, and the title between them.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(ErrorColors.background)
            .padding(4.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // 뒤로가기 버튼: 현재 Activity를 종료하여 이전 화면으로 전환
        IconButton(
            onClick = {
                (context as? Activity)?.finish()
            },
            content = NotificationTopBarSingletons.topBarBackIconLambda
        )
        Text(text = "알림", style = topBarTextStyle)

        IconButton(onClick = { showDeleteDialog.value = true }, content = NotificationTopBarSingletons.topBarDeleteIconLambda)
    }

    // Reading the flag here makes this composable recompose when it changes, which shows or
    // removes the dialog.
    if (showDeleteDialog.value) {
        // Tapping outside the dialog or pressing back calls only onDismissRequest, so the view
        // model is touched only through the confirm button.
        AlertDialog(
            onDismissRequest = { showDeleteDialog.value = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        showDeleteDialog.value = false
                        viewModel.syncNotifications()
                        Toast.makeText(context, "저장된 알림이 모두 삭제 되었습니다.", Toast.LENGTH_SHORT).show()
                    },
                    colors = ButtonDefaults.textButtonColors(
                        contentColor = Color.Red
                    ),
                    content = NotificationTopBarSingletons.deleteTextButtonLambda
                )
            },
            dismissButton = {
                TextButton(
                    onClick = { showDeleteDialog.value = false },
                    colors = ButtonDefaults.textButtonColors(
                        contentColor = ErrorColors.background
                    ),
                    content = NotificationTopBarSingletons.cancelTextButtonLambda
                )
            },
            title = NotificationTopBarSingletons.confirmDeleteTextLambda,
            text = NotificationTopBarSingletons.permanentDeleteTextLambda
        )
    }
}
