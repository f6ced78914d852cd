package app.hoho.parent.logic

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

/** QR 페이로드 비트 행렬. */
fun qrMatrix(payload: String, sizePx: Int = 512): BitMatrix = QRCodeWriter().encode(
    payload, BarcodeFormat.QR_CODE, sizePx, sizePx,
    mapOf(EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M, EncodeHintType.MARGIN to 1),
)

/** 초대 코드 표시 — 8자를 "ABCD 2345" 형태로 끊어 보여준다. */
fun formatInviteCode(code: String): String =
    if (code.length == 8) "${code.substring(0, 4)} ${code.substring(4)}" else code
