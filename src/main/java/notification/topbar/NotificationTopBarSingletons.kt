/*
 * Holds Compose UI pieces for the notification top bar and its delete-all confirmation, including
 * icons, button labels and dialog texts. Each is a lambda created once in this singleton, so every
 * caller shares one instance.
 */
package notification.topbar

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import kr.go.nema.disasteralert_new.R

internal object NotificationTopBarSingletons {
    /**
     * White back-arrow icon whose content description tells screen readers it goes to the previous
     * screen.
     */
    val topBarBackIconLambda = @Composable {
        Icon(
            painter = painterResource(id = R.drawable.arrow_back_ios_24dp),
            contentDescription = "이전 화면으로 이동",
            tint = Color.White
        )
    }

    val topBarDeleteIconLambda = @Composable {
        Icon(
            painter = painterResource(id = R.drawable.delete_24dp),
            contentDescription = "저장된 알림 모두 삭제",
            tint = Color.White
        )
    }

    /**
     * The RowScope receiver lets this fit button content slots, which lay their children out in a
     * row.
     */
    val deleteTextButtonLambda: @Composable
    RowScope.() -> Unit = {
        Text("삭제")
    }

    val cancelTextButtonLambda: @Composable
    RowScope.() -> Unit = {
        Text("취소")
    }

    /**
     * Dialog question asking whether to delete all saved notifications, set semi-bold at 16sp so
     * it stands above the 14sp warning below.
     */
    val confirmDeleteTextLambda = @Composable {
        Text(
            text = "저장된 알림을 모두 삭제하시겠습니까?",
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }

    val permanentDeleteTextLambda = @Composable {
        Text(
            text = "저장된 알림이 영구적으로 삭제됩니다.",
            fontSize = 14.sp
        )
    }

    /**
     * Draws the same icon, description and tint as topBarBackIconLambda.
     */
    val backIconButtonLambda = @Composable {
        Icon(
            painter = painterResource(id = R.drawable.arrow_back_ios_24dp),
            contentDescription = "이전 화면으로 이동",
            tint = Color.White
        )
    }

    val deleteIconButtonLambda = @Composable {
        Icon(
            painter = painterResource(id = R.drawable.delete_24dp),
            contentDescription = "저장된 알림 모두 삭제",
            tint = Color.White
        )
    }
}
