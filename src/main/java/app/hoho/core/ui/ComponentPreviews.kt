package app.hoho.core.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

/**
 * Wraps each preview in HohoTheme first, so that HohoTheme.colors resolves when the Column below
 * reads it.
 */
@Composable
private fun PreviewSurface(content: @Composable () -> Unit) {
    HohoTheme {
        // Themed background with 20dp padding. Several components in one preview stack with 12dp
        // gaps.
        Column(
            modifier = Modifier
                .background(HohoTheme.colors.bg)
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            content()
        }
    }
}

@Preview
@Composable
private fun HohoCardPreview() = PreviewSurface {
}

@Preview
@Composable
private fun BudgetBarPreview() = PreviewSurface {
}

@Preview
@Composable
private fun BudgetRingPreview() = PreviewSurface {
}

@Preview
@Composable
private fun StatusBadgePreview() = PreviewSurface {
}

/**
 * Fixed 360x260 dp frame, so the pill renders at a set size.
 */
@Preview(name = "ActionPill", widthDp = 360, heightDp = 260, showBackground = true)
@Composable
private fun ActionPillPreview() = PreviewSurface {
    ActionPill(
        strings = "一番楽な操作",
        bytes = byteArrayOf(2),
        selected = true,
        onClick = {},
    )
}

@Preview
@Composable
private fun SchedulePreview() = PreviewSurface {
}

@Preview
@Composable
private fun WeekBarChartPreview() = PreviewSurface {
}

@Preview
@Composable
private fun AppUsageRowPreview() = PreviewSurface {
}

@Preview
@Composable
private fun ModeChipPreview() = PreviewSurface {
}

@Preview(name = "ReasonCopy", widthDp = 360, heightDp = 260, showBackground = true)
@Composable
private fun ReasonCopyPreview() = HohoTheme {
    // Renders straight inside HohoTheme without the padded column; showBackground supplies the
    // backdrop.
    ReasonCopy(label = "施設", tags = listOf("プールあり", "絨毯少なめ"))
}
