/*
 * Exposes stored notifications to the UI as StateFlows built from repository flows, and forwards
 * user actions to the repository on viewModelScope. A search term held in a StateFlow is switched
 * into repository.getNotifications, so only the results for the latest term are collected.
 * Construction prunes notifications older than seven days. Per-type counts are also offered as
 * LiveData wrappers of the same StateFlows.
 */
package app.notifications

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.asLiveData
import androidx.lifecycle.viewModelScope
import data.MessageEntity
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import org.dalnoza.app.disastersafety.model.NotificationRepository

@OptIn(ExperimentalCoroutinesApi::class)
class NotificationsViewModel(
    private val repository: NotificationRepository
) : ViewModel() {

    companion object {
        private val TAG = NotificationsViewModel::class.simpleName
    }

    /**
     * Null until setQuery is called, and passed unchanged to getNotifications as the search term.
     */
    private val query = MutableStateFlow<String?>(null)
    private val items = MutableStateFlow<List<MessageEntity>>(emptyList())

    /**
     * flatMapLatest cancels the previous repository flow each time query changes.
     * WhileSubscribed() with no timeout stops upstream as soon as the last collector leaves, and
     * emptyList is shown until the first emission.
     */
    val searchResults = query.flatMapLatest { term -> repository.getNotifications(term) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(), emptyList())

    init {
        Log.d(TAG, "Repository: ${repository.hashCode()}")
        // Drop notifications older than one week
        val oneWeekAgo = System.currentTimeMillis() - (1000 * 60 * 60 * 24 * 7)
        val currentMillis = System.currentTimeMillis()
        // Worked value: 1000*60*60*24*7 = 604,800,000 ms, which fits in Int before being
        // subtracted from the Long timestamp.
        repository.deleteOlderThan(oneWeekAgo)
    }

    /**
     * WhileSubscribed(5000) keeps upstream running for five seconds after the last collector
     * leaves, so a quick configuration change does not restart it. The value is 0 until the first
     * emission.
     */
    val unreadCount = repository.getAllNotifications().stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5000),
        0
    )
    /**
     * Lazily starts on the first collector and then keeps collecting until viewModelScope is
     * cancelled.
     */
    val drillItems : StateFlow<Int> = repository
        .getNotificationsByType("DR")
        .stateIn(viewModelScope, SharingStarted.Lazily, 0)
    val drillItemsLiveData = drillItems.asLiveData()

    val weeklyItems : StateFlow<Int> = repository
        .getNotificationsByType("WE")
        .stateIn(viewModelScope, SharingStarted.Lazily, 0)
    val weeklyItemsLiveData = weeklyItems.asLiveData()

    /**
     * Calls getNotificationsByType with its default argument and is shared the same way as
     * unreadCount.
     */
    val alerts = repository.getNotificationsByType().stateIn(
        viewModelScope, SharingStarted.WhileSubscribed(5000), 0
    )
    val alertsLiveData = alerts.asLiveData()

    fun syncNotifications() = viewModelScope.launch { repository.deleteAll() }

    fun deleteItem(item: MessageEntity) = viewModelScope.launch {
        repository.deleteNotification(item)
        // Runs only after the repository delete returns, and drops every entry sharing the item's
        // id.
        items.value = items.value.filter { it.id != item.id }
    }

    /**
     * A null target is passed straight to the repository.
     */
    fun markAllAsRead(target : String? = null) = viewModelScope.launch {
        Log.d(TAG, "markAllNotificationsAsRead() ->")
        repository.markAllAsRead(target)
    }

    fun setQuery(newQuery: String?) {
        query.value = newQuery
    }


}
