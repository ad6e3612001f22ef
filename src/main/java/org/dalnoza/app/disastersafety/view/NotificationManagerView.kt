/*
 * Hosts a full-screen Compose screen of notifications: a black strip the height of the status bar,
 * a top bar, and a white list area. All of them share one NotificationsViewModel that a factory
 * builds from the application context. When the activity stops, every notification is marked as
 * read and this app's posted notifications are cleared from the system tray.
 */
package org.dalnoza.app.disastersafety.view

import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material.Scaffold
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.core.view.WindowCompat
import app.notifications.NotificationsViewModel
import app.notifications.NotificationsViewModelFactory
import notification.topbar.NotificationListScreen
import notification.topbar.NotificationManagerTopBarScreen

class NotificationManagerView : ComponentActivity() {
    private val tag = NotificationManagerView::class.java.simpleName

    /**
     * The viewModels delegate creates the instance lazily on first use and keeps it across
     * configuration changes. The factory gets the application context rather than the activity.
     */
    private val viewModel: NotificationsViewModel by viewModels {
        NotificationsViewModelFactory(applicationContext)
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WindowCompat.getInsetsController(window, window.decorView).apply {
            /* 设置状态栏和导航栏的图标颜色 */
            isAppearanceLightNavigationBars = true
            // False means light status bar icons, which stand out against the black strip drawn
            // behind them.
            isAppearanceLightStatusBars = false
        }
        setContent {
            // The navigation bar inset padding keeps the whole scaffold above the system
            // navigation bar.
            Scaffold(
                modifier = Modifier
                    .background(color = Color.Transparent)
                    .fillMaxSize()
                    .windowInsetsPadding(WindowInsets.navigationBars),
                topBar = {
                    Column {
                        // Its height equals the status bar's top inset, so a 24dp inset gives a
                        // 24dp black box and the top bar starts just below it.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(
                                    WindowInsets.statusBars
                                        .asPaddingValues()
                                        .calculateTopPadding()
                                )
                                .background(Color.Black)
                        )
                        NotificationManagerTopBarScreen(viewModel)
                    }
                },
                content = {
                    Column(
                        modifier = Modifier
                            .padding(it)
                            .background(Color.White)
                    ) {
                        // Content area.
                        NotificationListScreen(viewModel)
                    }
                }
            )
        }
    }

    public override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * onStop also runs when the user only switches away, not just when the activity finishes, so
     * notifications are marked read then too.
     */
    override fun onStop() {
        super.onStop()
        // Marks all notifications as read before cancelAll clears this app's notifications from
        // the tray.
        viewModel.markAllAsRead()
        (this.applicationContext.getSystemService(Context.NOTIFICATION_SERVICE)
                as NotificationManager).cancelAll()
    }
}
