package cn.tortania.app

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 商品图片缩略图；文件缺失或无法读取时只留空白底色。 */
@Composable
internal fun ProductPhoto(name: String, modifier: Modifier = Modifier, content: @Composable BoxScope.() -> Unit = {}) {
    val context = LocalContext.current
    val bitmap by produceState<Bitmap?>(null, name) {
        value = withContext(Dispatchers.IO) { runCatching { loadProductPhoto(context, name) }.getOrNull() }
    }
    Box(modifier.clip(RoundedCornerShape(10.dp)).background(PocketPanel)) {
        bitmap?.let { Image(it.asImageBitmap(), "商品图片", Modifier.matchParentSize(), contentScale = ContentScale.Crop) }
        content()
    }
}

/** Taken parcels get their state written across the bottom of the photo. */
@Composable
internal fun BoxScope.ProductPhotoLabel(parcel: Parcel) {
    if (parcel.taken) Text(
        if (parcel.mode == "send") "已寄" else "已取",
        Modifier.align(Alignment.BottomCenter).fillMaxWidth().background(Color.Black.copy(alpha = 0.45f)),
        color = Color.White,
        fontSize = 10.sp,
        textAlign = TextAlign.Center,
    )
}
