package ir.quanevik.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.quanevik.app.ui.theme.Cyan400
import ir.quanevik.app.ui.theme.Navy700
import ir.quanevik.app.ui.theme.TextMuted
import ir.quanevik.app.ui.theme.TextSecondary

// Draws one shared link as a tappable row with a domain badge, title, and sender line.
@Composable
private fun LinkRow(row: ChatMediaRow, onClick: () -> Unit) {
    val domain = domainOf(row.url)
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 6.dp, vertical = 9.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Box(
            modifier = Modifier.size(44.dp).clip(CircleShape).background(Navy700),
            contentAlignment = Alignment.Center,
        ) {
            // take(1) returns an empty string for an empty domain, so the badge is left blank
            // instead of throwing.
            Text(
                text = domain.take(1).uppercase(),
                color = Cyan400,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text the width left after the 44dp badge and 12dp spacer, so long
        // lines are ellipsized instead of pushed off the row.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(
                text = domain,
                color = Cyan400,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // The first non-null of title, text and url wins. A non-null but blank title still
            // wins over text and url, so the title line is then left out instead of falling back.
            val title = row.title ?: row.text ?: row.url
            if (!title.isNullOrBlank()) {
                Spacer(Modifier.height(3.dp))
                Text(
                    text = title,
                    color = TextSecondary,
                    fontSize = 12.sp,
                    lineHeight = 20.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
            }
            Spacer(Modifier.height(3.dp))
            // listOfNotNull drops a null sender and an empty date, so the " · " separator appears
            // only between parts that exist. Both present gives "name · date"; only one gives it
            // alone; neither gives an empty line.
            val whoWhen = listOfNotNull(
                if (row.mine) "شما" else row.senderName,
                GroupTime.jalali(row.at).ifEmpty { null },
            ).joinToString(" · ")
            Text(
                text = whoWhen,
                color = TextMuted,
                fontSize = 10.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}
