/*
 * Builds NotificationsViewModel with the shared NotificationRepository instance for
 * ViewModelProvider, and rejects any other requested class.
 */
package app.notifications

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import org.dalnoza.app.disastersafety.model.NotificationRepository

class NotificationsViewModelFactory(val context : Context) : ViewModelProvider.Factory {

    /**
     * The interface default ignores extras and calls the one-argument create below.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
        return super.create(modelClass, extras)
    }

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom also accepts a supertype of NotificationsViewModel, such as ViewModel
        // itself.
        if (modelClass.isAssignableFrom(NotificationsViewModel::class.java)) {
            // The repository gets applicationContext rather than the stored context, and the cast
            // to T matches the class check above.
            @Suppress("UNCHECKED_CAST")
            val repo = NotificationRepository.getInstance(context.applicationContext)
            return NotificationsViewModel(repo) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }

}
