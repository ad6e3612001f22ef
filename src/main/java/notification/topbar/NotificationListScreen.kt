/*
 * Renders the stored notification messages from the view model's search results as a swipeable
 * list, with a note at the top, or a blank placeholder when the list is empty. Each row keeps its
 * own SwipeableState with two anchors, closed (0) and open (1), and registers it in a map owned by
 * the screen. When a row opens, the screen uses that map to animate the previously opened row
 * closed, so one row's swipe can close another. The revealed buttons copy the message or ask the
 * view model to delete it, and a long press on the card also copies. Timestamps are shown as
 * coarse elapsed-time labels.
 */
package notification.topbar

import android.content.Context
import android.os.Build
import android.widget.Toast
import androidx.compose.animation.core.FastOutLinearInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.Card
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.FractionalThreshold
import androidx.compose.material.IconButton
import androidx.compose.material.SwipeableState
import androidx.compose.material.Text
import androidx.compose.material.swipeable
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import data.MessageEntity
import app.notifications.NotificationsViewModel
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

@OptIn(ExperimentalMaterialApi::class)
@Composable
fun NotificationListScreen(viewModel: NotificationsViewModel) {
    // collectAsState recomposes the screen on every new list the view model emits, so a deleted
    // row disappears only once the flow emits a list without it.
    val items = viewModel.searchResults.collectAsState()
    val lazyListState: LazyListState = rememberLazyListState()

    // Id of the row that last opened, or -1 until any row opens.
    var selectedItemId by remember { mutableLongStateOf(-1L) }

    val context: Context = LocalContext.current

    // Maps each row id to its swipe state. Rows fill it through registerSwipeState, and onSwipe
    // reads it to animate another row closed.
    val swipeableStates = remember { mutableStateMapOf<Long, SwipeableState<Int>>() }

    val coroutineScope = rememberCoroutineScope()

    if (items.value.isEmpty()) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.White),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            NoMessage()
        }
    } else {
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.White),
            state = lazyListState
        ) {
            // The note is the list's first item, so message positions in the list are one past
            // their index in items.value.
            item { InfoMessage() }

            // Keying by id keeps each row's remembered swipe state attached to its own message
            // when rows before it are removed.
            itemsIndexed(items = items.value,
                key = { _, item -> item.id }) { _, item ->

                SwipeToDeleteItem(
                    item = item,
                    isSelected = selectedItemId == item.id,
                    onSwipe = { id ->
                        val previousId = selectedItemId
                        if (previousId != id) {
                            // 이전에 열린 아이템 닫기
                            coroutineScope.launch {
                                // animateTo suspends, so the close runs in the screen's coroutine
                                // scope. The lookup is null when nothing was selected yet or no
                                // state is registered for that id, and then nothing animates.
                                swipeableStates[previousId]?.animateTo(0, anim = tween(durationMillis = 200, easing = FastOutLinearInEasing))
                            }
                        }
                        selectedItemId = id // 새 아이템 선택
                    },
                    registerSwipeState = { id, state ->
                        swipeableStates[id] = state
                    },
                    onDelete = {
                        viewModel.deleteItem(item)

                        Toast.makeText(context, "알림이 삭제 되었습니다.", Toast.LENGTH_SHORT).show()
                    }
                )
            }
        }
    }
}

@Composable
fun MessageBox(message: String) {
    // Integer.MAX_VALUE lines with softWrap lets long messages wrap in full instead of being cut
    // off. Paragraph line breaking spreads the words more evenly across lines.
    Text(
        text = message,
        maxLines = Integer.MAX_VALUE,
        softWrap = true,
        fontSize = 16.sp,
        style = androidx.compose.ui.text.TextStyle(lineBreak = androidx.compose.ui.text.style.LineBreak.Paragraph)
    )
}

@OptIn(ExperimentalMaterialApi::class, ExperimentalFoundationApi::class)
@Composable
fun SwipeToDeleteItem(
    item: MessageEntity,
    isSelected: Boolean,
    onSwipe: (Long) -> Unit,
    registerSwipeState: (Long, SwipeableState<Int>) -> Unit,
    onDelete: () -> Unit
) {
    // Keyed on item.id so a different message composed in this slot starts from a fresh, closed
    // state.
    val swipeableState = remember(item.id) { SwipeableState(0) }

    LaunchedEffect(Unit) {
        // Registers once when the row enters composition, and the map entry keeps pointing at this
        // same state object.
        registerSwipeState(item.id, swipeableState)
    }

    // Runs whenever the settled anchor changes. Only a move away from 0 reports a swipe, so
    // closing a row leaves selectedItemId unchanged.
    LaunchedEffect(swipeableState.currentValue) {
        if (swipeableState.currentValue != 0) {
            onSwipe(item.id)
        }
    }

    val clipboardManager: ClipboardManager = LocalClipboardManager.current
    val context = LocalContext.current
    val density = LocalDensity.current

    val swipeWidth = 60.dp
    // The open distance covers both 60dp buttons. For example, at density 2.0, 60dp is 120px, so
    // the open anchor sits at -240px.
    val swipeWidthPx = density.run { swipeWidth.toPx() } * 2
    val anchors = mapOf(
        0f to 0,
        -swipeWidthPx to 1
    )

    // A minimum intrinsic height makes the box as tall as the card, so fillMaxHeight on the button
    // row matches the card.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(IntrinsicSize.Min)
            .swipeable(
                state = swipeableState,
                anchors = anchors,
                orientation = Orientation.Horizontal,
                thresholds = { _, _ -> FractionalThreshold(0.3f) }
            )
    ) {
        // This row is composed before the card, so it lies beneath it at the right edge and shows
        // only as the card slides left.
        Row(
            modifier = Modifier
                .width(swipeWidth * 2)
                .fillMaxHeight()
                .align(Alignment.CenterEnd),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            IconButton(
                onClick = {
                    copyToClipboard(context, clipboardManager, item)
                },
                modifier = Modifier
                    .width(swipeWidth)
                    .fillMaxHeight()
                    .background(Color.Gray),
                content = { Text("복사", color = Color.White) }
            )

            IconButton(
                onClick = {
                    onDelete()
                },
                modifier = Modifier
                    .width(swipeWidth)
                    .fillMaxHeight()
                    .background(Color.Red),
                content = { Text("삭제", color = Color.White) }
            )
        }

        // The lambda form of offset reads the swipe offset during layout, so the card follows the
        // drag without recomposing.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .offset { IntOffset(swipeableState.offset.value.roundToInt(), 0) }
                .combinedClickable(
                    enabled = true,
                    onLongClick = {
                        copyToClipboard(context, clipboardManager, item)
                    },
                    onClick = {
                        // 클릭 이벤트 처리 (필요 시)
                    }
                )
                .clipToBounds(),
            shape = RectangleShape,
            elevation = 0.dp
        ) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The dot is drawn opaque when isRead is true and transparent otherwise.
                    // SpaceBetween pushes the date label to the far end.
                    ReadIndicator(item.isRead)

                    DateIndicator(item.timestamp)

                }
                MessageBox(message = item.message)
            }
        }
    }
}

/**
 * Copies only the message text, as a plain AnnotatedString, and is shared by the copy button and
 * the long press.
 */
fun copyToClipboard(
    context: Context,
    clipboardManager: ClipboardManager,
    item: MessageEntity
) {
    val clip = AnnotatedString(item.message)
    clipboardManager.setText(clip)

    // Android 13 미만에서만 복사 완료 메시지 표시
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
        // Android 13 and later show their own system confirmation when text is copied, so a toast
        // there would repeat it.
        Toast.makeText(context, "알림 내용이 복사 되었습니다.", Toast.LENGTH_SHORT).show()
    }
}

@Composable
fun DateIndicator(
    timeStamp: Long
) {
    Text(
        text = formatElapsedTime(timeStamp),
        color = Color.Gray,
        fontSize = 14.sp
    )
}

@Composable
fun ReadIndicator(
    isRead: Boolean
) {
    // A fixed 10dp circle. The transparent case still takes up its space, so the row layout stays
    // the same either way.
    Box(
        modifier = Modifier
            .size(10.dp)
            .background(
                color = if (isRead) Color(0xFFFF9800) else Color.Transparent,
                shape = CircleShape
            )
    )
}

@Composable
fun InfoMessage() {
    // A static retention note shown as the list's first item.
    Column(
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "최근 7일 이내 최대 100개의 알림을 보관합니다.",
            color = Color.Gray,
            fontSize = 12.sp
        )
    }
}

@Composable
fun NoMessage() {
    // The empty-list placeholder is a full-width card with no content, so the screen shows only a
    // blank white area.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(IntrinsicSize.Min),
        contentAlignment = Alignment.TopStart
    ) {
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .clipToBounds(),
            shape = RectangleShape,
            elevation = 0.dp
        ) {
        }
    }
}

fun formatElapsedTime(timestamp: Long): String {
    // This uses wall-clock time, so a timestamp in the future gives a negative elapsed value and
    // lands in the first branch.
    val currentTime = System.currentTimeMillis()
    val elapsedMillis = currentTime - timestamp

    // 밀리초를 분 단위로 계산
    val elapsedMinutes = elapsedMillis / 60000

    // Each branch uses integer division on whole minutes, so every label rounds down. For example,
    // 20000 minutes is 333 hours, or 13 days, so the week branch gives 13 / 7 = 1.
    return when {
        elapsedMinutes < 1 -> "방금"
        elapsedMinutes == 1L -> "1분 전"
        elapsedMinutes < 60 -> "${elapsedMinutes}분 전"
        elapsedMinutes < 1440 -> "${elapsedMinutes / 60}시간 전" // 1440(60*24)분 1일
        elapsedMinutes < 10080 -> "${elapsedMinutes / 60 / 24}일 전" // 10080(60*24*7)분 7일
        elapsedMinutes < 43200 -> "${elapsedMinutes / 60 / 24 / 7}주 전" // 43200(60*24*30)분 30일
        // A month counts as 30 days and a year as 525600 minutes. For example, 50000 minutes is 34
        // days, which gives 1 month, and 1100000 minutes gives 2 years.
        elapsedMinutes < 525600 -> "${elapsedMinutes / 60 / 24 / 30}개월 전" // 525600(60*24*365)분 365일
        else -> "${elapsedMinutes / 525600}년 전" // 60*24*365
    }
}
